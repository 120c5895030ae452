/*
 * Converts an IpPrecedenceMarking to and from the attributes of one XML element, with no child
 * elements. The ip-precedence attribute is read as given, while the two flags are optional on
 * input and default to false.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * IpPrecedenceMarking serialization format.
 */
@Immutable
public final class IpPrecedenceMarkingFormat extends XmlFormat<IpPrecedenceMarking> {
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("ip-precedence", "isIpv4Only", "isTunnel");

    public IpPrecedenceMarkingFormat() {
        super(IpPrecedenceMarking.class);
    }

    @Override
    public IpPrecedenceMarking newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final IpPrecedence ipPrecedence = in.getAttribute(IpPrecedence.class, "ip-precedence");
        // Both flags start as false, so an element carrying only ip-precedence yields includeIp
        // false and isTunnel false; write always emits both, so its own output never relies on
        // these defaults.
        Boolean includeIp = false;
        Boolean isTunnel = false;
        // The isIpv4Only attribute feeds the includeIp argument, and write fills it back from
        // isIncludeIp.
        if (in.hasAttribute("isIpv4Only")) {
            includeIp = in.getAttribute(Boolean.class, "isIpv4Only");
        }
        if (in.hasAttribute("isTunnel")) {
            isTunnel = in.getAttribute(Boolean.class, "isTunnel");
        }
        return new IpPrecedenceMarking(ipPrecedence, includeIp, isTunnel);
    }

    @Override
    public void write(OutputElement out, IpPrecedenceMarking marking) throws XMLStreamException {
        out.setAttribute(IpPrecedence.class, "ip-precedence", marking.getIpPrecedence());
        out.setAttribute(Boolean.class, "isIpv4Only", marking.isIncludeIp());
        out.setAttribute(Boolean.class, "isTunnel", marking.isTunnel());
    }
}
