/*
 * Key maker that puts every flow record into one aggregation group. The key template holds a
 * single no-key element, every record is supported, no fields are required, and the extractor
 * returns the same one-byte buffer for any record.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class FlexNoKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX,1)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_NO_KEY_ELEMENT)
            .build();

    private static final ImmutableByteBuffer KEY_BYTE_BUFFER = ByteBufferUtils.toImmutableByteBuffer(new byte[]{-1});

    /**
     * The instance has no fields, so it returns itself rather than a copy.
     */
    @Override
    public FlexNoKeyMaker makeNew() {
        return this;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // The record is ignored, and every call returns the one static buffer.
        return dataRecord -> KEY_BYTE_BUFFER;
    }

}
