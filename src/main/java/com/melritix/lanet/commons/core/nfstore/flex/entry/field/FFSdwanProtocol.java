/*
 * Replaces the protocol inherited from FFProtocol with the TLOC tunnel protocol read from the
 * attached flow record, mapped to a StandardIpProtocol.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

public class FFSdwanProtocol extends FFProtocol implements FlexFlowFieldDerivedValue<StandardIpProtocol, Integer> {

    private FlexDataEntry entry;

    public FFSdwanProtocol(byte[] value) {
        super(value);
    }

    public FFSdwanProtocol(int value) {
        super(value);
    }

    public FFSdwanProtocol(byte value) {
        super(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        // A null entry is stored but not read, so the protocol from construction is kept.
        if (this.entry == null) {
            return;
        }

        UnsignedInteger integer = FlexDataRecordExtractors.TLOC_TUNNEL_PROTOCOL.extract(this.entry.getFlexDataRecord());
        // When the extractor yields null, the existing protocol is kept. Otherwise it is
        // overwritten with whatever the lookup returns for that number.
        if (integer != null) {
            this.protocol = StandardIpProtocol.getEnumOrNullForValue(integer.intValue());
        }
    }

    /**
     * The tunnel protocol has a single source, so the id is ignored.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing
    }
}
