/*
 * Holds a destination site name. The constructor takes the trimmed text of the field's bytes.
 * setFlexDataEntry then replaces it with the value read from the record for the fixed info
 * element. The no-element constructor uses the destination site element, and newInstance passes
 * the element on to the copy.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FFDestinationSite extends AbstractFlexFlowFieldValue<String, Integer> implements
        FlexFlowFieldDerivedValue<String, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Stored for subclasses; no method in this class reads it back.
     */
    protected FlexDataEntry entry;

    private String site;

    private final InfoElement<String> infoElement;

    public FFDestinationSite(byte[] value) {
        this(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, value);
    }

    public FFDestinationSite(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Same text decoding as FFDefaultStringValue: default charset with padding trimmed.
        this.site = new String(getByteValue()).trim();
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFDestinationSite(infoElement, value);
    }

    @Override
    public String getObjectValue() {
        return site;
    }

    /**
     * No numeric form exists, so the raw value is always null.
     */
    @Override
    public Integer getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        FlexDataRecord flexDataRecord = entry.getFlexDataRecord();

        // If the field is absent or the read fails, the site becomes null and the text from the
        // bytes is lost.
        String site = null;
        try {
            site = flexDataRecord.readFieldValueOrNull(infoElement);
        } catch (InvalidDataException e) {
            // The read failure is logged and swallowed, so the caller never sees the exception.
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LOGGER.error(String.format("Unable to read the destination site: %s", e.getLocalizedMessage()));
            LOGGER.error(stackTrace);
        }

        this.site = site;
    }

    /**
     * The element given to the constructor is the only one used, so later element ids are ignored.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // No-op
    }

}
