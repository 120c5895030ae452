/*
 * Reads and writes an InterfaceModel as an XML element, with the Interface fields as attributes
 * and optional ppp-multilink and frame-relay child elements. Its attribute set is that of
 * InterfaceModelFormat1 plus nhrp-configured, so every Interface constructor argument comes from
 * an attribute rather than a fixed value. newInstance restricts the element to
 * SUPPORTED_ATTRIBUTES, reads the attributes, builds the Interface and attaches the children.
 * write emits the same attributes and then the children in the order newInstance reads them.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.InterfaceModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceModelFormat2 extends XmlFormat<InterfaceModel> {
    /**
     * Names that newInstance reads and write emits. The three places must stay in step, including
     * the hyphenated no-cef and nhrp-configured and the camel-case maceEnabled.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("name", "description", "speed", "max-reserved-bandwidth",
                    "ip-address", "ip-address-mask", "ipsec-name", "subinterface", "tunnel", "multilink", "loopback",
                    "preclassify", "no-cef", "maceEnabled", "nhrp-configured");

    public InterfaceModelFormat2() {
        super(InterfaceModel.class);
    }

    @Override
    public InterfaceModel newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Reads that pass no fallback argument are treated as required. The Long and Boolean
        // results are unboxed into primitives, so a null result would throw NullPointerException.
        String name = in.getAttribute(String.class, "name");
        String description = in.getAttribute(String.class, "description", null);
        long speed = in.getAttribute(Long.class, "speed");
        Integer bandwidth = in.getAttribute(Integer.class, "max-reserved-bandwidth", null);

        Ipv4Address ipAddress = in.getAttribute(Ipv4Address.class, "ip-address", null);
        Ipv4Address ipAddressMask = in.getAttribute(Ipv4Address.class, "ip-address-mask", null);
        // ipsec-name, the description and both addresses use a null fallback. write skips them
        // when null, so absence survives a round trip.
        String ipsecName = in.getAttribute(String.class, "ipsec-name", null);

        boolean subinterface = in.getAttribute(Boolean.class, "subinterface");
        boolean tunnel = in.getAttribute(Boolean.class, "tunnel");
        boolean multilink = in.getAttribute(Boolean.class, "multilink");
        boolean loopback = in.getAttribute(Boolean.class, "loopback");
        boolean preclassify = in.getAttribute(Boolean.class, "preclassify");
        boolean noCef = in.getAttribute(Boolean.class, "no-cef");
        // Only maceEnabled among the flags has a fallback, false, so an element lacking it still
        // reads.
        boolean maceEnabled = in.getAttribute(Boolean.class, "maceEnabled", false);
        // nhrp-configured is read like the other required flags, with no fallback, and write
        // always emits it.
        boolean nhrpConfigured = in.getAttribute(Boolean.class, "nhrp-configured");

        // Either child may be missing and end up as null in the model. write checks each for null
        // before adding it.
        PppMultilink pppMultilink = in.getNextElement(PppMultilink.class, "ppp-multilink", null, null);
        FrameRelay frameRelay = in.getNextElement(FrameRelay.class, "frame-relay", null, null);

        // Fourteen positional arguments, ending in maceEnabled and nhrpConfigured, are passed
        // here. Their order must match the Interface constructor, because a swap of adjacent
        // booleans would still compile.
        return new InterfaceModel(new Interface(name, description, speed, ipAddress, ipAddressMask, ipsecName, subinterface, tunnel,
                multilink, loopback, preclassify, noCef, maceEnabled, nhrpConfigured), pppMultilink, frameRelay);
    }

    @Override
    public void write(OutputElement out, InterfaceModel interfaceModel) throws XMLStreamException {
        // Attributes are written from the wrapped Interface. Null description, addresses and ipsec
        // name are omitted so newInstance reads them back as null.
        Interface iface = interfaceModel.getInterface();
        out.setAttribute(String.class, "name", iface.getName());
        if (iface.getDescription() != null) out.setAttribute(String.class, "description", iface.getDescription());
        out.setAttribute(Long.class, "speed", iface.getSpeed());
        if (iface.getIpAddress() != null) out.setAttribute(Ipv4Address.class, "ip-address", iface.getIpAddress());
        if (iface.getIpAddressMask() != null) out.setAttribute(Ipv4Address.class, "ip-address-mask", iface.getIpAddressMask());
        if (iface.getIpsecName() != null) out.setAttribute(String.class, "ipsec-name", iface.getIpsecName());
        out.setAttribute(Boolean.class, "subinterface", iface.isSubinterface());
        out.setAttribute(Boolean.class, "tunnel", iface.isTunnel());
        out.setAttribute(Boolean.class, "multilink", iface.isMultilink());
        out.setAttribute(Boolean.class, "loopback", iface.isLoopback());
        out.setAttribute(Boolean.class, "preclassify", iface.isPreclassify());
        out.setAttribute(Boolean.class, "no-cef", iface.isNoCef());
        out.setAttribute(Boolean.class, "maceEnabled", iface.isMaceEnabled());
        // Written unconditionally, which matches the read in newInstance that has no fallback.
        out.setAttribute(Boolean.class, "nhrp-configured", iface.isNhrpConfigured());

        // ppp-multilink is added before frame-relay, the order in which newInstance reads them.
        PppMultilink pppMultilink = interfaceModel.getPppMultilink();
        if (pppMultilink != null) out.addElement(PppMultilink.class, "ppp-multilink", pppMultilink);

        FrameRelay frameRelay = interfaceModel.getFrameRelay();
        if (frameRelay != null) out.addElement(FrameRelay.class, "frame-relay", frameRelay);
    }
}
