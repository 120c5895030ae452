/*
 * Converts a ServicePolicy to and from an XML element in the same attribute shape, and accepts
 * four kinds of service port: interface, frame relay, DMVPN and per-port VLAN range, each under
 * its own child element name. newInstance reads the name and the optional policy-map type, then
 * tries the child elements in a fixed order and attaches the policy type only to an interface
 * port. write picks the element name from port.getType(). The names used in the two methods must
 * stay identical so that a written policy reads back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServicePolicyFormat1 extends XmlFormat<ServicePolicy> {

    /**
     * Only these two attribute names are accepted. They are restricted before any attribute is
     * read.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"policy-name", "policy-map-type"});

    public ServicePolicyFormat1() {
        super(ServicePolicy.class);
    }

    @Override
    public ServicePolicy newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String policyName = in.getAttribute(String.class, "policy-name");
        // Read with a null default. A missing attribute leaves policyType null.
        String policyMapType = in.getAttribute(String.class, "policy-map-type", null);
        PolicyMapType policyType = null;
        if (policyMapType != null) {
            policyType = PolicyMapType.getPolicyMapTypeFromType(policyMapType);
        }

        // The interface element is tried first. When it is found, no other port element is looked
        // up.
        ServicePort servicePort = in.getNextElement(InterfaceServicePort.class, "interface-service-port", null, null);
        if (servicePort != null) {
            // The policy-map type is applied only here. For the other three port kinds it is
            // parsed and then dropped.
            servicePort = ((InterfaceServicePort) servicePort).setPolicyType(policyType);
        } else {

            // The fallbacks run in order, frame relay, DMVPN then per-port VLAN range, each only when the earlier
            // lookup returned null. If none is found, servicePort stays null and is passed to
            // ServicePolicy as it is.
            if (servicePort == null) {
                servicePort = in.getNextElement(FrameRelayServicePort.class, "frame-relay-service-port", null, null);
            }

            if (servicePort == null) {
                servicePort = in.getNextElement(DmvpnServicePort.class, "dmvpn-service-port", null, null);
            }

            if (servicePort == null) {
                servicePort = in.getNextElement(PerPortVlanRangeServicePort.class, "per-port-vlan-service-port", null, null);
            }
        }

        // servicePort may be null here when none of the four element names matched.
        return new ServicePolicy<>(servicePort, policyName);
    }

    @Override
    public void write(OutputElement out, ServicePolicy sp) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", sp.getPolicyName());
        ServicePort port = sp.getServicePort();
        switch (port.getType()) {
        case INTERFACE:
            // The attribute is written before the child element because streamed XML output needs
            // attributes ahead of child content.
            out.setAttribute(String.class, "policy-map-type", ((InterfaceServicePort) port).getPolicyType().getType());
            out.addElement(InterfaceServicePort.class, "interface-service-port", port);
            break;

        case FRAME_RELAY:
            out.addElement(FrameRelayServicePort.class, "frame-relay-service-port", port);
            break;

        case DMVPN:
            out.addElement(DmvpnServicePort.class, "dmvpn-service-port", port);
            break;

        case VLAN_RANGE:
            // This element name must match the one newInstance uses in its last fallback, or a
            // VLAN-range port will not read back.
            out.addElement(PerPortVlanRangeServicePort.class, "per-port-vlan-service-port", port);
            break;

        default:
            // Any port type outside the four cases above ends with a RuntimeException.
            throw new RuntimeException("unhandled service port type: " + port.getType());
        }
    }

}
