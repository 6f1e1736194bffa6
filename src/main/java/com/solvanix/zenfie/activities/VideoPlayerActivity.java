/*
 * Plays the video whose address arrives in the "EXTRA_VIDEO_URL" intent extra, with standard media
 * controls and a progress bar shown until playback is ready. The activity finishes itself when the
 * video completes, when setup throws, or when the AppTabs.NOTIFICATION_SHOW_DIALOG broadcast
 * arrives. onCreate registers the broadcast receiver and onDestroy unregisters it and stops
 * playback.
 */
package com.solvanix.zenfie.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.utils.AppUtils;

public class VideoPlayerActivity extends Activity {

	private VideoView videoView;
	private ProgressBar progressbar;
	VideoPlayerActivityReceiver myReceiver;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		try {
			// Passing null instead of the saved state means a recreated activity does not restore
			// earlier view state and starts the video over.
			super.onCreate(null);
			setContentView(R.layout.activity_videoplayer);
			
			videoView = (VideoView) findViewById(R.id.videoView);
			progressbar = (ProgressBar) findViewById(R.id.progressBar_into_video);
			MediaController mediaController = new MediaController(this);
			// Anchoring to the video view places the playback controls over the video.
			mediaController.setAnchorView(videoView);
			
			// Uri.parse throws when the extra is missing. The exception is caught below, and the
			// activity finishes without a video.
			String videoPath = getIntent().getStringExtra("EXTRA_VIDEO_URL");
	
			Uri videoUri = Uri.parse(videoPath);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(videoUri);
			videoView.requestFocus();
			
			// show the progress bar until the video is prepared
			progressbar.setVisibility(View.VISIBLE);
			
			// Playback starts on its own once the media is prepared, and only then is the progress
			// bar hidden.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
					progressbar.setVisibility(View.INVISIBLE);
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					finish();
				}
			});
			
			// Registration is the last step, so if anything before it throws, myReceiver stays
			// null and onDestroy skips unregistering.
			myReceiver = new VideoPlayerActivityReceiver();
			registerReceiver(myReceiver, new IntentFilter(AppTabs.NOTIFICATION_SHOW_DIALOG));

		} catch (Exception e) {
			AppUtils.logHandledException(e);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, when it was reached, and runs before
		// super.onDestroy.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		super.onDestroy();
		try {
			if (videoView != null) {
				videoView.stopPlayback();
			}
		} catch (Exception e) {
			AppUtils.logHandledException(e);
		}
	}
	
	/**
	 * An inner, non-static class, so it can finish the activity that registered it.
	 */
	public class VideoPlayerActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(AppTabs.NOTIFICATION_SHOW_DIALOG)) {
					VideoPlayerActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
