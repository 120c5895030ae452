/*
 * Metadata assembled in memory by FlowStoreMetaV2Builder, holding an already-built TemplateIndex
 * that answers filter queries directly and serializes itself after the 16-byte header.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.CursorByteBuffer;

import net.jcip.annotations.Immutable;

@Immutable
final class FlowStoreMetaV2Impl extends AbstractFlowStoreMetaV2 {
    private final TemplateIndex templateIndex;

    public FlowStoreMetaV2Impl(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount, boolean optionsRecordCountReliable, TemplateIndex templateIndex) {
        super(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount, optionsRecordCountReliable);

        // Rejected up front because the base class filter queries call getTemplateIndex and
        // dereference the result without any null check.
        if (templateIndex == null) {
            throw new IllegalArgumentException("templateIndex is null");
        }
        this.templateIndex = templateIndex;
    }

    @Override
    protected TemplateIndex getTemplateIndex() {
        return templateIndex;
    }

    @Override
    protected void writeTemplateIndex(CursorByteBuffer buffer) {
        // The index encodes itself. When read back, these bytes become the templateIndexData that
        // LazyFlowStoreMetaV2 parses with TemplateIndex.fromBytes.
        templateIndex.toBytes(buffer);
    }

    @Override
    public String toString() {
        return "FlowStoreMetaV2Impl[" +
                "flowTemplateCount=" + flowTemplateCount +
                ",flowRecordCount=" + flowRecordCount +
                ",optionsTemplateCount=" + optionsTemplateCount +
                ",optionsRecordCount=" + optionsRecordCount +
                ",templateIndex=" + templateIndex +
                "]";
    }
}
