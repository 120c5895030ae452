/*
 * Derived string field holding an endpoint device profile. The constructor decodes the stored
 * bytes as text. Once setFlexDataEntry is called, that value is replaced by the one read from the
 * entry's record for the configured info element, so the object value depends on whether an entry
 * was attached. The raw value is always null.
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

public class FFEndpointDeviceProfile extends AbstractFlexFlowFieldValue<String, Integer> implements FlexFlowFieldDerivedValue<String, Integer> {
    private static final Logger LOGGER = LogManager.getLogger();
    protected FlexDataEntry entry;
    private String endpointDeviceProfile;
    private final InfoElement<String> infoElement;

    public FFEndpointDeviceProfile(byte[] value) {
        this(SnmpInfoElements.LIVEACTION_ENDPOINT_PROFILE, value);
    }

    public FFEndpointDeviceProfile(InfoElement<String> infoElement, byte[] value) {
        super(value);
        this.infoElement = infoElement;
        // Decodes with the platform default charset; trim also strips NUL and other control
        // characters at either end.
        endpointDeviceProfile = new String(this.getByteValue()).trim();
    }

    @Override
    public FlexFlowFieldValue<String, Integer> newInstance(byte[] value) {
        // Uses the one-argument constructor, so the copy is bound to LIVEACTION_ENDPOINT_PROFILE
        // even when this instance was built with another element.
        return new FFEndpointDeviceProfile(value);
    }

    @Override
    public String getObjectValue() {
        return endpointDeviceProfile;
    }

    @Override
    public Integer getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        this.entry = entry;

        final FlexDataRecord flexDataRecord = entry.getFlexDataRecord();
        String endpointDeviceProfile = null;

        try {
            // Whatever readFieldValueOrNull returns replaces the constructor's decoded text.
            endpointDeviceProfile = flexDataRecord.readFieldValueOrNull(infoElement);
        } catch (InvalidDataException e) {
            // A read failure is logged and leaves the value null rather than keeping the earlier
            // text.
            LOGGER.error("Unable to read the endpoint device profile: ", e);
        }

        this.endpointDeviceProfile = endpointDeviceProfile;
    }

    /**
     * Ignored; the element to read is fixed by the constructor.
     */
    @Override
    public void setInfoElementId(InfoElementId infoElementId) {

    }
}
