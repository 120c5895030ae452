/*
 * Stores a SourcePortRangeMatch as an element with two integer attributes, minPortNum and
 * maxPortNum. Writing takes them from the two port getters, and reading passes them to the
 * constructor in the same order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class SourcePortRangeMatchFormat extends XmlFormat<SourcePortRangeMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"minPortNum", "maxPortNum"});

    public SourcePortRangeMatchFormat() {
        super(SourcePortRangeMatch.class);
    }

    @Override
    public SourcePortRangeMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // minByteNum and maxByteNum hold the values of minPortNum and maxPortNum. Each is unboxed
        // to int. Nothing here compares the two values before they reach the constructor.
        int minByteNum = in.getAttribute(Integer.class, "minPortNum");
        int maxByteNum = in.getAttribute(Integer.class, "maxPortNum");
        return new SourcePortRangeMatch(minByteNum, maxByteNum);
    }

    @Override
    public void write(OutputElement out, SourcePortRangeMatch sprm) throws XMLStreamException {
        out.setAttribute(Integer.class, "minPortNum", sprm.getMinPortNum());
        out.setAttribute(Integer.class, "maxPortNum", sprm.getMaxPortNum());
    }
}
