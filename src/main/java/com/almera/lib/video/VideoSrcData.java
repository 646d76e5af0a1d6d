/*
 * Holds one video source's id, bit rate, display text for that bit rate, a free flag and two HD
 * flags, as filled in from JSON by VideoUtil. The constructor sets only the first three, so the
 * free flag starts at 0 and both HD flags start false until their setters run.
 */
package com.almera.lib.video;

public class VideoSrcData {
	private long _id;
	private int _bitRate;
	private String _bitRateText;
	private int _isFree;
	private boolean _isHD;
	private boolean _isFullHD;
	
	public VideoSrcData(long id, int bitRate, String bitRateText) {
		this._id = id;
		this._bitRate = bitRate;
		this._bitRateText = bitRateText;
	}
	
	public long getId() {
		return this._id;
	}
	
	public void setId(long id) {
		this._id = id;
	}
	
	public int getBitRate() {
		return this._bitRate;
	}
	
	public void setBitRate(int bitRate) {
		this._bitRate = bitRate;
	}
	
	public String getBitRateText() {
		return this._bitRateText;
	}
	
	public void setBitRateText(String bitRateText) {
		this._bitRateText = bitRateText;
	}
	
	public int getIsFree() {
		return this._isFree;
	}
	
	public void setIsFree(int isFree) {
		this._isFree = isFree;
	}
	
	public boolean getIsHD() {
		return this._isHD;
	}
	
	public void setIsHD(boolean isHD) {
		this._isHD = isHD;
	}
	
	public boolean getIsFullHD() {
		return this._isFullHD;
	}
	
	public void setIsFullHD(boolean isFullHD) {
		this._isFullHD = isFullHD;
	}
}
