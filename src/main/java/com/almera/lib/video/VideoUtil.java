/*
 * Turns a JSON array of video sources into a list of VideoSrcData, taking the array either as text
 * or as an already parsed array. Both overloads run the same loop, and each element must carry ID,
 * BIT_RATE and IS_FREE. Any parse or lookup failure discards the whole list and returns null
 * rather than a partial one.
 */
package com.almera.lib.video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoUtil {
	public static ArrayList<VideoSrcData> allVideoSrcJsonStrToVideoSrcData(String jsonAllVideoSrc) {
		ArrayList<VideoSrcData> objAllVideoSrcData = null;
		
		try {
			JSONArray objAllVideoSrc = new JSONArray(jsonAllVideoSrc);
			
			int cntAllVideoSrc = objAllVideoSrc.length();
			
			objAllVideoSrcData = new ArrayList<VideoSrcData>();
			
			JSONObject obj = null;
			int bitRate = 0;
			String bitRateText = null;
			VideoSrcData videoSrc = null;
			
			for ( int i = 0; i < cntAllVideoSrc; i++ ) {
				obj = objAllVideoSrc.getJSONObject(i);
				bitRate = obj.getInt("BIT_RATE");
				
				// Rates below 1000 keep their value with K, and others are divided by 1000.0, so
				// 512 gives "512 K", 1500 gives "1.5 M" and 2000 gives "2.0 M".
				if ( bitRate < 1000 ) {
					bitRateText = bitRate + " K";
				} else {
					bitRateText = ( bitRate / 1000.0 ) + " M";
				}
				
				videoSrc = new VideoSrcData(obj.getLong("ID"), bitRate, bitRateText);
				videoSrc.setIsFree(obj.getInt("IS_FREE"));
				
				// Only the Full HD flag is derived here, from 4000 upward, so 4000 gives "4.0 M"
				// with Full HD set; the HD flag is never set and stays false.
				if ( bitRate >= 4000 ) {
					videoSrc.setIsFullHD(true);
				}
				
				objAllVideoSrcData.add(videoSrc); 
			}
		} catch ( Exception ex ) { 
			objAllVideoSrcData = null;
		}
		
		return objAllVideoSrcData;
	}
	
	/**
	 * Same conversion for an array that is already parsed; a null array fails on length() and
	 * yields null.
	 */
	public static ArrayList<VideoSrcData> allVideoSrcJsonStrToVideoSrcData(JSONArray objAllVideoSrc) {
		ArrayList<VideoSrcData> objAllVideoSrcData = null;
		
		try {
			
			int cntAllVideoSrc = objAllVideoSrc.length();
			
			objAllVideoSrcData = new ArrayList<VideoSrcData>();
			
			JSONObject obj = null;
			int bitRate = 0;
			String bitRateText = null;
			VideoSrcData videoSrc = null;
			
			for ( int i = 0; i < cntAllVideoSrc; i++ ) {
				obj = objAllVideoSrc.getJSONObject(i);
				bitRate = obj.getInt("BIT_RATE");
				
				if ( bitRate < 1000 ) {
					bitRateText = bitRate + " K";
				} else {
					bitRateText = ( bitRate / 1000.0 ) + " M";
				}
				
				videoSrc = new VideoSrcData(obj.getLong("ID"), bitRate, bitRateText);
				videoSrc.setIsFree(obj.getInt("IS_FREE"));
				
				if ( bitRate >= 4000 ) {
					videoSrc.setIsFullHD(true);
				}
				
				objAllVideoSrcData.add(videoSrc); 
			}
		} catch ( Exception ex ) { 
			objAllVideoSrcData = null;
		}
		
		return objAllVideoSrcData;
	}
}
