/*
 * Downloads the app's start-up data from the resource service and writes it into the bundled
 * SQLite database and into the shared GlobalData object. fetchAndStoreData sends the request.
 * HttpResponseHandler receives the JSON and hands it to StoreJSONToDbTask, which runs
 * storeJSONData off the main thread. Back on the main thread, the task either tells every
 * registered listener of success or starts another fetch. HTTP failures and storage failures share
 * one counter, so at most 20 retries happen over the life of one instance. Table writes for one
 * response share a transaction, but changes already made to GlobalData are not undone when it
 * rolls back.
 */
package com.almera.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.almera.business.channels.ChannelData;
import com.almera.common.Device;
import com.almera.common.Util;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.almera.model.global.GlobalData;
import com.almera.security.AESEncryption;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteAssetHelper opens almera_db as shipped with the app's assets; the tables used below
 * (APP_CONFIG, USERS, JSON_DATA, TV_CHANNELS, CHANNELS_NUMBER) are never created here, so they
 * must already exist in that database.
 */
public class PrepareData extends SQLiteAssetHelper {

	
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "almera_db";
	private ArrayList<IPrepareDataListener> _listeners;
	/**
	 * Holds the latest store task: release cancels it, and onSuccess replaces it once it has
	 * finished.
	 */
	private StoreJSONToDbTask _jsonStoreAsync;
	
	private GlobalData _global;
	private AESEncryption _aesEncrypt;
	
