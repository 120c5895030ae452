/*
 * Converts an NbarProtocol to and from XML: name and type attributes, optional tcp-settings and
 * udp-settings children holding NbarProtocolEntry values, and two integer lists of remapped TCP
 * and UDP ports. write emits the children in the order newInstance reads them, settings first and
 * port lists last.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class NbarProtocolFormat extends XmlFormat<NbarProtocol> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("name", "type");
    /**
     * List<Integer> type token shared by both remapped-port lists.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);

    public NbarProtocolFormat() {
        super(NbarProtocol.class);
    }

    @Override
    public NbarProtocol newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String name = in.getAttribute(String.class, "name");
        NbarProtocol.Type type = in.getAttribute(NbarProtocol.Type.class, "type");
        // Either settings element may be absent and then reads as null; both are read as
        // NbarProtocolEntry, the type NbarProtocolEntryFormat handles.
        NbarProtocolEntry tcpSettings = in.getNextElement(NbarProtocolEntry.class, "tcp-settings", null, null);
        NbarProtocolEntry udpSettings = in.getNextElement(NbarProtocolEntry.class, "udp-settings", null, null);
        // The remapped-port lists use the no-fallback form and write always emits them, unlike the
        // settings, which are skipped when null.
        List<Integer> remappedTcpPorts = in.getNextElement(INTEGER_LIST_TYPE, "remapped-tcp-ports");
        List<Integer> remappedUdpPorts = in.getNextElement(INTEGER_LIST_TYPE, "remapped-udp-ports");

        return new NbarProtocol(name, type, tcpSettings, udpSettings, remappedTcpPorts, remappedUdpPorts);
    }

    @Override
    public void write(final OutputElement out, final NbarProtocol protocol) throws XMLStreamException {
        out.setAttribute(String.class, "name", protocol.getName());
        out.setAttribute(NbarProtocol.Type.class, "type", protocol.getType());
        // Null settings are left out entirely, matching the null fallback used on read.
        if (protocol.getTcpSettings() != null) {
            out.addElement(NbarProtocolEntry.class, "tcp-settings", protocol.getTcpSettings());
        }
        if (protocol.getUdpSettings() != null) {
            out.addElement(NbarProtocolEntry.class, "udp-settings", protocol.getUdpSettings());
        }
        out.addElement(INTEGER_LIST_TYPE, "remapped-tcp-ports", protocol.getRemappedTcpPorts());
        out.addElement(INTEGER_LIST_TYPE, "remapped-udp-ports", protocol.getRemappedUdpPorts());
    }
}
