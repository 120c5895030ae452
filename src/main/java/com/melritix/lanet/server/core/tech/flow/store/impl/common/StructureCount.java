/*
 * Holds four mutable tallies: flow templates, flow records, options templates and options records.
 * Callers can raise, lower, read and sum them through per-kind methods or by a SetType key. Counts
 * from another instance are merged field by field with add and removed with subtract. copy and the
 * copy constructor give a separate snapshot that stays fixed while the original keeps changing.
 * The fields are unsynchronized, so sharing an instance across threads needs outside locking.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.lanet.commons.core.tech.flow.data.SetType;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class StructureCount {

    private int flowTemplateCount;

    private int flowRecordCount;

    private int optionsTemplateCount;

    private int optionsRecordCount;

    public StructureCount() {
        // NOP
    }

    /**
     * Starts from zero and merges the given counts through add, so a null argument throws
     * NullPointerException when its fields are read.
     */
    public StructureCount(StructureCount structureCount) {
        add(structureCount);
    }

    /**
     * Only this constructor rejects negative values; the add, subtract and addCount paths apply
     * whatever they are given.
     */
    public StructureCount(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount) {
        if (flowTemplateCount < 0) {
            throw new IllegalArgumentException("flowTemplateCount is negative");
        }
        if (flowRecordCount < 0) {
            throw new IllegalArgumentException("flowRecordCount is negative");
        }
        if (optionsTemplateCount < 0) {
            throw new IllegalArgumentException("optionsTemplateCount is negative");
        }
        if (optionsRecordCount < 0) {
            throw new IllegalArgumentException("optionsRecordCount is negative");
        }

        this.flowTemplateCount = flowTemplateCount;
        this.flowRecordCount = flowRecordCount;
        this.optionsTemplateCount = optionsTemplateCount;
        this.optionsRecordCount = optionsRecordCount;
    }

    public void add(StructureCount structureCount) {
        flowTemplateCount += structureCount.flowTemplateCount;
        flowRecordCount += structureCount.flowRecordCount;
        optionsTemplateCount += structureCount.optionsTemplateCount;
        optionsRecordCount += structureCount.optionsRecordCount;
    }

    /**
     * Arguments are deltas, so negative values lower the counts; for example add(0, -2, 0, 0) on a
     * flow record count of 5 leaves 3.
     */
    public void add(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount) {
        this.flowTemplateCount += flowTemplateCount;
        this.flowRecordCount += flowRecordCount;
        this.optionsTemplateCount += optionsTemplateCount;
        this.optionsRecordCount += optionsRecordCount;
    }

    /**
     * Field-wise inverse of add(StructureCount): adding and then subtracting the same instance
     * restores the original counts, and nothing keeps a result from going below zero.
     */
    public void subtract(StructureCount structureCount) {
        flowTemplateCount -= structureCount.flowTemplateCount;
        flowRecordCount -= structureCount.flowRecordCount;
        optionsTemplateCount -= structureCount.optionsTemplateCount;
        optionsRecordCount -= structureCount.optionsRecordCount;
    }

    /**
     * Routes the delta to the field matching setType; any SetType constant outside these four
     * cases throws a RuntimeException, and a null setType throws NullPointerException at the
     * switch.
     */
    public void addCount(SetType setType, int count) {
        switch (setType) {
            case FLOW_TEMPLATE -> flowTemplateCount += count;
            case FLOW_RECORD -> flowRecordCount += count;
            case OPTIONS_TEMPLATE -> optionsTemplateCount += count;
            case OPTIONS_RECORD -> optionsRecordCount += count;
            default -> throw new RuntimeException("unhandled set type: " + setType);
        }
    }

    /**
     * Uses the same key mapping as addCount, so a count written under a SetType is read back under
     * the same one.
     */
    public int getCount(SetType setType) {
        switch (setType) {
            case FLOW_TEMPLATE -> {
                return flowTemplateCount;
            }
            case FLOW_RECORD -> {
                return flowRecordCount;
            }
            case OPTIONS_TEMPLATE -> {
                return optionsTemplateCount;
            }
            case OPTIONS_RECORD -> {
                return optionsRecordCount;
            }
            default -> throw new RuntimeException("unhandled set type: " + setType);
        }
    }

    public void addFlowTemplateCount(int count) {
        flowTemplateCount += count;
    }

    public void addFlowRecordCount(int count) {
        flowRecordCount += count;
    }

    public void addOptionsTemplateCount(int count) {
        optionsTemplateCount += count;
    }

    public void addOptionsRecordCount(int count) {
        optionsRecordCount += count;
    }

    public int getFlowTemplateCount() {
        return flowTemplateCount;
    }

    public int getFlowRecordCount() {
        return flowRecordCount;
    }

    public int getOptionsTemplateCount() {
        return optionsTemplateCount;
    }

    public int getOptionsRecordCount() {
        return optionsRecordCount;
    }

    /**
     * Plain int sum of all four fields; with counts 2, 10, 1 and 4 it returns 17.
     */
    public int getTotalCount() {
        return flowTemplateCount + flowRecordCount + optionsTemplateCount + optionsRecordCount;
    }

    /**
     * Goes through the checking constructor, so copying throws IllegalArgumentException if any
     * count has dropped below zero, which the copy constructor does not do.
     */
    public StructureCount copy() {
        return new StructureCount(flowTemplateCount,
                flowRecordCount,
                optionsTemplateCount,
                optionsRecordCount);
    }

    @Override
    public String toString() {
        return "StructureCount" + "[" +
                "flowTemplateCount=" + flowTemplateCount + "," +
                "flowRecordCount=" + flowRecordCount + "," +
                "optionsTemplateCount=" + optionsTemplateCount + "," +
                "optionsRecordCount=" + optionsRecordCount + "]";
    }
}
