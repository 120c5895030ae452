/*
 * Adapts a TemplateRecord and a source ID into a TemplateSource. The Template is built only when
 * createTemplate is called, by handing the stored source ID to the record, so parse errors appear
 * at that point rather than at construction.
 */
package com.melritix.lanet.commons.core.tech.flow.data.flexible;

import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;

public final class TemplateRecordTemplateSource implements TemplateSource {

    private final TemplateRecord templateRecord;
    private final int sourceId;

    public TemplateRecordTemplateSource(TemplateRecord templateRecord, int sourceId) {
        if (templateRecord == null) { throw new IllegalArgumentException("templateRecord is null"); }
        this.templateRecord = templateRecord;
        this.sourceId = sourceId;
    }

    @Override
    public int getTemplateId() {
        return templateRecord.getTemplateId();
    }

    @Override
    public Template createTemplate() throws InvalidDataException {
        return templateRecord.createTemplate(sourceId);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null. Two sources are equal when their source IDs
        // match and their records are equal, which for the IPFIX records here means equal buffers.
        if (!(o instanceof TemplateRecordTemplateSource)) { return false; }
        TemplateRecordTemplateSource trts = (TemplateRecordTemplateSource)o;
        return (sourceId == trts.sourceId) && templateRecord.equals(trts.templateRecord);
    }

    @Override
    public int hashCode() {
        // XOR of the source ID and the record's hash, consistent with equals.
        return sourceId ^ templateRecord.hashCode();
    }
}
