/*
 * Wraps log file info records under the records key, set once through the creator constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.lanet.server.core.services.LogFileInfo;

import java.util.List;

public class MultipleLogFileInfoResponse extends MetadataWrappedResponse {
	private final List<LogFileInfo> records;

	@JsonCreator
	public MultipleLogFileInfoResponse(@JsonProperty("records") List<LogFileInfo> records) {
		// A null list becomes empty, and other input becomes an immutable copy, so later changes
		// made by the caller do not show here.
		this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
	}

	public List<LogFileInfo> getRecords() {
		return this.records;
	}
}
