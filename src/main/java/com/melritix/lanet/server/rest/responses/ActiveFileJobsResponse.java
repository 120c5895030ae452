/*
 * Wraps the ids of file jobs as an immutable list built by CollectionUtils.toImmutableList after a
 * ValidationUtils.checkNull on the input.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class ActiveFileJobsResponse extends MetadataWrappedResponse {

	/**
	 * ALWAYS keeps the fileJobIds property in the JSON even when the list is empty.
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	private final ImmutableList<String> fileJobIds;

	public ActiveFileJobsResponse(List<String> fileJobIds) {
		ValidationUtils.checkNull(fileJobIds);
		this.fileJobIds = CollectionUtils.toImmutableList(fileJobIds);
	}

	public ImmutableList<String> getFileJobIds() {
		return fileJobIds;
	}

}
