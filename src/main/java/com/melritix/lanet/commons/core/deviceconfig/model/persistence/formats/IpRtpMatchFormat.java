/*
 * Converts an IpRtpMatch to and from one XML element whose match attribute holds the flag and
 * whose ip-rtp-values child element holds the integer list. newInstance reads the attribute before
 * the child element, matching the order in which write emits them.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * IpRtpMatch serialization format.
 */
public class IpRtpMatchFormat extends XmlFormat<IpRtpMatch> {
    /**
     * A Class literal cannot carry a type argument, so this reflective List<Integer> type
     * describes the ip-rtp-values list to the reader and writer.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("match", "ip-rtp-values");

    public IpRtpMatchFormat() {
        super(IpRtpMatch.class);
    }

    @Override
    public IpRtpMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final boolean match = in.getAttribute(Boolean.class, "match");
        final List<Integer> values = in.getNextElement(INTEGER_LIST_TYPE, "ip-rtp-values");
        return new IpRtpMatch(match, values);
    }

    @Override
    public void write(OutputElement out, IpRtpMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.addElement(INTEGER_LIST_TYPE, "ip-rtp-values", match.getIpRtpValues());
    }
}
