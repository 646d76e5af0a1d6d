/*
 * Loads the main movie menu as a JSONArray from JSON text cached in the JSON_DATA table, filtered
 * by the user id held in GlobalData.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

import org.json.JSONArray;

public class MenuData extends SQLiteAssetHelper {
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	private GlobalData _global;
	
	public MenuData(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		_global = ((GlobalData) context);
	}
	
	/**
	 * Takes the first row by WEIGHT for MOVIE_MENU/MAIN_MENU and that UID. Returns null when no
	 * row matches, the JSON does not parse, or the user info cannot be read.
	 */
	public JSONArray getMovieMenu() {
		JSONArray jsonArrMenu = null;
		try {
			// The constructor's context must be GlobalData, because its user id filters the query.
			long userId = _global.getUserInfo().getUserId();
			
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor c = db.rawQuery("SELECT JSON, JSON_TYPE "
					+ " FROM JSON_DATA"
					+ " WHERE KEY_NAME='MOVIE_MENU' AND KEY_GROUP='MAIN_MENU' AND UID = " + userId
					+ " ORDER BY WEIGHT" , null);
			
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				
				String jsonStr = c.getString(0);
				
				jsonArrMenu = new JSONArray(jsonStr);
			}
			
			c.close();
			db.close();
		} catch ( Exception ex ) {
			jsonArrMenu = null;
		}
	
		return jsonArrMenu;
	}
}
