/*
 * Stores a SourceAsMatch as an element with a single integer attribute, asNum. Reading and writing
 * use the same name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class SourceAsMatchFormat extends XmlFormat<SourceAsMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            new String[]{"asNum"});

    public SourceAsMatchFormat() {
        super(SourceAsMatch.class);
    }

    @Override
    public SourceAsMatch newInstance(InputElement in) throws XMLStreamException {
        // asNum is the only attribute accepted.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The Integer that is read is unboxed into an int, so a null result would throw
        // NullPointerException before the constructor runs.
        int asNum = in.getAttribute(Integer.class, "asNum");
        return new SourceAsMatch(asNum);
    }

    @Override
    public void write(OutputElement out, SourceAsMatch sam) throws XMLStreamException {
        out.setAttribute(Integer.class, "asNum", sam.getAsNum());
    }
}
