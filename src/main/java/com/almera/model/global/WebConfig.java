/*
 * Holds the server base address and builds the service and resource URLs from it. The values come
 * from constants and have no setters, so every instance returns the same strings.
 */
package com.almera.model.global;

public class WebConfig {
	
	private static final String RES_DOMAIN = "http://media-service.example:8080";
	private static final String RES_SERVICE_URL = RES_DOMAIN + "/rest/android/android_cmd.php";
	
	
	private String _resDomain;
	private String _resServiceUrl;
	
	
	public WebConfig() {
		_resDomain = RES_DOMAIN;
		_resServiceUrl = RES_SERVICE_URL;
	}
	
	public String getResDomain()
	{
		return _resDomain;
	}
	
	public String getResServiceUrl()
	{
		return _resServiceUrl;
	}
	
	/**
	 * Rebuilt on each call by appending the resources path to the base address.
	 */
	public  String getResourceAppUrl() {
		return _resDomain + "/resources/app";
	}

}
