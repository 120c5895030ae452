/*
 * Derives an SD-WAN color for a TLOC from the flow record, not from the bytes it was built with.
 * Extraction needs both the entry and the info element id, so whichever of setFlexDataEntry and
 * setInfoElementId is called second performs it. The id selects the local or the remote color
 * extractor. The extracted number is kept as rawValue and looked up as an SdwanColor, which
 * getObjectValue, compareTo and toString all read.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.extractor.FlexDataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.SdwanColor;

public class FFSdwanColor extends AbstractFlexFlowFieldValue<SdwanColor, Integer> implements FlexFlowFieldDerivedValue<SdwanColor, Integer>, Comparable<FFSdwanColor> {

    private FlexDataEntry entry;
    private InfoElementId infoElementId;
    private UnsignedInteger rawValue;
    private SdwanColor color;

    public FFSdwanColor(byte[] value) {
        super(value);
    }

    public FFSdwanColor(int value) {
        this(FFDataHelper.intToByteArray(value));
    }

    public FFSdwanColor(byte value) {
        this(new byte[]{value});
    }

    @Override
    public FFSdwanColor newInstance(byte[] value) {
        return new FFSdwanColor(value);
    }

    @Override
    public SdwanColor getObjectValue() {
        return this.color;
    }

    /**
     * Returns 0 until an extraction succeeds, whatever bytes the constructor received.
     */
    @Override
    public Integer getRawValue() {
        return rawValue == null ? 0 : rawValue.intValue();
    }

    /**
     * Equal references, including both null, give 0. A null color sorts after any non-null one.
     * Otherwise SdwanColor's own compareTo decides.
     */
    @Override
    public int compareTo(FFSdwanColor o) {
        SdwanColor thisColor = getObjectValue();
        SdwanColor otherColor = o.getObjectValue();
        if (thisColor == otherColor) {
            return 0;
        }
        if (thisColor == null && otherColor != null) {
            return 1;
        }
        if (thisColor != null && otherColor == null) {
            return -1;
        }
        return thisColor.compareTo(otherColor);
    }

    @Override
    public String toString() {
        return color == null ? null : color.getDisplayName();
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        // Does nothing once rawValue is set. If the id matches neither color element, or the
        // extractor returns null, rawValue stays null and a later setter call tries again.
        if (rawValue == null && this.infoElementId != null) {
            if (SnmpInfoElements.TLOC_LOCAL_COLOR.getId().equals(this.infoElementId)) {
                this.rawValue = FlexDataRecordExtractors.TLOC_LOCAL_COLOR.extract(this.entry.getFlexDataRecord());
            } else if (SnmpInfoElements.TLOC_REMOTE_COLOR.getId().equals(this.infoElementId)) {
                this.rawValue = FlexDataRecordExtractors.TLOC_REMOTE_COLOR.extract(this.entry.getFlexDataRecord());
            }
            // A number with no matching SdwanColor leaves color null while rawValue keeps the
            // number, so getRawValue can be non-zero while getObjectValue is null.
            this.color = rawValue == null ? null : SdwanColor.getEnumOrNullForValue(this.rawValue.intValue());
        }
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        this.infoElementId = infoElementId;
        // Mirrors setFlexDataEntry, checking the newly given id against the stored entry.
        if (rawValue == null && this.entry != null) {
            if (SnmpInfoElements.TLOC_LOCAL_COLOR.getId().equals(infoElementId)) {
                this.rawValue = FlexDataRecordExtractors.TLOC_LOCAL_COLOR.extract(this.entry.getFlexDataRecord());
            } else if (SnmpInfoElements.TLOC_REMOTE_COLOR.getId().equals(infoElementId)) {
                this.rawValue = FlexDataRecordExtractors.TLOC_REMOTE_COLOR.extract(this.entry.getFlexDataRecord());
            }
            this.color = rawValue == null ? null : SdwanColor.getEnumOrNullForValue(this.rawValue.intValue());
        }
    }
}
