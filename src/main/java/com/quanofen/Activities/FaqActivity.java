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
        setContentView(R.layout.activity_about);
        findViewById(R.id.img_close).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.tv_title)).setText("FAQ");
        ((TextView) findViewById(R.id.tv_info)).setText(
                "How do I change the language Quanofen listens to?\n" +
                "Settings, voice language.\n\n" +
                "Why are my messages not read to me?\n" +
                "Turn on incoming messages in Settings and allow notification access.\n\n" +
                "How do I listen to my own music?\n" +
                "Settings, local music: choose a folder with at least 10 songs.\n\n" +
                "How many radio stations can I keep?\n" +
                "Six. Change them in Settings, edit stations.\n\n" +
                "How do I save places and contacts?\n" +
                "Settings, favourite destinations and favourite contacts.");
    }
}
