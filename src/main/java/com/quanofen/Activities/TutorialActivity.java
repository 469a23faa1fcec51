/*
 * Builds four tutorial rows and shows them through TutorialAdapter, with a close icon that ends
 * the screen. Each row is a single string pairing a localized title with the res/raw video name.
 */
package com.quanofen.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.quanofen.Adapters.TutorialAdapter;
import com.quanofen.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tutorial list; each item is "title video" where the video is an 11-character res/raw name.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Tapping the close icon finishes the activity and returns no result.
        findViewById(R.id.img_close).setOnClickListener(v -> finish());

        // Each entry is a localized title, one space, then the video name. The list order here is
        // the order the rows are shown in.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(
                getString(R.string.tutorial_voice_commands) + " tutorial_01",
                getString(R.string.tutorial_messages) + " tutorial_02",
                getString(R.string.tutorial_music_selection) + " tutorial_03",
                getString(R.string.music) + " tutorial_04"));
        ((ListView) findViewById(R.id.lv_tutorial)).setAdapter(new TutorialAdapter(this, R.layout.item_tutorial, items));
    }
}
