/*
 * Holds a site name, taken at first from the constructor bytes and then from the attached entry's
 * flow record. The info element used for the read defaults to the combined site element and is
 * passed on to copies made by newInstance.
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

public class FFSite extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldDerivedValue<String, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;
    private String site;
    private final InfoElement<String> infoElement;

    public FFSite(byte[] value) {
        this(SnmpInfoElements.LIVEACTION_SITE_COMBINED, value);
    }

    public FFSite(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Bytes are decoded with the platform default charset and trimmed. This value is
        // overwritten when setFlexDataEntry runs.
        this.site = new String(getByteValue()).trim();
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        return new FFSite(this.infoElement, value);
    }

    @Override
    public String getObjectValue() {
        return site;
    }

    @Override
    public Integer getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;
        FlexDataRecord flexDataRecord = entry.getFlexDataRecord();
        String site = null;
        try {
            site = flexDataRecord.readFieldValueOrNull(this.infoElement);
        } catch (InvalidDataException e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);
            LOGGER.error(String.format("Unable to read the site: %s", e.getLocalizedMessage()));
            LOGGER.error(stackTrace);
        }
        this.site = site;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // Do nothing
    }

}
