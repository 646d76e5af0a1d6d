/*
 * Reads and updates the current user's row in the USERS table of the shared "almera_db" database.
 * The user id always comes from GlobalData's UserInfo, and a uid of 0 makes every method do
 * nothing and return its default. The update methods write the row in a transaction and copy the
 * new value into UserInfo only after it commits, so the in-memory state stays unchanged if the
 * write fails.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

public class UserData extends SQLiteAssetHelper {
    // -- private --------------------------------
	private GlobalData _global;
    private static final int    DB_VERSION  = 1;
    private static final String DB_NAME     = "almera_db";
    
    // --------------   constructor   --------------
    public UserData( Context context ) { 
    	super( context, DB_NAME, null, DB_VERSION );   
    	// The context must be the GlobalData application; any other Context makes this cast throw.
    	_global = (GlobalData)context;
    }
    
    /**
     * Returns 0 when no user is set or the user has no row.
     */
    public long getValidateDateUnixTS() {
    	long vt = 0;
    	long uid = _global.getUserInfo().getUserId();
    	if ( uid != 0 ) {
    		SQLiteDatabase db = this.getReadableDatabase();
        	Cursor c = db.rawQuery( "SELECT VALID_DATE_UNIX_TS FROM USERS WHERE UID = " + uid, null );
        	if ( c.getCount() > 0 ) {
        		c.moveToFirst();
        		vt = c.getLong(0);
        	}
            
            c.close();
            db.close();
    	}    	
    	return vt;
    }
    
    public boolean isVIP() {
    	boolean val = false;
    	
    	long uid = _global.getUserInfo().getUserId();
    	
    	if ( uid != 0 ) {
    		long ts = System.currentTimeMillis();
    		// The stored value is compared directly with System.currentTimeMillis(), so it must be
    		// at least that reading for the user to count as VIP.
    		if ( getValidateDateUnixTS() >= ts ) {
    			val = true;
    		}
    	}
    	
    	return val;
    }
    
    public void updateUserPoints( int points )  {
        long uid = _global.getUserInfo().getUserId();
       
        if ( uid != 0 ) {
            SQLiteDatabase db = this.getReadableDatabase();
            
            try { 
                db.beginTransaction();
                db.execSQL( "UPDATE USERS SET MONEY=? WHERE UID=?", 
                        new Object[] { points, uid  } );
                
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                
                // This runs only after the commit, so a failed update leaves the cached points as
                // they were.
                _global.getUserInfo().setPoints(points);
            } catch (Exception e) {
                db.endTransaction();
                db.close();
            }
        }    
    }
    
    
    public void updateValidateDateUnixTS( long validUnixTS ) {
    	long uid = _global.getUserInfo().getUserId();
       
    	if ( uid != 0 ) {
    		SQLiteDatabase db = this.getReadableDatabase();
	    	
	    	try { 
	    		db.beginTransaction();
	    		db.execSQL( "UPDATE USERS SET VALID_DATE_UNIX_TS=?  WHERE UID=?", 
						new Object[] { validUnixTS, uid  } );
	    		
		    	db.setTransactionSuccessful();
		    	db.endTransaction();
		    	db.close();
		    	
		    	_global.getUserInfo().setValidDateUnixTS(validUnixTS);
			} catch (Exception e) {
				db.endTransaction();
				db.close();
			}
    	}    	
    }
}
