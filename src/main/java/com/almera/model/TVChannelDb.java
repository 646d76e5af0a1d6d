/*
 * Reads and writes channel data held in the shared "almera_db" database: per-user channel JSON
 * rows in JSON_DATA, and per-channel rows in TV_CHANNELS with a logo blob and an IS_NEW_LOGO flag.
 * The current user id comes from the GlobalData application, so the user must already be set there
 * before getChannels is called. A caller can check logo state with checkNewLogo or checkNewLogos,
 * then store a downloaded logo with updateLogoBinary, which clears the flag. Every method opens
 * and closes the database itself.
 */
package com.almera.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almera.business.channels.ChannelData;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TVChannelDb extends SQLiteAssetHelper {
	
	private GlobalData _global;
	
	private static final int    DB_VERSION  = 1;
    private static final String DB_NAME     = "almera_db";
    
    public TVChannelDb(Context context ) { 
    	super( context, DB_NAME, null, DB_VERSION ); 
    	_global = (GlobalData)context;
    }
    
    /**
     * Returns only the JSON column of each matching row, or an empty list when nothing matches.
     */
    public ArrayList<String> getChannels( long chAccountId ){
    	ArrayList<String> data = new ArrayList<String>();
    	long uid = _global.getUserInfo().getUserId();
    	String sql = "SELECT REF_ID, UID, JSON, JSON_TYPE  FROM JSON_DATA WHERE KEY_GROUP='CHANNELS_GROUP' AND UID = " + uid + " ORDER BY WEIGHT";
    	// Any id of 0 or more narrows the query to that single REF_ID and drops the WEIGHT
    	// ordering, while -1 or lower returns all of the user's channels ordered by WEIGHT.
    	if (chAccountId > -1 ) {
    		sql = "SELECT REF_ID, UID, JSON, JSON_TYPE  FROM JSON_DATA WHERE KEY_GROUP='CHANNELS_GROUP' AND UID=" + uid + " AND REF_ID = " + chAccountId;
    	}
    	
    	SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery( sql, null );
        if( c.getCount() > 0 ) {
            c.moveToFirst();
            String jsonData;
            do {
                jsonData =  c.getString(2);
                data.add( jsonData );
            } while( c.moveToNext() );
        }
        c.close(); 
        db.close();
        return data;
    }
    
    
    
    /**
     * Storing the logo also sets IS_NEW_LOGO to 0, so later checks report that the logo is
     * present; if no row has that CH_ID, nothing changes.
     */
    public void updateLogoBinary( byte[] logoBin, long chId ) {
    	ContentValues cv = new ContentValues();
		cv.put( "LOGO_IMG_BIN", logoBin );
		cv.put( "IS_NEW_LOGO", 0 );
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.beginTransaction();
		try {
			db.update( "TV_CHANNELS", cv, "CH_ID=" + chId, null );
			db.setTransactionSuccessful(); // required to save
			db.endTransaction(); 
		}
		catch( Exception err ) {
			db.endTransaction(); 
		}
		db.close();
    }
    
    /**
     * Builds a map from CH_ID (as a string) to that channel's IS_NEW_LOGO value and stored logo
     * bytes, which may be null; an empty table gives an empty map.
     */
    public Hashtable<String,HashMap<String,Object>> checkNewLogos() {
    	Hashtable<String,HashMap<String,Object>> ht = new Hashtable<String,HashMap<String,Object>>();
    	SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery( "SELECT CH_ID, IS_NEW_LOGO, LOGO_IMG_BIN FROM TV_CHANNELS ORDER BY CA_WEIGHT, CH_WEIGHT", null );
        if( c.getCount() > 0 ) {
            c.moveToFirst();
            do {
            	int isNewLogo = c.getInt(1);
            	HashMap<String,Object> data = new HashMap<String,Object>();
            	data.put( "IS_NEW_LOGO", (Integer)c.getInt(1) );
            	data.put( "LOGO_IMG_BIN", (byte[])c.getBlob(2) );
    			ht.put( c.getString( 0 ), data );
            } while( c.moveToNext() );
        }
        c.close(); 
        db.close();
        return ht;
    }
    
    
    public HashMap<String,Object> checkNewLogo( long chId ) {
    	
    	// These defaults are returned when no row has this id, so an unknown channel reads as
    	// needing a new logo with no stored image.
    	HashMap<String,Object> ret = new HashMap<String,Object>();
    	ret.put( "IS_NEW_LOGO", 1 );
    	ret.put( "LOGO_IMG_BIN", null );
    	SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery( "SELECT IS_NEW_LOGO, LOGO_IMG_BIN FROM TV_CHANNELS WHERE CH_ID=" + chId, null );
        if( c.getCount() > 0 ) {
            c.moveToFirst();
            int isNewLogo = c.getInt(0);
            ret.put( "IS_NEW_LOGO", (Integer)c.getInt(0) );
        	ret.put( "LOGO_IMG_BIN", (byte[])c.getBlob(1) );
        }
        c.close(); 
        db.close();
        
        return ret;
    }
    
    /**
     * Returns null when no channel has this id; the constructor takes id, name and logo image
     * name, and the other columns are set afterwards.
     */
    public ChannelData getChannelData( long chId ) {
    	ChannelData ch = null;
    	SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery( "SELECT CH_ID, CA_ID, CH_NAME, LOGO_IMG_NAME, IS_FREE, RATE FROM TV_CHANNELS WHERE CH_ID=" + chId, null );
        
        if( c.getCount() > 0 ) {
            c.moveToFirst();
            ch = new ChannelData( c.getLong( 0 ), c.getString( 2 ), c.getString( 3 ) );
            ch.setCatId( c.getLong( 1 ) );
            ch.setIsFree(c.getInt( 4 ) );
            ch.setRate(c.getString( 5 ) );
        }
       
        c.close(); 
        db.close();
    	return ch;
    }

}
