/*
 * Holds an application status string. The constructor decodes the bytes as text and trims them.
 * Attaching a flex data entry then replaces that text with the status read from the entry's
 * record, through the info element given at construction. The raw value is always null, and copies
 * made by newInstance keep the same info element.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFApplicationStatus extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldDerivedValue<String, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;

    private String applicationStatus;

    /**
     * Chosen at construction, defaults to the application-status element in the one-argument
     * constructor, and is reused by setFlexDataEntry and newInstance.
     */
    private final InfoElement<String> infoElement;

    public FFApplicationStatus(byte[] value) {
        this(SnmpInfoElements.LIVEACTION_APPLICATION_STATUS, value);
    }

    public FFApplicationStatus(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Decodes with the platform default charset. trim drops leading and trailing characters at
        // or below space, such as zero padding bytes.
        this.applicationStatus = new String(getByteValue()).trim();
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFApplicationStatus(infoElement, value);
    }

    @Override
    public String getObjectValue() {
        return applicationStatus;
    }

    @Override
    public Integer getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        // The entry must not be null, because its record is read straight away.
        FlexDataRecord flexDataRecord = entry.getFlexDataRecord();
        String appStatus = null;
        try {
            appStatus = flexDataRecord.readFieldValueOrNull(infoElement);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to read the application statue.", e);
        }
        // If the read throws, the status becomes null rather than keeping the constructor's text.
        this.applicationStatus = appStatus;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing.
    }
}
