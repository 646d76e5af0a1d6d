/*
 * Signs a user in through the Facebook SDK Session and copies their profile into the shared
 * GlobalData user info. login reuses the active session, or creates a new one, and opens it for
 * read with email and read_stream permissions. Once the session is open, a me request fetches the
 * Graph user; a non-empty email sets the login flag and stores the id, username and email. isLogin
 * then needs both an active session and that flag.
 */
package com.almera.business.users;

import android.app.Activity;

import com.almera.model.global.GlobalData;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Facebook {
	public interface FacebookLoginListenerCallback {
		public void onFacebookLoginCompleted();
	}
	
	private Activity _activity;
	private GlobalData _global;
	
	public Facebook (Activity activity, GlobalData global) {
		_activity = activity;
		_global = global;
	}
	
	public boolean isLogin () {
		Session session = Session.getActiveSession();
		// True only when a session object exists and the login flag is set; the session need not
		// be open.
		boolean isLogin = (session != null && _global.getUserInfo().getIsLogin());
		
		return isLogin;
	}
	
	public void login () {
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The callback can run for several state changes, and the profile request is made
				// only once the session is open.
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user == null) return;
							
							Map<String, Object> infoMap = user.asMap();
							
							// Only a non-empty email sets the login flag, so a user whose reply
							// has no email is not marked as logged in by this call.
							if (user.asMap().get("email") != null) {
								String email = user.asMap().get("email").toString();
								
								if (!email.isEmpty()) {
									_global.getUserInfo().getUserFacebook().setEmail(email);
									_global.getUserInfo().setIsLogin(true);
								}
							}
							
							if(_global.getUserInfo().getIsLogin()) {	// Logged in: store the user info
								_global.getUserInfo().getUserFacebook().setId(user.getId());
								_global.getUserInfo().getUserFacebook().setUsername(user.getUsername());
								_global.getUserInfo().getUserFacebook().setEmail(infoMap.get("email").toString());
							}
						}
						
					});
				}
			}
		};
		
		List<String> pers = new ArrayList<String>();
		pers.add("email");
		pers.add("read_stream");
		Session.OpenRequest request = new Session.OpenRequest(_activity);
		request.setPermissions(pers);
		request.setCallback(callback);
		
		Session fbSession = Session.getActiveSession();
		// A missing or closed active session is replaced by a new one before openForRead.
		if (fbSession == null || fbSession.isClosed())
			fbSession = new Session(_activity);
		
		fbSession.openForRead(request);
	}
}
