/*
 * Stores the four header counts of a version 2 flow-store metadata record and answers per-template
 * filter queries by handing them to a TemplateIndex that each subclass supplies. toBytes writes
 * the four counts as ints in a fixed order and then lets the subclass append the template index
 * bytes. FlowStoreMetaV2.fromBytes reads those ints back at offsets 0, 4, 8 and 12, so both sides
 * must keep the same order. The options-record reliability flag is not serialized. The data
 * handler that reads the bytes supplies it again.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

import net.jcip.annotations.Immutable;

@Immutable
abstract class AbstractFlowStoreMetaV2 implements FlowStoreMetaV2 {
    protected final int flowTemplateCount;
    protected final int flowRecordCount;
    protected final int optionsTemplateCount;
    protected final int optionsRecordCount;
    /**
     * Not part of the serialized form: DataHandlerV2 passes false and DataHandlerV3 passes true
     * when decoding the same bytes.
     */
    private final boolean optionsRecordCountReliable;

    public AbstractFlowStoreMetaV2(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount, boolean optionsRecordCountReliable) {
        this.flowTemplateCount = flowTemplateCount;
        this.flowRecordCount = flowRecordCount;
        this.optionsTemplateCount = optionsTemplateCount;
        this.optionsRecordCount = optionsRecordCount;
        this.optionsRecordCountReliable = optionsRecordCountReliable;
    }

    @Override
    public boolean isOptionsRecordCountReliable() {
        return optionsRecordCountReliable;
    }

    @Override
    public int getFlowTemplateCount() {
        return flowTemplateCount;
    }

    @Override
    public int getFlowRecordCount() {
        return flowRecordCount;
    }

    @Override
    public int getOptionsTemplateCount() {
        return optionsTemplateCount;
    }

    @Override
    public int getOptionsRecordCount() {
        return optionsRecordCount;
    }

    @Override
    public boolean isTemplatesIndexed() {
        // Fixed at true because the abstract getTemplateIndex forces every subclass to provide an
        // index for the filter queries below.
        return true;
    }

    @Override
    public Boolean hasTemplateRecord(TemplateFilter templateFilter) {
        // Every filter query goes through getTemplateIndex, so in LazyFlowStoreMetaV2 the first
        // query triggers parsing of the stored index bytes.
        return getTemplateIndex().hasTemplateRecord(templateFilter);
    }

    @Override
    public Boolean hasDataRecord(TemplateFilter templateFilter) {
        return getTemplateIndex().hasDataRecord(templateFilter);
    }

    @Override
    public Integer getTemplateRecordCount(TemplateFilter templateFilter) {
        return getTemplateIndex().getTemplateRecordCount(templateFilter);
    }

    @Override
    public Integer getDataRecordCount(TemplateFilter templateFilter) {
        return getTemplateIndex().getDataRecordCount(templateFilter);
    }

    protected abstract TemplateIndex getTemplateIndex();

    protected abstract void writeTemplateIndex(CursorByteBuffer buffer);

    @Override
    public void toBytes(CursorByteBuffer buffer) {
        // Four ints that fromBytes reads back at offsets 0, 4, 8 and 12. Reordering these writes
        // would swap the counts on reading.
        buffer.putInt(flowTemplateCount);
        buffer.putInt(flowRecordCount);
        buffer.putInt(optionsTemplateCount);
        buffer.putInt(optionsRecordCount);

        // The index bytes follow the 16-byte header directly; fromBytes hands everything from
        // offset 16 on to LazyFlowStoreMetaV2 as the template index data.
        writeTemplateIndex(buffer);
    }
}
