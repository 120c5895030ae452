/*
 * Immutable record of a refresh: its timestamp and two display filters, one original and one
 * parsed, created through newInstance because the constructor is private.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

public class NFSystemRefreshParamsCache {

	private final long refreshTimestamp;

	private final NFDisplayFilter originalFilter;
	private final NFDisplayFilter parsedFilter;

	private NFSystemRefreshParamsCache( final long refreshTimestamp, final NFDisplayFilter originalFilter, final NFDisplayFilter parsedFilter ) {
		ValidationUtils.checkNull( originalFilter );
		ValidationUtils.checkNull( parsedFilter );

		// The timestamp gets no check, unlike the two filters, so any long including negatives is
		// kept.
		this.refreshTimestamp = refreshTimestamp;
		this.originalFilter = originalFilter;
		this.parsedFilter = parsedFilter;
	}

	/**
	 * Static factory that forwards to the private constructor, so its null checks always run.
	 */
	public static NFSystemRefreshParamsCache newInstance( final long refreshTimestamp, final NFDisplayFilter originalFilter, final NFDisplayFilter parsedFilter ) {
		return new NFSystemRefreshParamsCache( refreshTimestamp, originalFilter, parsedFilter );
	}

	public long getRefreshTimestamp() {
		return this.refreshTimestamp;
	}

	public NFDisplayFilter getOriginalFilter() {
		return this.originalFilter;
	}

	public NFDisplayFilter getParsedFilter() {
		return this.parsedFilter;
	}

}
