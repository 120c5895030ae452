/*
 * Converts an Interface to and from an XML element whose attributes include an ipsec name, a
 * loopback flag, a no-cef flag and an optional maceEnabled flag. newInstance treats description,
 * both IP attributes and ipsec-name as optional with null fallbacks, reads maceEnabled with a
 * false fallback, and always sets nhrpConfigured to false. write omits each nullable value when it
 * is null and writes every boolean except nhrpConfigured. So an Interface with nhrpConfigured true
 * reads back with it false.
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
public final class InterfaceFormat1 extends XmlFormat<Interface> {

    /**
     * The names here use hyphens except maceEnabled; write and newInstance must spell each name
     * exactly as listed.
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
            "maceEnabled"
    );

    public InterfaceFormat1() {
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
        // ipsec-name is optional: write skips it when getIpsecName returns null, and a missing
        // attribute comes back as null.
        String ipsecName = in.getAttribute(String.class, "ipsec-name", null);
        boolean subinterface = in.getAttribute(Boolean.class, "subinterface");
        boolean tunnel = in.getAttribute(Boolean.class, "tunnel");
        boolean multilink = in.getAttribute(Boolean.class, "multilink");
        boolean loopback = in.getAttribute(Boolean.class, "loopback");
        boolean preclassify = in.getAttribute(Boolean.class, "preclassify");
        boolean noCef = in.getAttribute(Boolean.class, "no-cef");
        // maceEnabled falls back to false, so an element that omits it but has every attribute
        // read without a fallback yields maceEnabled false.
        boolean maceEnabled = in.getAttribute(Boolean.class, "maceEnabled", false);
        // No nhrp attribute is listed for this format, so nhrpConfigured is false for every
        // Interface read here.
        boolean nhrpConfigured = false;

        // Argument order must match the Interface constructor exactly; to the compiler, the eight
        // booleans from subinterface to nhrpConfigured are interchangeable.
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
        // maceEnabled is always written, so an element produced here never relies on the false
        // fallback in newInstance.
        out.setAttribute(Boolean.class, "maceEnabled", interfac.isMaceEnabled());
    }
}
