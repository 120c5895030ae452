/*
 * Replaces an IP address value with a resolved name from the options mapping registered for the
 * field's info element, and keeps the address in parentheses. isValid admits only ids in
 * DnsUtils.SUPPORTED_DNS_COMBINED_IDS. getJsonValueAt returns the input untouched when it finds no
 * mapper, no IpAddress or no usable name.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.dns.DnsUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

public class IpAddressToNameMapper implements FlexFieldMapper {

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        return DnsUtils.SUPPORTED_DNS_COMBINED_IDS.contains(infoElementId);
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        // The mapping is always looked up under the ALL technology's display name, so the entry's
        // own technology plays no part in the lookup.
        FlexFlowOptionsMapper<?> mapper = flexFlowOptionsManager.getMapping(FlowTechnologyType.ALL.getDisplayName(), flexFlowTemplateField.getInfoElementId());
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
