/*
 * Reads and writes an Interface as one XML element, with an attribute for every Interface
 * constructor argument, including nhrpConfigured. newInstance reads description, both IP
 * attributes and ipsec-name with null fallbacks and maceEnabled with a false fallback; every other
 * attribute has no fallback. write omits only null-valued optional attributes and always writes
 * all eight booleans, so each constructor argument has a matching attribute in the output.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceFormat2 extends XmlFormat<Interface> {

    /**
     * Each of the fourteen Interface constructor arguments has a name in this set. newInstance and
     * write must use these exact spellings, including the camel-case maceEnabled.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "name",
            "description",
            "speed",
            "max-reserved-bandwidth",
            "ip-address",
            "ip-address-mask",
            "ipsec-name",
            "subinterface",
            "tunnel",
            "multilink",
            "loopback",
            "preclassify",
            "no-cef",
            "maceEnabled",
            "nhrp-configured"
    );

    public InterfaceFormat2() {
        super(Interface.class);
    }

    @Override
    public Interface newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String name = in.getAttribute(String.class, "name");
        String description = in.getAttribute(String.class, "description", null);
        long speed = in.getAttribute(Long.class, "speed");
        Integer maxReservedBandwidth = in.getAttribute(Integer.class, "max-reserved-bandwidth", null);
        Ipv4Address ipAddress = in.getAttribute(Ipv4Address.class, "ip-address", null);
        Ipv4Address ipAddressMask = in.getAttribute(Ipv4Address.class, "ip-address-mask", null);
        // ipsec-name falls back to null when absent, which matches write, since write leaves it
        // out for a null ipsec name.
        String ipsecName = in.getAttribute(String.class, "ipsec-name", null);
        boolean subinterface = in.getAttribute(Boolean.class, "subinterface");
        boolean tunnel = in.getAttribute(Boolean.class, "tunnel");
        boolean multilink = in.getAttribute(Boolean.class, "multilink");
        boolean loopback = in.getAttribute(Boolean.class, "loopback");
        boolean preclassify = in.getAttribute(Boolean.class, "preclassify");
        boolean noCef = in.getAttribute(Boolean.class, "no-cef");
        // maceEnabled is the only boolean read with a fallback: an element lacking it yields
        // false, while nhrp-configured and the other flags are read with no fallback.
        boolean maceEnabled = in.getAttribute(Boolean.class, "maceEnabled", false);
        // Read with no fallback and unboxed into a boolean, so a null result would throw
        // NullPointerException.
        boolean nhrpConfigured = in.getAttribute(Boolean.class, "nhrp-configured");

        // The eight booleans are positional, from subinterface to nhrpConfigured; swapping two of
        // them still compiles, so keep this order in step with the Interface constructor.
        return new Interface(
            name,
            description,
            speed,
            ipAddress,
            ipAddressMask,
            ipsecName,
            subinterface,
            tunnel,
            multilink,
            loopback,
            preclassify,
            noCef,
            maceEnabled,
            nhrpConfigured
        );
    }

    @Override
    public void write(OutputElement out, Interface interfac) throws XMLStreamException {
        out.setAttribute(String.class, "name", interfac.getName());
        if (interfac.getDescription() != null) {
            out.setAttribute(String.class, "description", interfac.getDescription());
        }
        out.setAttribute(Long.class, "speed", interfac.getSpeed());
        if (interfac.getIpAddress() != null) {
            out.setAttribute(Ipv4Address.class, "ip-address", interfac.getIpAddress());
        }
        if (interfac.getIpAddressMask() != null) {
            out.setAttribute(Ipv4Address.class, "ip-address-mask", interfac.getIpAddressMask());
        }
        if (interfac.getIpsecName() != null) {
            out.setAttribute(String.class, "ipsec-name", interfac.getIpsecName());
        }
        out.setAttribute(Boolean.class, "subinterface", interfac.isSubinterface());
        out.setAttribute(Boolean.class, "tunnel", interfac.isTunnel());
        out.setAttribute(Boolean.class, "multilink", interfac.isMultilink());
        out.setAttribute(Boolean.class, "loopback", interfac.isLoopback());
        out.setAttribute(Boolean.class, "preclassify", interfac.isPreclassify());
        out.setAttribute(Boolean.class, "no-cef", interfac.isNoCef());
        out.setAttribute(Boolean.class, "maceEnabled", interfac.isMaceEnabled());
        // nhrp-configured is written on every element, which matches newInstance, since
        // newInstance reads it with no fallback.
        out.setAttribute(Boolean.class, "nhrp-configured", interfac.isNhrpConfigured());
    }
}
