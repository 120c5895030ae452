package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.IndexedHashMap;
import com.melritix.commons.collection.IndexedMap;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.FieldNotFoundException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.recordset.index.DirectIndexedFieldSpec;
import com.melritix.commons.recordset.index.IndexType;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.recordset.query.impl.RecordFilter;
import com.melritix.commons.recordset.query.impl.basic_cond.AndExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.FieldExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.IsNullExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationExpr;
import com.melritix.commons.recordset.query.impl.basic_cond.RelationOp;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>
 * Maintains an optionally-sorted and optionally-hashed index over a set of records.
 * </p>
 *
 * <p>
 * Indexes can be unique or non-unique.
 * Unique indexes disallow the insertion of two records with identical indexed field values.
 * Non-unique indexes allow the insertion of records having identical indexed field values.
 * </p>
 *
 * <p>
 * Indexes can be sorted or unsorted.
 * The former maintain a list of records in index order.
 * The latter, in contrast, do not.
 * </p>
 *
 * <p>
 * Indexes can be hashed or not hashed, but only unique indexes can be hashed.
 * A hashed index maintains an internal map of records, so that {@code findMatching()} can
 * return the record uniquely matching a given record by hash lookup.
 * </p>
 *
 * <p>
 * Indexes can be both sorted and hashed.
 * </p>
 *
 */
@NotThreadSafe
public final class IndexedContainer implements RecordContainer {

    private static final RecordsetProviderImpl PROVIDER = RecordsetProviderImpl.getInstance();
    private final RecordStructure structure;
    private final String indexName;
    private final boolean unique;
    private final ImmutableList<IndexedFieldSpec> indexedFieldSpecs;
    private transient final ImmutableList<IndexedField> indexedFields;
    private transient final Comparator<Record> recordComparator = new RecordComparator();
    private final List<Record> sortedRecords;
    private final Map<HashedRecord, Record> hashedRecords;
    private int recordContainerVersion;
    // for prepare methods:
    private transient Record preparedInsertionRecord;
    private transient int preparedInsertionIndex;
    private transient Record preparedUpdateRecord;
    private transient int preparedUpdateRemovalIndex;
    private transient int preparedUpdateInsertionIndex;
    private transient boolean preparedUpdateHasChanges;

    /**
     * Constructs the index.
     *
     * @param structure the record structure associated with the index.
     * @param indexName the name of the index.
     * @param indexedFields specifications of the indexed fields.
     * @param unique true for a unique index, else false.
     * @param indexTypes the types of index to create (may have one or two elements).
     * @throws FieldNotFoundException if an indexed field cannot be resolved against the structure.
     */
    public IndexedContainer(RecordStructure structure,
            String indexName,
            List<IndexedFieldSpec> indexedFields,
            boolean unique,
            Set<IndexType> indexTypes)
            throws FieldNotFoundException {

        ValidationUtils.checkNull(structure);
        ValidationUtils.checkNull(indexName);
        ValidationUtils.checkNull(indexedFields);
        ValidationUtils.checkNull(indexTypes);
        if (indexedFields.isEmpty()) {
            throw new IllegalArgumentException("index must have at least one field");
        }
        if (indexTypes.isEmpty()) {
            throw new IllegalArgumentException("index must have at least one index type");
        }
        // The hash map holds one record per set of indexed values, so it cannot represent a
        // non-unique index.
        if ((!unique) && indexTypes.contains(IndexType.HASHED)) {
            throw new IllegalArgumentException("hashed index type is not suported " + "for a non-unique index");
        }

        this.structure = structure;
        this.indexName = indexName;
        // The specifications are kept because they are serialized; the resolved fields are
        // transient and rebuilt from them.
        this.indexedFieldSpecs = CollectionUtils.toImmutableList(indexedFields);
        this.indexedFields = resolveIndexedFields(structure, indexedFields);
        this.unique = unique;
        boolean sorted = indexTypes.contains(IndexType.SORTED);
        boolean hashed = indexTypes.contains(IndexType.HASHED);
        this.sortedRecords = sorted ? new ArrayList<>() : null;
        // Without a sorted list, positional get() and remove(int) go through the map, which
        // therefore must be an IndexedHashMap. When a sorted list exists, positions come from the
        // list and a plain HashMap is enough.
        this.hashedRecords = hashed ? (sorted ? new HashMap<>() : new IndexedHashMap<>()) : null;
    }

