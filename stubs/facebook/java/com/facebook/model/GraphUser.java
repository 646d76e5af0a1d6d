// Stand-in for the Facebook Android SDK (sign-in is not rebuilt): the user a "me" request gives.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {
	String getId();

	String getUsername();

	Object getProperty(String name);

	Map<String, Object> asMap();
}
