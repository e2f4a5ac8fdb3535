/*
 * Full-screen activity that plays the video file whose path arrives in the FILE_PATH_KEY extra,
 * with standard media controls attached to the view. onCreate builds the view and then passes the
 * launching intent through onNewIntent, so a first launch and later intents delivered to the same
 * instance both load and start playback the same way.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity
{
    VideoView mVideoView;
    FrameLayout mFrame;
    public static final String FILE_PATH_KEY = "video_file_path";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Remove title bar for full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.video_view);

        //Remove notification bar for full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mFrame = (FrameLayout) findViewById(R.id.videoViewFrame);
        mVideoView    = (VideoView)  findViewById(R.id.videoView);

        MediaController mc = new MediaController(this);
        mc.setAnchorView(mVideoView);

        mVideoView.setMediaController(mc);

        // Reuses the onNewIntent path so the starting intent is handled exactly like a later one.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        String path = intent.getStringExtra(FILE_PATH_KEY);
        setVideoPath(path);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing zero for both animations turns off the exit transition.
        overridePendingTransition(0,0);
    }

    private void setVideoPath(String videoPath) {
        // A missing or empty path leaves the current video untouched.
        if (videoPath == null || videoPath.length() == 0) return;
        mVideoView.setVideoPath(videoPath);
        mVideoView.start();
    }

}