    /**
     * Serializes the index.
     *
     * @param out an ObjectOutputStream to receive the serialized index.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(indexName);
        out.writeBoolean(unique);
        out.writeInt(recordContainerVersion);
        out.writeObject(structure);
        out.writeObject(indexedFieldSpecs);
        out.writeObject(sortedRecords);
        out.writeObject(hashedRecords);
    }

    /**
     * Deserializes the index.
     *
     * @param in a stream containing a serialized index.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        try {
            // Values are read in the same order writeObject() wrote them. Transient prepared state
            // keeps its default values.
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "indexName", in.readUTF());
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "unique", in.readBoolean());
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "recordContainerVersion", in.readInt());
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "structure", in.readObject());
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "indexedFieldSpecs", in.readObject());
            // Field initializers do not run on deserialization, so the comparator is created here.
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "recordComparator", new RecordComparator());
            // This must come after structure and indexedFieldSpecs are set, since resolution needs
            // both.
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "indexedFields",
                    resolveIndexedFields(structure, indexedFieldSpecs));
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "sortedRecords",
                    in.readObject());
            RecordsetImplUtils.setFinalField(IndexedContainer.class, this, "hashedRecords",
                    in.readObject());

        } catch (Exception e) {
            // Any failure, including field resolution, surfaces as an IOException.
            throw new IOException("deserialization failure", e);
        }
    }

    private static ImmutableList<IndexedField> resolveIndexedFields(RecordStructure structure,
            List<IndexedFieldSpec> indexedFieldSpecs) throws FieldNotFoundException {

        return indexedFieldSpecs.stream()
                .map(fieldSpec -> RecordsetImplUtils.makeIndexedField(fieldSpec, structure, PROVIDER))
                .collect(ImmutableCollectors.toImmutableList());
    }

    /**
     * Obtains the container version, which is incremented on every structural change
     * to the container.
     *
     * @return the container version.
     */
    @Override
    public int getRecordContainerVersion() {
        return recordContainerVersion;
    }

    /**
     * Indicates whether the index is empty.
     *
     * @return true if the index is empty, else false.
     */
    @Override
    public boolean isEmpty() {
        // When there is no sorted list, the hash map is used; the constructor rejects an empty set
        // of index types.
        return (sortedRecords != null) ? sortedRecords.isEmpty() : hashedRecords.isEmpty();
    }

    /**
     * Obtains the size of the index.
     *
     * @return the size of the index.
     */
    @Override
    public int size() {
        return (sortedRecords != null) ? sortedRecords.size() : hashedRecords.size();
    }

    /**
     * Obtains the record at a given (sorted) index.
     *
     * @param index a record index.
     * @return the record at the given index.
     * @throws IndexOutOfBoundsException if the given index is out of range.
     */
    @Override
    public Record get(int index) throws IndexOutOfBoundsException {
        // The cast holds because a hash-only index is built with an IndexedHashMap.
        return (sortedRecords != null) ? sortedRecords.get(index)
                : ((IndexedMap<HashedRecord, Record>)hashedRecords).getValue(index);
    }

    /**
     * Prepares to insert a given record into the index,
     * throwing an exception if insertion would violate a unique index.
     * A subsequent call to {@code insert()} must specify the same record,
     * or an {@code IllegalStateException} will be thrown.
     * (This is intended as a consistency check.)
     *
     * @param record the record to be inserted.
     * @throws DuplicateRecordException if the insertion would violate a unique index.
     */
    @Override
    public void prepareToInsert(Record record)
            throws DuplicateRecordException {

        ValidationUtils.checkNull(record);

        // clear previously prepared values
        preparedInsertionRecord = null;
        preparedUpdateRecord = null;

        // check hash index for a duplicate
        if (hashedRecords != null) {
            // Only indexed field values take part, so any record with equal indexed values is a
            // duplicate.
            if (hashedRecords.containsKey(new HashedRecord(record.getFieldValues()))) {
                String duplicateMessage = String.format("Duplicate record not allowed by index: %s. " + "Duplicate record was %s",
                        indexName, record.toString());
                throw new DuplicateRecordException(duplicateMessage);
            }
        }

        // check for a duplicate or insertion point in sorted list
        if (sortedRecords != null) {
            int index = Collections.binarySearch(sortedRecords, record, recordComparator);
            if (index >= 0) {
                if (unique) {
                    String duplicateMessage = String.format("Duplicate record not allowed by index: %s. Duplicate record was %s",
                            indexName, record.toString());
                    throw new DuplicateRecordException(duplicateMessage);
                }
                // insert after any identical records
                index++;
                int size = sortedRecords.size();
                while ((index < size) && (recordComparator.compare(sortedRecords.get(index), record) == 0)) {
                    index++;
                }
            } else {
                // Decodes the -(insertion point) - 1 result; for example, -3 becomes position 2.
                index = -index - 1;
            }
            // This position is valid only while the list is unchanged; remove() and clear() drop
            // the prepared record, so insert() then throws.
            preparedInsertionIndex = index;
        }

        preparedInsertionRecord = record;
    }

    /**
     * Inserts a record which was previously prepared via {@code prepareToInsert()}.
     *
     * @param record the record to be inserted.
     * @throws IllegalStateException if the record was not prepared for insertion.
     */
    @Override
    public void insert(Record record) throws IllegalStateException {

        ValidationUtils.checkNull(record);
        // This is an identity check, so an equal but distinct record is rejected.
        if (preparedInsertionRecord != record) {
            throw new IllegalStateException("record must be prepared for insertion");
        }

        // Clearing before the change means a second insert() of the same record throws.
        preparedInsertionRecord = null;
        if (sortedRecords != null) {
            sortedRecords.add(preparedInsertionIndex, record);
        }
        if (hashedRecords != null) {
            hashedRecords.put(new HashedRecord(record.getFieldValues()), record);
        }

        recordContainerVersion++;
    }

