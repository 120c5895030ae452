/*
 * Maps a DscpMatch to and from XML: "ipv4-only" and "match" are boolean attributes, and the DSCP
 * values are a nested "dscp-values" element holding a list of Dscp. DSCP_LIST_TYPE carries the
 * element type of the list to the serializer. write sets both attributes before adding the
 * element, matching newInstance, which reads the attributes and then takes the next element.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DscpMatchFormat extends XmlFormat<DscpMatch> {
    private final static Type DSCP_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] { Dscp.class });

    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] {"ipv4-only", "match"});

    public DscpMatchFormat() {
        super(DscpMatch.class);
    }

    @Override
    public DscpMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        boolean ipv4Only = in.getAttribute(Boolean.class, "ipv4-only");
        boolean match = in.getAttribute(Boolean.class, "match");
        // "dscp-values" is a child element, not an attribute, which is why it is absent from
        // SUPPORTED_ATTRIBUTES; the unchecked cast relies on DSCP_LIST_TYPE.
        List<Dscp> values = (List<Dscp>) in.getNextElement(DSCP_LIST_TYPE, "dscp-values");
        return new DscpMatch(match, ipv4Only, values);
    }

    @Override
    public void write(final OutputElement out, final DscpMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "ipv4-only", match.isIpv4Only());
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.addElement(DSCP_LIST_TYPE, "dscp-values", match.getDscpValues());
    }

}
