package com.quanofen.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quanofen.R;

/**
 * Questions and answers about the settings, on the same page layout as AboutActivity.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the about layout. Only the title and the text are set here.
        setContentView(R.layout.activity_about);
        findViewById(R.id.img_close).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.faq);
        ((TextView) findViewById(R.id.tv_info)).setText(R.string.faq_text);
    }
}
