/*
 * Shows one video from its intent in a VideoView with a MediaController attached; playback starts
 * at once and no position is saved.
 */
package com.obrolix.magazinecentral.activities.viewissue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obrolix.magazinecentral.R;

/**
 * Plays the extra "videoUrl", a file path or a URL, full screen with the standard controls.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        // Anchoring the controller to the video view places its play, pause and seek bar over the
        // video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra("videoUrl"));
        // Called before the source is prepared, so playback begins once preparation ends.
        videoView.start();
    }
}
