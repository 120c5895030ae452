/*
 * Maps DeviceCapabilities to and from an XML element of four attributes. Only
 * "show-ip-nbar-port-map" is read without a default; the other three fall back to a default when
 * absent, so elements lacking them still load. The IP SLA config type is not stored: write omits
 * it and newInstance always sets it to UNSUPPORTED, so that value does not survive a round trip.
 * The OS type is kept as its display name and mapped back through CiscoOsType.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceCapabilitiesFormat extends XmlFormat<DeviceCapabilities> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "acl-resequence-supported", "show-ip-nbar-port-map", "hqf-supported", "os-type" });

    public DeviceCapabilitiesFormat() {
        super(DeviceCapabilities.class);
    }

    @Override
    public DeviceCapabilities newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        boolean showIpNbarPortMap = in.getAttribute(Boolean.class, "show-ip-nbar-port-map");
        // Defaults are hqf false, resequencing true and the IOS display name, so an element with
        // only show-ip-nbar-port-map set yields hqf false, resequencing true and OS type IOS.
        boolean hqfSupported = in.getAttribute(Boolean.class, "hqf-supported", false);
        boolean aclResequenceSupported = in.getAttribute(Boolean.class, "acl-resequence-supported", true);
        final String osType = in.getAttribute(String.class, "os-type", CiscoOsType.IOS.getDisplayName());
        return new DeviceCapabilities(showIpNbarPortMap, DeviceCapabilities.IpSlaConfigType.UNSUPPORTED, hqfSupported, aclResequenceSupported, CiscoOsType.getEnumForDisplayName(osType));
    }

    @Override
    public void write(final OutputElement out, final DeviceCapabilities deviceCapabilities) throws XMLStreamException {
        out.setAttribute(Boolean.class, "show-ip-nbar-port-map", deviceCapabilities.isShowIpNbarPortMap());
        out.setAttribute(Boolean.class, "hqf-supported", deviceCapabilities.isHqfSupported());
        out.setAttribute(Boolean.class, "acl-resequence-supported", deviceCapabilities.isAclSupportsResequence());
        out.setAttribute(String.class, "os-type", deviceCapabilities.getOsType().getDisplayName());
    }
}
