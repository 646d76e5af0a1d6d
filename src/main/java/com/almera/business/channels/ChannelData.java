/*
 * Holds one channel's identity, category, logo name, free flag, rate text and channel number, plus
 * links to its neighbours in channel-number order. The container sets these links while indexing,
 * so a caller can walk channels up and down by number.
 */
package com.almera.business.channels;

import java.io.Serializable;

public class ChannelData implements Serializable {
	
	private long _channelId;
	private long _catId;
	private String _imgName;
	private String _channelName;
	private int _isFree;
	private String _rate;
	/**
	 * Zero means the channel has no number, and the container only indexes and links channels
	 * whose number is not zero.
	 */
	private int _channelNo = 0;
	
	/**
	 * These are neighbour links in ascending channel-number order, and each is null at either end
	 * of the chain or when the channel has no number.
	 */
	private ChannelData _nextChannelNo;
	private ChannelData _prevChannelNo;
	
	public ChannelData (long channelId, String channelName, String imgName) {
		_channelId = channelId;
		_channelName = channelName;
		_imgName = imgName;
	}
	
	public long getChannelId () {
		return _channelId;
	}
	
	public void setChannelId (long channelId) {
		_channelId = channelId;
	}
	
	public long getCatId () {
		return _catId;
	}
	
	public void setCatId (long catId) {
		_catId = catId;
	}
	
	public String getImageName () {
		return _imgName;
	}
	
	public void setImageName (String imgName) {
		_imgName = imgName;
	}
	
	public String getChannelName () {
		return _channelName;
	}
	
	public void setChannelName (String channelName) {
		_channelName = channelName;
	}
	
	public int getIsFree () {
		return _isFree;
	}
	
	public void setIsFree (int isFree) {
		_isFree = isFree;
	}
	
	public String getRate () {
		return _rate;
	}
	
	public void setRate (String rate) {
		_rate = rate;
	}
	
	public int getChannelNo () {
		return _channelNo;
	}
	
	public void setChannelNo (int channelNo) {
		_channelNo = channelNo;
	}

	public ChannelData getNextChannelNo() {
		return _nextChannelNo;
	}

	public void setNextChannelNo(ChannelData channel) {
		this._nextChannelNo = channel;
	}

	public ChannelData getPrevChannelNo() {
		return _prevChannelNo;
	}

	public void setPrevChannelNo(ChannelData channel) {
		this._prevChannelNo = channel;
	}
}
