// Stand-in for the Facebook Android SDK (sign-in is not rebuilt). The "me" request answers on
// the main thread with the test account the run names (system properties facebook.standin.id
// and facebook.standin.email), or with no user when the session is not open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session _session;
	private final GraphUserCallback _callback;
	private Bundle _parameters = new Bundle();

	private Request(Session session, GraphUserCallback callback) {
		_session = session;
		_callback = callback;
	}

	static String standInUserId() {
		return System.getProperty("facebook.standin.id");
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		newMeRequest(session, callback).executeAsync();
	}

	public Bundle getParameters() {
		return _parameters;
	}

	public void setParameters(Bundle parameters) {
		_parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				if (_session != null && _session.isOpened() && standInUserId() != null) {
					user = new StandInUser(standInUserId(), System.getProperty("facebook.standin.email", ""));
				}
				_callback.onCompleted(user, new Response());
			}
		});
	}

	private static class StandInUser implements GraphUser {
		private final Map<String, Object> _map = new HashMap<String, Object>();

		StandInUser(String id, String email) {
			_map.put("id", id);
			_map.put("email", email);
			_map.put("username", email);
		}

		@Override
		public String getId() {
			return (String) _map.get("id");
		}

		@Override
		public String getUsername() {
			return (String) _map.get("username");
		}

		@Override
		public Object getProperty(String name) {
			return _map.get(name);
		}

		@Override
		public Map<String, Object> asMap() {
			return _map;
		}
	}
}
