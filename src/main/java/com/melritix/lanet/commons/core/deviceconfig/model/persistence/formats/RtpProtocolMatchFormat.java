/*
 * Maps an RtpProtocolMatch to three attributes: a payload-type enum, a payload string and a match
 * flag. newInstance reads all three and builds the entity with the flag first, then the type, then
 * the string. write emits the same three names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class RtpProtocolMatchFormat extends XmlFormat<RtpProtocolMatch> {
    /**
     * XML attribute names are case-sensitive, so the capitalised payload-Type and payload-String
     * must be spelt exactly like this in both methods and in stored data.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("payload-Type", "payload-String", "match");

    public RtpProtocolMatchFormat() {
        super(RtpProtocolMatch.class);
    }

    @Override
    public RtpProtocolMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String payloadString = in.getAttribute(String.class, "payload-String");
        RtpProtocolMatch.RtpPayloadType payloadType = in.getAttribute(RtpProtocolMatch.RtpPayloadType.class,
                "payload-Type");
        // Unboxing into boolean throws NullPointerException when getAttribute returns null.
        boolean match = in.getAttribute(Boolean.class, "match");

        return new RtpProtocolMatch(match, payloadType, payloadString);
    }

    @Override
    public void write(OutputElement out, RtpProtocolMatch match) throws XMLStreamException {
        out.setAttribute(RtpProtocolMatch.RtpPayloadType.class, "payload-Type", match.getPayloadType());
        out.setAttribute(String.class, "payload-String", match.getPayloadString());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
