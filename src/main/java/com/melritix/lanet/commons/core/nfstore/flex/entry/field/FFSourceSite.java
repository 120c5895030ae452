/*
 * Holds a site name flow field. The constructors decode the bytes as a trimmed string. Once a
 * FlexDataEntry is attached, the site is re-read from that entry's record through the stored info
 * element, replacing the decoded text. The one-argument constructor fixes the element to the
 * source-site element, and newInstance passes the current element on so copies read the same
 * field.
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

public class FFSourceSite extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldDerivedValue<String, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;
    private String site;
    /**
     * Element used to look up the site in the record; it is fixed at construction because
     * setInfoElementId ignores its argument.
     */
    private final InfoElement<String> infoElement;

    public FFSourceSite(byte[] value) {
        this(SnmpInfoElements.LIVEACTION_SOURCE_SITE, value);
    }

    public FFSourceSite(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Decoded with the platform default charset; trim drops surrounding whitespace and NUL
        // padding, so "HQ\0\0" becomes "HQ".
        this.site = new String(getByteValue()).trim();
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(final byte[] value) {
        return new FFSourceSite(infoElement, value);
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
    public void setFlexDataEntry(final FlexDataEntry entry) {
        this.entry = entry;
        FlexDataRecord flexDataRecord = entry.getFlexDataRecord();
        String site = null;
        try {
            site = flexDataRecord.readFieldValueOrNull(this.infoElement);
        } catch (InvalidDataException e) {
            final String stackTrace = ExceptionUtils.getStackTrace(e);
            LOGGER.error(String.format("Unable to read the source site: %s", e.getLocalizedMessage()));
            LOGGER.error(stackTrace);
        }
        // Assigned even when the read failed or found nothing, so the site is then null rather
        // than the value decoded from the bytes.
        this.site = site;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {

    }
}
