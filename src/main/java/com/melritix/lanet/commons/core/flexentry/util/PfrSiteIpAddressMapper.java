/*
 * Fills in missing IPv4 source and destination address fields with a site address read from the
 * same entry. isValid admits only IPV4_SRC_ADDR and IPV4_DST_ADDR. getJsonValueAt acts only when
 * the incoming value is null. It reads SOURCE_SITE_ID for the source field and DESTINATION_SITE_ID
 * for the destination field, and returns that address in formatted form. A non-null value passes
 * through unchanged.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PfrSiteIpAddressMapper implements FlexFieldMapper {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Immutable set of the two address element ids this mapper handles, frozen once in the static
     * block.
     */
    private static final Set<InfoElementId> IPV4_ADDRESS_EXTRACTION_IDS;

    static {
        ImmutableSetBuilder<InfoElementId> builder = new ImmutableSetBuilder<>();
        builder.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        builder.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
        IPV4_ADDRESS_EXTRACTION_IDS = builder.freeze();
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        return IPV4_ADDRESS_EXTRACTION_IDS.contains(infoElementId);
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {

        if (value == null) {

            InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();

            // Stays null for any other element id, in which case the null value is returned as is.
            InfoElement<Ipv4Address> siteIdInfoElement = null;
            if (SnmpInfoElements.IPV4_DST_ADDR.getId().equals(infoElementId)) {
                siteIdInfoElement = SnmpInfoElements.DESTINATION_SITE_ID;
            } else if (SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(infoElementId)) {
                siteIdInfoElement = SnmpInfoElements.SOURCE_SITE_ID;
            }
            if (siteIdInfoElement != null) {
                FFIpAddress address = new FFIpAddress(0);

                FlexFlowFieldValue<IpAddress, Integer> fieldValue = flexDataEntry.getFieldValue(siteIdInfoElement, address);

                // When the entry has no value for the site element the field stays null. Otherwise
                // the result is the address's formatted string, not an IpAddress object.
                if (fieldValue == null) {
                    return null;
                }

                return fieldValue.getObjectValue().format();
            }
        }

        return value;
    }
}
