package com.almera.model.global;

import java.util.Hashtable;

import org.json.JSONObject;

public class TVChannel {
	private Hashtable<Long,Integer> _chFreeChannes;
	
	public TVChannel() {
		_chFreeChannes = new Hashtable<Long,Integer>();
	}
	
	public void clear() {
		_chFreeChannes.clear();
	}
	
	public void ParseJSONChannel( JSONObject jsonObj ) {
		try
	    {
		    long chId = jsonObj.getLong( "TV_ID" );
		    int isFree = jsonObj.getInt( "IS_FREE" );
		    
		    _chFreeChannes.put(chId, isFree);
	    }
	    catch( Exception err ) {
	    }
	}
	
	public boolean isFreeChannel( long chId ){
		boolean result = false;
		if ( _chFreeChannes.containsKey( chId ) ) {
			result = ( _chFreeChannes.get(chId) == 1 );
		}
		return result;
	}
}
