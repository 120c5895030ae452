package com.melritix.lanet.client.ui.ipsla.configure;

public class UrlString {
	private static String USERNAME = "anonymous";
	private static String PASSWORD = "test";	
	
	private boolean defaultLogin;
	private String url;
	private String username;
	private String password;
	private String address;

	public UrlString(String url) {
		if (url == null)
			throw new IllegalArgumentException("URL is null.");
		this.url = url;
		parseUrl();
	}
	
	private void parseUrl() {
		// Every parse starts from the defaults, which the branches below override.
		defaultLogin = true;
		username = USERNAME;
		password = PASSWORD;
		address = "";
		
		if (url.startsWith("ftp://")) {
			String temp;
			String pref = "ftp://";
			temp = url.substring(pref.length());
			String defaultPref = USERNAME + ":" + PASSWORD + "@";
			// If the URL starts with the built-in default login, that login counts as the default
			// one.
			if (temp.startsWith(defaultPref)) {
				defaultLogin = true;
				address = temp.substring(defaultPref.length());
			} else {
				int at = temp.indexOf("@");
				if (at < 0) {
					defaultLogin = true;
					address = temp;
				} else {
					// An `@` marks a custom login even when no colon follows; username and
					// password then stay at the defaults.
					defaultLogin = false;
					address = temp.substring(at +1);
					temp = temp.substring(0, at);
					int colon = temp.indexOf(":");
					if (colon > 0) {
						username = temp.substring(0, colon);
						password = temp.substring(colon +1);
					}					
				}
			}
		} else if (url.startsWith("http://")) {
			String pref = "http://";
			address = url.substring(pref.length());
		} else {
			address = url;
		}
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String toString() {
		return url;
	}
	
	public boolean isUseDefaultLogin() {
		return defaultLogin;
	}
	
}
