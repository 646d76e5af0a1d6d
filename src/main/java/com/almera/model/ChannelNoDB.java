/*
 * Looks up channels in the CHANNELS_NUMBER table of almera_db. It maps a channel number to its
 * CH_ID and two name columns and back again, and it gives the lowest and highest positive channel
 * numbers. Each method opens the database, runs one query and closes it, and returns its results
 * as strings.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

public class ChannelNoDB extends SQLiteAssetHelper {
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	public ChannelNoDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * The GlobalData argument is ignored, so this acts like the one-argument constructor.
	 */
	public ChannelNoDB(Context context, GlobalData global) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Returns {CH_ID, CHANNEL_NAME_TH, CHANNEL_NAME_EN} for the first row with that NO, or null
	 * when nothing matches or the query fails.
	 */
	public String[] getChannelInfo(int noChannel) {
		String[] info = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		try {
			db.beginTransaction();
			
			Cursor c = db.rawQuery("SELECT CH_ID, CHANNEL_NAME_TH, CHANNEL_NAME_EN FROM CHANNELS_NUMBER WHERE NO=" + noChannel , null);
			
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				
				String CH_ID = c.getString(0);
				String CHANNEL_NAME_TH = c.getString(1);
				String CHANNEL_NAME_EN = c.getString(2);
				info = new String[] { CH_ID, CHANNEL_NAME_TH, CHANNEL_NAME_EN };
			}
			
			c.close();
			
			// The transaction is never marked successful, but only a read ran, so ending it
			// changes no data.
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
		
		return info;
	}
	
	/**
	 * Looks a channel up by CH_ID instead, and the result adds the channel NO as a fourth string.
	 */
	public String[] getChannelInfoByChannelId(long channelId) {
		String[] info = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		try {
			db.beginTransaction();
			
			Cursor c = db.rawQuery("SELECT CH_ID, CHANNEL_NAME_TH, CHANNEL_NAME_EN, NO FROM CHANNELS_NUMBER WHERE CH_ID=" + channelId , null);
			
			if ( c.getCount() > 0 ) {
				c.moveToFirst();
				
				String CH_ID = c.getString(0);
				String CHANNEL_NAME_TH = c.getString(1);
				String CHANNEL_NAME_EN = c.getString(2);
				String NO = c.getString(3);
				info = new String[] { CH_ID, CHANNEL_NAME_TH, CHANNEL_NAME_EN, NO };
			}
			
			c.close();
			
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
		
		return info;
	}
	
	/**
	 * Only numbers above zero count; getMinChannelNo applies the same filter for the lowest
	 * number.
	 */
	public int getMaxChannelNo() {
		int maxChannelNo = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT MAX(NO) FROM CHANNELS_NUMBER WHERE NO > 0" , null);
		
		if ( c.getCount() > 0 ) {
			c.moveToFirst();
			
			maxChannelNo = c.getInt(0);
		}
		
		c.close();
		db.close();
		
		return maxChannelNo;
	}
	
	public int getMinChannelNo() {
		int minChannelNo = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT MIN(NO) FROM CHANNELS_NUMBER WHERE NO > 0" , null);
		
		if ( c.getCount() > 0 ) {
			c.moveToFirst();
			
			minChannelNo = c.getInt(0);
		}
		
		c.close();
		db.close();
		
		return minChannelNo;
	}
}
