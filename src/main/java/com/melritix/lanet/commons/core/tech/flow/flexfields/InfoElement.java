/*
 * Describes one information element by its identifier, name, field data type and semantics, and
 * reads and writes its values by delegating to the field data type. The constructor requires the
 * identifier's InfoElementType to support the chosen data type, so each instance pairs an
 * identifier only with a data type its type family allows. Equality and hashing cover all four
 * fields.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Information about a type of information carried by the option and template records.
 *
 * @see FieldDataType
 */
@Immutable
public final class InfoElement<T> implements Serializable {

    private final InfoElementId infoElementId;
    private final String name;
    private final FieldDataType<T> fieldDataType;
    private final InfoElementSemantics semantics;

    public InfoElement(InfoElementId infoElementId, String name, FieldDataType<T> fieldDataType, InfoElementSemantics semantics) {
        if (infoElementId == null) {
            throw new IllegalArgumentException("infoElementId is null");
        } else if (name == null) {
            throw new IllegalArgumentException("name is null");
        } else if (fieldDataType == null) {
            throw new IllegalArgumentException("fieldDataType is null");
        } else if (semantics == null) {
            throw new IllegalArgumentException("semantics is null");
        }

        // The data type must be in the set its InfoElementType was built with. For example, a data
        // type absent from the IPFIX set makes an IPFIX identifier fail here with
        // IllegalArgumentException.
        if (!infoElementId.getInfoElementType().supportsDataType(fieldDataType)) {
            throw new IllegalArgumentException(
                    String.format("info element type %s does not support field data type %s", infoElementId.getInfoElementType(), fieldDataType.getName()));
        }

        this.infoElementId = infoElementId;
        this.name = name;
        this.fieldDataType = fieldDataType;
        this.semantics = semantics;
    }

    public InfoElementId getId() {
        return infoElementId;
    }

    public InfoElementType getInfoElementType() {
        // Derived from the identifier rather than stored, so it always matches the identifier's
        // type.
        return infoElementId.getInfoElementType();
    }

    public String getName() {
        return name;
    }

    public FieldDataType<T> getFieldDataType() {
        return fieldDataType;
    }

    public InfoElementSemantics getSemantics() {
        return semantics;
    }

    public T readFieldValue(ByteBuffer byteBuffer) throws InvalidDataException {
        // Treats the entire buffer as the field, reading from offset 0 with the buffer's length.
        return readFieldValue(byteBuffer, 0, byteBuffer.length());
    }

    public T readFieldValue(ByteBuffer byteBuffer, int offset, int fieldLength) throws InvalidDataException {
        return fieldDataType.readFieldValue(byteBuffer, offset, fieldLength);
    }

    /**
     * The value and length go to the field data type unchanged; this method does no length check
     * of its own.
     */
    public void writeFieldValue(CursorByteBuffer byteBuffer, T value, int fieldLength) throws InvalidDataException {
        fieldDataType.writeFieldValue(byteBuffer, value, fieldLength);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof InfoElement)) {
            return false;
        }
        InfoElement<?> ie = (InfoElement<?>) o;
        // Two elements with the same identifier but different names, data types or semantics are
        // not equal.
        return Objects.equals(infoElementId, ie.infoElementId) && Objects.equals(name, ie.name) && Objects.equals(fieldDataType, ie.fieldDataType)
                && Objects.equals(semantics, ie.semantics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infoElementId, name, fieldDataType, semantics);
    }

    @Override
    public String toString() {
        return "InfoElement[name=" + name + ", infoElementId=" + infoElementId + ", fieldDataType=" + fieldDataType + ", semantics=" + semantics + "]";
    }
}
