/*
 * Callback that receives decoded flow data records one at a time.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

public interface DataRecordProcessor {

    void processDataRecord(DataRecord dataRecord);

}
