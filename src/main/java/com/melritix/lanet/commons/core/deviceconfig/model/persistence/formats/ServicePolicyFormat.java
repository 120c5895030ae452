/*
 * Converts a ServicePolicy to and from an XML element that holds the policy name and an optional
 * policy-map type as attributes, plus one service-port child element. Reading looks for an
 * interface port first and then falls back to a frame-relay port. The policy-map type is attached
 * only to an interface port. Writing chooses the child element name from the port's type, so both
 * methods must use the same element names for a written policy to read back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServicePolicyFormat extends XmlFormat<ServicePolicy> {

    /**
     * newInstance accepts only these two attribute names, and it restricts them before it reads
     * any attribute.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"policy-name", "policy-map-type"});

    public ServicePolicyFormat() {
        super(ServicePolicy.class);
    }

    @Override
    public ServicePolicy newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String policyName = in.getAttribute(String.class, "policy-name");
        // policy-map-type is read with a null default, so when it is absent policyType stays null
        // and is passed to setPolicyType unchanged.
        String policyMapType = in.getAttribute(String.class, "policy-map-type", null);
        PolicyMapType policyType = null;
        if (policyMapType != null) {
            policyType = PolicyMapType.getPolicyMapTypeFromType(policyMapType);
        }

        // The interface port is tried first, and the frame-relay lookup runs only when this
        // returns null. A policy therefore yields at most one port, and that port may be null when
        // neither element is present.
        ServicePort servicePort = in.getNextElement(InterfaceServicePort.class, "interface-service-port", null, null);
        if (servicePort == null) {
            servicePort = in.getNextElement(FrameRelayServicePort.class, "frame-relay-service-port", null, null);
        } else {
            // The result of setPolicyType replaces servicePort. A frame-relay port never receives
            // the policy type that was read above.
            servicePort = ((InterfaceServicePort) servicePort).setPolicyType(policyType);
        }

        return new ServicePolicy<>(servicePort, policyName);
    }

    @Override
    public void write(OutputElement out, ServicePolicy sp) throws XMLStreamException {
        out.setAttribute(String.class, "policy-name", sp.getPolicyName());
        ServicePort port = sp.getServicePort();
        switch (port.getType()) {
        case INTERFACE:
            // This attribute is set before the child element is added because a streamed XML
            // writer needs attributes before any child content.
            out.setAttribute(String.class, "policy-map-type", ((InterfaceServicePort) port).getPolicyType().getType());
            out.addElement(InterfaceServicePort.class, "interface-service-port", port);
            break;
        case FRAME_RELAY:
            out.addElement(FrameRelayServicePort.class, "frame-relay-service-port", port);
            break;
        default:
            // Any port type other than INTERFACE or FRAME_RELAY ends here instead of being
            // written.
            throw new RuntimeException("unhandled service port type: " + port.getType());
        }
    }

}
