package com.almera.model.global;

/**
 * The Facebook account of the user: its id ("0" when none), e-mail and user name.
 */
public class UserFacebook {
	private String _id;
	private String _email;
	private String _username;

	public UserFacebook(String id, String email, String username) {
		_id = id;
		_email = email;
		_username = username;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public void setUsername(String username) {
		_username = username;
	}
}
