/*
 * Holds login-page options: a session timeout, an allowed count of login attempts, a restriction
 * period after failed passwords and two display flags. Jackson builds it through the annotated
 * constructor, matching each JSON key to a parameter, and writes it back out through the getters.
 * No setters are declared, so apart from the inherited meta the values stay as built.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class LoginOptionsResponse extends MetadataWrappedResponse {

	private long    sessionTimeout;

	private int     allowedNumberOfLoginAttempts;

	private long    failedPasswordRestrictionPeriod;

	private boolean showLoginResults;

	private boolean showLoginBanner;

	@JsonCreator
	public LoginOptionsResponse(@JsonProperty("sessionTimeout")
														  long sessionTimeout,
															@JsonProperty("allowedNumberOfLoginAttempts")
														  int allowedNumberOfLoginAttempts,
															@JsonProperty("failedPasswordRestrictionPeriod")
														  long failedPasswordRestrictionPeriod,
															@JsonProperty("showLoginResults")
														  boolean showLoginResults,
															@JsonProperty("showLoginBanner")
														  boolean showLoginBanner) {

		// Only sessionTimeout and allowedNumberOfLoginAttempts pass through checkNegative, both
		// before any field is assigned; the restriction period and the two flags are stored as
		// given.
		ValidationUtils.checkNegative(sessionTimeout);
		ValidationUtils.checkNegative(allowedNumberOfLoginAttempts);
		this.sessionTimeout = sessionTimeout;
		this.allowedNumberOfLoginAttempts = allowedNumberOfLoginAttempts;
		this.failedPasswordRestrictionPeriod = failedPasswordRestrictionPeriod;
		this.showLoginResults = showLoginResults;
		this.showLoginBanner = showLoginBanner;
	}

	public long getSessionTimeout() {
		return this.sessionTimeout;
	}

	public int getAllowedNumberOfLoginAttempts() {
		return this.allowedNumberOfLoginAttempts;
	}

	public long getFailedPasswordRestrictionPeriod() {
		return this.failedPasswordRestrictionPeriod;
	}

	/**
	 * Jackson drops the is prefix of a boolean getter to form the property name, so this writes
	 * the key showLoginResults.
	 */
	public boolean isShowLoginResults() {
		return this.showLoginResults;
	}

	public boolean isShowLoginBanner() {
		return this.showLoginBanner;
	}
}
