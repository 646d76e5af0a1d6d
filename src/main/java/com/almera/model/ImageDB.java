/*
 * Keeps image bytes in the IMAGES table of almera_db, one row per CATEGORY and REF_ID pair. A
 * single method both reads and refreshes an entry: passing null bytes makes it a lookup, and
 * passing bytes stores them.
 */
package com.almera.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

public class ImageDB extends SQLiteAssetHelper {
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	private GlobalData _global;
	
	public ImageDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		_global = ((GlobalData) context);
	}
	
	/**
	 * Returns the bytes now held for the pair: the stored blob, or newImg after an update or
	 * insert. A null newImg or category never writes, and on an error the transaction rolls back
	 * and the current value of curImg is returned.
	 */
	public byte[] getOrUpdateOrInsert(String imgName, String category, long refId, byte[] newImg) {
		SQLiteDatabase db = this.getReadableDatabase();
		byte[] curImg = newImg;
		
		try {
			db.beginTransaction();
			
			// quotes are doubled so the category stays inside the SQL string literal
			Cursor c = db.rawQuery("SELECT IMG_NAME, IMG_BIN FROM IMAGES WHERE CATEGORY='" + String.valueOf(category).replace("'", "''")
					+ "' AND REF_ID=" + refId, null);
			
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				
				c.getString(0);
				curImg = c.getBlob(1);
				
				if ( newImg != null && category != null 
						&& curImg != newImg ) {
					ContentValues cv = new ContentValues();
					cv.put("IMG_BIN", newImg);
					cv.put("IMG_NAME", imgName);
					
					db.update("IMAGES", cv, "CATEGORY=? AND REF_ID=" + refId, new String[] { category });
					
					curImg = newImg;
				}
				
				c.close();
			} else {
				// With no row and no bytes to store, nothing is written and the method returns
				// null.
				if ( newImg != null && category != null ) {
					ContentValues cv = new ContentValues();
					cv.put("REF_ID", refId);
					cv.put("IMG_BIN", newImg);
					cv.put("IMG_NAME", imgName);
					cv.put("CATEGORY", category);
					
					db.insert("IMAGES", null, cv);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
		
		return curImg;
	}
}
