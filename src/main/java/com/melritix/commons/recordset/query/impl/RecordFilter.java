package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.impl.InternalRecordReader;

import java.util.List;

/**
 * Functional interface for record filtering.
 * 
 */
public interface RecordFilter 
{
	/**
	 * Accept or reject the current record based on provided list of recordset readers.
	 * 
	 * @param readers A reader for each recordset being joined. 
	 */
	boolean accept(List<InternalRecordReader> readers);
}
