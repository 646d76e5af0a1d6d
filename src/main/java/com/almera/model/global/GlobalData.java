/*
 * Serves as the application object that owns the app-wide state: user info, server config, app
 * config, the cookie store and the channel caches. onCreate stores the instance for getInstance
 * and builds the core objects before any screen runs. The channel objects are created lazily on
 * first access. A 30-minute freshness check applies to the time data was last prepared. Dealer
 * contact setters turn the literal text "null" into a real null.
 */
package com.almera.model.global;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.almera.business.channels.ChannelDataContainer;
import com.loopj.android.http.PersistentCookieStore;

import java.util.Date;

public class GlobalData extends Application {
	private static GlobalData _instance;
	
	private UserInfo _userInfo;
	private WebConfig _webConfig;
	private AppConfig _appCfg;
	
	private PersistentCookieStore _cookieStore;
	private TVChannel _tvChannel;
	private ChannelDataContainer _channelsContainer;
	
	private Date _lastPrepareDate;
	
	private String _appDir = "Football-HD";
	
	private String _fbAppID;
	
	private boolean _isFirstLaunch;
	
	private long _uidDealer;
	private String _dealerName;
	private String _dealerEmail;
	private String _dealerTel;
	private String _dealerFb;
	private String _dealerLine;
	private String _dealerWeb;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// getInstance returns null until this line has run.
		_instance = this;
		_instance.init();
		// Hands the system's network changes on to the screens as an ACTION_MAIN message.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				// The extra holds the active network's type, or -1 when there is no active
				// network.
				sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("CONNECTIVITY_CHANGE", info == null ? -1 : info.getType()));
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	
	private void init() {
		_isFirstLaunch = true;
		_userInfo = new UserInfo();
		_webConfig = new WebConfig();
		_cookieStore = new PersistentCookieStore( this );
		_appCfg = new AppConfig();
	}

	public static GlobalData getInstance()	{
		return _instance;
	}
	
	public PersistentCookieStore getCookieStore() {
		return _cookieStore;
	}
	
	public UserInfo getUserInfo() {
		return _userInfo;
	}
	
	public WebConfig getWebConfig() {
		return _webConfig;
	}
	public AppConfig getAppConfig() {
		return _appCfg;
	}
	
	public TVChannel getTVChannel() {
		if ( _tvChannel == null ) {
			_tvChannel = new TVChannel();
		}
		return _tvChannel;
	}
	
	public ChannelDataContainer getChannelDataContainer() {
		if ( _channelsContainer == null ) {
			_channelsContainer = new ChannelDataContainer();
		}
		return _channelsContainer;
	}
	
	public void makeLastPrepareDataDate(){
		_lastPrepareDate = new Date( System.currentTimeMillis() );
	}
	
	public Date getPrepareDataDate() {
		return _lastPrepareDate;
	}

	/**
	 * Uses whole seconds: prepared at 1000 s and checked at 2700 s gives 1700 < 1800, so it is up
	 * to date; it is never up to date before makeLastPrepareDataDate has been called.
	 */
	public boolean isPrepareDataUptodate(){
		boolean result = false;
		if ( _lastPrepareDate != null ) {
			long lts = _lastPrepareDate.getTime()/1000;
			long nts = System.currentTimeMillis()/1000;
			if ( nts - lts < 1800 ) {
				result = true;
			}
		}
		return result;
	}

	public String getMyApkDir(){
		return Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/" + _appDir +
				"/Apk";
	}
	
	public boolean getIsFirstLaunch(){
		return _isFirstLaunch;
	}
	
	public void setIsFirstLaunch( boolean val ){
		_isFirstLaunch = val;
	}

	public long getUIDDealer(){
		return _uidDealer;
	}
	public void setUIDDealer( long uid ){
		_uidDealer = uid;
	}

	public String getDealerName(){
		return _dealerName;
	}
	public void setDealerName( String name ){
		_dealerName = name;
		// The source data can carry the text "null" for an empty value, and this maps it to a real
		// null; every other dealer setter does the same.
		if ( "null".equals( _dealerName ) ) {
			_dealerName = null;
		}
	}
	
	public String getDealerEmail() {
		return _dealerEmail;
	}
	public void setDealerEmail( String email ) {
		_dealerEmail = email;
		if ( "null".equals( _dealerEmail ) ) {
			_dealerEmail = null;
		}
	}

	public String getDealerTel(){
		return _dealerTel;
	}
	public void setDealerTel( String tel ){
		_dealerTel = tel;
		if ( "null".equals( _dealerTel ) ) {
			_dealerTel = null;
		}
	}
	
	
	public String getDealerFacebook(){
		return _dealerFb;
	}
	public void setDealerFacebook( String fb ){
		_dealerFb = fb;
		if ( "null".equals( _dealerFb ) ) {
			_dealerFb = null;
		}
	}
	
	public String getDealerLine(){
		return _dealerLine;
	}
	public void setDealerLine( String line ){
		_dealerLine = line;
		if ( "null".equals( _dealerLine ) ) {
			_dealerLine = null;
		}
	}
	
	
	public String getDealerWeb(){
		return _dealerWeb;
	}
	
	public void setDealerWeb( String web ){
		_dealerWeb = web;
		if ( "null".equals( _dealerWeb ) ) {
			_dealerWeb = null;
		}
	}
	
	public void setFBAppID( String id ) {
		_fbAppID = id;
	}
	
	public String getFBAppID() {
		return _fbAppID;
	}
	
}
