/*
 * Metadata decoded from storage whose template index stays as raw bytes until a filter query or
 * toString first needs it. The index is then parsed once and cached. Serializing writes the raw
 * bytes back unchanged, so a read-write round trip neither reparses nor re-encodes the index.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
final class LazyFlowStoreMetaV2 extends AbstractFlowStoreMetaV2 {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ByteBuffer templateIndexData;
    /**
     * Volatile so that an index parsed by one thread is visible to the others. Concurrent first
     * calls may each parse, and the last assignment is the one kept.
     */
    private volatile TemplateIndex templateIndex;

    public LazyFlowStoreMetaV2(int flowTemplateCount, int flowRecordCount, int optionsTemplateCount, int optionsRecordCount, boolean optionsRecordCountReliable, ByteBuffer templateIndexData) {
        super(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount, optionsRecordCountReliable);

        if (templateIndexData == null) {
            throw new IllegalArgumentException("templateIndexData is null");
        }
        this.templateIndexData = templateIndexData;
    }

    @Override
    protected TemplateIndex getTemplateIndex() {
        if (templateIndex == null) {
            try {
                templateIndex = TemplateIndex.fromBytes(templateIndexData);
            }
            catch (Exception e) {
                LOGGER.warn("failed to parse template index", e);
                // The fallback is cached like a parsed index, so later calls neither reparse nor
                // log again, and queries return results instead of throwing.
                templateIndex = TemplateIndex.INCOMPLETE_EMPTY_TEMPLATE_INDEX;
            }
        }

        return templateIndex;
    }

    @Override
    protected void writeTemplateIndex(CursorByteBuffer buffer) {
        // The stored bytes are written back as-is, even if parsing failed, so the on-disk index
        // data is kept rather than replaced by the empty fallback.
        buffer.put(templateIndexData);
    }

    @Override
    public String toString() {
        // Building this string calls getTemplateIndex, so printing the object forces the stored
        // index to be parsed.
        return "FlowStoreMetaV2Impl[" +
                "flowTemplateCount=" + flowTemplateCount +
                ",flowRecordCount=" + flowRecordCount +
                ",optionsTemplateCount=" + optionsTemplateCount +
                ",optionsRecordCount=" + optionsRecordCount +
                ",templateIndex=" + getTemplateIndex() +
                "]";
    }
}
