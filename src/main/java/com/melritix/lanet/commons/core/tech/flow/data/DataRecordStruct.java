/*
 * Adds conversion of a record struct into a DataRecord to FlowStruct; the two default overloads
 * pass null for the uptime and system time they omit.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

public interface DataRecordStruct extends FlowStruct {
  public default DataRecord createDataRecord(BandPath<String, ExporterId> bandPath, long time) {
    return createDataRecord(bandPath, time, null, null);
  }
  
  public default DataRecord createDataRecord(BandPath<String, ExporterId> bandPath, long time, Long uptime) {
    return createDataRecord(bandPath, time, uptime, null);
  }
  
  public DataRecord createDataRecord(BandPath<String, ExporterId> bandPath, long time, Long uptime, Long systemTime);
}
