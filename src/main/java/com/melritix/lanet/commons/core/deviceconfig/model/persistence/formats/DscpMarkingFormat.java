/*
 * Maps a DscpMarking to and from an XML element with a required "dscp" attribute and two optional
 * boolean flags. Elements missing either flag read it as false, and write always emits both flags.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DscpMarkingFormat extends XmlFormat<DscpMarking> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] {"dscp" ,  "isIpv4Only", "isTunnel"});

    public DscpMarkingFormat() {
        super(DscpMarking.class);
    }

    @Override
    public DscpMarking newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        Dscp dscp = in.getAttribute(Dscp.class, "dscp");
        // The value of "isIpv4Only" is held as includeIp and written back from isIncludeIp, so the
        // attribute name and the entity's accessor differ.
        Boolean includeIp = false;
        Boolean isTunnel = false;
        // hasAttribute guards each read, so an element holding only "dscp" yields includeIp false
        // and isTunnel false.
        if (in.hasAttribute("isIpv4Only"))
            includeIp  = in.getAttribute(Boolean.class, "isIpv4Only");
        if (in.hasAttribute("isTunnel"))
            isTunnel  = in.getAttribute(Boolean.class, "isTunnel");

        return new DscpMarking(dscp, includeIp, isTunnel);
    }

    @Override
    public void write(final OutputElement out, final DscpMarking marking) throws XMLStreamException {
        out.setAttribute(Dscp.class, "dscp", marking.getDscp());
        out.setAttribute(Boolean.class, "isIpv4Only", marking.isIncludeIp());
        out.setAttribute(Boolean.class, "isTunnel", marking.isTunnel());
    }

}
