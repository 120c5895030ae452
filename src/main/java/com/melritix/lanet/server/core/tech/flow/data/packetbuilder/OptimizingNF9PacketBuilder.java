/*
 * Collects NetFlow v9 structures in four buffers, one per set type, and passes them to an inner
 * NF9PacketBuilder only when packets are requested. Structures added in mixed order therefore
 * reach it grouped: flow templates, then options templates, then flow records, then options
 * records, with each record list keyed by set ID. add checks the version and set ID before
 * buffering. getPackets flushes the buffers into the inner builder and returns its packets, and
 * clear empties both.
 */
package com.melritix.lanet.server.core.tech.flow.data.packetbuilder;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.SetType;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.map.LazyMap;

public class OptimizingNF9PacketBuilder implements PacketBuilder {

    private final List<FlowStruct> flowTemplates = new ArrayList<>();
    private final List<FlowStruct> optionsTemplates = new ArrayList<>();
    /**
     * The lazy maps create an empty list the first time a set ID is looked up, so add can append
     * to get(setId) without a null check. Record lists come out in HashMap order, not in the order
     * their set IDs first arrived.
     */
    private final Map<Integer, List<FlowStruct>> flowRecordSets = LazyMap.decorate(new HashMap<>(), () -> new ArrayList<>());
    private final Map<Integer, List<FlowStruct>> optionsRecordSets = LazyMap.decorate(new HashMap<>(), () -> new ArrayList<>());

    /**
     * Inner builder that does the encoding; this class only reorders what it receives.
     */
    private final PacketBuilder packetBuilder;

    public OptimizingNF9PacketBuilder(int sourceId) {
        packetBuilder = new NF9PacketBuilder(sourceId);
    }

    @Override
    public void add(FlowStruct struct) {
        if (struct == null) {
            throw new IllegalArgumentException("struct is null");
        }
        if (struct.getFlowVersion() != FlowVersion.NETFLOW_V9) {
            throw new IllegalArgumentException("structure is not netflow v9; was: " + struct.getFlowVersion());
        }

        // The set ID is checked before buffering, so a rejected struct leaves every buffer
        // unchanged.
        checkSetId(struct.getSetType(), struct.getSetId());

        switch (struct.getSetType()) {
            case FLOW_TEMPLATE:
                flowTemplates.add(struct);
                break;
            case OPTIONS_TEMPLATE:
                optionsTemplates.add(struct);
                break;
            case FLOW_RECORD:
                // All records with the same set ID land in one list, so records for ID 256 added
                // before and after records for ID 300 are flushed next to each other.
                flowRecordSets.get(struct.getSetId()).add(struct);
                break;
            case OPTIONS_RECORD:
                optionsRecordSets.get(struct.getSetId()).add(struct);
                break;
            default:
                throw new RuntimeException("unhandled set type: " + struct.getSetType());
        }
    }

    /**
     * Templates need fixed IDs (0 for flow, 1 for options), and record sets need IDs above 255, so
     * 256 passes for a flow record while 255 throws. The default branch applies the record rule to
     * any other set type.
     */
    private static void checkSetId(SetType setType, int setId) {
        switch (setType) {
            case FLOW_TEMPLATE:
                if (setId != 0) {
                    throw new IllegalArgumentException("Expected 0 for set ID for flow templates.");
                }
                break;
            case OPTIONS_TEMPLATE:
                if (setId != 1) {
                    throw new IllegalArgumentException("Expected 1 for set ID for options templates.");
                }
                break;
            case FLOW_RECORD:
            case OPTIONS_RECORD:
            default:
                if (setId <= 255) {
                    throw new IllegalArgumentException("Expected value greater than 255 for set ID for data records.");
                }
        }
    }

    @Override
    public void closeSet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Order matters here: all templates go to the inner builder before any record. Each buffer is
     * cleared right after its flush, so a later getPackets does not feed the same structures
     * again.
     */
    private void buildPackets() {
        for (FlowStruct struct : flowTemplates) {
            packetBuilder.add(struct);
        }
        flowTemplates.clear();

        for (FlowStruct struct : optionsTemplates) {
            packetBuilder.add(struct);
        }
        optionsTemplates.clear();

        for (List<FlowStruct> structs : flowRecordSets.values()) {
            for (FlowStruct struct : structs) {
                packetBuilder.add(struct);
            }
        }
        flowRecordSets.clear();

        for (List<FlowStruct> structs : optionsRecordSets.values()) {
            for (FlowStruct struct : structs) {
                packetBuilder.add(struct);
            }
        }
        optionsRecordSets.clear();
    }

    @Override
    public List<ImmutableByteBuffer> getPackets() {
        // Pending structures are flushed first, so the result includes everything added since the
        // last call.
        buildPackets();
        return packetBuilder.getPackets();
    }

    @Override
    public void clear() {
        flowTemplates.clear();
        optionsTemplates.clear();
        flowRecordSets.clear();
        optionsRecordSets.clear();

        // The inner builder is cleared too, which drops structures already flushed into it.
        this.packetBuilder.clear();
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.NETFLOW_V9;
    }
}
