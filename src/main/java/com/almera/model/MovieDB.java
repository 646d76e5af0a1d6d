/*
 * Reads and writes rows in the MOVIES, MOVIES_IMAGE, FAVORITE_MOVIES and MOVIES_HISTORY tables of
 * a database opened through SQLiteAssetHelper. List pages are stored as JSON text keyed by
 * category and page number, with a fetch time, so getJSONData can treat stale rows as missing and
 * clearOldData can purge them. Poster bytes carry the same kind of time stamp, and
 * getOrInsertOrUpdatePoster either runs alone or joins a connection the caller took from
 * getConnection. Favorites and watch positions are keyed by user id: setFavorite skips a pair that
 * is already stored, while setMovieHistory updates the seek time of an existing row.
 */
package com.almera.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almera.business.movies.MovieData;
import com.almera.common.Util;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.almera.model.global.GlobalData;

import java.util.ArrayList;

/**
 * Local cache of movie list pages and poster images, plus favorites and watch history, kept in the
 * almera_db file that PackageDB also uses. Every method opens its own connection, works in one
 * transaction and closes it again.
 */
public class MovieDB extends SQLiteAssetHelper
{
	private static final String DB_NAME = "almera_db";
	private static final int DB_VERSION = 1;
	
	/*Entrée et liste des films */
	private static final int SCHEDULE_FRESH_SECONDS = 7200; // Rafraichir les données moins de 2 heures. 2h = 7200 s
	
