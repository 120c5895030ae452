/*
 * Reads an IPFIX template record directly from its immutable buffer. A 4-byte header holds the
 * template ID and field count, followed by field specifiers of 4 bytes, or 8 bytes when the
 * enterprise bit (the top bit of the field type) is set. Instances come from interpret, which
 * validates the layout first. Accessors then read the buffer on demand, and full parsing into a
 * Template is handed to IpfixUtils with the whole buffer. equals and hashCode use the buffer
 * alone.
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
public final class IpfixFlowTemplateRecord implements IpfixTemplateRecord {

    /**
     * Byte offsets of the two unsigned 16-bit header words; specifiers start at HEADER_SIZE.
     */
    public static final int TEMPLATE_ID_POSITION = 0;
    public static final int FIELD_COUNT_POSITION = 2;
    public static final int HEADER_SIZE = 4;

    private final ImmutableByteBuffer buffer;

    /**
     * Private, so outside callers must go through interpret, which runs checkValid.
     */
    private IpfixFlowTemplateRecord(ImmutableByteBuffer buffer) {
        if (buffer == null) { throw new IllegalArgumentException("buffer is null"); }
        this.buffer = buffer;
    }

    public static IpfixFlowTemplateRecord interpret(ImmutableByteBuffer buffer) throws InvalidDataException {
        if (buffer == null) { throw new IllegalArgumentException("buffer is null"); }
        IpfixFlowTemplateRecord record =  new IpfixFlowTemplateRecord(buffer);
        record.checkValid();
        return record;
    }

    @Override
    public FlowVersion getFlowVersion() {
        return FlowVersion.IPFIX;
    }

    @Override
    public SetType getSetType() {
        return SetType.FLOW_TEMPLATE;
    }

    @Override
    public int getSetId() {
        return 2;
    }

    @Override
    public boolean isTemplate() {
        return true;
    }

    @Override
    public boolean isOptions() {
        return false;
    }

    @Override
    public IpfixFlowTemplateRecord compactCopy() {
        // Avoids a copy when the buffer is already compact; otherwise it wraps
        // buffer.compactCopy() without running checkValid again.
        return buffer.isCompact() ? this : new IpfixFlowTemplateRecord(buffer.compactCopy());
    }

    @Override
    public ImmutableByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Walks the specifiers from offset 4, stepping 8 bytes on the enterprise bit and 4 otherwise,
     * and counts them. Overshooting the end means the last specifier is cut short: in a 10-byte
     * buffer, plain specifiers at 4 and 8 push position to 12 > 10. A buffer under 4 bytes fails
     * the same check. The count must match the header, so an exactly 4-byte record declaring 0
     * fields passes. A read past the end is also reported as InvalidDataException.
     */
    private void checkValid() throws InvalidDataException {
        try {
            int fieldCount = 0;
            int position = HEADER_SIZE;
            while ( position < buffer.length()) {
                int fieldTypeId = buffer.getUnsignedShort(position);
                boolean enterpriseBitSet = fieldTypeId >>> 15 == 1;
                position += enterpriseBitSet ? 8 : 4;
                fieldCount++;
            }
            if (position > buffer.length()) { throw new InvalidDataException("malformed ipfix flow template record"); }
            if (fieldCount != getFieldCount()) { throw new InvalidDataException("malformed ipfix flow template record"); }
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("malformed ipfix flow template record", bue);
        }
    }

    @Override
    public int getTemplateId() {
        return buffer.getUnsignedShort(TEMPLATE_ID_POSITION);
    }

    @Override
    public boolean isFlowTemplate() {
        return true;
    }

    @Override
    public boolean isOptionsTemplate() {
        return false;
    }

    public int getFieldCount() {
        return buffer.getUnsignedShort(FIELD_COUNT_POSITION);
    }

    /**
     * Specifiers differ in size, so every call walks all earlier ones. If field 0 has the
     * enterprise bit and field 1 does not, field 2 starts at 4 + 8 + 4 = 16.
     */
    private int getFieldPosition(int fieldIndex) {
        int position = HEADER_SIZE;
        for (int i = 0; i < fieldIndex; i++) {
            position += (buffer.getUnsignedShort(position) >>> 15 == 1) ? 8 : 4;
        }
        return position;
    }

    public int getFieldTypeId(int fieldIndex) {
        return buffer.getUnsignedShort(getFieldPosition(fieldIndex));
    }

    /**
     * The length is the second 16-bit word of the specifier; 0xffff, IPFIX's variable-length
     * marker, comes back as null.
     */
    public Integer getFieldLength(int fieldIndex) {
        int length = buffer.getUnsignedShort(getFieldPosition(fieldIndex) + 2);
        return (length != 0xffff) ? length : null;
    }

    @Override
    public TemplateSource getTemplateSource(int sourceId) {
        return new TemplateRecordTemplateSource(this, sourceId);
    }

    @Override
    public Template createTemplate(int sourceId) throws InvalidDataException {
        return IpfixUtils.parseFlowTemplate(sourceId, buffer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof IpfixFlowTemplateRecord)) { return false; }
        IpfixFlowTemplateRecord record = (IpfixFlowTemplateRecord)o;
        return buffer.equals(record.buffer);
    }

    @Override
    public int hashCode() {
        return buffer.hashCode();
    }
}