    /**
     * Prepares an update to the given record,
     * updates its field values with the buffered changes,
     * and issues the update, if the buffer has any changes.
     *
     * @param record the record to be updated.
     * @param buffer the record buffer capturing the changes to be made to the record.
     * @throws RecordNotFoundException if the record was not found in the index.
     * @throws DuplicateRecordException if the updated record would violate a unique index.
     */
    public void prepareAndUpdate(Record record, RecordBuffer buffer)
            throws RecordNotFoundException, DuplicateRecordException {

        ValidationUtils.checkNull(record);
        ValidationUtils.checkNull(buffer);

        // With no buffered changes, the index and the record are left untouched.
        if (buffer.hasChanges()) {
            // This copy is used only for the checks in prepareToUpdate() and is never stored.
            Record updated = new Record(buffer.copyToRecord());
            prepareToUpdate(record, updated);
            // Order matters here: the hash entry is keyed by the record's current field list, so
            // it must be removed in preUpdate() before applyChanges() changes those values in
            // place. Otherwise the stored key's hash no longer matches and the entry cannot be
            // found. update() then re-adds it under the new values.
            preUpdate(record);
            // copy changes to record
            buffer.applyChanges(record.getFieldValues());
            update(record);
        }
    }

    /**
     * Prepares to update a given record,
     * throwing an exception if updating the record would violate a unique index.
     * A subsequent call to {@code preUpdate()} must specify the same record,
     * or an {@code IllegalStateException} will be thrown.
     * (This is intended as a consistency check.)
     *
     * @param oldRecord the record to be updated.
     * @param newRecord the new field values.
     * @return true if the update requires changing the record's sort order, else false.
     * @throws RecordNotFoundException if the record was not found in the index.
     * @throws DuplicateRecordException if the updated record would violate a unique index.
     */
    @Override
    public boolean prepareToUpdate(Record oldRecord, Record newRecord)
            throws RecordNotFoundException, DuplicateRecordException {

        ValidationUtils.checkNull(oldRecord);
        ValidationUtils.checkNull(newRecord);

        // clear previously prepared values
        preparedInsertionRecord = null;
        preparedUpdateRecord = null;

        // in preparation for updating oldRecord to store the updated values,
        // perform consistency checks and identify insertion as well as removal points
        boolean reordering = false;
        // This compares the full field lists, not only the indexed fields, so a change to any
        // field counts as a change.
        preparedUpdateHasChanges = !newRecord.getFieldValues().equals(oldRecord.getFieldValues());
        if (sortedRecords != null) {
            // find record to update
            int fromIndex = sortedIndexOf(oldRecord);
            if (fromIndex < 0) {
                throw new RecordNotFoundException("cannot find record to be updated");
            }
            // find insertion point in sorted list
            if (preparedUpdateHasChanges) {
                int toIndex = Collections.binarySearch(sortedRecords, newRecord, recordComparator);
                if (toIndex >= 0) {
                    // fromIndex == toIndex means the equal record found is at the old position,
                    // i.e. the indexed values are unchanged, which a unique index allows.
                    if (unique && (fromIndex != toIndex)) {
                        String duplicateMessage = String.format("Duplicate record not allowed by index: %s. Duplicate record was %s",
                                indexName, oldRecord.toString());
                        throw new DuplicateRecordException(duplicateMessage);
                    }
                    // insert after any identical records
                    toIndex++;
                    int size = sortedRecords.size();
                    while ((toIndex < size) && (recordComparator.compare(sortedRecords.get(toIndex), newRecord) == 0)) {
                        toIndex++;
                    }
                } else {
                    toIndex = -toIndex - 1;
                }
                // update() removes the record before inserting it, so insertion points after the
                // old position shift down by one. For example, fromIndex 1 and insertion point 4
                // become a final position of 3.
                if (toIndex > fromIndex) {
                    toIndex--;
                }
                // defer actual change to update()
                preparedUpdateRemovalIndex = fromIndex;
                preparedUpdateInsertionIndex = toIndex;
                // reordering is true only when the record actually moves.
                reordering = (fromIndex != toIndex);
            }
        }

        if (hashedRecords != null) {
            if (preparedUpdateHasChanges) {
                Record existingRecord = hashedRecords.get(new HashedRecord(newRecord.getFieldValues()));
                // The match may be oldRecord itself when its indexed values do not change; only a
                // different record is a duplicate.
                if ((existingRecord != null) && (existingRecord != oldRecord)) {
                    String duplicateMessage = String.format("Duplicate record not allowed by index: %s. Duplicate record was %s",
                            indexName, oldRecord.toString());
                    throw new DuplicateRecordException(duplicateMessage);
                }
            }
        }

        // This is set only after every check passes; an exception leaves nothing prepared, since
        // both prepared records were cleared above.
        preparedUpdateRecord = oldRecord;
        return reordering;
    }

