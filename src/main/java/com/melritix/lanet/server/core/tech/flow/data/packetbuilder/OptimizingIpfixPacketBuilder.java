/*
 * Collects IPFIX flow structures without writing them, then on getPackets feeds them to an inner
 * IpfixPacketBuilder in a fixed order: flow templates, options templates, flow records grouped by
 * set id, and last options records grouped by set id. The inner builder opens a new set only when
 * the type or id changes, so grouping lets all records with one id share a set unless a full
 * packet splits them. Set ids are checked on add, so bad input fails at once rather than during
 * getPackets.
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

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;

/**
 * An optimizing packet builder. It queues flow structures and, when the packets are requested, adds them to an IPFIX packet builder
 * grouped by type {template, options template, flow records, options records}, with data records also grouped by set id.
 */
public class OptimizingIpfixPacketBuilder implements PacketBuilder{
    private final List<FlowStruct> flowTemplates = new ArrayList<>();
    private final List<FlowStruct> optionsTemplates = new ArrayList<>();
    /**
     * LazyMap creates an empty list the first time a set id is looked up, so add can append
     * without checking. The HashMap gives no defined order among set ids.
     */
    private final Map<Integer, List<FlowStruct>> flowRecordSets = LazyMap.decorate(new HashMap<>(), (Factory)() -> new ArrayList<FlowStruct>());
    private final Map<Integer, List<FlowStruct>> optionsRecordSets = LazyMap.decorate(new HashMap<>(), (Factory)() -> new ArrayList<FlowStruct>());
    /**
     * Does the actual packing; its packets build up across getPackets calls until clear.
     */
    private final PacketBuilder packetBuilder;


    public OptimizingIpfixPacketBuilder(final int sourceId){
        packetBuilder = new IpfixPacketBuilder(sourceId);
    }

    /**
     * Adds a structure to the queue.
     */
    @Override
    public void add(final FlowStruct struct) {
        if (struct == null) {
            throw new IllegalArgumentException("struct is null");
        }
        if (struct.getFlowVersion() != FlowVersion.IPFIX) {
            throw new IllegalArgumentException("structure is not ipfix; was: " + struct.getFlowVersion());
        }
        // Uses the same IPFIX id rules the inner builder applies, so a rejected structure never
        // enters a queue.
        checkSetId(struct.getSetType(), struct.getSetId());
        switch (struct.getSetType()){
        case FLOW_TEMPLATE:
            flowTemplates.add(struct);
            break;
        case OPTIONS_TEMPLATE:
            optionsTemplates.add(struct);
            break;
        case FLOW_RECORD:
            // Records are grouped by set id and keep their arrival order within each id.
            flowRecordSets.get(struct.getSetId()).add(struct);
            break;
        case OPTIONS_RECORD:
            optionsRecordSets.get(struct.getSetId()).add(struct);
            break;
        default:
            throw new RuntimeException("unhandled set type: " + struct.getSetType());
        }
    }

    private static void checkSetId(final SetType setType, final int setId) {
        switch (setType){
        case FLOW_TEMPLATE:
            if (setId != 2){
                throw new IllegalArgumentException("Expected 2 for set ID for flow templates.");
            }
            break;
        case OPTIONS_TEMPLATE:
            if (setId != 3){
                throw new IllegalArgumentException("Expected 3 for set ID for options templates.");
            }
            break;
        default:
            if (setId <= 255){
                throw new IllegalArgumentException("Expected value greater than 255 for set ID for data records.");
            }
            break;
        }
    }

    @Override
    public void closeSet(){
        // Sets come from the grouping at build time, so callers cannot place set boundaries.
        throw new UnsupportedOperationException();
    }

    private void buildPackets(){
        // optimization 1: add templates together
        for (FlowStruct struct : flowTemplates){
            // Every template is added before any data record, so templates come first in the
            // packet order.
            packetBuilder.add(struct);
        }
        flowTemplates.clear();

        for (FlowStruct struct : optionsTemplates){
            packetBuilder.add(struct);
        }
        optionsTemplates.clear();

        // optimization 2: add data records with the same set id together, so they share a set.
        for (List<FlowStruct> structs : flowRecordSets.values()){
            for (FlowStruct struct : structs){
                packetBuilder.add(struct);
            }
        }
        // Emptying the queues means a second getPackets adds nothing new.
        flowRecordSets.clear();

        for (List<FlowStruct> structs : optionsRecordSets.values()){
            for (FlowStruct struct : structs){
                packetBuilder.add(struct);
            }
        }
        optionsRecordSets.clear();

    }

    /**
     * Adds the queued structures to the packet builder and returns its packets.
     */
    @Override
    public List<ImmutableByteBuffer> getPackets(){
        // Each call drains the queues; the returned list also holds packets from earlier calls,
        // because the inner builder keeps them until clear.
        buildPackets();
        return packetBuilder.getPackets();
    }

    /**
     * Clears the builder of any packets or contents.
     */
    @Override
    public void clear(){
        flowTemplates.clear();
        optionsTemplates.clear();
        flowRecordSets.clear();
        optionsRecordSets.clear();
        // Also drops packets the inner builder has already built.
        packetBuilder.clear();
    }

    @Override
    public FlowVersion getFlowVersion(){
        return FlowVersion.IPFIX;
    }
}
