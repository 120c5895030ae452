/*
 * Combines any number of record filters into one filter that accepts a set of readers only when
 * every member filter accepts them, checking the filters in list order.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;

public final class CompositeRecordFilter implements RecordFilter {
	
	// ================================================================================================================
	// PRIVATE FIELDS
	// ================================================================================================================

	private final List<RecordFilter> filters;

	// ================================================================================================================
	// PUBLIC CONSTRUCTORS
	// ================================================================================================================

	public CompositeRecordFilter(RecordFilter... filters) {
		// The varargs array is viewed as a list and handed to the list constructor, which does the
		// null check and builds the stored list.
		this(Arrays.asList(filters));
	}
	
	public CompositeRecordFilter(List<RecordFilter> filters) {
		ValidationUtils.checkNull(filters);
		this.filters = CollectionUtils.toImmutableList(filters);
	}

	// ================================================================================================================
	// PUBLIC METHODS
	// ================================================================================================================

	@Override
	public boolean accept(List<InternalRecordReader> readers) {
		// Stops at the first filter that rejects, so later filters are never called for that
		// record.
		for (RecordFilter filter : filters) {
			if (!filter.accept(readers)) {
				return false;
			}
		}
		// Reached when no filter rejected, which includes an empty filter list, so an empty
		// composite accepts every record.
		return true;
	}
	
}