    /**
     * Performs required operations prior to updating a record which was previously prepared via {@code prepareToUpdate()}.
     * This is called prior to the actual update of the record because the update may affect the hash of the record.
     *
     * @param record the record to be updated.
     * @throws IllegalStateException if the record was not prepared for update.
     */
    @Override
    public void preUpdate(Record record) throws IllegalStateException {

        ValidationUtils.checkNull(record);
        if (preparedUpdateRecord != record) {
            throw new IllegalStateException("record must be prepared for update");
        }

        if (hashedRecords != null) {
            // The key is built from the record's current values, so this must run before they
            // change.
            Record removedRecord = hashedRecords.remove(new HashedRecord(record.getFieldValues()));
            if (removedRecord != record) {
                throw new IllegalStateException(
                        "update failed:  removed record didn't match the requested record");
            }
        }
    }

    /**
     * Issues an update to a record which was previously prepared via {@code prepareToUpdate()}.
     *
     * @param record the record to be updated.
     * @throws IllegalStateException if the record was not prepared for update.
     */
    @Override
    public void update(Record record) throws IllegalStateException {

        ValidationUtils.checkNull(record);
        if (preparedUpdateRecord != record) {
            throw new IllegalStateException("record must be prepared for update");
        }

        // Clearing this means update() cannot be repeated without a new prepareToUpdate().
        preparedUpdateRecord = null;
        // With no changes the list position is left as is and the version is not bumped by the
        // list.
        if (sortedRecords != null && preparedUpdateHasChanges) {
            // reposition updated record in sorted list, if necessary
            // NOTE:  We use indexes determined earlier in prepareToUpdate().
            if (preparedUpdateRemovalIndex != preparedUpdateInsertionIndex) {
                Record removedRecord = sortedRecords.remove(preparedUpdateRemovalIndex);
                if (removedRecord != record) {
                    throw new IllegalStateException(
                            "update failed:  removal index didn't reference the record to be updated");
                }
                sortedRecords.add(preparedUpdateInsertionIndex, record);
                // The version is bumped only when the record actually moves in the list.
                recordContainerVersion++;
            }
        }

        if (hashedRecords != null) {
            // The record is always re-added here because preUpdate() always removed it, even when
            // nothing changed.
            hashedRecords.put(new HashedRecord(record.getFieldValues()), record);
            recordContainerVersion++;
        }
    }

    /**
     * Removes the record at the given index.
     *
     * @param index the index of the record to be removed.
     * @return the removed record.
     * @throws IndexOutOfBoundsException if the given index is out of range.
     */
    @Override
    public Record remove(int index) {

        // clear previously prepared values to ensure that calling insert()
        // after this call will throw an ISE
        preparedInsertionRecord = null;
        preparedUpdateRecord = null;

        Record removedRecord;
        if (sortedRecords != null) {
            // Hash keys hold only indexed values, so the removed record's own values locate its
            // map entry.
            removedRecord = sortedRecords.remove(index);
            if (hashedRecords != null) {
                Record removedHashedRecord = hashedRecords.remove(new HashedRecord(removedRecord.getFieldValues()));
                if (removedHashedRecord == null) {
                    throw new RecordNotFoundException("cannot find record to be removed");
                }
            }
        } else {
            // Positional removal on the hash map; this is reached only for a hash-only index.
            removedRecord = ((IndexedMap<HashedRecord, Record>)hashedRecords).remove(index);
        }

        recordContainerVersion++;
        return removedRecord;
    }

    /**
     * Removes a given record from the index.
     *
     * @param record the record to be removed.
     * @throws RecordNotFoundException if the record was not found in the index.
     */
    @Override
    public void remove(Record record) throws RecordNotFoundException {

        ValidationUtils.checkNull(record);

        // clear previously prepared values to ensure that calling insert()
        // after this call will throw an ISE
        preparedInsertionRecord = null;
        preparedUpdateRecord = null;

        if (sortedRecords != null) {
            // sortedIndexOf() matches by identity, so an equal but distinct record is not found.
            int index = sortedIndexOf(record);
            if (index < 0) {
                throw new RecordNotFoundException("cannot find record to be removed");
            }

            sortedRecords.remove(index);
        }

        if (hashedRecords != null) {
            // Map removal is by indexed values, not by identity.
            Record removedRecord = hashedRecords.remove(new HashedRecord(record.getFieldValues()));
            if (removedRecord == null) {
                throw new RecordNotFoundException("cannot find record to be removed");
            }
        }

        recordContainerVersion++;
    }

    /**
     * Removes all records from the index.
     */
    @Override
    public void clear() {

        // ensure that insert() and update() will throw an ISE if the records
        // they receive as inputs don't match the ones previously prepared
        preparedInsertionRecord = null;
        preparedUpdateRecord = null;

        if (sortedRecords != null) {
            sortedRecords.clear();
        }
        if (hashedRecords != null) {
            hashedRecords.clear();
        }

        recordContainerVersion++;
    }

