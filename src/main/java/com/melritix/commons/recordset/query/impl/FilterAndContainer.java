/*
 * Groups a record filter, a record container and an index definition into one value. None of the
 * three is checked for null, so any of them may be absent.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.impl.RecordContainer;
import com.melritix.commons.recordset.index.IndexDef;

/**
 * A tuple of <code>RecordFilter</code>, <code>RecordContainer</code> and <code>IndexDef</code>.
 * 
 */
public final class FilterAndContainer
{
	private final RecordFilter filter;
	private final RecordContainer recordContainer;
	private final IndexDef indexDef;
	
	public FilterAndContainer(RecordFilter filter, RecordContainer recordContainer, IndexDef indexDef)
	{
		this.filter = filter;
		this.recordContainer = recordContainer;
		this.indexDef = indexDef;
	}
	
	public RecordFilter getFilter()
	{
		return filter;
	}

	/**
	 * Builds a new tuple with the replaced filter. The container and index definition are shared
	 * with this tuple, and this tuple is left unchanged.
	 */
	public FilterAndContainer withFilter(RecordFilter filter)
	{
		return new FilterAndContainer(filter, recordContainer, indexDef);
	}
	
	public RecordContainer getRecordContainer()
	{
		return recordContainer;
	}
	
	public IndexDef getIndexDef()
	{
		return indexDef;
	}
}
