/*
 * Plays, full screen, the video whose path or URI arrives in the VIDEO_PATH intent extra. Playback
 * starts in onCreate, is started again in onStart and onResume, paused in onPause and stopped in
 * onDestroy.
 */
package com.almera.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.almera.model.global.GlobalData;

public class VideoPlayerActivity extends Activity{
	private GlobalData _global;
	
	private String _videoPath;
	
	private VideoView _videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_video_player);
		
		_global = (GlobalData) getApplication();
		
		_videoView = (VideoView) findViewById(R.id.videoPlayer);
		Intent intent = getIntent();
		if (intent.hasExtra("VIDEO_PATH")) {
			_videoPath = intent.getStringExtra("VIDEO_PATH");
		}
		
		_videoView.requestFocus();
		
		play();
	}// end OnCreate 
	
	private void play(){
		// Shows the path being played as a long toast before it is parsed into a URI.
		Toast.makeText(this, _videoPath, Toast.LENGTH_LONG).show();	
		_videoView.setVideoURI(Uri.parse(_videoPath));
		
		_videoView.requestFocus();
		
		_videoView.start();
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// onStart and onResume both call start, so on first launch start runs from play, then
		// onStart, then onResume.
		_videoView.start();
	}
	
	@Override
	protected void onPause(){ 
		super.onPause();
		
		_videoView.pause();
	}

	@Override
	protected void onResume(){ 
		super.onResume();

		// start continues from the paused position; resume would open the media again.
		_videoView.start();
	}
	
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		// stopPlayback ends playback and releases the media once the activity is destroyed.
		_videoView.stopPlayback();
	}

}// end VideoPlayerActivity