    /**
     * Obtains an iterator over the index.
     * The iterator supports removal of records.
     *
     * @return a record iterator.
     */
    @Override
    public Iterator<Record> iterator() {

        Iterator<Record> iter = (sortedRecords != null) ? sortedRecords.iterator()
                : hashedRecords.values().iterator();
        return new Iterator<Record>() {

            private Record lastRecord;

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Record next() {
                lastRecord = iter.next();
                return lastRecord;
            }

            @Override
            public void remove() {

                // When a sorted list exists this removes from the list, so the hash entry is
                // dropped separately. For a hash-only index, iter runs over the map values and
                // this call removes the map entry itself.
                iter.remove();
                preparedInsertionRecord = null;
                preparedUpdateRecord = null;

                // update extra indexes when removing from sorted index
                if ((hashedRecords != null) && (sortedRecords != null)) {
                    hashedRecords.remove(new HashedRecord(lastRecord.getFieldValues()));
                }
                lastRecord = null;

                // container version must be incremented for every structural change
                recordContainerVersion++;
            }
        };
    }

    /**
     * Attempts to find a record whose field values match the given field values.
     *
     * @param fieldValues the field values of the record to be found.
     * @return the matching record, or null if no matching record was found.
     */
    public Record findMatching(List<Object> fieldValues) {

        ValidationUtils.checkNull(fieldValues);

        if (hashedRecords != null) {
            // hashed records are maintained only for unique indexes
            return hashedRecords.get(new HashedRecord(fieldValues));
        } else {
            // For a non-unique index this returns the first record of the matching run.
            int index = sortedIndexOfMatching(fieldValues);
            return (index >= 0) ? sortedRecords.get(index) : null;
        }
    }

    /**
     * Finds the index of the first record whose field values match the given field values.
     *
     * @param fieldValues the values of the record to be found.
     * @return the index of a matching record within the index, or a negative value
     * if no matching record was found.
     */
    private int sortedIndexOfMatching(List<Object> fieldValues) {

        ValidationUtils.checkNull(fieldValues);

        // allocate a dummy record for comparison
        Record dummyRecord = new Record(fieldValues);

        int index = Collections.binarySearch(sortedRecords, dummyRecord, recordComparator);
        if (index < 0) {
            return index;
        }

        // A unique index has at most one equal record, so no backward scan is needed.
        if (!unique) {
            // allow for duplicate records
            while (((index - 1) >= 0)
                    && (recordComparator.compare(sortedRecords.get(index - 1), dummyRecord) == 0)) {
                index--;
            }
        }

        return index;
    }

    /**
     * Finds the index within a named index of a given record.
     *
     * @param record the record to be found.
     * @return the index of the record within named index, or {@code -1}
     * if the record was not found in the index.
     */
    private int sortedIndexOf(Record record) {

        ValidationUtils.checkNull(record);

        int index = Collections.binarySearch(sortedRecords, record, recordComparator);
        if (index < 0) {
            return -1;
        } else if (unique) {
            return (sortedRecords.get(index) == record) ? index : -1;
        } else {
            // allow for duplicate records

            // backward from found index
            int i = index;
            // This scans the run of equal records in both directions looking for the same
            // instance; the cost grows with the length of the run.
            while (i >= 0) {
                if (recordComparator.compare(sortedRecords.get(i), record) != 0) {
                    break;
                }
                if (sortedRecords.get(i) == record) {
                    return i;
                }
                i--;
            }

            // forward from found index
            i = index + 1;
            while (i < sortedRecords.size()) {
                if (recordComparator.compare(sortedRecords.get(i), record) != 0) {
                    break;
                }
                if (sortedRecords.get(i) == record) {
                    return i;
                }
                i++;
            }

            // no match
            return -1;
        }
    }

    /**
     * <p>
     * Attempts to extract a container of records matching the given expressions,
     * using hash-based lookup.
     * </p>
     *
     * <p>
     * A hash-based lookup is only possible if all index fields are direct fields,
     * and each of them is restricted by an IS NULL expression or an expression
     * with a relation op of EQ, to allow for a single-lookup hash search.
     * Any remaining expressions are applied as a filter to the looked-up record.
     * </p>
     *
     * @param exprs the partial field expressions.
     * @return a container of matching records if a hash-based lookup was performed, else null.
     */
    public RecordContainer hashFilter(List<FieldExpr> exprs) {

        ValidationUtils.checkEmptyCollection(exprs);

        if (hashedRecords != null) {
            // every index field must be a direct field to permit hash-based lookup
            Set<String> remainingFieldNames = new HashSet<>();
            for (IndexedFieldSpec fieldSpec : indexedFieldSpecs) {
                if (!(fieldSpec instanceof DirectIndexedFieldSpec)) {
                    return null;
                }
                String fieldName1 = ((DirectIndexedFieldSpec)fieldSpec).getFieldName();
                remainingFieldNames.add(fieldName1);
            }

            // Positions outside the indexed fields stay NULL and do not affect the lookup, since
            // HashedRecord compares only indexed fields.
            List<Object> soughtRecord = new ArrayList<>(Collections.nCopies(structure.getFields().size(), null));
            List<FieldExpr> remainingExprs = new ArrayList<>(exprs.size());
            for (FieldExpr expr : exprs) {
                String fieldName = expr.getFieldName();
                boolean usedExpr = false;
                Object soughtValue = null;
                // Only the first usable expression on each indexed field is taken. Later ones on
                // the same field fail this test and become filters, because the field has already
                // been removed from the set.
                if (remainingFieldNames.contains(fieldName)) {
                    if (expr instanceof IsNullExpr) {
                        soughtValue = null;
                        usedExpr = true;
                    } else if (expr instanceof RelationExpr) {
                        RelationExpr relationExpr = (RelationExpr)expr;
                        if (relationExpr.getRelationOp().equals(RelationOp.EQ)) {
                            soughtValue = relationExpr.getParameter();
                            usedExpr = true;
                        }
                    }
                }
                if (usedExpr) {
                    remainingFieldNames.remove(fieldName);
                    soughtRecord.set(expr.getFieldIndex(), soughtValue);
                } else {
                    remainingExprs.add(expr);
                }
            }

            // Returning null means no hash lookup was possible.
            if (!remainingFieldNames.isEmpty()) {
                // we were unable to provide a value for every indexed field
                return null;
            }

            RecordContainer container = new UnindexedContainer();
            // The index is unique, so at most one record matches.
            Record record = hashedRecords.get(new HashedRecord(soughtRecord));
            if (record != null) {
                // Remaining expressions are checked against the single found record.
                if (remainingExprs.isEmpty() || new AndExpr(remainingExprs).accept(
                        Arrays.<InternalRecordReader>asList(fieldIndex -> record.getFieldValues().get(fieldIndex)))) {
                    container.prepareAndInsert(record);
                }
            }

            return container;
        } else {
            return null;
        }
    }

