/*
 * Reads and writes application settings in the APP_CONFIG table of the bundled almera_db database.
 * Each row is found by a SECTION and KEY pair and holds VAL_1, VAL_2 and sometimes JAVA_TIMESTAMP.
 * Methods open the database for one lookup or write and close it again at the end, so calls share
 * no open handle and need no particular order. Login credentials pass through AESEncryption:
 * setters store the encrypted bytes as hex text, and getters decrypt them back. Most writers run
 * in a transaction and swallow errors, which leaves the previous values in place.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almera.common.Util;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

public class AppConfigDB extends SQLiteAssetHelper {
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	private GlobalData _global;
	private AESEncryption _aesEncrypt;
	
	public AppConfigDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// The context must be the GlobalData application object, or this cast throws
		// ClassCastException.
		_global = ((GlobalData) context);
		_aesEncrypt = new AESEncryption();
	}
	
	/**
	 * Returns {user name, password, timestamp text}. All three are null when no CREDENTIALS row
	 * exists or when reading or decrypting fails, and blank stored values are passed back without
	 * decrypting.
	 */
	public String[] getAuthenCredentials() {
		String[] vals = new String[3];
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1, VAL_2, JAVA_TIMESTAMP FROM APP_CONFIG WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS' ", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				vals[0] = c.getString(0);
				vals[1] = c.getString(1);
				vals[2] = c.getString(2);
				
				if ( vals[0] != null && !vals[0].trim().isEmpty() ) {
					// Stored text is the hex written by setAuthenCredentials, and the decrypted
					// bytes become a String in the platform default charset.
					vals[0] = new String(_aesEncrypt.decrypt(vals[0].trim()));
				}
				
				if ( vals[1] != null && !vals[1].trim().isEmpty() ) {
					vals[1] = new String(_aesEncrypt.decrypt(vals[1].trim()));
				}
			} catch ( Exception ex ) {
				vals[0] = null;
				vals[1] = null;
				vals[2] = null;
			}
			
		}
		
		c.close();
		db.close();
		
		return vals;
	}
	
	/**
	 * Blank values are stored as NULL, and other names are trimmed before encryption; a password
	 * is kept as typed. Only an existing row is updated, so a missing row leaves nothing stored.
	 */
	public void setAuthenCredentials(String userName, String pwd) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			if ( userName != null && userName.trim().isEmpty() ) {
				userName = null;
			}
			
			if ( pwd != null && pwd.trim().isEmpty() ) {
				pwd = null;
			}
			
			if ( userName != null ) userName = AESEncryption.bytesToHex(_aesEncrypt.encrypt(userName.trim()));
			
			if ( pwd != null ) pwd = AESEncryption.bytesToHex(_aesEncrypt.encrypt(pwd));
			
			// This value goes into JAVA_TIMESTAMP and comes back as the getter's third entry, in
			// text form.
			long javaTimeStampMS = Util.getCurrentUnixTimestamp();
			
			db.execSQL("UPDATE APP_CONFIG SET VAL_1=?, VAL_2=?, JAVA_TIMESTAMP = ? WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS'", 
					new Object[] { userName, pwd, javaTimeStampMS });
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Clears only VAL_2, the stored password, and keeps the user name and timestamp, so the getter
	 * then returns the name with a null second entry; a missing row means nothing changes.
	 */
	public void resetAuthenCredentials() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			db.execSQL("UPDATE APP_CONFIG SET VAL_2=NULL WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS'");
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception ex) {
			db.endTransaction();
			db.close();
		}
	}
	
	//ADD FB
	public String[] getAuthenCredentialsFB() {
		// Mirrors getAuthenCredentials for the CREDENTIALS_FB row and returns {login name, fbuid,
		// timestamp text}, all null on a missing row or a failed decrypt.
		String[] vals = new String[3];
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1, VAL_2, JAVA_TIMESTAMP FROM APP_CONFIG WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS_FB' ", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				vals[0] = c.getString(0);
				vals[1] = c.getString(1);
				vals[2] = c.getString(2);
				
				if ( vals[0] != null && !vals[0].trim().isEmpty() ) {
					vals[0] = new String(_aesEncrypt.decrypt(vals[0].trim()));
				}
				
				if ( vals[1] != null && !vals[1].trim().isEmpty() ) {
					vals[1] = new String(_aesEncrypt.decrypt(vals[1].trim()));
				}
			} catch ( Exception ex ) {
				vals[0] = null;
				vals[1] = null;
				vals[2] = null;
			}
			
		}
		
		c.close();
		db.close();
		
		return vals;
	}

	/**
	 * Upserts the CREDENTIALS_FB row: blanks become NULL, other values are trimmed and stored as
	 * encrypted hex, and a missing row is inserted rather than skipped.
	 */
	public void setAuthenCredentialsFB(String loginname, String fbuid) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			if ( loginname != null && loginname.trim().isEmpty() ) {
				loginname = null;
			}
			
			if ( fbuid != null && fbuid.trim().isEmpty() ) {
				fbuid = null;
			}
			
			if ( loginname != null ) loginname = AESEncryption.bytesToHex(_aesEncrypt.encrypt(loginname.trim()));
			
			if ( fbuid != null ) fbuid = AESEncryption.bytesToHex(_aesEncrypt.encrypt(fbuid.trim()));
			
			long javaTimeStampMS = Util.getCurrentUnixTimestamp();
			
			Cursor c = db.rawQuery(
					"SELECT VAL_1 FROM APP_CONFIG"
					+" WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS_FB'"
					, null );
			
			if ( c.getCount() > 0 )
			{
				db.execSQL("UPDATE APP_CONFIG SET VAL_1=?, VAL_2=?, JAVA_TIMESTAMP = ? WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS_FB'" ,
						new Object[] { loginname, fbuid, javaTimeStampMS});
			} else {
				long pk = 0;
				
				c.close();
				
				// A new ID is one above the table's highest, or 1 on an empty table. The read and
				// the insert share this transaction, and if the read fails pk stays 0.
				c = db.rawQuery("SELECT IFNULL( MAX(ID), 0 ) + 1 FROM APP_CONFIG", null);
				
				if ( c.getCount() > 0 ) {
					try {
						c.moveToFirst();
						
						pk = c.getLong(0);
					}
					catch ( Exception ex ) {  }
				}
				
				db.execSQL("INSERT INTO APP_CONFIG( ID, VAL_1, VAL_2, JAVA_TIMESTAMP, SECTION, KEY ) VALUES( ?, ?, ?, ?, 'AUTHENTICATION', 'CREDENTIALS_FB' )"
						, new Object[] { pk, loginname, fbuid, javaTimeStampMS });
				
			}
			c.close();
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
	}
	
	public void resetAuthenCredentialsFB() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			db.execSQL("UPDATE APP_CONFIG SET VAL_2=NULL WHERE SECTION='AUTHENTICATION' AND KEY='CREDENTIALS_FB'");
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception ex) {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Stores fb_status in VAL_1 and both ids joined as text in VAL_2, updating the FLAG row or
	 * inserting one; mv_uid 42 and fb_uid 7 give "42|7". Unlike the other writers this uses no
	 * transaction, and a failed insert reaches the caller.
	 */
	public void setAuthenFlag(int fb_status, long mv_uid, long fb_uid) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor c = db.rawQuery(
				"SELECT VAL_1 FROM APP_CONFIG"
			+" WHERE SECTION='AUTHENTICATION' AND KEY='FLAG'"
			, null );

			if ( c.getCount() > 0 )
			{
				// A failed update is ignored, and the old values stay.
				try {
				db.execSQL("UPDATE APP_CONFIG SET VAL_1=?, VAL_2=? WHERE SECTION='AUTHENTICATION' AND KEY='FLAG'" ,
					new Object[] { fb_status, String.valueOf(Long.toString(mv_uid) + "|" + Long.toString(fb_uid)) });
				}
				catch ( Exception ex ) {  }
				
			} else {
				long pk = 0;
				
				c.close();
				
				// Uses the same next-ID rule as setAuthenCredentialsFB: MAX(ID)+1, or 1 when the
				// table is empty.
				c = db.rawQuery("SELECT IFNULL( MAX(ID), 0 ) + 1 FROM APP_CONFIG", null);
				
				if ( c.getCount() > 0 ) {
					try {
						c.moveToFirst();
						
						pk = c.getLong(0);
					}
					catch ( Exception ex ) {  }
				}
				
				db.execSQL("INSERT INTO APP_CONFIG( ID, VAL_1, VAL_2, SECTION, KEY ) VALUES( ?, ?, ?, 'AUTHENTICATION', 'FLAG' )"
						, new Object[] { pk, fb_status, String.valueOf(Long.toString(mv_uid) + "|" + Long.toString(fb_uid)) });
				
			}

		c.close();
		db.close();

		
	}
	
	/**
	 * Returns {VAL_1, first id, second id} as strings by splitting VAL_2 on the pipe, so "42|7"
	 * gives "42" and "7". Returns null when the row is missing or VAL_2 holds fewer than two
	 * parts.
	 */
	public String[] getAuthenFlag(){
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1, VAL_2 FROM APP_CONFIG WHERE SECTION='AUTHENTICATION' AND KEY='FLAG'", null);
		String str[] = new String[3];
		
		if ( c.getCount() > 0 ) {
			c.moveToFirst();
			
			str[0] = c.getString(0);
			// split takes a regex, so the pipe is escaped; an unescaped | would split between
			// every character.
			String[] data = c.getString(1).split("\\|");
			
			try {
				// With no pipe in VAL_2, data has one element, so data[1] throws and control falls
				// through to the null return.
				str[1] = data[0];
				str[2] = data[1];
				
				c.close();
				db.close();
				return str;
			} catch ( Exception ex ) {  }
		}
		
		c.close();
		db.close();
		return null;
		
	}

	
	/**
	 * Defaults to player 1 when the PLAYER_NO row is missing or unreadable.
	 */
	public int getVideoPlayerNo() {
		int videoPlayerNo = 1;	// DEFAULT PLAYER
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='VIDEO_PLAYER' AND KEY='PLAYER_NO'", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				videoPlayerNo = c.getInt(0);
			}
			catch ( Exception ex ) {  }
		}
		
		c.close();
		db.close();
		
		return videoPlayerNo;
	}
	
	/**
	 * Only updates: if no PLAYER_NO row exists, the value is not stored.
	 */
	public void setVideoPlayerNo(int videoPlayerNo) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			db.execSQL("UPDATE APP_CONFIG SET VAL_1=? WHERE SECTION='VIDEO_PLAYER' AND KEY='PLAYER_NO'", new Object[] { videoPlayerNo });
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Defaults to mode 0 when the row is missing or unreadable; setVideoDecodeMode, like
	 * setVideoPlayerNo, only updates an existing row.
	 */
	public int getVideoDecodeMode() {
		int decodeMode = 0;	// DEFAULT DECODE MODE
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='VIDEO_PLAYER' AND KEY='VIDEO_DECODE_MODE'", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				decodeMode = c.getInt(0);
			}
			catch ( Exception ex ) {  }
		}
		
		c.close();
		db.close();
		
		return decodeMode;
	}
	
	public void setVideoDecodeMode(int decodeMode) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			db.execSQL("UPDATE APP_CONFIG SET VAL_1=? WHERE SECTION='VIDEO_PLAYER' AND KEY='VIDEO_DECODE_MODE'", new Object[] { decodeMode });
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Upsert keyed by section and key: the lookup decides between updating VAL_1 and inserting a
	 * row with only VAL_1, SECTION and KEY set.
	 */
	public void setConfig(String section, String key, String val) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		db.beginTransaction();
		
		try {
			
			// quotes are doubled so the values stay inside the SQL string literals
			Cursor c = db.rawQuery("SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='" + String.valueOf(section).replace("'", "''")
					+ "' AND KEY='" + String.valueOf(key).replace("'", "''") + "'", null);
			
			if ( c.getCount() > 0 )
			{
				// The write binds its values as parameters, so only the lookup needs the quote
				// doubling.
				db.execSQL("UPDATE APP_CONFIG SET VAL_1=? WHERE SECTION=? AND KEY=?" , new Object[] { val, section, key});
			} else {
				db.execSQL("INSERT INTO APP_CONFIG( VAL_1, SECTION, KEY ) VALUES( ?, ?, ? )"
						, new Object[] { val, section, key });
				
			}
			
			c.close();
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch ( Exception ex ) {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Returns VAL_1 for the pair, or null when no row exists or the stored value is NULL.
	 */
	public String getConfig(String section, String key) {
		String val = null;
		SQLiteDatabase db = this.getReadableDatabase();
		
		// quotes are doubled so the values stay inside the SQL string literals
		Cursor c = db.rawQuery("SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='" + String.valueOf(section).replace("'", "''")
				+ "' AND KEY='" + String.valueOf(key).replace("'", "''") + "'", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				val = c.getString(0);
			}
			catch ( Exception ex ) {  }
		}
		
		c.close();
		db.close();
		
		return val;
	}
	
	/**
	 * Returns the dealer UID from the DEALER/UID_DEALER row, or 0 when that row is missing or
	 * unreadable.
	 */
	public long getUIDDealer() {
		long uidDealer = 0l;
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='DEALER' AND KEY='UID_DEALER'", null);
		
		if ( c.getCount() > 0 ) {
			try {
				c.moveToFirst();
				
				uidDealer = c.getLong(0);
			}
			catch ( Exception ex ) {  }
		}
		
		c.close();
		db.close();
		
		return uidDealer;
	}
}
