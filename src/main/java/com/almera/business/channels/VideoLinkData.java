/*
 * Holds a video source id and its bit rate, and recomputes a full-HD flag and display text each
 * time the bit rate is set.
 */
package com.almera.business.channels;

public class VideoLinkData {
	private long _videoSrcId;
	private int _bitRate;
	private boolean _isFullHD;
	private String _bitRateText;
	
	public VideoLinkData () {}
	
	public VideoLinkData (long videoSrcId, int bitRate) {
		this();
		_videoSrcId = videoSrcId;
		setBitRate(bitRate);
	}
	
	public long getVideoSrcId () {
		return _videoSrcId;
	}
	
	public void setVideoSrcId (long videoSrcId) {
		_videoSrcId = videoSrcId;
	}
	
	public int getBitRate () {
		return _bitRate;
	}
	
	public void setBitRate (int bitRate) {
		_bitRate = bitRate;
		
		// A bit rate of 4000 or more counts as full HD.
		_isFullHD = _bitRate >= 4000;
		
		// Below 1000 the text keeps the raw value, so 800 gives "800 K". Otherwise the value is
		// divided by 1000, so 2500 gives "2.5 M" and 4000 gives "4.0 M".
		if (bitRate < 1000)
			_bitRateText = bitRate + " K";
		else
			_bitRateText = bitRate/1000.0 + " M";
	}
	
	public boolean getIsFullHD () {
		return _isFullHD;
	}
	
	public String getBitRateText () {
		return _bitRateText;
	}
}
