/*
 * Maps a CosMatch to an element with a match flag and a delimiter attribute plus a cos-values
 * child list of integers; newInstance reads the parts that write produces.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class CosMatchFormat extends XmlFormat<CosMatch> {
    /**
     * List<Integer> type used to read and write the cos-values child.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {Integer.class});

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("match", "delimiter");

    public CosMatchFormat() {
        super(CosMatch.class);
    }

    @Override
    public CosMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // match has no default, and the Boolean result is unboxed into a primitive.
        boolean match = in.getAttribute(Boolean.class, "match");
        // A missing delimiter falls back to the space-separated one, and getEnumFromDelimiter
        // turns the string back into a ListType; write always sets this attribute from the match's
        // list type.
        String delimiter = in.getAttribute(String.class, "delimiter", ListType.SPACE_SEPARATED.getDelimiter());
        List<Integer> values = in.getNextElement(INTEGER_LIST_TYPE, "cos-values");
        return new CosMatch(match, values, ListType.getEnumFromDelimiter(delimiter));
    }

    @Override
    public void write(OutputElement out, CosMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.setAttribute(String.class, "delimiter", match.getListType().getDelimiter());
        out.addElement(INTEGER_LIST_TYPE, "cos-values", match.getCosValues());
    }
}
