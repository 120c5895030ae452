package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.ex.DuplicateFieldException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * Representation of the record structure of a recordset.
 * Manages fields and their indices, and computes a default record.
 * Synchronization is left to the caller.
 */
@NotThreadSafe
final class RecordStructure implements Serializable {

    /**
     * Ordered by field index. Kept in step with defaultRecord and fieldNameToIndexMap, so position
     * i in each list describes the same field, and that field's StorageAccessor holds i.
     */
    private final List<Field> fields = new ArrayList<Field>();

    /**
     * Maps each field name to its current position in fields. Every field that shifts on insert or
     * remove gets its entry rewritten.
     */
    private final Map<String, Integer> fieldNameToIndexMap = new HashMap<String, Integer>();

    /**
     * Holds one default value per field, at the same position as the field.
     */
    private final List<Object> defaultRecord = new ArrayList<Object>();

    /**
     * Starts at 0 and goes up on every add, insert, update and remove. Readers compare it only for
     * inequality.
     */
    private int recordStructureVersion;

    /**
     * Constructor.
     */
    public RecordStructure() {
        // empty
    }

    /**
     * Returns a version number that changes each time the record structure is changed. 
     * This is used to invalidate cursors and appenders on the recordset.
     * 
     * @return the version number
     */
    public int getRecordStructureVersion() {
        return recordStructureVersion;
    }

    /**
     * Determines if a field exists in the record structure.
     * 
     * @param fieldName is the field name
     * @return {@code true} if a field with the given name exists, {@code false} otherwise.
     */
    public boolean hasField(String fieldName) {
        ValidationUtils.checkNull(fieldName);
        return fieldNameToIndexMap.containsKey(fieldName);
    }

    /**
     * Returns the index of a field.  
     * 
     * @param fieldName is the field name
     * @return the index of the field
     * @throws FieldNotFoundException if there is no field with the given name
     */
    public int getFieldIndex(String fieldName) throws FieldNotFoundException {
        ValidationUtils.checkNull(fieldName);
        Integer index = fieldNameToIndexMap.get(fieldName);
        if (index == null) {
            throw new FieldNotFoundException("no such field: " + fieldName);
        }
        return index;
    }

    /** 
     * Returns a field by name.
     * 
     * @param fieldName is the field name
     * @return the field
     * @throws FieldNotFoundException if there is no field with the given name
     */
    public Field getField(String fieldName) throws FieldNotFoundException {
        ValidationUtils.checkNull(fieldName);
        // getFieldIndex throws FieldNotFoundException for an unknown name before the list is
        // touched.
        return fields.get(getFieldIndex(fieldName));
    }

    /**
     * Returns a unmodifiable list of fields sorted by index.
     * 
     * @return the list of fields sorted by index
     */
    public List<Field> getFields() {
        // This is a read-only view, so holders see fields added or removed later. Appenders and
        // cursors read its size live.
        return Collections.unmodifiableList(fields);
    }

    /**
     * Adds a new field at the end of the record structure.
     * 
     * @param fieldDef is the definition of the field
     * @throws DuplicateFieldException the field's name duplicates that of an existing field 
     */
    public void addField(FieldDef fieldDef) throws DuplicateFieldException {
        ValidationUtils.checkNull(fieldDef);
        String fieldName = fieldDef.getFieldName();
        // Duplicates are checked before any state or version change, so a rejected add leaves the
        // structure as it was.
        if (fieldNameToIndexMap.containsKey(fieldName)) {
            throw new DuplicateFieldException("duplicate field: " + fieldName);
        }
        // The new field goes last. With 3 fields it gets index 3.
        int fieldIndex = fields.size();
        Field field = new Field(fieldDef, new StorageAccessor(fieldIndex));

        // Bumping the version makes cursors and appenders built on the old layout fail their next
        // version check.
        ++recordStructureVersion;
        fields.add(field);
        defaultRecord.add(fieldDef.getDefaultValue());
        fieldNameToIndexMap.put(fieldName, fieldIndex);
    }

