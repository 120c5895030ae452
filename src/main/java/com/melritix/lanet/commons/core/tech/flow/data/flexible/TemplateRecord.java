/*
 * Contract for a template record backed by an immutable buffer. It has a fixed flow version, a
 * template ID and a flow-or-options kind, and it turns into a Template once a source ID is
 * supplied.
 */
package com.melritix.lanet.commons.core.tech.flow.data.flexible;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import net.jcip.annotations.Immutable;

@Immutable
public interface TemplateRecord extends FlowStruct {

    @Override
    FlowVersion getFlowVersion();

    /**
     * Returns the template ID.
     */
    int getTemplateId();

    boolean isFlowTemplate();

    boolean isOptionsTemplate();

    /**
     * The IPFIX records here pair themselves with the source ID in a TemplateRecordTemplateSource
     * and do not build the Template yet.
     */
    TemplateSource getTemplateSource(int sourceId);

    Template createTemplate(int sourceId) throws InvalidDataException;

    @Override
    ImmutableByteBuffer getBuffer();

    /**
     * The IPFIX records here return this when their buffer is already compact.
     */
    TemplateRecord compactCopy();
}
