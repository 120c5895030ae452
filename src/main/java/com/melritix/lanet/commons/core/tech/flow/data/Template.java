/*
 * Wraps a BareTemplate with the template ID and the optional source ID it was seen under, and
 * exposes the pair as a FlowStruct. Almost every query is passed straight to the bare template:
 * fields, lengths, info element lookups, record reading and flow version. The wrapper itself adds
 * identity, set classification and encoding under its own ID. Instances never change, so a new ID
 * means a new object from setTemplateId. The nested Builder collects fields in a
 * BareTemplate.Builder and, on build, pairs the result with the ID and source ID.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Equality covers the template ID, the source ID and the bare template, so the same layout under
 * another ID or source is a different Template.
 */
@Immutable
public final class Template implements FlowStruct, Labeled, Serializable {

    private final int templateId;
    /**
     * Nullable: the Builder leaves it null unless setSourceId is called. equals, hashCode and
     * toString all accept null here.
     */
    private final Integer sourceId;
    private final BareTemplate template;

    /**
     * Only the bare template is null-checked; any int is accepted as the template ID and any
     * Integer as the source ID.
     */
    public Template(int templateId, Integer sourceId, BareTemplate template) {
        if (template == null) { throw new IllegalArgumentException("template is null"); }
        this.templateId = templateId;
        this.sourceId = sourceId;
        this.template = template;
    }

    public BareTemplate getBareTemplate() {
        return template;
    }

    @Override
    public String getDisplayName() {
        // For a version display name V and templateId 256, this returns "V Template #256".
        String version = template.getFlowVersion().getDisplayName();
        return String.format("%s Template #%s", version, templateId);
    }

    @Override
    public SetType getSetType() {
        // Whether this is an options template is decided by the bare template alone.
        return isOptionsTemplate() ? SetType.OPTIONS_TEMPLATE : SetType.FLOW_TEMPLATE;
    }

    public boolean isFlowTemplate() {
        return template.isFlowTemplate();
    }

    public boolean isOptionsTemplate() {
        return template.isOptionsTemplate();
    }

    @Override
    public boolean isTemplate() {
        return true;
    }

    @Override
    public boolean isOptions() {
        return isOptionsTemplate();
    }

    /**
     * Derives the set ID from the flow version and the options flag. NetFlow v1, v5 and v7 give 0;
     * NetFlow v9 gives 1 for options and 0 otherwise; IPFIX gives 3 for options and 2 otherwise.
     * Any other version throws. For example, an IPFIX flow template yields 2.
     */
    @Override
    public int getSetId() {
        switch (getFlowVersion()) {
            case NETFLOW_V1: return 0;
            case NETFLOW_V5: return 0;
            case NETFLOW_V7: return 0;
            case NETFLOW_V9: return isOptions() ? 1 : 0;
            case IPFIX: return isOptions() ? 3 : 2;
            default: throw new RuntimeException("unhandled flow version: " + getFlowVersion());
        }
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return toByteBuffer();
    }

    @Override
    public FlowVersion getFlowVersion() {
        return template.getFlowVersion();
    }

    public Integer getSourceId() {
        return sourceId;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Returns a copy with the new ID and the same source ID and bare template; this instance stays
     * as it was.
     */
    public Template setTemplateId(int templateId) {
        return new Template(templateId, sourceId, template);
    }

    public Integer getRecordLength() {
        return template.getRecordLength();
    }

    public int getMinRecordLength() {
        return template.getMinRecordLength();
    }

    public Integer getFieldLength(InfoElementId infoElementId) {
        // Shorthand for n = 0.
        return getFieldLength(infoElementId, 0);
    }

    public Integer getFieldLength(InfoElementId infoElementId, int n) {
        return template.getFieldLength(infoElementId, n);
    }

    public List<Integer> getAllFieldLengths(InfoElementId infoElementId) {
        return template.getAllFieldLengths(infoElementId);
    }

    public Set<InfoElementId> getInfoElementIds() {
        return template.getInfoElementIds();
    }

    public boolean hasInfoElementId(InfoElementId infoElementId) {
        return template.hasInfoElementId(infoElementId);
    }

    public boolean hasInfoElementIds(Collection<InfoElementId> infoElementIds) {
        return template.hasInfoElementIds(infoElementIds);
    }

    public Collection<BareTemplate.Field> getScopeFields() {
        return template.getScopeFields();
    }

    public int getFieldCount() {
        return template.getFieldCount();
    }

    public List<BareTemplate.Field> getFields() {
        return template.getFields();
    }

    public List<BareTemplate.Field> getFields(InfoElementId infoElementId) {
        return template.getFields(infoElementId);
    }

    public BareTemplate.Field getField(int index) {
        return template.getField(index);
    }

    public ByteBuffer copyFieldsByIndex(ByteBuffer in, Collection<Integer> fieldIndexes) throws InvalidDataException {
        return template.copyFieldsByIndex(in, fieldIndexes);
    }

    @Override
    public String toString() {
        return "Template[templateId=" + templateId+ ",sourceId=" + sourceId + ",bareTemplate=" + template + "]";
    }

    public DataRecordReader getDataRecordReader(ByteBuffer buffer, int offset) throws InvalidDataException {
        return template.getDataRecordReader(buffer, offset);
    }

    public ImmutableByteBuffer toByteBuffer() {
        // The bare template is encoded under this wrapper's templateId, so wrappers that share one
        // BareTemplate each encode with their own ID.
        return template.toByteBuffer(templateId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Template)) { return false; }
        Template t = (Template)o;
        return (templateId == t.templateId) && Objects.equals(sourceId, t.sourceId) && Objects.equals(template, t.template);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes, where a null sourceId adds 0. It agrees with equals because
        // every compared part is hashed.
        return templateId ^ Objects.hashCode(sourceId) ^ template.hashCode();
    }

    /**
     * Not thread-safe. The template ID and the options flag are fixed at construction, and every
     * added field or padding goes straight to the inner BareTemplate.Builder.
     */
    @NotThreadSafe
    public static class Builder {

        private final int templateId;
        private Integer sourceId;
        private final BareTemplate.Builder builder;

        public Builder(FlowVersion flowVersion, int templateId) {
            // Same as passing option = false.
            this(flowVersion, templateId, false);
        }

        public Builder(FlowVersion flowVersion, int templateId, boolean option) {
            // The flow version is checked before the inner builder is created; the ID is not
            // checked.
            if (flowVersion == null) { throw new IllegalArgumentException("flowVersion is null"); }
            builder = new BareTemplate.Builder(flowVersion, option);
            this.templateId = templateId;
        }

        public Builder setSourceId(int sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder addField(InfoElementId infoElementId, Integer length) {
            builder.addField(infoElementId, length);
            return this;
        }

        public Builder addField(InfoElementId infoElementId, Integer length, boolean scope) {
            builder.addField(infoElementId, length, scope);
            return this;
        }

        public Builder addFieldWithMaxLength(InfoElement<?> infoElement) {
            builder.addFieldWithMaxLength(infoElement);
            return this;
        }

        public Builder addFieldWithMaxLength(InfoElement<?> infoElement, boolean scope) {
            builder.addFieldWithMaxLength(infoElement, scope);
            return this;
        }

        public Builder addPadding(int length) {
            builder.addPadding(length);
            return this;
        }

        public Template build() {
            // Pairs the inner builder's result with the ID and the source ID; the source ID is
            // null unless setSourceId was called.
            return new Template(templateId, sourceId, builder.build());
        }
    }
}
