/*
 * Converts an MplsExpMatch to and from an XML element holding a match flag attribute and an
 * mpls-values child list of integers, read and written in the same order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpMatch;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class MplsExpMatchFormat extends XmlFormat<MplsExpMatch> {

    /**
     * Runtime List<Integer> type for the mpls-values child, since a generic list has no class
     * literal.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("match");

    public MplsExpMatchFormat() {
        super(MplsExpMatch.class);
    }

    @Override
    public MplsExpMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        boolean match = in.getAttribute(Boolean.class, "match");
        // Read without a fallback value, unlike the optional children in the mapping formats, and
        // write always emits it, so every stored match carries the list.
        List<Integer> values = in.getNextElement(INTEGER_LIST_TYPE, "mpls-values");
        return new MplsExpMatch(match, values);
    }

    @Override
    public void write(final OutputElement out, final MplsExpMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.addElement(INTEGER_LIST_TYPE, "mpls-values", match.getMplsValues());
    }
}
