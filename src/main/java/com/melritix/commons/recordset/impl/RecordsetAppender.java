package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidRecordWriterException;
import com.melritix.commons.recordset.ex.RecordConstraintException;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Recordset appender.
 */
@NotThreadSafe
final class RecordsetAppender implements RecordWriter {

    /**
     * The structure is shared with the recordset. Changes to it are detected only through its
     * version.
     */
    private final RecordStructure structure;

    private final RecordStore records;

    /**
     * This is the structure version taken at construction. Once the structure changes, every later
     * set or commit throws.
     */
    private final int recordStructureVersion;

    private final RecordBuffer buffer;

    /**
     * Constructor.
     *
     * @param structure is the recordset's record structure 
     * @param records is the recordset's record store 
     * @throws RecordConstraintException the record structure is empty 
     */
    public RecordsetAppender(RecordStructure structure, RecordStore records) throws RecordConstraintException {
        ValidationUtils.checkNull(structure);
        ValidationUtils.checkNull(records);

        // An appender over a structure with no fields is rejected.
        if (structure.getFields().isEmpty()) {
            throw new RecordConstraintException("cannot create appender (must have at least one field)");
        }

        this.structure = structure;
        this.records = records;
        this.recordStructureVersion = structure.getRecordStructureVersion();
        // The buffer is sized to the field count and seeded with the defaults, so fields never set
        // keep their default value.
        this.buffer = new RecordBuffer(structure.getFields().size(), structure.getDefaultRecord());
    }

    /* (non-Javadoc)
     * @see RecordWriter#setFieldValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void setFieldValue(String fieldName, Object value) {
        // The name is resolved before the version check. A name missing from the current structure
        // therefore throws FieldNotFoundException ahead of InvalidRecordWriterException.
        setFieldValue(structure.getFieldIndex(fieldName), value);
    }

    /* (non-Javadoc)
     * @see RecordWriter#setFieldValue(int, java.lang.Object)
     */
    @Override
    public void setFieldValue(int fieldIndex, Object value) {
        checkVersion();
        // After checkVersion the live field count equals the count at construction, so this bound
        // matches the buffer size.
        if (fieldIndex < 0 || fieldIndex >= structure.getFields().size()) {
            throw new FieldNotFoundException("no field with index: " + fieldIndex);
        }
        Field field = structure.getFields().get(fieldIndex);
        // Constraints are checked before the buffer is written, so a rejected value leaves the
        // buffer unchanged.
        field.checkConstraints(value);
        buffer.setFieldValue(fieldIndex, value);
    }

    /* (non-Javadoc)
     * @see RecordWriter#commit()
     */
    @Override
    public void commit() {
        checkVersion();
        // Nullability is checked only at commit, because fields may be set in any order.
        validateNullability(buffer);
        // A copy is inserted, so the buffer can be cleared and reused for the next record.
        records.insert(buffer.copyToRecord());
        // The buffer is cleared only after a successful insert. If validation or insert throws,
        // the values stay so the caller can correct and retry.
        clear();
    }

    /**
     * Checks that non-nullable fields have a non-null value.
     * 
     * @param buffer is the buffer to check
     * @throws InvalidFieldValueException value of a non-nullable field is {@code null}
     */
    private void validateNullability(RecordBuffer buffer) throws InvalidFieldValueException {
        ValidationUtils.checkNull(buffer);
        List<Field> fields = structure.getFields();
        // Storage index i here is both the structure position and the buffer position.
        for (int storageIndex = 0; storageIndex < fields.size(); ++storageIndex) {
            FieldDef fieldDef = fields.get(storageIndex).getFieldDef();
            if (!fieldDef.isNullable() && buffer.getFieldValue(storageIndex) == null) {
                throw new InvalidFieldValueException("field not nullable: " + fieldDef.getFieldName());
            }
        }
    }

    /* (non-Javadoc)
     * @see RecordWriter#clear()
     */
    @Override
    public void clear() {
        buffer.clear();
    }

    /**
     * Checks if the appender is still valid.
     * 
     * @throws InvalidRecordWriterException the appender has been invalidated
     */
    private void checkVersion() throws InvalidRecordWriterException {
        // Any structural change since construction, in either direction, invalidates this
        // appender.
        if (recordStructureVersion != structure.getRecordStructureVersion()) {
            throw new InvalidRecordWriterException("appender invalidated due to structural changes in the underlying recordset");
        }
    }
}
