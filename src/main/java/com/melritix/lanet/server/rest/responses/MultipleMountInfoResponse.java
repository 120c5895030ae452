/*
 * Wraps server mount info records; unlike the other list wrappers it has a setter, so the records
 * can be replaced after construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.management.ui.mounts.ServerMountInfo;

import java.util.List;

public class MultipleMountInfoResponse extends MetadataWrappedResponse {

	private List<ServerMountInfo> records;

	@JsonCreator
	public MultipleMountInfoResponse(
			@JsonProperty("records")
			List<ServerMountInfo> records) {

		// Null becomes an empty immutable list; other input goes through toImmutableList.
		this.records = records == null ?
				CollectionUtils.emptyImmutableList() :
				CollectionUtils.toImmutableList(records);
	}

	public List<ServerMountInfo> getRecords() {
		return records;
	}

	public void setRecords(List<ServerMountInfo> records) {
		// The setter passes its argument straight to toImmutableList, with no null branch.
		this.records = CollectionUtils.toImmutableList(records);
	}
}
