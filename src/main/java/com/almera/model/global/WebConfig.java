package com.almera.model.global;

public class WebConfig {
	
	private static final String RES_DAMAIN = "http://media-service.example:8080";
	private static final String RES_SERVIC_EURL = RES_DAMAIN + "/rest/android/android_cmd.php";
	
	
	private String _resDomain;
	private String _resServiceUrl;
	
	
	public WebConfig() {
		_resDomain = RES_DAMAIN;
		_resServiceUrl = RES_SERVIC_EURL;
	}
	
	public String getResDomain()
	{
		return _resDomain;
	}
	
	public String getResServiceUrl()
	{
		return _resServiceUrl;
	}
	
	public  String getResourceAppUrl() {
		return _resDomain + "/resources/app";
	}

}
