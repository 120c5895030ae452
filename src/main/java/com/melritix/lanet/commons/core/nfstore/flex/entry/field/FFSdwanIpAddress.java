/*
 * Resolves a TLOC system IP address lazily from the attached flow record, choosing the local or
 * remote extractor by the stored info element id. Both setters only store their argument, and the
 * lookup happens on the first getObjectValue call.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

public class FFSdwanIpAddress
        extends FFIpAddress implements FlexFlowFieldDerivedValue<IpAddress, Integer> {

    private FlexDataEntry entry;
    private InfoElementId infoElementId;

    public FFSdwanIpAddress(byte[] value) {
        super(value);
    }

    public FFSdwanIpAddress(int value) {
        super(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        this.infoElementId = infoElementId;
    }

    @Override
    public IpAddress getObjectValue() {
        // Extraction runs only while the inherited ipAddress is null and an entry is attached. A
        // non-null result is cached for later calls. Any other id, or a null extraction, leaves it
        // null so the next call tries again.
        if (ipAddress == null && this.entry != null) {
            if (SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS.getId().equals(this.infoElementId)) {
                this.ipAddress = FlexDataRecordExtractors.TLOC_LOCAL_IP.extract(this.entry.getFlexDataRecord());
            } else if (SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS.getId().equals(this.infoElementId)) {
                this.ipAddress = FlexDataRecordExtractors.TLOC_REMOTE_IP.extract(this.entry.getFlexDataRecord());
            }
        }
        return ipAddress;
    }
}
