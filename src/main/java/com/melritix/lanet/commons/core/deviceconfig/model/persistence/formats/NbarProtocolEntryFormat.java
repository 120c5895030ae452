/*
 * Converts an NbarProtocolEntry to and from an element with a direction attribute, a port-numbers
 * list child and an optional port-range child. write emits the children in the order newInstance
 * reads them, port-numbers ahead of port-range.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class NbarProtocolEntryFormat extends XmlFormat<NbarProtocolEntry> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("direction");
    /**
     * List<Integer> type token for the port-numbers child.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);

    public NbarProtocolEntryFormat() {
        super(NbarProtocolEntry.class);
    }

    @Override
    public NbarProtocolEntry newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        NbarProtocolEntry.MatchDirection direction = in.getAttribute(NbarProtocolEntry.MatchDirection.class, "direction");
        // port-numbers has no fallback and is always written, while port-range passes null as its
        // fallback and is written only when present, so a missing range reads back as null.
        List<Integer> ports = in.getNextElement(INTEGER_LIST_TYPE, "port-numbers");
        PortRange portRange = in.getNextElement(PortRange.class, "port-range", null, null);
        return new NbarProtocolEntry(ports, portRange, direction);
    }

    @Override
    public void write(final OutputElement out, final NbarProtocolEntry entry) throws XMLStreamException {
        // The direction is passed with its enum class, the same type newInstance asks for.
        out.setAttribute(NbarProtocolEntry.MatchDirection.class, "direction", entry.getDirection());
        out.addElement(INTEGER_LIST_TYPE, "port-numbers", entry.getPorts());
        if (entry.getPortRange() != null) {
            out.addElement(PortRange.class, "port-range", entry.getPortRange());
        }
    }
}
