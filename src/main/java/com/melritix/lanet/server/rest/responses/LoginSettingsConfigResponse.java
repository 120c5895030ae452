/*
 * Holds password policy values: a lifetime, a change restriction period and how many earlier
 * passwords are kept. They are set once through the Jackson creator constructor and exposed only
 * through getters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LoginSettingsConfigResponse extends MetadataWrappedResponse {

	private    long passwordLifetime;

	private    long passwordChangeRestrictionPeriod;

	private    int maxStoredPreviousPasswords;

	@JsonCreator
	public LoginSettingsConfigResponse(@JsonProperty("passwordLifetime")
																		 long passwordLifetime,
																		 @JsonProperty("passwordChangeRestrictionPeriod")
																		 long passwordChangeRestrictionPeriod,
																		 @JsonProperty("maxStoredPreviousPasswords")
																		 int maxStoredPreviousPasswords) {
		// No range checks are made here, so zero or negative values from the caller or the JSON
		// body are stored and returned unchanged.
		this.passwordLifetime = passwordLifetime;
		this.passwordChangeRestrictionPeriod = passwordChangeRestrictionPeriod;
		this.maxStoredPreviousPasswords = maxStoredPreviousPasswords;
	}

	public long getPasswordLifetime() {
		return this.passwordLifetime;
	}

	public long getPasswordChangeRestrictionPeriod() {
		return this.passwordChangeRestrictionPeriod;
	}

	public int getMaxStoredPreviousPasswords() {
		return this.maxStoredPreviousPasswords;
	}
}
