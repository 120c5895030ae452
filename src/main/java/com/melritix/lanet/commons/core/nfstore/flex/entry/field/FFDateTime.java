/*
 * Holds a flow time field as a Long. The constructor decodes the bytes as a long right away.
 * setFlexDataEntry later replaces that time with the value read from the record for the fixed info
 * element. Subclasses supply the element. toString formats the time once and caches the text.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FFDateTime extends AbstractFlexFlowFieldValue<Long, Integer> implements
        FlexFlowFieldDerivedValue<Long, Integer>, Comparable<FFDateTime> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;

    /**
     * Starts as the decoded bytes, then becomes the record's value, which can be null, after
     * setFlexDataEntry.
     */
    protected Long time;

    /**
     * Cache for toString; it is filled only while the time is non-null.
     */
    private String dateTimeString;

    protected final InfoElement<Long> infoElement;

    public FFDateTime(InfoElement<Long> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        this.time = FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public Long getObjectValue() {
        return time;
    }

    @Override
    public Integer getRawValue() {
        // Four-byte fields decode as an int. Longer ones decode as a long and are cast to int,
        // which keeps only the low 32 bits. The result comes from the bytes, not from the time
        // read from the record.
        if (getByteValue().length == 4) {
            return FFDataHelper.byteArrayToInt(getByteValue());
        }
        return (int) FFDataHelper.byteArrayToLong(getByteValue());
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;

        // A missing field or a failed read sets the time to null, which drops the value decoded
        // from the bytes.
        Long time = null;
        try {
            time = entry.getFlexDataRecord().readFieldValueOrNull(infoElement);
        } catch (InvalidDataException e) {
            LOGGER.error(String.format("Unable to read the date time: %s", e.getLocalizedMessage()), e);
        }
        this.time = time;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // No-op
    }

    @Override
    public String toString() {
        // Once cached, the text ignores any later change to time made through setFlexDataEntry.
        if (dateTimeString == null && getObjectValue() != null) {
            dateTimeString = NFResources.getFormattedTime(getObjectValue().longValue());
        }
        return dateTimeString;
    }

}
