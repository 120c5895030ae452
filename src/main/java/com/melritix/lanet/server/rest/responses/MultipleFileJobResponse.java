/*
 * Wraps a list of file job responses; the key is written even when the list is empty, because
 * ALWAYS overrides the base class's NON_EMPTY rule.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;

import java.util.List;

public class MultipleFileJobResponse extends MetadataWrappedResponse {

	@JsonInclude(JsonInclude.Include.ALWAYS)
	private final List<FileJobResponse> fileJobResponses;

	@JsonCreator
	public MultipleFileJobResponse(@JsonProperty("fileJobResponses") List<FileJobResponse> fileJobResponses) {
		// The explicit FileJobResponse type argument fixes the element type of the empty list.
		// Null input takes that branch, and anything else goes through toImmutableList.
		this.fileJobResponses = fileJobResponses == null ? CollectionUtils.<FileJobResponse>emptyImmutableList() : CollectionUtils.toImmutableList(fileJobResponses);
	}

	public List<FileJobResponse> getFileJobResponses() {
		return this.fileJobResponses;
	}
}
