package com.melritix.lanet.server.core.tech.flow.data.netflow9;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Random;

/**
 * Creates the data records for Netflow 9 flow packets. Data records are all structured according to a template.
 */
public class NF9RecordBuilder {
    /**
     * The template must be a NetFlow v9 template; the record buffer is sized once from its record
     * length.
     */
    private final Template template;
    private final FixedByteBuffer buffer;

    public NF9RecordBuilder(final Template template) {
        if (template == null) {
            throw new IllegalArgumentException("template is null");
        }
        if (template.getFlowVersion() != FlowVersion.NETFLOW_V9) {
            throw new IllegalArgumentException("not a v9 template");
        }
        this.template = template;
        final int length = template.getRecordLength();
        buffer = new FixedByteBuffer(length);
        // Setting the length exposes the full record, so randomize() and field views cover every
        // byte of it.
        buffer.length(length);
    }

    /**
     * Gives all the fields in this record random values.
     */
    public void randomize(final Random random) {
        // Fills the whole backing array, overwriting any field values set earlier.
        random.nextBytes(buffer.getBuffer());
    }

    /**
     * Sets the value of a field in this record. The value should be a {@link Long} for {@link UnsignedLong} fields and an
     * {@link Integer} for {@link UnsignedInteger} fields, according to the data type of the field's information element.
     */
    public void setFieldValue(InfoElement infoElement, Object value) throws InvalidDataException{
        if (infoElement == null){
            throw new IllegalArgumentException("infoElement is null");
        }
        if (value == null){
            throw new IllegalArgumentException("value is null");
        }

        BareTemplate.Field field = null;
        // The loop does not stop at a match, so if several fields carry the same element, the last
        // one is written.
        for (BareTemplate.Field elt : template.getFields()) {
            final InfoElementId compare = SnmpInfoElements.getInfoElementId(template.getFlowVersion(), infoElement.getId());
            if( compare.equals(elt.getInfoElementId())){
                field = elt;
            }
        }
        if (field == null){
            throw new InvalidDataException("template has no field for info element: " + infoElement.getId());
        }

        // The view covers only this field's bytes, so the write below cannot spill into
        // neighbouring fields.
        final ByteBuffer buffer = this.buffer.view(field.getBasePosition(), field.getLength().intValue());

        if (infoElement != null){
            final Class dataClass = infoElement.getFieldDataType().getDataType();
            if (UnsignedLong.class.equals(dataClass)){
                if (value instanceof Long){
                    writeIntegerFieldValue(buffer, (long) value);
                }
                else{
                    throw new InvalidDataException("invalid data for INTEGER field type: " + value.getClass().getSimpleName());
                }
            }
            else if (UnsignedInteger.class.equals(dataClass)){
                if (value instanceof Integer){
                    writeIntegerFieldValue(buffer, ((int)value) & 0xFFFFFFFFL);
                }
                else{
                    throw new InvalidDataException("invalid data for INTEGER field type: " + value.getClass().getSimpleName());
                }
            }
            else{
                throw new RuntimeException("unsupported field data type: " + dataClass + ", " + value.getClass());
            }
        }
        else {
            if (value instanceof Long){
                writeIntegerFieldValue(buffer, (long)value);
            }
            else{
                throw new RuntimeException("unsupported field data type: " + value.getClass().getSimpleName());
            }
        }
    }

    public ByteBuffer getBuffer(){
        return buffer;
    }

    public ImmutableByteBuffer create(){
        return buffer.toImmutableByteBuffer();
    }

    /**
     * Writes the value big-endian, right-aligned in the field. For example, 0x0102 in a 4-byte
     * field becomes 00 00 01 02.
     */
    private static void writeIntegerFieldValue(final ByteBuffer buffer, final long value){
        // zero the buffer out first
        final int length = buffer.length();
        // Only non-zero bytes are written below, so the leading bytes must already be zero.
        buffer.zero(0, length);

        for (int i = 0; i < 8; i++){
            final byte b = (byte)(value >>> 8*i);
            // A non-zero byte that lands before position 0 means the value is too wide. For
            // example, 0x10000 in a 2-byte field throws. A negative value has a non-zero top
            // byte, so it only fits an 8-byte field.
            if (b != 0){
                int position = length-1-i;
                if (position >= 0){
                    buffer.putByte(position, b);
                }
                else{
                    throw new RuntimeException("value does not fit in field");
                }
            }
        }
    }
}