    /**
     * <p>
     * Attempts to match an indexed range of records having field values
     * conditionally compatible with respect to the given expressions.
     * </p>
     *
     * <p>
     * Index fields are used in order, as long as each is a direct field
     * restricted by expressions that translate to comparators
     * (IS NULL, or the EQ/LT/LE/GE/GT relation operators).
     * A range comparison (LT/LE/GE/GT) on an index field ends the use of further index fields.
     * Expressions that cannot be handled by the index become a post-filter.
     * </p>
     *
     * @param exprs the partial field expressions.
     * @return the matching range of records together with an optional post-filter,
     * or null if the index is not sorted or no indexed field could be used.
     */
    public SortedFilter sortedFilter(List<FieldExpr> exprs) {

        ValidationUtils.checkEmptyCollection(exprs);

        if (sortedRecords == null) {
            return null;
        }

        // group together predicates by record field index
        Map<Integer, List<FieldExpr>> exprsByFieldIndex =
                exprs.stream().collect(Collectors.groupingBy(FieldExpr::getFieldIndex));

        // Each comparator gives 0 when a record is in the range for its field, negative when it
        // lies before the range and positive when it lies after it.
        List<ToIntFunction<Record>> comparators = new ArrayList<>();
        List<FieldExpr> unhandledExpressions = new ArrayList<>();
        boolean anyIndexedFieldWasUsed = false;
        boolean lowerBoundIsConstrained = false;
        boolean upperBoundIsConstrained = false;
        int fieldCount = indexedFieldSpecs.size();
        for (int i = 0; i < fieldCount; i++) {

            IndexedFieldSpec fieldSpec = indexedFieldSpecs.get(i);
            IndexedField indexedField = indexedFields.get(i);

            // scanning is possible only with direct indexed fields
            if (!(fieldSpec instanceof DirectIndexedFieldSpec)) {
                break;
            }

            // scanning against a field is impossible without constraints on that field
            String fieldName = ((DirectIndexedFieldSpec)fieldSpec).getFieldName();
            int fieldIndex = structure.getFieldIndex(fieldName);
            // The expressions are removed from the map so that only those on unscanned fields are
            // left to become the post-filter.
            List<FieldExpr> fieldExprs = exprsByFieldIndex.remove(fieldIndex);
            if (fieldExprs == null) {
                break;
            }

            // did any of the expressions restricting the current indexed field
            // successfully translate to a comparator?
            boolean indexedFieldWasUsed = false;

            boolean descending = indexedField.isDescending();
            int match = 0;
            // tooHigh and tooLow are named by field value, but their sign gives the record's
            // position relative to the range in list order: negative means before the range,
            // positive means after it. In descending order larger values come first, so tooHigh is
            // -1 there.
            int tooHigh = descending ? -1 : +1;
            int tooLow = -tooHigh;

            // was a range comparator encountered?
            // (if so, no further indexed fields are used)
            boolean rangeWasEncountered = false;
            for (FieldExpr fieldExpr : fieldExprs) {

                boolean exprWasHandled = false;
                if (fieldExpr instanceof IsNullExpr) {
                    if (descending) {
                        comparators.add(record -> (record.getFieldValues().get(fieldIndex) == null) ? match : tooHigh);
                        lowerBoundIsConstrained = true;
                    } else {
                        comparators.add(record -> (record.getFieldValues().get(fieldIndex) == null) ? match : tooHigh);
                        upperBoundIsConstrained = true;
                    }
                    exprWasHandled = true;

                } else if (fieldExpr instanceof RelationExpr) {
                    RelationExpr relationExpr = (RelationExpr)fieldExpr;
                    Object parameter = relationExpr.getParameter();
                    Comparator comparator = indexedField.getComparator();
                    switch (relationExpr.getRelationOp()) {
                        case EQ:
                            comparators.add(record -> {
                                Object value = record.getFieldValues().get(fieldIndex);
                                if (value == null) // attempt to match a NULL is definitely off-range
                                {
                                    // RecordComparator sorts NULL first when ascending and last
                                    // when descending, and tooLow places it on that same side in
                                    // both orders.
                                    return tooLow;
                                }
                                int compare = comparator.compare(value, parameter);
                                return (compare < 0) ? tooLow
                                        : (compare > 0) ? tooHigh
                                        : match;
                            });
                            lowerBoundIsConstrained = true;
                            upperBoundIsConstrained = true;
                            exprWasHandled = true;
                            break;

                        case LT:
                            // NULL values count as out of range, so the end where NULL sorts is
                            // bounded as well as the other end; hence both bounds are searched.
                            comparators.add(record -> {
                                Object value = record.getFieldValues().get(fieldIndex);
                                if (value == null) {
                                    return tooLow;
                                }
                                return comparator.compare(value, parameter)
                                < 0 ? match : tooHigh;
                            });
                            rangeWasEncountered = true;
                            lowerBoundIsConstrained = true;
                            upperBoundIsConstrained = true;
                            exprWasHandled = true;
                            break;

                        case LE:
                            comparators.add(record -> {
                                Object value = record.getFieldValues().get(fieldIndex);
                                if (value == null) {
                                    return tooLow;
                                }
                                return comparator.compare(value, parameter)
                                <= 0 ? match : tooHigh;
                            });
                            rangeWasEncountered = true;
                            lowerBoundIsConstrained = true;
                            upperBoundIsConstrained = true;
                            exprWasHandled = true;
                            break;

                        case GE:
                            // NULL is excluded, and values above the parameter are unbounded, so
                            // only the side where NULL and lower values sort needs a search.
                            comparators.add(record -> {
                                Object value = record.getFieldValues().get(fieldIndex);
                                if (value == null) {
                                    return tooLow;
                                }
                                return comparator.compare(value, parameter)
                                >= 0 ? match : tooLow;
                            });
                            rangeWasEncountered = true;
                            if (descending) {
                                upperBoundIsConstrained = true;
                            } else {
                                lowerBoundIsConstrained = true;
                            }
                            exprWasHandled = true;
                            break;

                        case GT:
                            comparators.add(record -> {
                                Object value = record.getFieldValues().get(fieldIndex);
                                if (value == null) {
                                    return tooLow;
                                }
                                return comparator.compare(value, parameter) > 0 ? match : tooLow;
                            });
                            rangeWasEncountered = true;
                            if (descending) {
                                upperBoundIsConstrained = true;
                            } else {
                                lowerBoundIsConstrained = true;
                            }
                            exprWasHandled = true;
                            break;
                    }
                }

                if (exprWasHandled) {
                    indexedFieldWasUsed = true;
                    anyIndexedFieldWasUsed = true;
                } else {
                    unhandledExpressions.add(fieldExpr);
                }
            }

            // do we still need to process more indexed fields?
            if (!indexedFieldWasUsed || rangeWasEncountered) {
                break;
            }
        }

        // if no comparators could be generated, no search against the index is possible
        if (!anyIndexedFieldWasUsed) {
            return null;
        }

        // any expressions remaining after the above loop need to be incorporated
        // into the result set
        for (List<FieldExpr> unused : exprsByFieldIndex.values()) {
            unhandledExpressions.addAll(unused);
        }
        RecordFilter recordFilter;
        switch (unhandledExpressions.size()) {
            case 0:
                recordFilter = null;
                break;
            case 1:
                recordFilter = unhandledExpressions.get(0);
                break;
            default:
                recordFilter = new AndExpr(unhandledExpressions);
                break;
        }

        // An unconstrained side uses the list start or end.
        int start = lowerBoundIsConstrained ? findRangeBoundary(comparators, true) : 0;
        int end = upperBoundIsConstrained ? findRangeBoundary(comparators, false) : (sortedRecords.size() - 1);
        // end is inclusive up to here; SortedFilter takes an exclusive end.
        return new SortedFilter(start, end + 1, recordFilter);
    }

