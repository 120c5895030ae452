/*
 * Supplies a MOS score as a float. When an entry is set, the score comes from that entry's record
 * through the LIVEWIRE_MOS extractor; otherwise it comes from the field's own float bytes.
 * getObjectValue and getRawValue return the same number, and comparison places null scores after
 * present ones.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class FFLiveActionMos extends FFDefaultFloatValue implements FlexFlowFieldValue<Float, Float>, FlexFlowFieldDerivedValue<Float, Float> {

    private FlexDataEntry entry;

    public FFLiveActionMos(byte[] value) {
        super(value);
    }

    @Override
    public FFLiveActionMos newInstance(byte[] value) {
        return new FFLiveActionMos(value);
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Nothing to do
    }

    @Override
    public Float getObjectValue() {
        return getRawValue();
    }

    @Override
    public Float getRawValue() {
        if (entry != null) {
            // Once an entry is set, the stored bytes are ignored, and the record alone decides the
            // value, which can be null.
            return DataRecordExtractors.LIVEWIRE_MOS.extract(entry.getDataRecord());
        }
        return super.getRawValue();
    }

    @Override
    public int compareTo(FFDefaultFloatValue o) {
        ValidationUtils.checkNull(o);
        Float thisMos = getObjectValue();
        Float thatMos = o.getObjectValue();
        // Null scores sort last: null against 3.5 returns 1, 3.5 against null returns -1, and two
        // nulls return 0.
        if (thisMos == null) {
            return thatMos != null ? 1 : 0;
        }
        if (thatMos == null) {
            return -1;
        }
        return thisMos.compareTo(thatMos);
    }
}
