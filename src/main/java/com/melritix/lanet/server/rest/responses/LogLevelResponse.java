/*
 * Carries a single log level string, which Jackson can also read back through the annotated
 * constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class LogLevelResponse extends MetadataWrappedResponse {
	private final String logLevel;

	@JsonCreator
	public LogLevelResponse(@JsonProperty("logLevel") String logLevel) {
		// The check comes before the final field is set, so if it throws, no instance is created.
		ValidationUtils.checkEmptyString(logLevel);
		this.logLevel = logLevel;
	}

	public String getLogLevel() {
		return logLevel;
	}
}
