/*
 * Abstract base for user-name flow fields. Each subclass supplies the info element, the bytes give
 * an initial trimmed string, and attaching a FlexDataEntry replaces that string with the value
 * read from the entry's record.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FFUser extends AbstractFlexFlowFieldValue<String, Integer>
        implements FlexFlowFieldDerivedValue<String, Integer> {

    private static final Logger LOGGER = LogManager.getLogger();

    protected FlexDataEntry entry;
    protected String user;
    protected final InfoElement<String> infoElement;

    public FFUser(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Platform default charset; trim strips surrounding whitespace and NUL padding.
        this.user = new String(getByteValue()).trim();
    }

    @Override
    public String getObjectValue() {
        return user;
    }

    @Override
    public Integer getRawValue() {
        // There is no numeric form, so the raw value is always null.
        return null;
    }

    @Override
    public void setFlexDataEntry(final FlexDataEntry entry) {
        this.entry = entry;
        String user = null;
        try {
            user = entry.getFlexDataRecord().readFieldValueOrNull(this.infoElement);
        } catch (InvalidDataException e) {
            LOGGER.error(String.format("Unable to read the source user: %s", e.getLocalizedMessage()), e);
        }
        // Assigned even after a failed or empty read, leaving the user null instead of the decoded
        // bytes.
        this.user = user;
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {

    }
}
