/*
 * Produces a nine-tuple session key with path resolution that adjusts transport ports by port
 * assignment before they go into the key. The constructor gives the abstract parent the full
 * template, its id-to-element map, and a template without the path fields. getSrcDstPorts looks up
 * both ports in the port assignment manager. It zeroes the port on one side when only the other
 * side has an assignment.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

public class PathResolutionFlexNineTupleStringKeyMaker extends AbstractPathResolutionFlexNineTupleStringKeyMaker {

    /**
     * Built once from the parent's base builder and shared by every instance.
     */
    private static final Template TEMPLATE = getBaseTemplateBuilder().build();

    public PathResolutionFlexNineTupleStringKeyMaker() {
        // The third argument is the base layout without path fields, built on each construction,
        // alongside the full TEMPLATE and its lookup map.
        super(TEMPLATE, CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)), getBaseTemplateBuilderWithoutPath().build());
    }

    @Override
    public PathResolutionFlexKeyMaker makeNew() {
        return new PathResolutionFlexNineTupleStringKeyMaker();
    }

    @Override
    Pair<UnsignedShort, UnsignedShort> getSrcDstPorts(final DataRecord dataRecord, final int protocol) {
        final UnsignedShort srcTransportPort = SRC_PORT_EXTRACTOR.extract(dataRecord);
        final UnsignedShort dstTransportPort = DST_PORT_EXTRACTOR.extract(dataRecord);
        // When either port is missing, both values are returned as extracted, possibly null, and
        // no assignment lookup happens.
        if (srcTransportPort == null || dstTransportPort == null) {
            return new ImmutablePair<>(srcTransportPort, dstTransportPort);
        }
        // A protocol number without a matching standard enum gives the Port a null protocol.
        final Port srcPort = new Port(srcTransportPort.intValue(), StandardIpProtocol.getEnumOrNullForValue(protocol));
        final PortAssignment srcPortAssignment = portAssignmentManager.getPortAssignment(srcPort);
        final Port dstPort = new Port(dstTransportPort.intValue(), StandardIpProtocol.getEnumOrNullForValue(protocol));
        final PortAssignment dstPortAssignment = portAssignmentManager.getPortAssignment(dstPort);
        // When only one side has a known port assignment, the other side's port is zeroed
        if (srcPortAssignment == null && dstPortAssignment != null) {
            return new ImmutablePair<>(UnsignedShort.ZERO, dstTransportPort);
        } else if (srcPortAssignment != null && dstPortAssignment == null) {
            return new ImmutablePair<>(srcTransportPort, UnsignedShort.ZERO);
        }
        // The ports are kept unchanged when both sides have an assignment or when neither does.
        return new ImmutablePair<>(srcTransportPort, dstTransportPort);
    }
}
