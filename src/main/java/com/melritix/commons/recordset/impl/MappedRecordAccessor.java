/*
 * Presents another record accessor through a list of FieldAccessor objects, so that field index i
 * of this view means whatever the i-th accessor reads or writes on the wrapped record. Reads and
 * writes both check the index against the accessor count first. Any index outside that range
 * raises FieldNotFoundException.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidRecordReaderException;
import com.melritix.commons.recordset.ex.InvalidRecordWriterException;
import com.melritix.commons.recordset.query.impl.FieldAccessor;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;

final class MappedRecordAccessor implements InternalRecordAccessor {
    private final InternalRecordAccessor record;
    private final List<FieldAccessor> fieldAccessors;

    public MappedRecordAccessor(final InternalRecordAccessor record, final List<FieldAccessor> fieldAccessors) {
        ValidationUtils.checkNull(record);
        ValidationUtils.checkNull(fieldAccessors);
        this.record = record;
        this.fieldAccessors = CollectionUtils.toImmutableList(fieldAccessors);
    }

    @Override
    public Object getFieldValue(final int fieldIdx) throws FieldNotFoundException, InvalidRecordReaderException {
        // Valid indexes run from 0 to one less than the accessor count. E.g. with three accessors,
        // index 2 uses the third one and index 3 throws.
        if ((fieldIdx >= 0) && (fieldIdx < this.fieldAccessors.size())) {
            // The lambda forwards each index lookup to the wrapped record. It is passed to
            // readFieldValue as the sole element of a list, the record form that method accepts.
            final InternalRecordReader reader = fieldIndex -> this.record.getFieldValue(fieldIndex);
            return this.fieldAccessors.get(fieldIdx).readFieldValue(Arrays.asList(reader));
        } else {
            throw new FieldNotFoundException("no field with index: " + fieldIdx);
        }
    }

    @Override
    public void setFieldValue(final int fieldIdx, final Object value) throws FieldNotFoundException, InvalidFieldValueException, InvalidRecordWriterException {
        if ((fieldIdx >= 0) && (fieldIdx < this.fieldAccessors.size())) {
            // Writing hands the wrapped record itself to the accessor, unlike reading, which wraps
            // it in a reader inside a list.
            this.fieldAccessors.get(fieldIdx).writeFieldValue(this.record, value);
        } else {
            throw new FieldNotFoundException("no field with index: " + fieldIdx);
        }
    }
}
