package com.quanofen.Activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quanofen.R;

/**
 * Plays the tutorial video named by the "idVideo" extra from res/raw, and closes when it ends.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.videoview);
        // Gives the user play, pause and seek controls over the video.
        videoView.setMediaController(new MediaController(this));
        // Also reached after the player's error message, so a missing video just closes the screen.
        videoView.setOnCompletionListener(mp -> finish());
        // The URI picks a res/raw entry by name without its extension. A missing extra becomes
        // "null" in the string, which fails to load and closes the screen.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/" + getIntent().getStringExtra("idVideo")));
        videoView.start();
    }
}
