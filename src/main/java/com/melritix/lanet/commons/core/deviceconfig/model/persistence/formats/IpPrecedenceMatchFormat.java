/*
 * Converts an IpPrecedenceMatch to and from one XML element: ipv4-only, match and delimiter are
 * attributes, and the precedence values are an ip-precedence-values child list. The delimiter
 * string stands for the ListType, mapped back through ListType.getEnumFromDelimiter on read and
 * taken from getListType().getDelimiter() on write.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * IpPrecedenceMatch serialization format.
 */
@Immutable
public final class IpPrecedenceMatchFormat extends XmlFormat<IpPrecedenceMatch> {
    private static final Type IP_PRECEDENCE_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, IpPrecedence.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("ipv4-only", "match", "delimiter");

    public IpPrecedenceMatchFormat() {
        super(IpPrecedenceMatch.class);
    }

    @Override
    public IpPrecedenceMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        final boolean ipv4Only = in.getAttribute(Boolean.class, "ipv4-only");
        final boolean match = in.getAttribute(Boolean.class, "match");
        // An absent delimiter defaults to the SPACE_SEPARATED delimiter, so getEnumFromDelimiter
        // below maps it back to SPACE_SEPARATED.
        final String delimiter = in.getAttribute(String.class, "delimiter", ListType.SPACE_SEPARATED.getDelimiter());
        final List<IpPrecedence> values = in.getNextElement(IP_PRECEDENCE_LIST_TYPE, "ip-precedence-values");
        // The constructor takes match before ipv4Only, the reverse of the order the attributes are
        // read in, so the argument positions must stay as they are when editing.
        return new IpPrecedenceMatch(match, ipv4Only, values, ListType.getEnumFromDelimiter(delimiter));
    }

    @Override
    public void write(OutputElement out, IpPrecedenceMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "ipv4-only", match.isIpv4Only());
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.setAttribute(String.class, "delimiter", match.getListType().getDelimiter());
        out.addElement(IP_PRECEDENCE_LIST_TYPE, "ip-precedence-values", match.getIpPrecedenceValues());
    }
}
