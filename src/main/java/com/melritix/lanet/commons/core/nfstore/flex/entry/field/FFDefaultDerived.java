/*
 * Placeholder derived field. It stores the entry it is given but derives nothing, so the object
 * value and raw value are always null, and every pair of instances compares as equal.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class FFDefaultDerived extends AbstractFlexFlowFieldValue<String, Long>
        implements FlexFlowFieldDerivedValue<String, Long>, Comparable<FFDefaultDerived> {

    private FlexDataEntry entry;

    public FFDefaultDerived(byte[] value) {
        super(value);
    }

    @Override
    public FFDefaultDerived newInstance(byte[] value) {
        return new FFDefaultDerived(value);
    }

    @Override
    public String getObjectValue() {
        return null;
    }

    @Override
    public Long getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        // Stored only; no method in this class reads it back.
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // No-op
    }

    @Override
    public int compareTo(FFDefaultDerived o) {
        // Always 0, so sorting by this field leaves the order unchanged.
        return 0;
    }

}
