/*
 * Base for responses that carry an optional meta block, which is set after construction through
 * setMeta.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_EMPTY leaves out null or empty properties, such as a meta that was never set; a JsonInclude
 * on a property overrides it.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public abstract class MetadataWrappedResponse {
	private RequestMetadata meta;

	public void setMeta(RequestMetadata meta) {
		this.meta = meta;
	}

	public RequestMetadata getMeta() {
		return meta;
	}
}
