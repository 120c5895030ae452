/*
 * Version 2 metadata contract: the four record and template counts, self-serialization, and a
 * static parser. The parser decodes the 16-byte header at once and keeps the remaining bytes for
 * LazyFlowStoreMetaV2 to decode into a template index only on demand.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.FlowStoreMeta;

public interface FlowStoreMetaV2 extends FlowStoreMeta {
    @Override
    int getFlowTemplateCount();

    @Override
    int getFlowRecordCount();

    @Override
    int getOptionsTemplateCount();

    @Override
    int getOptionsRecordCount();

    void toBytes(CursorByteBuffer buffer);

    static FlowStoreMetaV2 fromBytes(ByteBuffer buffer, boolean optionsRecordCountReliable) throws InvalidDataException {
        try {
            int flowTemplateCount = buffer.getInt(0);
            int flowRecordCount = buffer.getInt(4);
            int optionsTemplateCount = buffer.getInt(8);
            int optionsRecordCount = buffer.getInt(12);
            // Only the header is decoded here. The view from offset 16 to the end is kept unparsed
            // and becomes a TemplateIndex only when first queried.
            return new LazyFlowStoreMetaV2(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount, optionsRecordCountReliable, buffer.view(16));
        }
        catch (Exception e) {
            // Any failure, such as a buffer shorter than 16 bytes, is reported as
            // InvalidDataException with the cause kept.
            throw new InvalidDataException("", e);
        }
    }
}
