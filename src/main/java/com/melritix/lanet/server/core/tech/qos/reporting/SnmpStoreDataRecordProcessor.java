/*
 * Declares a single callback that takes one DataRecord and may reject it with InvalidDataException
 * or the flow-data NoSuchFieldException.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;

public interface SnmpStoreDataRecordProcessor {
    void processDataRecord(DataRecord dataRecord) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
}
