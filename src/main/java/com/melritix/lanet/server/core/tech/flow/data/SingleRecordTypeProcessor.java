package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

/**
 * Implemented to handle processing of individual flow data records from a
 * set.
 */
public interface SingleRecordTypeProcessor {
	/**
	 * Processes an individual common flow data record.
	 */
	boolean processDataRecord(DataRecord record);
}
