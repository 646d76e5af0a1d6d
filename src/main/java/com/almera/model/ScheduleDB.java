/*
 * Caches one schedule JSON document in the JSON_DATA table of the asset-backed "almera_db"
 * database, under the fixed key SCHEDULE_DATA. storeJSONData inserts the row the first time and
 * updates it on later calls, stamping the fetch time. getJSONData returns the JSON only while that
 * stamp is less than fifteen minutes old, so callers refetch once it returns null. Each call opens
 * the database, runs in its own transaction and closes the database before returning.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almera.common.Util;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

public class ScheduleDB extends SQLiteAssetHelper {
	
	private GlobalData _global;
	
	private static final int    DB_VERSION  		= 1;
    private static final String DB_NAME     		= "almera_db";
    /**
     * Freshness window in seconds, compared against the stored fetch timestamp: 15 * 60 = 900.
     */
    private static final int	SCHEDULE_FRESH_SECONDS = 15 * 60;
    
    public ScheduleDB(Context context ) { 
    	super( context, DB_NAME, null, DB_VERSION ); 
    	// The context must be the GlobalData application object, otherwise this cast throws
    	// ClassCastException.
    	_global = (GlobalData)context;
    }

    /**
     * Returns false on any exception; the transaction then ends without being marked successful,
     * so neither the insert nor the update is kept.
     */
    public boolean storeJSONData( String data ) {
    	boolean result = true;
    	SQLiteDatabase db = this.getReadableDatabase();
    	db.beginTransaction();
    	
    	Cursor c = null;
    	try { 
			c = db.rawQuery("SELECT KEY_NAME FROM JSON_DATA WHERE KEY_NAME='SCHEDULE_DATA' ", null );
			
			// The SELECT only checks whether the row exists, which keeps one row per key instead
			// of inserting duplicates.
			if ( c.getCount() > 0 ) {
				db.execSQL( "UPDATE JSON_DATA SET JSON=?, FETCH_DATA_TIME_UNIX_TS=?, JSON_TYPE='JSON_OBJECT' WHERE KEY_NAME='SCHEDULE_DATA' ", 
						new Object[] { 
											data, 
											Util.getCurrentUnixTimestamp()  } );
			}
			else {			
				db.execSQL( "INSERT INTO JSON_DATA( KEY_NAME, JSON, JSON_TYPE, FETCH_DATA_TIME_UNIX_TS ) VALUES( 'SCHEDULE_DATA', ?, 'JSON_OBJECT', ?  )", 
						new Object[] { 
											data, 
											Util.getCurrentUnixTimestamp()  } );
			}
			
			c.close();
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			
		} catch (Exception e) {
			if ( c != null ) c.close();
			db.endTransaction();
			db.close();
			result = false;
		}

    	return result;
    }
    
    public String getJSONData() {
    	String result = null;
    	String data = null;
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	try {
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT FETCH_DATA_TIME_UNIX_TS, JSON FROM JSON_DATA WHERE KEY_NAME='SCHEDULE_DATA'", null );
			
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				long preFetchUnixTimestamp = c.getLong(0);
				// only return cached data that is still fresh
				if ( preFetchUnixTimestamp + SCHEDULE_FRESH_SECONDS > Util.getCurrentUnixTimestamp() ) {
					data = c.getString(1);
				}
			}
			c.close();
		
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			
			// Null is returned when the row is missing, stale, or the query fails.
			result = data;
		} catch (Exception e) {
			db.endTransaction();
			db.close();
		}
    	
    	
    	return result;
    }

    
}
