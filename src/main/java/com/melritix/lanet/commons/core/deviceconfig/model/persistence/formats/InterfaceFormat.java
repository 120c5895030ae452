/*
 * Reads and writes an Interface as one XML element with a name, description, speed, IPv4 address
 * and mask, and five boolean flags. newInstance fills the constructor arguments that have no
 * attribute here with fixed values. As a result, an Interface written with loopback true or with
 * an ipsec name reads back with loopback false and ipsecName null.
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
public final class InterfaceFormat extends XmlFormat<Interface> {

    /**
     * The no-CEF flag is spelled noCef in this set, in newInstance and in write, so all three must
     * change together.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "name",
            "description",
            "speed",
            "max-reserved-bandwidth",
            "ip-address",
            "ip-address-mask",
            "subinterface",
            "tunnel",
            "multilink",
            "preclassify",
            "noCef"
    );

    public InterfaceFormat() {
        super(Interface.class);
    }

    @Override
    public Interface newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String name = in.getAttribute(String.class, "name");
        // description and both IP attributes fall back to null, which matches write, since write
        // leaves each one out when its value is null.
        String description = in.getAttribute(String.class, "description", null);
        long speed = in.getAttribute(Long.class, "speed");
        int maxReservedBandwidth = in.getAttribute(Integer.class, "max-reserved-bandwidth");
        Ipv4Address ipAddress = in.getAttribute(Ipv4Address.class, "ip-address", null);
        Ipv4Address ipAddressMask = in.getAttribute(Ipv4Address.class, "ip-address-mask", null);
        String ipsecName = null;
        boolean subinterface = in.getAttribute(Boolean.class, "subinterface");
        boolean tunnel = in.getAttribute(Boolean.class, "tunnel");
        boolean multilink = in.getAttribute(Boolean.class, "multilink");
        // loopback, maceEnabled and nhrpConfigured are fixed to false and ipsecName to null for
        // every element read, because none of them is an attribute of this format.
        boolean loopback = false;
        boolean preclassify = in.getAttribute(Boolean.class, "preclassify");
        boolean noCef = in.getAttribute(Boolean.class, "noCef");
        boolean maceEnabled = false;
        boolean nhrpConfigured = false;

        // The trailing eight boolean arguments are positional and share one type, so swapping two
        // of them still compiles; keep this order in step with the Interface constructor.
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

        out.setAttribute(Integer.class, "max-reserved-bandwidth", 0);

        // The address and the mask are each written only when non-null, and newInstance reads a
        // missing one as null.
        if (interfac.getIpAddress() != null) {
            out.setAttribute(Ipv4Address.class, "ip-address", interfac.getIpAddress());
        }
        if (interfac.getIpAddressMask() != null) {
            out.setAttribute(Ipv4Address.class, "ip-address-mask", interfac.getIpAddressMask());
        }

        out.setAttribute(Boolean.class, "subinterface", interfac.isSubinterface());
        out.setAttribute(Boolean.class, "tunnel", interfac.isTunnel());
        out.setAttribute(Boolean.class, "multilink", interfac.isMultilink());
        out.setAttribute(Boolean.class, "preclassify", interfac.isPreclassify());
        out.setAttribute(Boolean.class, "noCef", interfac.isNoCef());
    }
}
