/*
 * Reports whether mail is configured; Jackson forms the property configured from the isConfigured
 * and setConfigured pair, and its value starts as false.
 */
package com.melritix.lanet.server.rest.responses;

public class MailerResponse {
	private boolean isConfigured = false;

	public MailerResponse() {

	}

	public boolean isConfigured() {
		return isConfigured;
	}

	public void setConfigured(boolean configured) {
		isConfigured = configured;
	}
}
