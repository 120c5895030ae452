/*
 * Maps a Shaping value to an XML element that stores every scalar field as an attribute and stores
 * the unknown-elements list, when there is one, as a nested string-list child. type, rate and
 * rate-unit are read without a default and are always written. The five burst, time and offset
 * attributes are optional: write omits any null field, and newInstance reads an absent one back as
 * null, so null survives a round trip.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ShapingFormat extends XmlFormat<Shaping> {

    /**
     * A List<String> runtime type built by hand, because a class literal cannot carry type
     * arguments. Both reading and writing pass it so that the list is handled with String
     * elements.
     */
    private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[]{String.class});

    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String RATE_PROPERTY_NAME = "rate";
    private static final String RATE_UNIT_PROPERTY_NAME = "rate-unit";
    private static final String BURST_SIZE_PROPERTY_NAME = "burst-size";
    private static final String EXCESS_BURST_SIZE_PROPERTY_NAME = "excess-burst-size";
    private static final String BURST_TIME_PROPERTY_NAME = "burst-time";
    private static final String EXCESS_BURST_TIME_PROPERTY_NAME = "excess-burst-time";

    private static final String USER_DEFINED_OFFSET_PROPERTY_NAME = "user-defined-offset";
    /**
     * This names a child element rather than an attribute, which is why it is left out of
     * SUPPORTED_ATTRIBUTES.
     */
    private static final String UNKNOWN_ELEMENTS_PROPERTY_NAME = "unknown-elements";

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{TYPE_PROPERTY_NAME, RATE_PROPERTY_NAME, RATE_UNIT_PROPERTY_NAME, BURST_SIZE_PROPERTY_NAME, EXCESS_BURST_SIZE_PROPERTY_NAME, BURST_TIME_PROPERTY_NAME, EXCESS_BURST_TIME_PROPERTY_NAME, USER_DEFINED_OFFSET_PROPERTY_NAME});

    public ShapingFormat() {
        super(Shaping.class);
    }

    @Override
    public Shaping newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        Shaping.Type type = in.getAttribute(Shaping.Type.class, TYPE_PROPERTY_NAME);
        // The value is unboxed into a primitive long, so a null result here would throw
        // NullPointerException.
        long rate = in.getAttribute(Long.class, RATE_PROPERTY_NAME);
        Shaping.RateUnit rateUnit = in.getAttribute(Shaping.RateUnit.class, RATE_UNIT_PROPERTY_NAME);

        Long burstSize = in.getAttribute(Long.class, BURST_SIZE_PROPERTY_NAME, null);
        Long excessBurstSize = in.getAttribute(Long.class, EXCESS_BURST_SIZE_PROPERTY_NAME, null);
        Integer burstTime = in.getAttribute(Integer.class, BURST_TIME_PROPERTY_NAME, null);
        Integer excessBurstTime = in.getAttribute(Integer.class, EXCESS_BURST_TIME_PROPERTY_NAME, null);
        Integer userDefinedOffset = in.getAttribute(Integer.class, USER_DEFINED_OFFSET_PROPERTY_NAME, null);
        // The literal equals UNKNOWN_ELEMENTS_PROPERTY_NAME. The empty-list default means a
        // Shaping read from an element without this child gets an empty list rather than null.
        List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, "unknown-elements", null, Collections.emptyList());

        return new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, userDefinedOffset, unknownElements);
    }

    @Override
    public void write(OutputElement out, Shaping shaping) throws XMLStreamException {
        out.setAttribute(Shaping.Type.class, TYPE_PROPERTY_NAME, shaping.getType());
        out.setAttribute(Long.class, RATE_PROPERTY_NAME, shaping.getRate());
        out.setAttribute(Shaping.RateUnit.class, RATE_UNIT_PROPERTY_NAME, shaping.getRateUnit());
        // Each optional attribute is written only when it is non-null. Example: burstSize 8000
        // with a null burstTime writes burst-size="8000" and no burst-time, and reading returns
        // 8000 and null.
        if (shaping.getBurstSize() != null) {
            out.setAttribute(Long.class, BURST_SIZE_PROPERTY_NAME, shaping.getBurstSize());
        }
        if (shaping.getExcessBurstSize() != null) {
            out.setAttribute(Long.class, EXCESS_BURST_SIZE_PROPERTY_NAME, shaping.getExcessBurstSize());
        }
        if (shaping.getBurstTime() != null) {
            out.setAttribute(Integer.class, BURST_TIME_PROPERTY_NAME, shaping.getBurstTime());
        }
        if (shaping.getExcessBurstTime() != null) {
            out.setAttribute(Integer.class, EXCESS_BURST_TIME_PROPERTY_NAME, shaping.getExcessBurstTime());
        }
        if (shaping.getUserDefinedOffset() != null) {
            out.setAttribute(Integer.class, USER_DEFINED_OFFSET_PROPERTY_NAME, shaping.getUserDefinedOffset());
        }
        // The list child is written only when isHasUnknownElement is true. Otherwise reading falls
        // back to the empty-list default.
        if (shaping.isHasUnknownElement()) {
            out.addElement(STRING_LIST_TYPE, UNKNOWN_ELEMENTS_PROPERTY_NAME, shaping.getUnknownElements());
        }
    }

}
