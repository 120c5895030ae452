/*
 * Holds a Long count that is first decoded from the stored bytes and later replaced, when
 * setFlexDataEntry is called, by the value of the info element given at construction, read from
 * the entry's flex record. A read failure is logged and sets the count to null. getRawValue
 * narrows the same count to an int.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Count read from the given info element of the flow record.
 */
public abstract class FFCount extends AbstractFlexFlowFieldValue<Long, Integer> implements FlexFlowFieldDerivedValue<Long, Integer>, Comparable<FFCount> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;
    protected Long count;
    protected final InfoElement<Long> infoElement;

    public FFCount(InfoElement<Long> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // This decoded value stands only until an entry is attached.
        this.count = FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public Long getObjectValue() {
        return count;
    }

    @Override
    public Integer getRawValue() {
        // Returns null when count is null. Narrowing to int drops the high bits of counts above
        // Integer.MAX_VALUE.
        return count == null ? null : count.intValue();
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        // A null entry makes the read below throw NullPointerException, which is not caught.
        this.entry = entry;

        Long count = null;
        try {
            count = entry.getFlexDataRecord().readFieldValueOrNull(infoElement);
        } catch (final InvalidDataException e) {
            LOGGER.error(String.format("Unable to read the count: %s", e.getLocalizedMessage()), e);
        }
        // Overwrites the decoded count even when the read failed and left null.
        this.count = count;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // nothing done
    }
}
