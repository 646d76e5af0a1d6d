/*
 * Holds the signed-in user's session data in memory: id, login state, display name, points,
 * validity dates and an adult-menu flag. A user id of 0 means no user, and the VIP check requires
 * a non-zero id. The constructors chain, so each sets one more field on top of the shorter form.
 */
package com.almera.model.global;

import java.util.Date;

public class UserInfo {
	private long _userId;
	private boolean _isLogin;
	private String _email;
	private int _points;
	private Date _validDate;
	private long _validDateUnixTS;
	private boolean _show18Menu;
	private String _displayName;
	private String _validDateStr;
	private UserFacebook _ufb;
	
	public UserInfo() {}
	
	public UserInfo( long userId ) {
		this();
		_userId = userId;
	}
	
	public UserInfo( long userId, boolean isLogin ) {
		this( userId );
		_isLogin = isLogin;
	}
	
	public UserInfo( long userId, boolean isLogin, String displayName ) {
		this( userId, isLogin );
		_displayName = displayName;
	}
	
	public long getUserId(){
		return _userId;
	}
	
	public void setUserId( long userId ){
		_userId = userId;
	}
	
	public boolean getIsLogin( ){
		return _isLogin;
	}
	
	public void setIsLogin( boolean isLogin ){
		_isLogin = isLogin;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public void setEmail( String email ) {
		_email = email;
	}
	
	/**
	 * True only when the user is logged in and the flag is set, so logging out hides the menu
	 * without clearing the flag.
	 */
	public boolean getShow18Menu( ) {
		boolean show18 = false;
		
		if ( _isLogin && _show18Menu ) {
			show18 = _show18Menu;
		}
		return show18;
	}
	
	public void setShow18Menu( boolean val ) {
		_show18Menu = val;
	}
	
	public String getDisplayName(){
		return _displayName;
	}
	public void setDisplayName( String name ) {
		_displayName = name;
	}
	
	public int getPoints(){
		return _points;
	}
	
	public void setPoints( int points ) {
		_points = points;
	}
	
	public long getValidDateUnixTS(){
		return _validDateUnixTS;
	}
	
	public void setValidDateUnixTS( long validDateUnixTS ) {
		_validDateUnixTS = validDateUnixTS;
	}
	

	public Date getValidDate(){
		return _validDate;
	}
	
	public void setValidDate( Date validDate ) {
		_validDate = validDate;
	}
	
	
	public String getValidDateStr(){
		return _validDateStr;
	}
	
	public void setValidDateStr( String vDate ) {
		_validDateStr = vDate;
	}
	
	
	/**
	 * VIP requires a non-zero user id and a stored validity value of at least the current
	 * System.currentTimeMillis() reading.
	 */
	public boolean getIsVIP(){
		boolean result = false;
		if ( _userId != 0 ) {
			if ( _validDateUnixTS >= System.currentTimeMillis() ) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Creates a placeholder with id "0" and empty strings, so callers never receive null.
	 */
	public UserFacebook getUserFacebook(){
		//just in case its a null
		if ( _ufb == null ) {
			_ufb = new UserFacebook( "0", "", "" );
		}
		return _ufb;
	}
	
	/**
	 * Clears identity, login and the adult-menu flag, but leaves email, points and validity dates
	 * as they were.
	 */
	public void reset() {
		_userId = 0;
		_displayName = "";
		_isLogin = false;
		_show18Menu = false;
		_ufb = null;
	}
}