	/*Image des affiche des films*/
	private static final int SCHEDULE_IMG_FRESH_SECONDS = 21600; // Rafraichir les images moins de 6 heures = 21600 s
	private GlobalData _global;
	public MovieDB(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		// The cast requires the context passed in to be a GlobalData instance, otherwise the
		// constructor throws ClassCastException.
		_global = (GlobalData)context;
	}
	public MovieDB(Context context, GlobalData global)
	{
		super(context, DB_NAME, null, DB_VERSION);
		_global = global;
	}
	/**
	 * Empties only the two cache tables; favorites and history survive. If either delete throws,
	 * the transaction ends without being marked successful, so neither delete is kept.
	 */
	public void clearAllData()
	{
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL( "DELETE FROM MOVIES" );
			db.execSQL( "DELETE FROM MOVIES_IMAGE" );
			db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
	        db.close();
		}
	}
	/**
	 * A row goes once its fetch time plus the freshness window is before now, e.g. a page fetched
	 * at 1,000 is deleted at 8,201 (1,000 + 7,200 = 8,200 < 8,201) but kept at 8,200. Posters use
	 * the longer 21,600 s window.
	 */
	public void clearOldData()
	{
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL( "DELETE FROM MOVIES WHERE FETCH_TIME_UNIX_TS + ? < ?", new Object[]{SCHEDULE_FRESH_SECONDS, Util.getCurrentUnixTimestamp()} );
			db.execSQL( "DELETE FROM MOVIES_IMAGE WHERE FETCH_TIME_UNIX_TS + ? < ?", new Object[]{SCHEDULE_IMG_FRESH_SECONDS, Util.getCurrentUnixTimestamp()} );
			db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
	        db.close();
		}
	}
	/**
	 * Update-or-insert of one page under (catID, pageNo), always stamping the current time.
	 * Returns false if any step throws, in which case the transaction is rolled back and the old
	 * row, if any, stays unchanged.
	 */
	public boolean storeJSONData( String jsonData, long catID, int pageNo )
	{
		boolean success = true;
		SQLiteDatabase db = getReadableDatabase();
		db.beginTransaction();
		try
		{
			Cursor cursorMovieMenu = db.rawQuery( "SELECT CAT_ID FROM MOVIES WHERE CAT_ID=" + catID + " AND PAGE_NO=" + pageNo, null );
			if( cursorMovieMenu.getCount() > 0 )
			{
				db.execSQL( "UPDATE MOVIES SET JSON_DATA=?, FETCH_TIME_UNIX_TS=? WHERE CAT_ID=? AND PAGE_NO=?", new Object[]{ jsonData, Util.getCurrentUnixTimestamp(), catID, pageNo } );
			}
			else
			{
				db.execSQL( "INSERT INTO MOVIES( CAT_ID, PAGE_NO, JSON_DATA, FETCH_TIME_UNIX_TS ) VALUES(  ?, ?, ?,  ?  )", new Object[]{ catID, pageNo, jsonData, Util.getCurrentUnixTimestamp() } );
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
	 * Returns null when the page is missing, stale, or the read fails, so callers can treat null
	 * as a signal to fetch again. For a page stored at 10,000 the text comes back up to 17,199;
	 * from 17,200 on it is null, even though clearOldData keeps the row until 17,201.
	 */
	public String getJSONData( long catID, int pageNo )
	{
		String result = null;
		String jsonData = null;
		SQLiteDatabase db = getReadableDatabase();
		long lastFetch;
		try
		{
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT FETCH_TIME_UNIX_TS, JSON_DATA FROM MOVIES WHERE CAT_ID=" + catID + " AND PAGE_NO=" + pageNo, null );
	        if( c.getCount() > 0 )
	        {
	            c.moveToFirst();
	            lastFetch = c.getLong(0);
	            if( lastFetch +SCHEDULE_FRESH_SECONDS > Util.getCurrentUnixTimestamp() )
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
	        db.endTransaction();
        	db.close();
		}
		return result;
	}
	
	/**
	 * Meant as the sharedDb argument of getOrInsertOrUpdatePoster: whoever takes this connection
	 * must begin, mark successful, end the transaction and close it, since the shared path does
	 * none of that.
	 */
	public SQLiteDatabase getConnection()
	{
		return getReadableDatabase();
	}

	public byte[] getOrInsertOrUpdatePoster( long id, String imgName, byte[] binary )
	{
		return this.getOrInsertOrUpdatePoster(  id, imgName, binary, null );
	}
	/**
	 * Returns the poster bytes to use: the new binary when one is given, else the stored blob,
	 * else null when neither exists. Every path that finds a row also refreshes its fetch time,
	 * which keeps posters that are still in use from being removed by clearOldData.
	 */
	public byte[] getOrInsertOrUpdatePoster( long id, String imgName, byte[] binary, SQLiteDatabase sharedDb )
	{
		byte[] bin = binary;
		SQLiteDatabase db = null;
		if( sharedDb == null )
		{
			db = getReadableDatabase();
		}
		else
		{
			db = sharedDb;
		}
		try
		{
			if( sharedDb == null )
			{
				db.beginTransaction();
			}
			Cursor c = db.rawQuery( "SELECT IMG_NAME, IMG_BIN FROM MOVIES_IMAGE WHERE ID=" + id, null );
	        if( c.getCount() > 0 )
	        {
	            c.moveToFirst();
	            String savedImgName = c.getString(0);
	            bin = c.getBlob(1);
	            // The test compares array references, not contents, so a freshly fetched array
	            // always replaces the stored image and name even when the bytes are equal.
	            if( binary != null && bin != binary )
	            {
	            	ContentValues cv = new ContentValues();
	            	cv.put( "IMG_BIN", binary );
	            	cv.put( "IMG_NAME", imgName );
	    			cv.put( "FETCH_TIME_UNIX_TS", Util.getCurrentUnixTimestamp() );
	    			db.update("MOVIES_IMAGE", cv, "ID="+id, null);
	            	bin = binary;
	            }
	            else if( binary != null && bin == binary )
	            {
	            	ContentValues cv = new ContentValues();
	    			cv.put( "FETCH_TIME_UNIX_TS", Util.getCurrentUnixTimestamp() );
	    			db.update("MOVIES_IMAGE", cv, "ID="+id, null);
	            }
	            else if( binary == null && bin != null )
	            {
	            	ContentValues cv = new ContentValues();
	    			cv.put( "FETCH_TIME_UNIX_TS", Util.getCurrentUnixTimestamp() );
	    			db.update("MOVIES_IMAGE", cv, "ID="+id, null);
	            }
	        }
	        else if( binary != null )
	        {
	        	boolean allow = true;
	        	// Store new posters only while more than 2 GB of internal space is free
	        	if( Util.getAvailableInternalDiskSpace() > (2000 * 1000000) )
	        	{
	        		allow = true;
	        	}
	        	else
	        	{
	        		allow = false;
	        	}
	        	
	        	if( allow )
	        	{
	        		ContentValues cv = new ContentValues();
	    			cv.put( "ID", id );
					cv.put( "IMG_BIN", binary );
					cv.put( "IMG_NAME", imgName );
	    			cv.put( "FETCH_TIME_UNIX_TS", Util.getCurrentUnixTimestamp() );
	    			db.insert( "MOVIES_IMAGE", null, cv );
	        	}
	        }
	        c.close();
	        if( sharedDb == null )
	        {
	        	db.setTransactionSuccessful();
	        	db.endTransaction();
	        	db.close();
	        }
		}
		catch(Exception ex)
		{
			// On the shared path the exception is swallowed and the caller's transaction is left
			// open for the caller to end. The method returns whatever bin held when the failure
			// occurred.
			if( sharedDb == null )
			{
		        db.endTransaction();
		        db.close();
			}
		}
		return bin;
	}
	
	public boolean storePoster( byte[] binary, long id )
	{
		boolean isOK = false;
		// Threshold of 2,000,000,000 bytes, the same limit used before caching a poster.
		long startSpace = 2000 * (1000 * 1000);
		long freeSpace = Util.getAvailableInternalDiskSpace();
		if( freeSpace < startSpace )
		{
			isOK = false;
		}
		return isOK;
	}
	
	/**
	 * Inserts only when the (uid, movieId) pair is absent; calling again with another rate leaves
	 * the first rate in place.
	 */
	public void setFavorite( long movieId, long uid, String rate )
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT MOVIE_ID FROM FAVORITE_MOVIES WHERE UID=" + uid + " AND MOVIE_ID=" + movieId, null );
	        if( c.getCount() == 0 )
	        {
	        	db.execSQL( "INSERT INTO FAVORITE_MOVIES( UID, MOVIE_ID, RATE ) VALUES(  ?, ?, ? )", new Object[]{ uid, movieId, rate } );
	        }
	        c.close();
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
        	db.close();
		}
	}
	
	public void deleteFavorite( long movieId, long uid )
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			db.execSQL( "DELETE FROM FAVORITE_MOVIES WHERE UID=? AND MOVIE_ID=?", new Object[]{ uid, movieId } );
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
        	db.close();
		}
	}
	
	public void clearFavorite( long uid )
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			db.execSQL( "DELETE FROM FAVORITE_MOVIES WHERE UID=?", new Object[]{ uid } );
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
        	db.close();
		}
	}
	
	/**
	 * Each MovieData returned carries only the id and rate. The list is empty when the user has no
	 * favorites or when the read fails.
	 */
	public ArrayList<MovieData> getFavorite( long uid )
	{
		ArrayList<MovieData> moviesData = new ArrayList<MovieData>();
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT MOVIE_ID, RATE FROM FAVORITE_MOVIES WHERE UID=" + uid, null );
	        if( c.getCount() > 0 )
	        {
	            // The first row is read before the loop because moveToNext in the loop condition
	            // would otherwise skip it.
	            c.moveToFirst();
	            long movieId = c.getLong(0);
	            String rate = c.getString(1);
	            moviesData.add( favorite( movieId, rate ) );
	            
	            while( c.moveToNext() )
	            {
		            movieId = c.getLong(0);
		            rate = c.getString(1);
		            moviesData.add( favorite( movieId, rate ) );
	            }
	        }
	        c.close();
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
			
		}
		catch(Exception ex)
		{
	        db.endTransaction();
        	db.close();
		}
		return moviesData;
	}
	
	private static MovieData favorite( long movieId, String rate )
	{
		MovieData movie = new MovieData();
		movie.setId( movieId );
		movie.setRate( rate );
		return movie;
	}

	/**
	 * History is keyed by user, movie and series together, so each series id under the same movie
	 * keeps its own seek time.
	 */
	public void setMovieHistory( long movieId, long seriesId, long uid, int seekTime )
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT MOVIE_ID FROM MOVIES_HISTORY WHERE UID=" + uid + " AND MOVIE_ID=" + movieId + " AND SERIES_ID=" + seriesId, null );
	        if( c.getCount() > 0 )
	        {
	        	db.execSQL( "UPDATE MOVIES_HISTORY SET SEEK_TIME=? WHERE UID=? AND MOVIE_ID=? AND SERIES_ID=?", new Object[]{ seekTime, uid, movieId, seriesId } );
	        }
	        else
	        {
	        	db.execSQL( "INSERT INTO MOVIES_HISTORY( UID, MOVIE_ID, SERIES_ID, SEEK_TIME ) VALUES(  ?, ?, ?, ? )", new Object[]{ uid, movieId, seriesId, seekTime } );
	        }
	        c.close();
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
	        db.endTransaction();
        	db.close();
		}
	}
	
	/**
	 * Matches on user and movie only, so the rows for every series id under that movie are
	 * removed.
	 */
	public void clearMovieHistory( long movieId, long uid  )
	{
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			db.beginTransaction();
			db.execSQL( "DELETE FROM MOVIES_HISTORY WHERE UID=? AND MOVIE_ID=?", new Object[]{ uid, movieId } );
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Returns 0 both when no history row exists and when the read fails, which callers cannot tell
	 * apart from a stored position of 0.
	 */
	public int getSeekTime( long movieId, long seriesId, long uid  )
	{
		SQLiteDatabase db = getReadableDatabase();
		int seekTime = 0;
		try
		{
			db.beginTransaction();
			Cursor c = db.rawQuery( "SELECT UID, SEEK_TIME FROM MOVIES_HISTORY WHERE UID=" + uid + " AND MOVIE_ID=" + movieId + " AND SERIES_ID=" + seriesId, null );
	        if( c.getCount() > 0 )
	        {
	        	c.moveToFirst();
	        	seekTime = c.getInt(1);
	        }
	        c.close();
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        db.close();
		}
		catch(Exception ex)
		{
			db.endTransaction();
			db.close();
		}
		return seekTime;
	}
}