    /**
     * Finds the index of the first (lowerBound=true) or last (lowerBound=false)
     * record in the index matching the given compound comparator.
     *
     * @param comparators a compound comparator defining the range.
     * @param lowerBound true for a lower bound, else false for upper.
     * @return the index of the least (lowerBound=true) or
     * greatest (lowerBound=false) matching record.
     */
    private int findRangeBoundary(List<ToIntFunction<Record>> comparators, boolean lowerBound) {

        // The compound comparator returns 1 on a full match when seeking the lower bound and -1
        // when seeking the upper bound, so the search never reports a hit. It lands just before or
        // just after the run of matches. With matches at 3..5, the lower search yields -4, decoded
        // to 3, and the upper search yields -7, decoded to 6 and then 5. With no matches, both
        // searches give the same point p, so start is p, end is p - 1, and the filter spans
        // nothing.
        int index = CollectionUtils.binarySearch(sortedRecords, makeCompoundComparator(comparators, lowerBound ? 1 : -1));
        if (index >= 0) {
            // The compound comparator never returns 0, so a non-negative result cannot be a valid
            // boundary.
            throw new RecordsetException("index should be negative; was: " + index);
        }
        index = -index - 1;
        if (!lowerBound) {
            index--;
        }
        return index;
    }

    /**
     * Constructs a compound comparator for a list of comparators.
     *
     * @param <T> the type to be compared.
     * @param comparators a list of comparators.
     * @param returnValueIfMatch the value to return if all components match.
     * @return a compound comparator for the given list of comparators.
     */
    private static <T> ToIntFunction<T> makeCompoundComparator(List<ToIntFunction<T>> comparators,
            int returnValueIfMatch) {

        ValidationUtils.checkNull(comparators);
        return value -> {
            // Comparators are applied in index field order and the first nonzero result wins,
            // which matches the lexicographic order of RecordComparator.
            for (ToIntFunction<T> comparator : comparators) {
                int compare = comparator.applyAsInt(value);
                if (compare != 0) {
                    return compare;
                }
            }
            return returnValueIfMatch;
        };
    }

