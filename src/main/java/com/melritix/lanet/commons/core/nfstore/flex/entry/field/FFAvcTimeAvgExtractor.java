/*
 * Derives a Double field value by running a record extractor over the data record of an attached
 * entry, and the stored bytes play no part in it. An entry must be set through setFlexDataEntry
 * before the value means anything: until then getObjectValue returns 0 and every comparison sees
 * the instances as equal. isInvalid and compareTo both go through getObjectValue, so they reflect
 * whatever entry is attached when they are called.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

/**
 * This is the average network time or server response time.
 * <p/>
 * The values 4294967295 and -1 mark an invalid value.
 */
public abstract class FFAvcTimeAvgExtractor extends AbstractFlexFlowFieldValue<Double, Long> implements InvalidFlexFlowFieldValue<Double, Long>, FlexFlowFieldDerivedValue<Double, Long>, Comparable<FFAvcTimeAvgExtractor> {

    private final Extractor<DataRecord, Double> doubleExtractor;
    private FlexDataEntry entry;

    public FFAvcTimeAvgExtractor(Extractor<DataRecord, Double> doubleExtractor, byte[] value) {
        super(value);
        ValidationUtils.checkNull(doubleExtractor);
        // Only this orElseValue(0D) wrapper is kept and used by getObjectValue, with 0D as the
        // fallback it is given.
        this.doubleExtractor = doubleExtractor.orElseValue(0D);
    }

    @Override
    public Double getObjectValue() {
        if (entry == null) {
            // With no entry attached the value is 0, which isInvalid treats as a valid value.
            return 0D;
        }
        return doubleExtractor.extract(entry.getDataRecord());
    }

    @Override
    public boolean isInvalid() {
        // getRawValue here is always null, so the outcome depends only on the double value.
        Long rawValue = getRawValue();
        final Double doubleValue = getObjectValue();
        if (rawValue == null && doubleValue == null) {
            return false;
        }
        // The double is truncated toward zero before matching the markers, so 4294967295.7 also
        // counts as invalid and -1.5 matches -1.
        rawValue = doubleValue.longValue();
        return rawValue == 4294967295L || rawValue.longValue() == -1L;
    }

    @Override
    public Long getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // nothing done
    }

    @Override
    public int compareTo(FFAvcTimeAvgExtractor o) {
        final Double thisValue = getObjectValue();
        final Double otherValue = o.getObjectValue();
        return thisValue.compareTo(otherValue);
    }
}
