/*
 * Records which channel ids are free, filled one JSON object at a time from the TV_ID and IS_FREE
 * fields. A later entry for the same id replaces the earlier one.
 */
package com.almera.model.global;

import java.util.Hashtable;

import org.json.JSONObject;

public class TVChannel {
	private Hashtable<Long,Integer> _chFreeChannels;
	
	public TVChannel() {
		_chFreeChannels = new Hashtable<Long,Integer>();
	}
	
	public void clear() {
		_chFreeChannels.clear();
	}
	
	/**
	 * Any parse error is ignored, so an object without TV_ID or IS_FREE leaves the map unchanged.
	 */
	public void ParseJSONChannel( JSONObject jsonObj ) {
		try
	    {
		    long chId = jsonObj.getLong( "TV_ID" );
		    int isFree = jsonObj.getInt( "IS_FREE" );
		    
		    _chFreeChannels.put(chId, isFree);
	    }
	    catch( Exception err ) {
	    }
	}
	
	/**
	 * A channel counts as free only when its stored value is exactly 1; unknown ids are not free.
	 */
	public boolean isFreeChannel( long chId ){
		boolean result = false;
		if ( _chFreeChannels.containsKey( chId ) ) {
			result = ( _chFreeChannels.get(chId) == 1 );
		}
		return result;
	}
}
