/*
 * Builds a display string for an IPv4 address field by pairing the address with a label. It tries
 * its sources in a fixed order: a string element read from the same record, then a common name
 * from the replicate IP address properties, then the options mapping for the field, and finally
 * the raw value. isValid accepts only the field whose id matches the address element, while the
 * string element is read from the entry's record at mapping time. Each label that succeeds
 * produces the form label (address).
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map an IP Address with a string. If the string is null or empty,
 * it uses the replicate IP address properties.
 */
public class IpWithStringMapper implements FlexFieldMapper {

    private final InfoElement<Ipv4Address> addressInfoElement;
    private final InfoElement<String> stringInfoElement;
    private final ReplicateIpAddressProperties replicateIpAddressProperties;
    /**
     * A label equal to this string is treated as absent, so the next source is tried. When it is
     * null, no label is rejected on this ground.
     */
    private final String ignoredDefault;
    /**
     * Holds one MappingAddress per distinct address. The concurrent map lets parallel calls share
     * it, and nothing in this class removes entries.
     */
    private final Map<IpAddress, MappingAddress> mappingAddressCache = new ConcurrentHashMap<>();

    public IpWithStringMapper(InfoElement<Ipv4Address> addressInfoElement, InfoElement<String> stringInfoElement, ReplicateIpAddressProperties replicateIpAddressProperties, String ignoredDefault) {
        ValidationUtils.checkNull(addressInfoElement);
        ValidationUtils.checkNull(stringInfoElement);
        this.addressInfoElement = addressInfoElement;
        this.stringInfoElement = stringInfoElement;
        this.replicateIpAddressProperties = replicateIpAddressProperties;
        this.ignoredDefault = ignoredDefault;
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        return addressInfoElement.getId().equals(infoElementId);
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        String stringValue;
        try {

            // The label is read before the value's type is checked, so the read happens even when
            // the value is not an IpAddress.
            stringValue = dataEntry.getFlexDataRecord().<String>readFieldValue(stringInfoElement);

        } catch (IllegalArgumentException | InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {

            // If the regular read throws any of these three exceptions, the ghost value of the
            // same element is read instead.
            stringValue = dataEntry.getFlexDataRecord().readGhostValue(stringInfoElement);

        }
        if (value instanceof IpAddress && !StringUtils.isNullOrEmptyString(stringValue) && (ignoredDefault == null || !ignoredDefault.equals(stringValue))) {
            return stringValue + " (" + ((IpAddress) value).format() + ")";
        }

        // The properties object is optional, so this step is skipped when none was supplied. A
        // null common name falls through to the options mapping.
        if (replicateIpAddressProperties != null && value instanceof IpAddress) {
            String commonName = replicateIpAddressProperties.getCommonName(mappingAddressCache.computeIfAbsent((IpAddress) value, MappingAddress::new));
            if (commonName != null) {
                return commonName + " (" + ((IpAddress) value).format() + ")";
            }
        }

        return resolveDnsIfExists(value, flexFlowTemplateField, flexFlowOptionsManager);
    }

    /**
     * Works like IpAddressToNameMapper: it uses the mapping under the ALL technology's display
     * name, and returns the original value when there is no mapper, no IpAddress, or a null or
     * empty result.
     */
    private Object resolveDnsIfExists(Object value, FlexFlowTemplateField flexFlowTemplateField, FlexFlowOptionsManager flexFlowOptionsManager) {
        FlexFlowOptionsMapper mapper = flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), flexFlowTemplateField.getInfoElementId());
        if (mapper == null) {
            return value;
        }
        if (!(value instanceof IpAddress)) {
            return value;
        }
        String ipAddress = ((IpAddress) value).format();
        String resolvedAddress = mapper.getMappedString(ipAddress);
        return ((resolvedAddress == null) || (resolvedAddress.isEmpty())) ?
                value :
                resolvedAddress.concat(" (").concat(ipAddress).concat(")");
    }
}
