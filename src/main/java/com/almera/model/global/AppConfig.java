/*
 * Holds the user's chosen video player and decode mode, using the constants declared here, plus an
 * adult-content flag that defaults to 0. The values are set and read only through the setters and
 * getters.
 */
package com.almera.model.global;

public class AppConfig {
	
	public static final int VIDEO_USE_AUTO_DECODE = 0;
	public static final int VIDEO_USE_HWDECODE = 1;
	public static final int VIDEO_USE_SWDECODE = 2;
	
	public static final int VIDEO_PLAYER_ANDROID = 1;
	public static final int VIDEO_PLAYER_MXPLAYER = 2;
		
	private int _videoPlayerNo;
	private int _videoDecodeMode;
	private int _show18 = 0;
	
	/**
	 * These are ordinary methods, not constructors; calling the two-argument form sets both the
	 * player and the decode mode in one step.
	 */
	public void AppConfigData() {}
	
	public void AppConfigData( int videoPlayer, int videoDecodeMode ) {
		_videoPlayerNo = videoPlayer;
		_videoDecodeMode = videoDecodeMode;
	}
	
	public int getVideoPlayerNo() {
		return _videoPlayerNo;
	}
	public void setVideoPlayerNo(int videoPlayerNo ) {
		_videoPlayerNo = videoPlayerNo;
	}
	
	public int getVideoDecodeMode() {
		return _videoDecodeMode;
	}
	
	public void setVideoDecodeMode( int videoDecodeMode ) {
		_videoDecodeMode = videoDecodeMode;
	}

	
	public void setShow18(int activeFlag) {
		_show18 = activeFlag;
	}

	public int getShow18() {
		return _show18;
	}
	
}
