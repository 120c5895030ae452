/*
 * Stores a byte-count range as two long attributes, minByteNum and maxByteNum, and rebuilds the
 * range from them, using the same names in both directions.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ByteRangeMatchFormat extends XmlFormat<ByteRangeMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("minByteNum", "maxByteNum");

    public ByteRangeMatchFormat() {
        super(ByteRangeMatch.class);
    }

    @Override
    public ByteRangeMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Both bounds are read as longs and unboxed. No ordering check between them is made here,
        // so a minimum above the maximum is passed to the constructor as is.
        final long minByteNum = in.getAttribute(Long.class, "minByteNum");
        final long maxByteNum = in.getAttribute(Long.class, "maxByteNum");
        return new ByteRangeMatch(minByteNum, maxByteNum);
    }

    @Override
    public void write(OutputElement out, ByteRangeMatch match) throws XMLStreamException {
        out.setAttribute(Long.class, "minByteNum", match.getMinByteNum());
        out.setAttribute(Long.class, "maxByteNum", match.getMaxByteNum());
    }

}
