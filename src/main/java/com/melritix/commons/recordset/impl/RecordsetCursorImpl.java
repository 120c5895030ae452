/*
 * A cursor over the records of a RecordContainer that reads and edits the record at its current
 * position through a RecordBuffer holding pending edits over that record's values. Field reads and
 * writes go through an InternalRecordAccessor: a BufferRecordAccessor over the buffer, wrapped in
 * a MappedRecordAccessor when a field mapping is given, so cursor field indices need not match
 * storage indices. Most operations begin with checkVersion, which compares the structure and
 * container versions captured earlier with the current ones and rejects the cursor once either has
 * moved on. Moving the cursor discards pending edits, and commit hands them to the RecordStore,
 * which may give back a new container for the cursor to use.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.InvalidCursorException;
import com.melritix.commons.recordset.ex.InvalidCursorPositionException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.recordset.ex.InvalidRecordReaderException;
import com.melritix.commons.recordset.ex.InvalidRecordWriterException;
import com.melritix.commons.recordset.ex.RecordConstraintException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.recordset.query.impl.FieldAccessor;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Recordset cursor implementation. 
 */
@NotThreadSafe
final class RecordsetCursorImpl implements RecordsetCursor {

    /**
     * Means "before the first record". Valid positions run from this value up to container.size(),
     * and the upper end means "after the last record".
     */
    private static final int INITIAL_POSITION = -1;

    private final RecordsetProvider provider;

    private final RecordStructure structure;

    private final RecordStore records;

    /**
     * Not final because commit switches to the container returned by the record store when that
     * result is non-null.
     */
    private RecordContainer container;

    /**
     * Sized by the recordset's storage fields, not by the cursor's mapped fields, since the buffer
     * mirrors whole stored records.
     */
    private final RecordBuffer buffer;

    /**
     * The cursor's own field definitions in cursor index order, fixed at construction; structural
     * changes are caught by the version check rather than by rebuilding this list.
     */
    private final List<FieldDef> fields;

    private final InternalRecordAccessor recordAccessor;

    private int position = INITIAL_POSITION; // iterator initial position

    /**
     * Final, so any structural change after construction invalidates this cursor for good.
     */
    private final int recordStructureVersion;

    /**
     * Refreshed after this cursor's own delete and commit, so its own changes keep it valid while
     * changes made elsewhere still invalidate it.
     */
    private int recordContainerVersion;

