/*
 * Wraps a list of code labels under the records key.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleCodeLabelsResponse extends MetadataWrappedResponse {

	private final List<CodeLabelResponse> records;

	@JsonCreator
	public MultipleCodeLabelsResponse(@JsonProperty("records") List<CodeLabelResponse> records) {
		// Null becomes an empty immutable list and anything else becomes an immutable copy, so
		// callers never get null or a list they can change.
		this.records = records == null ? ImmutableList.of() : ImmutableList.copyOf(records);
	}

	public List<CodeLabelResponse> getRecords() {
		return this.records;
	}

}