    // ------------------------------------------------------------------------------
    // INNER CLASS:  RecordComparator
    // ------------------------------------------------------------------------------
    private final class RecordComparator implements Comparator<Record> {

        @Override
        public int compare(Record r1, Record r2) {

            ValidationUtils.checkNull(r1);
            ValidationUtils.checkNull(r2);

            // compare each indexed field
            for (IndexedField indexedField : indexedFields) {
                InternalFieldReader reader = indexedField.getFieldReader();
                boolean descending = indexedField.isDescending();
                Object o1 = reader.readFieldValue(r1.getFieldValues());
                Object o2 = reader.readFieldValue(r2.getFieldValues());

                // if both fields are non-NULL, compare them
                // and return if a difference is found
                if ((o1 != null) && (o2 != null)) {
                    // Descending order swaps the operands instead of negating the result.
                    int compare = descending ? ((Comparator)indexedField.getComparator()).compare(o2, o1)
                            : ((Comparator)indexedField.getComparator()).compare(o1, o2);
                    if (compare != 0) {
                        return compare;
                    }
                } // NULL sorts first in ascending order, and thus compares < any non-NULL value
                else if ((o1 == null) && (o2 != null)) {
                    // Two NULLs compare equal and fall through to the next field.
                    return descending ? +1 : -1;
                } else if ((o2 == null) && (o1 != null)) {
                    return descending ? -1 : +1;
                }
            }

            // identical
            return 0;
        }
    }

    // ------------------------------------------------------------------------------
    // INNER CLASS:  HashedRecord
    // --------------------------------------------------------------
    private final class HashedRecord implements Serializable {

        private final List<Object> record;

        public HashedRecord(List<Object> record) {
            ValidationUtils.checkNull(record);
            this.record = record;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (!(o instanceof HashedRecord)) {
                return false;
            }
            List<Object> otherRecord = ((HashedRecord)o).record;

            // null safe comparison for each field
            for (IndexedField field : indexedFields) {
                InternalFieldReader reader = field.getFieldReader();
                Object value1 = reader.readFieldValue(record);
                Object value2 = reader.readFieldValue(otherRecord);
                if (!Objects.equals(value1, value2)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hashCode = 1;
            for (IndexedField field : indexedFields) {
                Object value = field.getFieldReader().readFieldValue(record);
                // This uses the same combining scheme as List.hashCode(), but over the indexed
                // values only, which keeps it consistent with equals().
                hashCode = 31 * hashCode + (value != null ? value.hashCode() : 0);
            }
            return hashCode;
        }
    }

    // -----------------------------------------------------------------------------------------------
    // INNER CLASS:  SortedFilter
    // -----------------------------------------------------------------------------------------------
    /**
     * Represents a range of records together with an optional filter used to further filter out records matching the range of records.
     *
     */
    @NotThreadSafe
    public final class SortedFilter {

        private final int start;
        private final int end;
        private final RecordFilter filter;

        private SortedFilter(final int start, final int end, final RecordFilter filter) {
            this.start = start;
            this.end = end;
            this.filter = filter;
        }

        /**
         * Indicates whether a post-filter is present.
         *
         * @return true if a post-filter is present, else false.
         */
        public boolean hasPostFilter() {
            return filter != null;
        }

        /**
         * Obtains the number of records that will be scanned.
         *
         * @return the number of records that will be scanned.
         */
        public int getScannedRecordCount() {
            // This may be 0 when the range is empty.
            return end - start;
        }

        /**
         * Obtains a record container with the remaining records.
         * @return a record container with the remaining records.
         */
        public RecordContainer getFilteredContainer() {

            if (hasPostFilter()) {
                RecordContainer container = new UnindexedContainer();
                for (int i = start; i < end; i++) {
                    Record record = sortedRecords.get(i);
                    if (filter == null
                            || filter.accept(Arrays.<InternalRecordReader>asList(fieldIndex -> record.getFieldValues().get(fieldIndex)))) {
                        container.prepareAndInsert(record);
                    }
                }
                return container;
            } else {
                // Without a post-filter, the result is a view of positions start (inclusive) to
                // end (exclusive) of this container.
                return new SnapshotContainer(IndexedContainer.this, start, end);
            }
        }
    }

}
