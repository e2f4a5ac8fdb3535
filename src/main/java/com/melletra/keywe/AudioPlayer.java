/*
 * Plays, full screen, the audio file whose path arrives in the FILE_PATH_KEY extra. onCreate
 * builds the view and the media controller, then passes its launch intent to onNewIntent. A first
 * launch and a later intent to a running instance therefore both reach setAudioPath in the same
 * way.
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

public class AudioPlayer extends Activity
{
    VideoView mAudioView;
    FrameLayout mFrame;
    public static final String FILE_PATH_KEY = "audio_file_path";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Remove title bar for full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This must come after requestWindowFeature, which throws once content has been set.
        setContentView(R.layout.audio_view);

        //Remove notification bar for full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mFrame = (FrameLayout) findViewById(R.id.audioViewFrame);
        // A VideoView plays audio files too, and its MediaController gives play, pause and seek.
        mAudioView = (VideoView) findViewById(R.id.audioView);

        MediaController mc = new MediaController(this);
        // The controller bar is placed relative to the audio view.
        mc.setAnchorView(mAudioView);

        mAudioView.setMediaController(mc);

        // The launch intent is handled exactly like a later one.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        String path = intent.getStringExtra(FILE_PATH_KEY);
        setAudioPath(path);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero for both animation ids closes the activity with no transition.
        overridePendingTransition(0,0);
    }

    private void setAudioPath(String audioPath) {
        // A missing or empty path is ignored, and any current audio keeps playing.
        if (audioPath == null || audioPath.length() == 0) return;
        // This replaces whatever was loaded before, so a new intent with another path switches
        // files.
        mAudioView.setVideoPath(audioPath);
        mAudioView.start();
    }

}
