/*
 * Callback that receives options records in batches, as a list of DataRecord.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.util.List;

public interface OptionsRecordListener {
    void dispatchOptionsRecords(List<DataRecord> optionsRecords);


}