    /**
     * Constructor.
     *
     * @param provider is the provider of the cursor
     * @param structure is the recordset's record structure 
     * @param records is the recordset's record store 
     * @param container is the container of the records in the cursor's sequence
     * @param fields is the mapping between the cursor's fields and the recordset's fields, specified 
     *               as field definitions and accessors to the container's records. A {@code null} 
     *               value represents an identity mapping, i.e. the recordset's fields are used 
     *               without remapping.
     * @throws RecordConstraintException the record structure is empty 
     */
    public RecordsetCursorImpl(
            RecordsetProvider provider,
            RecordStructure structure, 
            RecordStore records, 
            RecordContainer container, 
            List<ImmutablePair<FieldDef, FieldAccessor>> fields) throws RecordConstraintException {

        ValidationUtils.checkNull(provider);
        ValidationUtils.checkNull(structure);
        ValidationUtils.checkNull(records);
        ValidationUtils.checkNull(container);
        // A null mapping means identity, but an empty mapping is rejected, so the cursor always
        // has at least one field.
        if (structure.getFields().isEmpty() || (fields != null && fields.isEmpty())) {
            throw new RecordConstraintException("cannot create cursor (must have at least one field)");
        }
        this.provider = provider;
        this.structure = structure;
        this.records = records;
        this.container = container;
        this.recordStructureVersion = structure.getRecordStructureVersion();
        this.recordContainerVersion = container.getRecordContainerVersion();
        this.buffer = new RecordBuffer(structure.getFields().size());

        // field editor
        InternalRecordAccessor recordAccessor = new BufferRecordAccessor(buffer, structure.getFields());
        // The mapping's FieldAccessors are handed to MappedRecordAccessor in mapping order, which
        // lines them up with the cursor field indices built below.
        if (fields != null) {
            List<FieldAccessor> fieldAccessors = fields.stream()
                    .map(ImmutablePair::getSecond)
                    .collect(ImmutableCollectors.toImmutableList());
            recordAccessor = new MappedRecordAccessor(recordAccessor, fieldAccessors);
        }
        this.recordAccessor = recordAccessor;

        // sequence of fields
        this.fields =
                (fields != null) ?
                        fields.stream()
                        .map(pair -> pair.getFirst())
                        .collect(ImmutableCollectors.toImmutableList()) :
                        structure.getFields().stream()
                        .map(field -> field.getFieldDef())
                        .collect(ImmutableCollectors.toImmutableList());
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getRecordsetProvider()
     */
    @Override
    public RecordsetProvider getRecordsetProvider() {
        return provider;
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#hasField(java.lang.String)
     */
    @Override
    public boolean hasField(String fieldName) {
        ValidationUtils.checkNull(fieldName);
        checkVersion();
        // Stops at the first field whose name matches; a mapping that repeats a name still yields
        // true.
        return fields.stream().filter(field -> field.getFieldName().equals(fieldName)).findFirst().isPresent();
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getFields()
     */
    @Override
    public List<FieldDef> getFields() {
        checkVersion();
        // The list was built with an immutable collector, so callers cannot change the cursor's
        // fields through it.
        return fields;
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getFieldIndex(java.lang.String)
     */
    @Override
    public int getFieldIndex(String fieldName) {
        ValidationUtils.checkNull(fieldName);
        checkVersion();
        // Linear scan that returns the first match, so with fields [a, b, a] the name "a" resolves
        // to index 0.
        for (int i = 0; i < fields.size(); ++i) {
            if (fields.get(i).getFieldName().equals(fieldName)) {
                return i;
            }
        }
        throw new FieldNotFoundException("no such field: " + fieldName);
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getFieldNames()
     */
    @Override
    public List<String> getFieldNames() {
        checkVersion();
        return fields.stream()
                .map(FieldDef::getFieldName)
                .collect(ImmutableCollectors.toImmutableList());
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getField(java.lang.String)
     */
    @Override
    public FieldDef getField(String fieldName) {
        ValidationUtils.checkNull(fieldName);
        checkVersion();
        for (int i = 0; i < fields.size(); ++i) {
            FieldDef field = fields.get(i);
            if (field.getFieldName().equals(fieldName)) {
                return field;
            }
        }
        throw new FieldNotFoundException("no such field: " + fieldName);
    }

    /* (non-Javadoc)
     * @see Sequence#size()
     */
    @Override
    public int size() {
        checkVersion();
        return container.size();
    }

    /* (non-Javadoc)
     * @see Sequence#position()
     */
    @Override
    public int position() {
        checkVersion();
        return position;
    }

    /* (non-Javadoc)
     * @see Sequence#position(int)
     */
    @Override
    public void position(int position) {
        checkVersion();
        positionImpl(position);
    }

    /**
     * Implementation of {@link #position(int)}.
     *
     * @param position is the position to move the cursor to
     * @throws InvalidCursorPositionException invalid position value
     */
    private void positionImpl(int position) {
        // INITIAL_POSITION <= position <= recordset.size()
        if (position < INITIAL_POSITION || position > container.size()) {
            throw new InvalidCursorPositionException(String.format("position out of bounds; %s is not in range [%s, %s]", position, INITIAL_POSITION, container.size()));
        }
        // The position is set before the buffer is reloaded, and clearing the buffer drops any
        // edits made to the previous record.
        this.position = position;
        buffer.clear();
        // At -1 or at size() there is no record, so the buffer gets a null underlying record. With
        // 3 records, position 3 is accepted as "after last", while 4 throws.
        Record currentRecord = (position >= 0 && position < container.size()) ? container.get(position) : null;
        buffer.setUnderlyingRecord((currentRecord != null) ? currentRecord.getFieldValues() : null);
    }

    /* (non-Javadoc)
     * @see Sequence#beforeFirst()
     */
    @Override
    public void beforeFirst() {
        checkVersion();
        positionImpl(INITIAL_POSITION);
    }

    /* (non-Javadoc)
     * @see Sequence#afterLast()
     */
    @Override
    public void afterLast() {
        checkVersion();
        positionImpl(container.size());
    }

    /* (non-Javadoc)
     * @see Sequence#hasNext()
     */
    @Override
    public boolean hasNext() {
        checkVersion();
        // With 3 records, positions -1, 0 and 1 give true and 2 gives false; with no records, -1 <
        // -1 gives false.
        return position < container.size() - 1;
    }

    /* (non-Javadoc)
     * @see Sequence#hasCurrent()
     */
    @Override
    public boolean hasCurrent() {
        checkVersion();
        return position >= 0 && position < container.size(); 
    }

    /* (non-Javadoc)
     * @see Sequence#hasPrevious()
     */
    @Override
    public boolean hasPrevious() {
        checkVersion();
        // False at -1 and at 0. At the "after last" position of a non-empty container it is true.
        return position > 0;
    }

    /* (non-Javadoc)
     * @see Sequence#next()
     */
    @Override
    public void next() {
        checkVersion();
        // From the last record this moves to size(), the "after last" position, without error;
        // calling it again throws.
        positionImpl(position + 1);
    }

    /* (non-Javadoc)
     * @see Sequence#previous()
     */
    @Override
    public void previous() {
        checkVersion();
        // From -1 this asks for -2, which positionImpl rejects.
        positionImpl(position - 1);
    }

    /* (non-Javadoc)
     * @see Sequence#delete()
     */
    @Override
    public void delete() {
        checkVersion();
        if (position < 0 || position >= container.size()) {
            throw new RecordNotFoundException("no record at current position: " + position);
        }
        Record record = container.get(position);
        // The record is taken from the container before removal, so the store is told exactly
        // which record to drop.
        records.remove(record, container);
        // Must follow the removal, which can change the container's version; otherwise the next
        // checkVersion would reject this cursor.
        recordContainerVersion = container.getRecordContainerVersion();
        buffer.clear();
        // The position is kept, so it now points at the record that followed the deleted one. If
        // the deleted record was last, the position equals size() and the cursor is "after last"
        // with a null underlying record.
        Record currentRecord = (position >= 0 && position < container.size()) ? container.get(position) : null;
        buffer.setUnderlyingRecord((currentRecord != null) ? currentRecord.getFieldValues() : null);
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getFieldValue(java.lang.String)
     */
    @Override
    public Object getFieldValue(String fieldName) {
        return getFieldValue(getFieldIndex(fieldName));
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getFieldValue(int)
     */
    @Override
    public Object getFieldValue(int fieldIndex) {
        checkVersion();
        if (position < 0 || position >= container.size()) {
            throw new RecordNotFoundException("no record at current position: " + position);
        }
        // The field index is not checked here; that is left to the accessor chain.
        return recordAccessor.getFieldValue(fieldIndex);
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#getRecord()
     */
    @Override
    public List<Object> getRecord() {
        checkVersion();
        if (position < 0 || position >= container.size()) {
            throw new RecordNotFoundException("no record at current position: " + position);
        }

        // Builds a new mutable list in cursor field order, reading each value through the same
        // accessor as getFieldValue.
        int fieldCount = fields.size();
        List<Object> record = new ArrayList<>(fieldCount);
        for (int fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
                record.add(recordAccessor.getFieldValue(fieldIndex));
        }
        return record;
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#setFieldValue(java.lang.String, java.lang.Object)
     */
    @Override
    public void setFieldValue(String fieldName, Object value) {
        setFieldValue(getFieldIndex(fieldName), value);
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#setFieldValue(int, java.lang.Object)
     */
    @Override
    public void setFieldValue(int fieldIndex, Object value) {
        checkVersion();
        if (position < 0 || position >= container.size()) {
            throw new RecordNotFoundException("no record at current position: " + position);
        }
        // Only the buffer is written; nothing reaches the record store until commit, and moving
        // the cursor or calling clear discards the edit.
        recordAccessor.setFieldValue(fieldIndex, value);
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#commit()
     */
    @Override
    public void commit() {
        checkVersion();
        if (position < 0 || position >= container.size()) {
            throw new RecordNotFoundException("no record at current position: " + position);
        }
        // With no pending edits nothing is sent to the store and the container version stays as it
        // was.
        if (buffer.hasChanges()) {
            boolean copyBeforeReordering = true;
            Record record = container.get(position);

            // A non-null result replaces the container; null means the current one stays in use.
            RecordContainer copiedContainer = records.update(record, buffer, container, copyBeforeReordering);
            if (copiedContainer != null) {
                // the underlying container has changed, and a new container must be used
                container = copiedContainer;
            }
            // Read after the possible container swap, so the captured version belongs to the
            // container now in use.
            recordContainerVersion = container.getRecordContainerVersion();
            buffer.clear();
            // Reloads the buffer from whatever record now sits at the same position in the
            // container in use.
            buffer.setUnderlyingRecord(container.get(position).getFieldValues());
        }
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#clear()
     */
    @Override
    public void clear() {
        checkVersion();
        buffer.clear();
    }

    /* (non-Javadoc)
     * @see RecordsetCursor#toRecordset()
     */
    @Override
    public Recordset toRecordset() {
        // The new recordset gets the cursor's field definitions in cursor order, so index i of the
        // appender matches index i of this cursor.
        Recordset result = provider.createRecordset();
        for (FieldDef field : fields) {
            result.addField(field);
        }
        RecordWriter dest = result.createAppender();
        // Copies only the records after the current position; from -1 that is every record. The
        // cursor is left on the last record, or unmoved if nothing follows.
        while (hasNext()) {
            next();
            for (int i = 0; i < fields.size(); ++i) {
                // Each next() cleared the buffer, so these are the stored values of the record.
                Object value = getFieldValue(i);
                dest.setFieldValue(i, value);
            }
            dest.commit();
        }
        return result;
    }

    /**
     * Checks if the cursor is still valid.
     * 
     * @throws InvalidCursorException the cursor has been invalidated
     */
    private void checkVersion() throws InvalidCursorException {
        // The structure is checked first, so a structural change is reported even when the records
        // changed as well.
        if (recordStructureVersion != structure.getRecordStructureVersion()) {
            throw new InvalidCursorException("cursor invalidated due to structural changes in the underlying recordset");
        }
        if (recordContainerVersion != container.getRecordContainerVersion()) {
            throw new InvalidCursorException("cursor invalidated due to external modification of records in the underlying recordset");
        }
    }

    /**
     * Accessor to a buffer used as a record.
     */
    private static class BufferRecordAccessor implements InternalRecordAccessor {

        /**
         * Its storage indices are the field indices given to setFieldValue and getFieldValue.
         */
        private final RecordBuffer buffer;

        /**
         * The recordset's fields by storage index, used for bounds checks and value constraints on
         * writes.
         */
        private final List<Field> fields;

        /**
         * Constructor.
         *
         * @param buffer is the buffer whose fields are accessed 
         * @param fields is the field definition for each of the storage indexes
         */
        public BufferRecordAccessor(RecordBuffer buffer, List<Field> fields) {
            ValidationUtils.checkNull(buffer);
            ValidationUtils.checkNull(fields);
            this.buffer = buffer;
            this.fields = CollectionUtils.toImmutableList(fields);
        }

        /* (non-Javadoc)
         * @see InternalRecordAccessor#setFieldValue(int, java.lang.Object)
         */
        @Override
        public void setFieldValue(int fieldIndex, Object value) throws FieldNotFoundException, InvalidFieldValueException, InvalidRecordWriterException {
            if (fieldIndex < 0 || fieldIndex >= fields.size()) {
                throw new FieldNotFoundException("no field with index: " + fieldIndex);
            }
            // Constraints are checked before the buffer is touched, so a rejected value leaves the
            // buffer as it was.
            fields.get(fieldIndex).checkConstraints(value);
            buffer.setFieldValue(fieldIndex, value);
        }

        /* (non-Javadoc)
         * @see InternalRecordAccessor#getFieldValue(int)
         */
        @Override
        public Object getFieldValue(int fieldIndex) throws FieldNotFoundException, InvalidRecordReaderException {
            // Unlike setFieldValue there is no bounds check here; an out-of-range index is handled
            // by RecordBuffer.
            return buffer.getFieldValue(fieldIndex);
        }
    }

}
