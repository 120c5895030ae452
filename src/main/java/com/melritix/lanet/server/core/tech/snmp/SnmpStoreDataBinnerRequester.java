/*
 * Receives each point the binner emits, with its dataset, time, value and kind.
 */
package com.melritix.lanet.server.core.tech.snmp;

import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;

public interface SnmpStoreDataBinnerRequester {
    void writeData(QosDataBinnable dataset, long time, Float value, DataType dataType);
}
