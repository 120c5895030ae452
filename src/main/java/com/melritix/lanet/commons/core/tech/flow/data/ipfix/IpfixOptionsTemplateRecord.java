/*
 * Reads an IPFIX options template record directly from its immutable buffer. A 6-byte header holds
 * the template ID, the total field count and the scope field count, followed by field specifiers
 * sized 4 or 8 bytes by the enterprise bit. Instances come from interpret, which validates the
 * header counts and then the specifier walk. Getters read header words on demand, and parsing into
 * a Template is handed to IpfixUtils with the whole buffer. equals and hashCode use the buffer
 * alone, and compactCopy replaces the buffer only when it is not already compact.
 */
package com.melritix.lanet.commons.core.tech.flow.data.ipfix;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.SetType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.nio.BufferUnderflowException;

import net.jcip.annotations.Immutable;

@Immutable
public final class IpfixOptionsTemplateRecord implements IpfixTemplateRecord {

    public static final int TEMPLATE_ID_POSITION = 0;
    public static final int FIELD_COUNT_POSITION = 2;
    /**
     * Scope fields are counted within the total at offset 2, not added to it, which is why
     * checkValid requires 1 ≤ scope count ≤ field count.
     */
    public static final int SCOPE_FIELD_COUNT_POSITION = 4;
    public static final int HEADER_SIZE = 6;

    private final ImmutableByteBuffer buffer;

    /**
     * Private, so outside callers must go through interpret, which runs checkValid.
     */
    private IpfixOptionsTemplateRecord(ImmutableByteBuffer buffer) {
        if (buffer == null) { throw new IllegalArgumentException("buffer is null"); }
        this.buffer = buffer;
    }

    public static IpfixOptionsTemplateRecord interpret(ImmutableByteBuffer buffer) throws InvalidDataException {
        if (buffer == null) { throw new IllegalArgumentException("buffer is null"); }
        IpfixOptionsTemplateRecord record = new IpfixOptionsTemplateRecord(buffer);
        record.checkValid();
        return record;
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.IPFIX;
    }

    @Override
    public SetType getSetType() {
        return SetType.OPTIONS_TEMPLATE;
    }

    @Override
    public int getSetId() {
        return 3;
    }

    @Override
    public boolean isTemplate() {
        return true;
    }

    @Override
    public boolean isOptions() {
        return true;
    }

    @Override
    public IpfixOptionsTemplateRecord compactCopy() {
        // Avoids a copy when the buffer is already compact; otherwise it wraps
        // buffer.compactCopy() without running checkValid again.
        return buffer.isCompact() ? this : new IpfixOptionsTemplateRecord(buffer.compactCopy());
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Header counts are checked first, so zero scope fields, or 3 scope fields against 2 fields,
     * fail before any specifier is read. The walk then counts specifiers from offset 6 and rejects
     * an overshoot past the end. It also rejects a count that differs from the header: a header of
     * 3 against two specifiers reports expected 3 but found 2. A buffer too short for the header
     * underflows on the first reads and is reported as InvalidDataException.
     */
    private void checkValid() throws InvalidDataException {
        try {
            int expectedFieldCount = getFieldCount();
            int expectedScopeFieldCount = getScopeFieldCount();
            if (expectedScopeFieldCount < 1) { throw new InvalidDataException("malformed ipfix options template record; no scope fields"); }
            if (expectedScopeFieldCount > expectedFieldCount) { throw new InvalidDataException(String.format("malformed ipfix options template record; more scope fields than fields: %s > %s", expectedScopeFieldCount, expectedFieldCount)); }
            int fieldCount = 0;
            int position = HEADER_SIZE;
            while (position < buffer.length()) {
                int fieldTypeId = buffer.getUnsignedShort(position);
                boolean enterpriseBitSet = fieldTypeId >>> 15 == 1;
                position += enterpriseBitSet ? 8 : 4;
                fieldCount++;
            }
            if (position > buffer.length()) { throw new InvalidDataException("malformed ipfix options template record"); }
            if (fieldCount != expectedFieldCount) { throw new InvalidDataException(String.format("malformed ipfix options template record; expected %s fields but found %s", expectedFieldCount, fieldCount)); }
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("malformed ipfix options template record", bue);
        }
    }

    @Override
    public int getTemplateId() {
        return buffer.getUnsignedShort(TEMPLATE_ID_POSITION);
    }

    @Override
    public boolean isFlowTemplate() {
        return false;
    }

    @Override
    public boolean isOptionsTemplate() {
        return true;
    }

    /**
     * Total field count, including scope fields.
     */
    public int getFieldCount() {
        return buffer.getUnsignedShort(FIELD_COUNT_POSITION);
    }

    public int getScopeFieldCount() {
        return buffer.getUnsignedShort(SCOPE_FIELD_COUNT_POSITION);
    }

    @Override
    public TemplateSource getTemplateSource(int sourceId) {
        return new TemplateRecordTemplateSource(this, sourceId);
    }

    @Override
    public Template createTemplate(int sourceId) throws InvalidDataException {
        // The source ID is only passed through; checkValid has already confirmed the counts and
        // specifier layout that the parser receives.
        return IpfixUtils.parseOptionsTemplate(sourceId, buffer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof IpfixOptionsTemplateRecord)) { return false; }
        IpfixOptionsTemplateRecord record = (IpfixOptionsTemplateRecord)o;
        return buffer.equals(record.buffer);
    }

    @Override
    public int hashCode() {
        return buffer.hashCode();
    }
}