	/**
	 * Caps _loadFailCount: a failure triggers a new fetch only while the count, after
	 * incrementing, is at most 20, so the 21st failure ends retrying. The count is never reset,
	 * not even after a success.
	 */
	private int _reloadTimes = 20;
	private int _loadFailCount = 0;
	
	
	/**
	 * The context is cast straight to GlobalData, so it must be that object itself; any other
	 * Context throws ClassCastException here.
	 */
	public PrepareData( Context context ) {
		super( context, DB_NAME, null, DB_VERSION );
		_global = ( GlobalData ) context;
		_aesEncrypt = new AESEncryption();
		_listeners = new ArrayList<IPrepareDataListener>();
	}

	
	/**
	 * Listeners are kept in insertion order without duplicates and are never removed; each is
	 * called only with true, after a committed store.
	 */
	public void setListener( IPrepareDataListener listener ){
		if( !_listeners.contains( listener ) ){
			_listeners.add( listener );
		}
	}

	
	/**
	 * Only the store task is cancelled, with thread interruption allowed; an HTTP request already
	 * sent is left to complete.
	 */
	public void release(){
		if( _jsonStoreAsync != null ){
			_jsonStoreAsync.cancel( true );
		}
	}
	
	
	/**
	 * Any exception while building the request, such as missing user info, is only printed: no
	 * request goes out, the failure counter is untouched and no retry follows.
	 */
	public void fetchAndStoreData(){
		try {
			RequestParams params = new RequestParams();
			params.put( "cmd", "get_init" );
			params.put( "uid", _global.getUserInfo().getUserId() );
			params.put( "fb_id", _global.getUserInfo().getUserFacebook().getId() );
			// The device app id is sent AES-encrypted and hex-encoded, the same form storeJSONData
			// later compares against the dealer APP_ID.
			params.put( "app_id", AESEncryption.bytesToHex( _aesEncrypt.encrypt( Device.getAppId() ) ) );
			
	        AsyncHttpClient client = new AsyncHttpClient();
	        client.setCookieStore(_global.getCookieStore());
	        // Returns at once; the shared cookie store keeps the same session, and the response
	        // arrives on HttpResponseHandler.
	        client.get( _global.getWebConfig().getResServiceUrl(), params, new HttpResponseHandler() );
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns false when all six sections are null or when a step throws inside the transaction; a
	 * malformed INIT_DATA array, with fewer than six entries or a non-object entry, throws out to
	 * the caller instead. Returns true only after the commit.
	 */
	private boolean storeJSONData( JSONObject obj ) throws JSONException {
		
		// The in-memory channel lists are emptied before anything is checked and refilled only
		// from the group section, so when that section is null, or a later step throws, they stay
		// empty or partly filled.
		_global.getTVChannel().clear();
		_global.getChannelDataContainer().clear();
		
		SQLiteDatabase db = null;
		JSONArray objArray = null;
		JSONObject jsonTmp = null;
		Cursor cursor = null;
		String keyName = null;
		String jsonStr = null;
		String cursorStr = null;
		int arrLen = 0;
		int arrLenTmp = 0;
        long catId = 0;
        long id = 0;
        
        // Read once and used as the USERS key and as the UID recorded on the JSON_DATA rows.
        long uid = _global.getUserInfo().getUserId();
		
		
		// เช็คด้วยว่ามีข้อมูลใน json element ไหน ไม่มีก็ไม่ทำ ( null )
		// 
		// object json และ array ดึงมาทั้ง 6 ตัว แต่จะต้องมีอย่างน้อย 1 ตัว ถึงจะทำ
		// 
		// 1. json object user USER_DATA
		// 2. json array main menu MOVIE_MENU
		// 3. json array h channels in 1 group GROUP_CHANNELS
		// 4. json object schedules SCHEDULES
		// 5. json dealer DEALER
		// 6. json app info APP_INFO
		// 
		// boolean = true if data is NULL
		boolean ISNULL_objUser;
		boolean ISNULL_objMovieMenu;
		boolean ISNULL_objGroups;
		boolean ISNULL_objSchedules;
		boolean ISNULL_objDealer;
		boolean ISNULL_objAppInfo;
		
		// INIT_DATA is positional: entry k must be an object holding section k under its own key,
		// for example entry 2 is an object with a GROUP_CHANNELS array. isNull is true for a
		// missing key as well as a JSON null, so both count as absent.
		objArray = obj.getJSONArray( "INIT_DATA" );
		// 0: USER_DATA
		// 1: MOVIE_MENU
		// 2: GROUP_CHANNELS
		// 3: SCHEDULES
		// 4: DEALER
		// 5: APP_INFO
		ISNULL_objUser = ((JSONObject) objArray.get( 0 )).isNull( "USER_DATA" );
		ISNULL_objMovieMenu = ((JSONObject) objArray.get( 1 )).isNull( "MOVIE_MENU" ); 
		ISNULL_objGroups = ((JSONObject) objArray.get( 2 )).isNull( "GROUP_CHANNELS" ); 
		ISNULL_objSchedules = ((JSONObject) objArray.get( 3 )).isNull( "SCHEDULES" ); 
		ISNULL_objDealer = ((JSONObject) objArray.get( 4 )).isNull( "DEALER" ); 
		ISNULL_objAppInfo = ((JSONObject) objArray.get( 5 )).isNull( "APP_INFO" ); 
		
		// With nothing to store, false sends onPostExecute down its failure path, which counts a
		// failure and fetches again.
		if( ISNULL_objUser == true &&
			ISNULL_objMovieMenu == true && 
			ISNULL_objGroups == true &&
			ISNULL_objSchedules == true &&
			ISNULL_objDealer == true &&
			ISNULL_objAppInfo == true )
		{
			return false;
		}
		else
		{
			// Every section below is written inside this one transaction, committed only after the
			// schedules step.
			db = this.getReadableDatabase();
			db.beginTransaction();
			
			try {
				
				// App info
				if( ISNULL_objAppInfo == false ){
					
					JSONObject jsonAppInfo;
					jsonAppInfo = ((JSONObject) objArray.get( 5 )).getJSONObject( "APP_INFO" );
					
					// FB_APP_ID arrives encrypted. A failed decryption is swallowed and GlobalData
					// keeps its earlier id, but a missing FB_APP_ID key throws to the outer catch
					// and rolls back the whole refresh.
					String dealerID = jsonAppInfo.getString( "FB_APP_ID" );
					
					String dealerID_dec = "";
					
					try {
						dealerID_dec = new String( _aesEncrypt.decrypt( dealerID ) );
						_global.setFBAppID( dealerID_dec );
					} catch( Exception e ){}
					
					jsonAppInfo = null;
				} // END if( ISNULL_objAppInfo == false ){
				
				
				// dealer info
				if( ISNULL_objDealer == false ){
					
					String dealerID = objArray.getString( 4 );
					JSONObject jsonDealer;
					jsonDealer = ((JSONObject) objArray.get( 4 )).getJSONObject( "DEALER" );
					
					dealerID = jsonDealer.getString( "APP_ID" );
					
					// check app ID ( aes encrypt - hex bytes )
					if( dealerID.isEmpty() == false){
						
						// Exceptions anywhere in the dealer block are swallowed by the empty catch
						// below, so the transaction carries on with whatever dealer rows were
						// already written.
						try {
							
							// The dealer section applies only when its APP_ID equals this device's
							// app id in encrypted hex form; a different or empty APP_ID leaves
							// APP_CONFIG and the dealer fields in GlobalData unchanged.
							if( dealerID.equals( AESEncryption.bytesToHex( _aesEncrypt.encrypt( Device.getAppId() ) ) ) == true ){
								
								// APP_CONFIG rows are addressed by SECTION and KEY; the row count
								// only chooses between UPDATE and INSERT.
								cursor = db.rawQuery( "SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='DEALER' AND KEY='UID_DEALER'", null );
								if ( cursor.getCount() > 0 ) {
									
									db.execSQL( "UPDATE APP_CONFIG " +
												"SET VAL_1=? " +
												"WHERE SECTION='DEALER' " +
												"AND KEY='UID_DEALER'", 
												new Object[] { 
													jsonDealer.getString( "UID_DEALER" ) 
												} );
								} else {
									cursor.close();
									// New APP_CONFIG rows need an explicit ID, one past the
									// current maximum: with IDs 1 to 7 the new row gets 8, and on
									// an empty table IFNULL turns the NULL maximum into 0, giving
									// 1.
									cursor = db.rawQuery( "SELECT IFNULL( MAX(ID), 0 ) + 1 FROM APP_CONFIG", null );
									id = 0;
									if ( cursor.getCount() > 0 ) {
										try {
											cursor.moveToFirst();
											id = cursor.getLong( 0 );
										} catch (Exception e) {
										}
									}

									db.execSQL( "INSERT INTO APP_CONFIG( ID, VAL_1, SECTION, KEY ) VALUES( ?, ?, 'DEALER', 'UID_DEALER' )", 
										new Object[] { id, jsonDealer.getString( "UID_DEALER" ) } );
								}
									
								// UID_DEALER is stored as text above but read as a long here; a
								// non-numeric value throws into the swallowed catch after the row
								// is written, skipping the dealer-info steps.
								_global.setUIDDealer( jsonDealer.getLong( "UID_DEALER" ) );
								
								cursor.close();
								
								
								
								jsonStr = null;
								
								// jsonStr stays null when DEALER_INFO is absent or null, and that
								// null is then written to VAL_1, clearing any stored dealer info.
								if( jsonDealer.isNull( "DEALER_INFO" ) == false ){
									jsonStr = jsonDealer.getString( "DEALER_INFO" );	
								}
								
								cursor = db.rawQuery( "SELECT VAL_1 FROM APP_CONFIG WHERE SECTION='DEALER' AND KEY='DEALER_INFO_JSON'", null );
								if ( cursor.getCount() > 0 ) {
									
									db.execSQL( "UPDATE APP_CONFIG " +
												"SET VAL_1=? " +
												"WHERE SECTION='DEALER' " +
												"AND KEY='DEALER_INFO_JSON'", 
												new Object[] { 
													jsonStr 
												} );
								} else {
									cursor.close();
									cursor = db.rawQuery( "SELECT IFNULL( MAX(ID), 0 ) + 1 FROM APP_CONFIG", null );
									id = 0;
									if ( cursor.getCount() > 0 ) {
										try {
											cursor.moveToFirst();
											id = cursor.getLong( 0 );
										} catch (Exception e) {
										}
									}

									db.execSQL( "INSERT INTO APP_CONFIG( ID, VAL_1, SECTION, KEY ) VALUES( ?, ?, 'DEALER', 'DEALER_INFO_JSON' )", 
										new Object[] { id, jsonStr } );
								}
									
								cursor.close();
								
								
								// Fields are copied in order; a missing field stops the copying
								// there without an error, leaving the earlier setters applied.
								if( jsonStr != null ){
									try {
										JSONObject jsonTmp3 = new JSONObject( jsonStr );
										
										_global.setDealerName( jsonTmp3.getString( "NAME" ) );
										_global.setDealerEmail( jsonTmp3.getString( "EMAIL" ) );
										_global.setDealerTel( jsonTmp3.getString( "TEL" ) );
										_global.setDealerFacebook( jsonTmp3.getString( "FACEBOOK" ) );
										_global.setDealerLine( jsonTmp3.getString( "LINE" ) );
										_global.setDealerWeb( jsonTmp3.getString( "WEB" ) );
										
										jsonTmp3 = null;
									} catch( Exception e){}
								}
							} // END if( dealerID.equals( AESEncryption.bytesToHex( _aesEncrypt.encrypt( Device.getAppId() ) ) ) == true ){
							
						} catch ( Exception e ) {
						}
						
					} // END if( dealerID.isEmpty() == false){
					
					
					jsonDealer = null;
					
				} // END if( ISNULL_objDealer == false ){
				
				
				// 1. user
				if( ISNULL_objUser == false )
				{
					JSONObject objUser;
					
					objUser = ((JSONObject) objArray.get( 0 )).getJSONObject( "USER_DATA" );
					
					
					// With no signed-in uid (0) the user section is skipped, because USERS rows
					// are keyed by uid.
					if( uid != 0 ){
						
						String userSelectCursor = "SELECT UID FROM USERS WHERE UID=" + uid;
						cursor = db.rawQuery( userSelectCursor, null );
						
						if ( cursor.getCount() > 0 ) {
							// Both branches reset VALID_DATE and FETCH_DATA_DATE to NULL and take
							// VALID_DATE_UNIX_TS from VALID_DATE_JAVA_UNIX_TS; any missing user
							// field throws and rolls back the whole refresh.
							db.execSQL( "UPDATE USERS " +
										"SET LOGIN_NAME=?, EMAIL=?, MONEY=?, BONUS=?, IS_BANNED=?, FB_USER=?, " +
										" FB_UID=?, FB_LIKE=?, " +
										" SHOW_18_MENU=?, IS_VIP=?, " +
										"VALID_DATE_UNIX_TS=?, VALID_DATE=NULL, FETCH_DATA_DATE=NULL  " +
										"WHERE UID=?", 
										new Object[] { 
											objUser.getString( "LOGIN_NAME" ), objUser.getString( "EMAIL" ), 
											objUser.getInt( "MONEY" ), objUser.getInt( "BONUS" ), 
											objUser.getInt( "IS_BANNED" ), objUser.getInt( "FB_USER" ),
											objUser.getString( "FB_UID" ), objUser.getInt( "FB_LIKE" ), 
											objUser.getInt( "SHOW_18_MENU" ), objUser.getInt( "IS_VIP" ),
											objUser.getLong( "VALID_DATE_JAVA_UNIX_TS" ), uid 
										} );
							
						} else {
							db.execSQL( "INSERT INTO USERS( " +
											"UID, LOGIN_NAME, EMAIL, MONEY, BONUS, IS_BANNED, " +
											"FB_USER, FB_UID, FB_LIKE, SHOW_18_MENU, IS_VIP, VALID_DATE_UNIX_TS, VALID_DATE, FETCH_DATA_DATE )" +
										"VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, NULL )", 
										new Object[] { 
											uid, objUser.getString( "LOGIN_NAME" ), objUser.getString( "EMAIL" ), 
											objUser.getInt( "MONEY" ), objUser.getInt( "BONUS" ), 
											objUser.getInt( "IS_BANNED" ), objUser.getInt( "FB_USER" ),
											objUser.getString( "FB_UID" ), objUser.getInt( "FB_LIKE" ), 
											objUser.getInt( "SHOW_18_MENU" ), objUser.getInt( "IS_VIP" ),
											objUser.getLong( "VALID_DATE_JAVA_UNIX_TS" ) 
										} );
						}
						
						cursor.close();
						
					} // END if( uid != 0 ){
					
				} // END if( ISNULL_objUser == false )
				
				
				// 2. main menu
				if( ISNULL_objMovieMenu == false ){
					
					JSONArray jsonArrMovieMenu;
					jsonArrMovieMenu = ((JSONObject) objArray.get( 1 )).getJSONArray( "MOVIE_MENU" );
					
					// The menu is one JSON_DATA row named MOVIE_MENU holding the array's text,
					// replaced on each refresh.
					String orderMenuDataRowName = "MOVIE_MENU";
					cursorStr = "SELECT KEY_NAME FROM JSON_DATA WHERE KEY_NAME='" + orderMenuDataRowName + "'";
					cursor = db.rawQuery( cursorStr, null );
					
					if ( cursor.getCount() > 0 ) {
						db.execSQL( "UPDATE JSON_DATA " +
								"SET " +
										"KEY_GROUP='MAIN_MENU', " +
										"UID=?, " +
										"FETCH_DATA_DATE=NULL, " +
										"JSON=?, " +
										"JSON_TYPE='JSON_ARRAY'  " +
										"WHERE KEY_NAME=?",
										new Object[] { uid, jsonArrMovieMenu.toString(), orderMenuDataRowName } );
						
					} else {
						db.execSQL( "INSERT INTO JSON_DATA( KEY_NAME, KEY_GROUP, UID, FETCH_DATA_DATE, JSON, JSON_TYPE )" +
									    "VALUES( ?,  'MAIN_MENU',  ?, NULL, ?, 'JSON_ARRAY' )",
									    new Object[] { orderMenuDataRowName, uid, jsonArrMovieMenu.toString() } );
					}
					
					cursor.close();
					jsonArrMovieMenu = null;
					
				} // if( ISNULL_objMovieMenu == false ){
				
				
				// 3. channels hd basic
				if( ISNULL_objGroups == false )
				{
					JSONObject jsonTmpObj;
					JSONArray jsonTmpArray;
					ChannelData chData;
					long tvId; 
					int isNewLogo;
					
					JSONArray jsonGroups = ((JSONObject) objArray.get( 2 )).getJSONArray( "GROUP_CHANNELS" );
					arrLen = jsonGroups.length();
					// Every stored channel counts as dropped until this refresh updates it.
					db.execSQL( "UPDATE TV_CHANNELS SET IS_UPDATED=0" );
					for( int i = 0; i < arrLen; ++i ){
					
						// Group rows are named by array position, 1-based: the third group becomes
						// CHANNELS_GROUP_3, so the same name can hold a different category after
						// the server reorders groups; REF_ID records which category it is.
						keyName = "CHANNELS_GROUP_" + (i+1);
						jsonTmp = (JSONObject) jsonGroups.get( i );
						catId = jsonTmp.getLong( "CATEGORY_ID" );

						cursorStr = "SELECT KEY_NAME FROM JSON_DATA WHERE KEY_NAME='" + keyName + "'";
						cursor = db.rawQuery( cursorStr, null );
						if ( cursor.getCount() > 0 ) {
							db.execSQL("UPDATE JSON_DATA " +
										"SET KEY_GROUP='CHANNELS_GROUP', " +
											"REF_ID=?, " +
											"UID=?, " +
											"WEIGHT=?, " +
											"FETCH_DATA_DATE=NULL, " +
											"JSON=?, " +
											"JSON_TYPE='JSON_OBJECT'  " +
										"WHERE KEY_NAME=?", 
										new Object[] { 
										jsonTmp.getLong( "CATEGORY_ID" ), uid, jsonTmp.getString( "CAT_WEIGHT" ), 
										jsonTmp.toString(), keyName 
									} );
							
						} else {
							db.execSQL( "INSERT INTO JSON_DATA( KEY_NAME, KEY_GROUP, REF_ID, UID, WEIGHT, FETCH_DATA_DATE, JSON, JSON_TYPE )" +
										"VALUES( ?, 'CHANNELS_GROUP', ?, ?, ?, NULL, ?, 'JSON_OBJECT' )", 
										new Object[] { 
											keyName, jsonTmp.getLong( "CATEGORY_ID" ),
											uid, jsonTmp.getString( "CAT_WEIGHT" ), 
											jsonTmp.toString()
									} );
						}
							
						cursor.close();
						cursor = null;
						
						// hd basic 
						
						if( catId == 0 ){
							// type root
							jsonTmpArray = jsonTmp.getJSONArray( "CHANNELS" );
							// A group with CATEGORY_ID 0 is the root list: its channels go only
							// into the in-memory container with category 0 and are not written to
							// TV_CHANNELS or CHANNELS_NUMBER.
							arrLenTmp = jsonTmpArray.length();
							for( int j = 0; j < arrLenTmp; ++j ){
								jsonTmpObj = (JSONObject) jsonTmpArray.get( j );
								
								// Save to Global Data
								chData = 
									new ChannelData( 
										jsonTmpObj.getLong( "TV_ID" )
										, jsonTmpObj.getString( "CHANNEL_NAME_TH" )
										, jsonTmpObj.getString( "LOGO_SMALL" )
									);
								chData.setCatId( 0 );
								chData.setIsFree( jsonTmpObj.getInt( "IS_FREE" ) );
								chData.setRate( jsonTmpObj.getString( "RATE" ) );
								chData.setChannelNo( jsonTmpObj.getInt( "CH_NO" ) );
								
								_global.getChannelDataContainer().addChannel( chData );
								
								chData = null;
								
								jsonTmpObj = null;
							}
							
							jsonTmpArray = null;
							
						} else {
							// type sub-list
							
							jsonTmpArray = jsonTmp.getJSONArray( "CHANNELS" );
							arrLenTmp = jsonTmpArray.length();
							
							for( int j = 0; j < arrLenTmp; ++j ){
								// In a sub-list, entries whose own CATEGORY_ID is 0 are skipped
								// entirely: not stored, not parsed and not added to either
								// in-memory list.
								jsonTmpObj = (JSONObject) jsonTmpArray.get( j );
								
								if( jsonTmpObj.getLong( "CATEGORY_ID" ) != 0 ){
									// get jsonChannels
									_global.getTVChannel().ParseJSONChannel( jsonTmpObj );
									
									// tvId is the key shared by TV_CHANNELS, CHANNELS_NUMBER and
									// the ChannelData built below.
									tvId = jsonTmpObj.getLong( "TV_ID" );
									
									String channelSelectCursor = "SELECT CH_ID, LOGO_IMG_NAME, LENGTH(LOGO_IMG_BIN) AS IMG_BIN_LENGTH FROM TV_CHANNELS WHERE CH_ID=" + tvId;
									cursor = db.rawQuery( channelSelectCursor, null );
									if ( cursor.getCount() > 0 ) {
										
										// Example: a stored name logo.png with a 2048-byte image
										// and incoming LOGO_SMALL LOGO.PNG give 0; if the image
										// column is NULL, LENGTH yields NULL, which reads as 0, so
										// the flag stays 1 even with the same name.
										isNewLogo = 1;
										cursor.moveToFirst();
										
										cursor.getString( 1 );
										jsonTmpObj.getString( "LOGO_SMALL" );
										
										// keep the stored logo only when its image exists and the name is unchanged
										if( cursor.getLong( 2 ) > 0 && cursor.getString( 1 ).equalsIgnoreCase( jsonTmpObj.getString( "LOGO_SMALL" ) ) ){
											isNewLogo = 0;
										}
										
										// IS_UPDATED=1 marks the row as kept, so the delete after
										// the group loop spares it.
										db.execSQL(	"UPDATE TV_CHANNELS " +
													"SET CA_ID=?, CH_NAME=?, CH_NAME_EN=?, CA_NAME=?, CA_NAME_EN=?, " +
														"GROUPED=?, LOGO_IMG_NAME=?, IS_NEW_LOGO=?, " +
														"CH_WEIGHT=?, CA_WEIGHT=?, RATE=?, IS_FREE=?, IS_UPDATED=1  " +
														"WHERE CH_ID=?", 
													new Object[] { 
														jsonTmpObj.getLong( "CATEGORY_ID" ), 
														jsonTmpObj.getString( "CHANNEL_NAME_TH" ),
														jsonTmpObj.getString( "CHANNEL_NAME_EN" ),
														jsonTmpObj.getString( "CATEGORY_NAME_TH" ),
														jsonTmpObj.getString( "CATEGORY_NAME_EN" ),
														jsonTmpObj.getString( "GROUPED" ),
														jsonTmpObj.getString( "LOGO_SMALL" ),
														isNewLogo,
														jsonTmpObj.getInt( "TV_WEIGHT" ),
														jsonTmpObj.getInt( "CAT_WEIGHT" ),
														jsonTmpObj.getString( "RATE" ),
														jsonTmpObj.getInt( "IS_FREE" ),
														tvId 
													} );
										
									} else {
										
										// A first-seen channel has no stored image yet, so its
										// flag starts at 1.
										db.execSQL( "INSERT INTO TV_CHANNELS(" +
															" CH_ID, CA_ID, CH_NAME, CH_NAME_EN, CA_NAME, CA_NAME_EN, " +
															"GROUPED, LOGO_IMG_NAME, IS_NEW_LOGO, " +
															"CH_WEIGHT, CA_WEIGHT, RATE, IS_FREE, IS_UPDATED )" +
													"VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1 )", 
													new Object[] { 
														tvId,
														jsonTmpObj.getLong( "CATEGORY_ID" ), 
														jsonTmpObj.getString( "CHANNEL_NAME_TH" ),
														jsonTmpObj.getString( "CHANNEL_NAME_EN" ),
														jsonTmpObj.getString( "CATEGORY_NAME_TH" ),
														jsonTmpObj.getString( "CATEGORY_NAME_EN" ),
														jsonTmpObj.getString( "GROUPED" ),
														jsonTmpObj.getString( "LOGO_SMALL" ),
														1, // new logo
														jsonTmpObj.getInt( "TV_WEIGHT" ),
														jsonTmpObj.getInt( "CAT_WEIGHT" ),
														jsonTmpObj.getString( "RATE" ),
														jsonTmpObj.getInt( "IS_FREE" )
													} );
									}
									cursor.close();
									cursor = null;
									
									// Insert no-channel

									int chNo = jsonTmpObj.getInt( "CH_NO" );

									// CHANNELS_NUMBER keeps one row per CH_ID with the channel
									// number and names; it is upserted like TV_CHANNELS, but rows
									// for channels missing from this response are not deleted
									// here.
									cursor = db.rawQuery(	"SELECT CH_ID FROM CHANNELS_NUMBER WHERE CH_ID=" + tvId, null );
									if( cursor.getCount() > 0 ){
										db.execSQL( "UPDATE CHANNELS_NUMBER SET NO=?, " +
														"CHANNEL_NAME_TH=?, " +
														"CHANNEL_NAME_EN=? " +
														"WHERE CH_ID=?",
												new Object[] { 
													chNo, 
													jsonTmpObj.getString( "CHANNEL_NAME_TH" ),
													jsonTmpObj.getString( "CHANNEL_NAME_EN" ),
													tvId
												} );
									} else {
										db.execSQL( "INSERT INTO CHANNELS_NUMBER( CH_ID, NO, CHANNEL_NAME_TH, CHANNEL_NAME_EN )" +
														" VALUES (?, ?, ?, ?)",
												new Object[] {
													tvId,
													chNo, 
													jsonTmpObj.getString( "CHANNEL_NAME_TH" ),
													jsonTmpObj.getString( "CHANNEL_NAME_EN" )
												} );
									}
									cursor.close();
									cursor = null;
									
									// Save to Global Data
									chData = 
										new ChannelData( 
											tvId
											, jsonTmpObj.getString( "CHANNEL_NAME_TH" )
											, jsonTmpObj.getString( "LOGO_SMALL" )
										);
									// Unlike the root list, these entries carry their own category
									// id into GlobalData.
									chData.setCatId( jsonTmpObj.getLong( "CATEGORY_ID" ) );
									chData.setIsFree( jsonTmpObj.getInt( "IS_FREE" ) );
									chData.setRate( jsonTmpObj.getString( "RATE" ) );
									chData.setChannelNo( jsonTmpObj.getInt( "CH_NO" ) );
									
									_global.getChannelDataContainer().addChannel( chData );
									
									chData = null;
									
								} // END if( jsonTmpObj.getLong( "CATEGORY_ID" ) != 0 ){
								
								
								jsonTmpObj = null;
								
							} // END for( int j = 0; j < arrLenTmp; ++j ){
							
						} // END else --> if( catId == 0 ){
						
					} // END for( int i = 0; i < arrLen; ++i ){

					
					// ลบ row ที่ไม่ได้อัปเดท
					db.execSQL( "DELETE FROM TV_CHANNELS WHERE IS_UPDATED=0" );
					
					jsonTmp = null;
					jsonTmpObj = null;

				} // END if( ISNULL_objGroups == false ){
				
				
				// 5. schedules
				if( ISNULL_objSchedules == false ){
					
					cursor = db.rawQuery(	"SELECT KEY_NAME " +
										 	"FROM JSON_DATA " +
										 	"WHERE KEY_NAME='SCHEDULE_DATA' ",
										 null );
					
					// The whole schedules object is kept as one JSON_DATA row, SCHEDULE_DATA,
					// stamped with the current Unix time from Util on both update and insert.
					jsonStr = ((JSONObject) objArray.get( 3 )).getJSONObject( "SCHEDULES" ).toString();
					
					if ( cursor.getCount() > 0 ) {
						
						db.execSQL( "UPDATE JSON_DATA " +
									"SET JSON=?, FETCH_DATA_TIME_UNIX_TS=?, JSON_TYPE='JSON_OBJECT' " +
									"WHERE KEY_NAME='SCHEDULE_DATA' ",
									new Object[] { jsonStr, Util.getCurrentUnixTimestamp() }	);
						
					} else {
						db.execSQL( "INSERT INTO JSON_DATA( KEY_NAME, JSON, JSON_TYPE, FETCH_DATA_TIME_UNIX_TS ) " +
										"VALUES( 'SCHEDULE_DATA', ?, 'JSON_OBJECT', ?  )",
										new Object[] { jsonStr, Util.getCurrentUnixTimestamp() } );
					}
					
					cursor.close();
					cursor = null;
					jsonStr = null;
					
				} // END if( ISNULL_objSchedules == false ){
				
				
				// The commit happens only here, after every section; an exception caught below
				// ends the transaction without it, undoing all table writes from this call.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				// Recorded only after a committed refresh, never for the all-null case or a
				// rolled-back one.
				_global.makeLastPrepareDataDate();
				
			} catch (Exception e) {
				// The step that threw may have left its cursor open, so it is closed before the
				// database is released.
				if( cursor != null ) cursor.close();
				db.endTransaction();
				db.close();
				
				return false;
			}
			

		}
		
		
		
		return true;
	}
	
	
	/**
	 * One-shot background task: doInBackground runs storeJSONData on a worker thread, then
	 * onPostExecute handles listeners and retries on the main thread. setJSONObject must be called
	 * before execute.
	 */
	private class StoreJSONToDbTask extends AsyncTask<Void, Void, Boolean>{

		private JSONObject _obj;
		
		public StoreJSONToDbTask(){
			
		}
		
		public void setJSONObject( JSONObject obj ){
			_obj = obj;
		}
		
		@Override
        public void onPreExecute() {

		}
		
		/**
		 * Any exception, including one from a malformed INIT_DATA array, becomes false, so it
		 * follows the same retry path as a failed store.
		 */
		@Override
		public Boolean doInBackground(Void... param ) {
			
			Boolean isSuccess = false;
			
			try {
				
				isSuccess = storeJSONData( _obj );
			} catch( Exception e ){
				
			}
			
			
			return isSuccess;
		}

		/**
		 * result cannot be null because doInBackground starts from false. Success notifies every
		 * listener; failure increments the shared counter and refetches while it is at most 20.
		 */
		@Override
        public void onPostExecute( Boolean result ) {
			
			if( true == result ){
				for( IPrepareDataListener listener : _listeners ){
					listener.onPrepareDataResult( true );
				}
			} else {
				++_loadFailCount;
				if( true == (_loadFailCount <= _reloadTimes) ) {
					fetchAndStoreData();
				}
			}
		}
	}
	
	
	/**
	 * A JSON object body starts the store task; each of the three failure variants counts one
	 * failure and retries through whenFail.
	 */
	private class HttpResponseHandler extends JsonHttpResponseHandler {
		public HttpResponseHandler(){
			
		}
		@Override
	    public void onSuccess( int statusCode, Header[] headers, JSONObject obj ) {
			try {
				
				// an AsyncTask runs only once, so a retry needs a fresh task
				if( _jsonStoreAsync == null || _jsonStoreAsync.getStatus() == AsyncTask.Status.FINISHED ){
					_jsonStoreAsync = new StoreJSONToDbTask();
				}
				
				// A task that has not yet finished is reused, and execute on it throws
				// IllegalStateException, which the catch below swallows without counting a
				// failure.
				_jsonStoreAsync.setJSONObject( obj );
				_jsonStoreAsync.execute();
				
	        } catch ( Exception ex ) {
	        	ex.getMessage();
	        }
	    }
		
		@Override
        public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ){
			whenFail();
		}
		
		@Override
        public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse ){
			whenFail();
		}
		
		@Override
        public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse ){
			whenFail();
		}
		
		/**
		 * Shares _loadFailCount with the store task's failure path: with 20 allowed reloads,
		 * failures one to twenty each start a new fetch and the twenty-first stops.
		 */
		private void whenFail(){
			++_loadFailCount;
			if( true == (_loadFailCount <= _reloadTimes) ){
				fetchAndStoreData();
			}
		}
	}
}
