package com.melritix.commons.recordset.impl;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Wraps the details of how to access a specific field within a record.
 * <p/>
 * Note: the logic to map a field name to {@code fieldIndex} is not part of this class' responsibility.
 */
@NotThreadSafe
final class StorageAccessor  implements Serializable {
    /**
     * Not final: setFieldIndex can repoint the accessor. Only the constructor checks that the
     * index is non-negative.
     */
    private int fieldIndex;

    public StorageAccessor(int fieldIndex) {
        if (fieldIndex < 0) {
            throw new IllegalArgumentException("fieldIndex cannot be negative: " + fieldIndex);
        }

        this.fieldIndex = fieldIndex;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    /**
     * An index at or beyond storage.size() makes List.get throw IndexOutOfBoundsException.
     */
    public Object getFieldValue(List<Object> storage) {
        return storage.get(fieldIndex);
    }

    public void setFieldValue(List<Object> storage, Object value) {
        storage.set(fieldIndex, value);
    }
}
