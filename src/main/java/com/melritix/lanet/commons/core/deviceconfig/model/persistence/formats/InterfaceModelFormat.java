/*
 * Converts an InterfaceModel to and from one XML element. newInstance reads the element's
 * attributes into a new Interface and then reads optional ppp-multilink and frame-relay child
 * elements; write emits the same attributes and children from an existing model. The class holds
 * no instance state, and its only field is a static set of attribute names that newInstance passes
 * to restrictAttributes before reading anything. Attribute spellings such as noCef and maceEnabled
 * must match across SUPPORTED_ATTRIBUTES, newInstance and write, or written elements would not
 * read back.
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
public final class InterfaceModelFormat extends XmlFormat<InterfaceModel> {
    /**
     * Attribute names this element may carry. The CEF flag is spelled noCef in camel case, unlike
     * the hyphenated no-cef in InterfaceModelFormat1 and InterfaceModelFormat2.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("name", "description", "speed", "max-reserved-bandwidth",
                    "ip-address", "ip-address-mask", "subinterface", "tunnel", "multilink",
                    "preclassify", "noCef", "maceEnabled");

    public InterfaceModelFormat() {
        super(InterfaceModel.class);
    }

    @Override
    public InterfaceModel newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Reads that pass no fallback argument, such as name, speed and most flags, are treated as
        // required. The Long and Boolean results are unboxed into primitives, so a null result
        // there would throw NullPointerException.
        String name = in.getAttribute(String.class, "name");
        // Description and the two addresses pass null as the fallback. write emits them only when
        // they are non-null, so an absent attribute round-trips as null.
        String description = in.getAttribute(String.class, "description", null);
        long speed = in.getAttribute(Long.class, "speed");
        int bandwidth = in.getAttribute(Integer.class, "max-reserved-bandwidth");

        Ipv4Address ipAddress = in.getAttribute(Ipv4Address.class, "ip-address", null);
        Ipv4Address ipAddressMask = in.getAttribute(Ipv4Address.class, "ip-address-mask", null);
        // ipsec-name, loopback and nhrp-configured are not in this element's attribute set. Every
        // Interface read here therefore gets null or false for them.
        String ipsecName = null;

        boolean subinterface = in.getAttribute(Boolean.class, "subinterface");
        boolean tunnel = in.getAttribute(Boolean.class, "tunnel");
        boolean multilink = in.getAttribute(Boolean.class, "multilink");
        boolean loopback = false;
        boolean preclassify = in.getAttribute(Boolean.class, "preclassify");
        boolean noCef = in.getAttribute(Boolean.class, "noCef");
        // maceEnabled falls back to false when absent, so elements written without it still read.
        // write always emits it.
        boolean maceEnabled = in.getAttribute(Boolean.class, "maceEnabled", false);
        boolean nhrpConfigured = false;

        // Child elements are read after the attributes. Either child may come back null, and write
        // skips a null child, so an absent child stays absent.
        PppMultilink pppMultilink = in.getNextElement(PppMultilink.class, "ppp-multilink", null, null);
        FrameRelay frameRelay = in.getNextElement(FrameRelay.class, "frame-relay", null, null);

        // Interface takes fourteen positional arguments, many of them adjacent booleans.
        // Reordering them here would still compile but would silently swap flags.
        return new InterfaceModel(new Interface(name, description, speed, ipAddress, ipAddressMask, ipsecName, subinterface,
                tunnel, multilink, loopback, preclassify, noCef, maceEnabled, nhrpConfigured), pppMultilink, frameRelay);
    }

    @Override
    public void write(OutputElement out, InterfaceModel interfaceModel) throws XMLStreamException {
        // Attributes come from the model's Interface. Optional strings and addresses are skipped
        // when null so that newInstance reads them back through its null fallback.
        Interface iface = interfaceModel.getInterface();
        out.setAttribute(String.class, "name", iface.getName());
        if (iface.getDescription() != null) out.setAttribute(String.class, "description", iface.getDescription());
        out.setAttribute(Long.class, "speed", iface.getSpeed());
        out.setAttribute(Integer.class, "max-reserved-bandwidth", 0);
        if (iface.getIpAddress() != null) out.setAttribute(Ipv4Address.class, "ip-address", iface.getIpAddress());
        if (iface.getIpAddressMask() != null) out.setAttribute(Ipv4Address.class, "ip-address-mask", iface.getIpAddressMask());
        out.setAttribute(Boolean.class, "subinterface", iface.isSubinterface());
        out.setAttribute(Boolean.class, "tunnel", iface.isTunnel());
        out.setAttribute(Boolean.class, "multilink", iface.isMultilink());
        out.setAttribute(Boolean.class, "preclassify", iface.isPreclassify());
        out.setAttribute(Boolean.class, "noCef", iface.isNoCef());
        out.setAttribute(Boolean.class, "maceEnabled", iface.isMaceEnabled());

        // ppp-multilink is added before frame-relay, the same order in which newInstance reads
        // them with getNextElement.
        PppMultilink pppMultilink = interfaceModel.getPppMultilink();
        if (pppMultilink != null) out.addElement(PppMultilink.class, "ppp-multilink", pppMultilink);

        FrameRelay frameRelay = interfaceModel.getFrameRelay();
        if (frameRelay != null) out.addElement(FrameRelay.class, "frame-relay", frameRelay);
    }
}
