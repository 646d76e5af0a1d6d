// Stand-in for the Facebook Android SDK (sign-in is not rebuilt). Opening a session for read
// moves it through OPENING to OPENED on the main thread when the run names a test account
// (system properties facebook.standin.id and facebook.standin.email), and to
// CLOSED_LOGIN_FAILED when it names none.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context _context;
		private String _applicationId;

		public Builder(Context context) {
			_context = context;
		}

		public Builder setApplicationId(String applicationId) {
			_applicationId = applicationId;
			return this;
		}

		public Session build() {
			Session session = new Session(_context);
			session._applicationId = _applicationId;
			return session;
		}
	}

	public static class OpenRequest {
		private List<String> _permissions = new ArrayList<String>();
		private StatusCallback _callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			_permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}
	}

	private static Session _activeSession;

	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private SessionState _state = SessionState.CREATED;
	private String _applicationId;
	List<String> _permissions = new ArrayList<String>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static void setActiveSession(Session session) {
		_activeSession = session;
	}

	/** No token is cached by the stand-in. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		_permissions = request._permissions;
		if (request._callback != null) {
			addCallback(request._callback);
		}
		_handler.post(new Runnable() {
			@Override
			public void run() {
				setState(SessionState.OPENING);
				setState(Request.standInUserId() != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
			}
		});
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	public void addCallback(StatusCallback callback) {
		if (!_callbacks.contains(callback)) {
			_callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		_callbacks.remove(callback);
	}

	public SessionState getState() {
		return _state;
	}

	public boolean isOpened() {
		return _state.isOpened();
	}

	public boolean isClosed() {
		return _state.isClosed();
	}

	private void setState(SessionState state) {
		_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
			callback.call(this, state, null);
		}
	}
}
