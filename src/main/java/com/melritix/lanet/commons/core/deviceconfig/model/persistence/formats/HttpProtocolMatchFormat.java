/*
 * Converts an HttpProtocolMatch to and from an XML element that carries a traffic type, a test
 * string and a match flag. newInstance reads all three with no fallback value, and write emits all
 * three under the same names listed in SUPPORTED_ATTRIBUTES.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class HttpProtocolMatchFormat extends XmlFormat<HttpProtocolMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "traffic-type",
            "test-string",
            "match"
    );

    public HttpProtocolMatchFormat() {
        super(HttpProtocolMatch.class);
    }

    @Override
    public HttpProtocolMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String testString = in.getAttribute(String.class, "test-string");
        // The nested HttpTrafficType class is passed as the target type, so the element converts
        // the attribute text into that type itself.
        HttpProtocolMatch.HttpTrafficType trafficType = in.getAttribute(HttpProtocolMatch.HttpTrafficType.class, "traffic-type");
        boolean match = in.getAttribute(Boolean.class, "match");

        // The constructor order is flag, traffic type, then test string, which is not the order
        // the values were read in.
        return new HttpProtocolMatch(
            match,
            trafficType,
            testString
        );
    }

    @Override
    public void write(OutputElement out, HttpProtocolMatch match) throws XMLStreamException {
        out.setAttribute(HttpProtocolMatch.HttpTrafficType.class, "traffic-type", match.getHttpTrafficType());
        out.setAttribute(String.class, "test-string", match.getTestString());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
