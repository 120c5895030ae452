/*
 * Wraps heap dump info records under the heapDumpInfoRecords key.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultipleHeapDumpInfoResponse extends MetadataWrappedResponse {
	private final List<HeapDumpInfoResponse> heapDumpInfoRecords;

	@JsonCreator
	public MultipleHeapDumpInfoResponse(@JsonProperty("heapDumpInfoRecords") List<HeapDumpInfoResponse> heapDumpInfoRecords) {
		// Null becomes an empty immutable list and other input becomes an immutable copy, so the
		// getter never returns null.
		this.heapDumpInfoRecords = heapDumpInfoRecords == null ? ImmutableList.of() : ImmutableList.copyOf(heapDumpInfoRecords);
	}

	public List<HeapDumpInfoResponse> getHeapDumpInfoRecords() {
		return this.heapDumpInfoRecords;
	}
}
