/*
 * Plays an intro video full screen and then hands off to the Game activity. onCreate sets up the
 * window and layout, initializeVideo reads the path from the launching intent, and playVideo
 * starts it. A finished video, a playback error, the skip button or a missing path all end in
 * startGameActivity, which launches Game and finishes this activity. A static flag records that
 * hand-off, so other code can query it through isVideoCompleted and onResume does not restart
 * playback.
 */
package com.fennelio.haradon;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;

public class MyVideoView extends Activity
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener
{
	private static final String LOG_TAG = "OAC_VideoView";

	private VideoView mVideoView;
	private ImageButton mSkip;
	/**
	 * Static, so it is shared by every instance and outlives this activity once it finishes; it is
	 * reset to false only in initializeVideo.
	 */
	private static boolean mbIsVideoFinish;

	static {
		Log.i(LOG_TAG, "MyVideoView class loaded");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Welcome back to Haradon, adventurer", Toast.LENGTH_SHORT).show();

        Log.i(LOG_TAG, "MyVideoView.onCreate() - starting video playback");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which is why this comes ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.videoview);

        // Skip button stays hidden
        mSkip = this.findViewById(R.id.skip);
        mSkip.setVisibility(View.GONE);
        mSkip.setOnClickListener(this);

        // If no path is found, initializeVideo has already finished the activity and nulled
        // mVideoView, so playVideo then does nothing.
        initializeVideo();
        playVideo();
    }

    private String mIntroVideo;

    private void initializeVideo() {
        mbIsVideoFinish = false;
        // Fetch intro video path from intent extras
        if (mIntroVideo == null) {
            // The name extra takes priority; the path extra is read only when it is absent.
            mIntroVideo = getIntent().getStringExtra("video_name");
            if (mIntroVideo == null) {
                mIntroVideo = getIntent().getStringExtra("video_path");
            }
        }
        Log.i(LOG_TAG, "Video file: " + mIntroVideo);
        try {
            mVideoView = this.findViewById(R.id.surface_view);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            if (mIntroVideo != null) {
                mVideoView.setVideoPath(mIntroVideo);
            } else {
                Log.w(LOG_TAG, "Video path is null, finishing");
                startGameActivity();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error initializing video: " + e.getMessage());
            startGameActivity();
        }
    }
	
	private void playVideo()
	{
		if (mVideoView != null) {
			mVideoView.start();
			mVideoView.requestFocus();
		}
	}

    @Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(LOG_TAG, "Video completed normally");
		startGameActivity();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Video error: " + what + " / " + extra);
		startGameActivity();
		// Returning true marks the error as handled, so the player does not also call onCompletion
		// and start Game a second time.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.skip) {
			startGameActivity();
		}
	}

	private void startGameActivity() {
		Log.i(LOG_TAG, "Starting game after video");
		mbIsVideoFinish = true;
		startActivity(new Intent(MyVideoView.this, Game.class));
		finishVideo();
	}

	private void finishVideo()
	{
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
		finish();
	}
	
	@Override
    protected void onPause()
	{
		Log.i(LOG_TAG, "onPause()");
		if (mVideoView != null && mVideoView.canPause()) {
			mVideoView.pause();
		}
		super.onPause();
	}
	
	@Override
    protected void onResume()
	{
		Log.i(LOG_TAG, "onResume()");
		super.onResume();

		// Resumes playback after onPause, but not once the hand-off to Game has happened.
		if (mVideoView != null && mbIsVideoFinish == false) {
			mVideoView.start();
		}
	}
	
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reports the static flag as 1 once startGameActivity has run and 0 otherwise.
     */
    public static int isVideoCompleted()
    {
        return mbIsVideoFinish ? 1 : 0;
    }
}