    /**
     * Inserts a new field at the given position of the record structure, adjusting field indices.
     * 
     * @param fieldIndex is the index to insert at (zero-based)
     * @param fieldDef is the definition of the field being inserted
     * @throws DuplicateFieldException the field's name duplicates that of an existing field 
     */
    public void insertField(int fieldIndex, FieldDef fieldDef) throws DuplicateFieldException {
        ValidationUtils.checkNull(fieldDef);
        String fieldName = fieldDef.getFieldName();
        if (fieldNameToIndexMap.containsKey(fieldName)) {
            throw new DuplicateFieldException("duplicate field: " + fieldName);
        }
        // The accessor gets the target index. The fields already at or after that index shift up
        // by one in the loop below.
        Field field = new Field(fieldDef, new StorageAccessor(fieldIndex));

        ++recordStructureVersion;
        fields.add(fieldIndex, field);
        defaultRecord.add(fieldIndex, fieldDef.getDefaultValue());
        // Until the loop below runs, the fields that follow still hold their old indices in the
        // map and in their accessors.
        fieldNameToIndexMap.put(fieldName, fieldIndex);

        // update the accessors of the fields following the new field
        for (int i = fieldIndex + 1; i < fields.size(); ++i) {
            Field otherField = fields.get(i);
            StorageAccessor accessor = otherField.getAccessor();
            accessor.setFieldIndex(i);
            fieldNameToIndexMap.put(otherField.getFieldName(), i);
        }
    }

    /**
     * Updates an existing field in the record structure. The field types of the old and the 
     * new fields are not required to be compatible.
     * 
     * @param fieldDef is the definition of the new field, whose name must match that of an existing field
     * @throws FieldNotFoundException there is no field matching the new field's name
     */
    public void updateField(FieldDef fieldDef) throws FieldNotFoundException {
        ValidationUtils.checkNull(fieldDef);
        String fieldName = fieldDef.getFieldName();
        // An unknown name throws here, before the version bump, so a failed update does not
        // invalidate cursors.
        int fieldIndex = getFieldIndex(fieldName);
        Field field = fields.get(fieldIndex);

        ++recordStructureVersion;
        // The Field keeps its accessor and position. Its definition and default value are replaced.
        field.setFieldDef(fieldDef);
        defaultRecord.set(fieldIndex, fieldDef.getDefaultValue());
    }

    /**
     * Removes the field at the given position from the record structure, adjusting field indices.
     * 
     * @param fieldIndex is the index to remove (zero-based)
     * @throws FieldNotFoundException there is no field at the given index
     */
    public void removeField(int fieldIndex) throws FieldNotFoundException {
        Field field = (fieldIndex >= 0 && fieldIndex < fields.size()) ? fields.get(fieldIndex) : null;
        if (field == null) {
            throw new FieldNotFoundException("no such field: " + fieldIndex);
        }

        ++recordStructureVersion;
        fields.remove(fieldIndex);
        defaultRecord.remove(fieldIndex);
        // The map entry is removed by the name of the removed field, before the fields that follow
        // are renumbered.
        fieldNameToIndexMap.remove(field.getFieldName());

        // update the accessors of the fields following the deleted field
        for (int i = fieldIndex; i < fields.size(); ++i) {
            Field otherField = fields.get(i);
            StorageAccessor accessor = otherField.getAccessor();
            accessor.setFieldIndex(i);
            fieldNameToIndexMap.put(otherField.getFieldName(), i);
        }
    }

    /**
     * Returns a default record based on the current record structure.
     * 
     * @return the default record as a list of field values
     */
    public List<Object> getDefaultRecord() {
        // This is a read-only view in the same order as fields. Appenders seed their buffer from
        // it.
        return Collections.unmodifiableList(defaultRecord);
    }
}
