/*
 * Wraps a list of client statistics records together with the current user's session id, built
 * either by Jackson or directly through the creator constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleClientStatsResponse extends MetadataWrappedResponse {

	private final List<ClientStatsResponse> records;

	private final String currentUserSessionId;

	@JsonCreator
	public MultipleClientStatsResponse(@JsonProperty("currentUserSessionId") String currentUserSessionId, @JsonProperty("records") @JsonAlias("clientStatistics") List<ClientStatsResponse> records) {
		this.currentUserSessionId = currentUserSessionId;
		// Null becomes an empty immutable list and anything else becomes a snapshot copy, so
		// getRecords never returns null.
		this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
	}

	public List<ClientStatsResponse> getRecords() {
		return this.records;
	}

	public String getCurrentUserSessionId() {
		return currentUserSessionId;
	}
}
