/*
 * Stores and reads back one JSON text under the key PACKAGE_DATA in the JSON_DATA table, opening a
 * connection, using one transaction and closing it on every call. storeJSONData updates the row if
 * it exists or inserts it, stamping the current Unix time. getJSONData returns the text only while
 * that stamp is within FRESH_SECONDS of now.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almera.common.Util;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

/**
 * Caches one package JSON object under the fixed key PACKAGE_DATA in the JSON_DATA table of the
 * same almera_db file MovieDB uses.
 */
public class PackageDB extends SQLiteAssetHelper
{
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	private static final int FRESH_SECONDS = 900; // Rafraichir les données moins de 15 minutes . 15 * 60 s =900 s
	private GlobalData _global;
	public PackageDB(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		// The context must be a GlobalData instance or this cast throws.
		_global = (GlobalData)context;
	}
	/**
	 * Also rewrites JSON_TYPE on update, so the row always ends up typed JSON_OBJECT. Returns
	 * false when any step throws, and the transaction is then rolled back.
	 */
	public boolean storeJSONData( String jsonData )
	{
		boolean success = true;
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		try
		{
			Cursor cursorMovieMenu = db.rawQuery( "SELECT KEY_NAME FROM JSON_DATA WHERE KEY_NAME='PACKAGE_DATA' ", null );
			if( cursorMovieMenu.getCount() > 0 )
			{
				db.execSQL( "UPDATE JSON_DATA SET JSON=?, FETCH_DATA_TIME_UNIX_TS=?, JSON_TYPE='JSON_OBJECT' WHERE KEY_NAME='PACKAGE_DATA' ", new Object[]{  jsonData, Util.getCurrentUnixTimestamp() } );
			}
			else
			{
				db.execSQL( "INSERT INTO JSON_DATA( KEY_NAME, JSON, JSON_TYPE, FETCH_DATA_TIME_UNIX_TS ) VALUES( 'PACKAGE_DATA', ?, 'JSON_OBJECT', ?  )", new Object[]{ jsonData, Util.getCurrentUnixTimestamp() } );
			}
			cursorMovieMenu.close();
			db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
	        db.close();
	        success = false;
		}
		return success;
	}
	
	/**
	 * Null means missing, stale or failed. A row stamped at 5,000 is returned through 5,899 and
	 * gives null from 5,900 on.
	 */
	public String getJSONData()
	{
		String result = null;
		String jsonData = null;
		SQLiteDatabase db = getReadableDatabase();
		long lastFetch;
		Cursor c = null;
		try
		{
			db.beginTransaction();
			c = db.rawQuery( "SELECT FETCH_DATA_TIME_UNIX_TS, JSON FROM JSON_DATA WHERE KEY_NAME='PACKAGE_DATA'", null );
	        if( c.getCount() > 0 )
	        {
	            c.moveToFirst();
	            lastFetch = c.getLong(0);
	            if( lastFetch +FRESH_SECONDS > Util.getCurrentUnixTimestamp() )
	            {
	            	jsonData = c.getString(1);
	            }
	        }
	        c.close();
			db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
	        result = jsonData;
		}
		catch(Exception ex)
		{
			// c is still null here when rawQuery itself threw.
			if( c != null ) c.close();
	        db.endTransaction();
        	db.close();
		}
		return result;
	}
}
