/*
 * Holds records in an IndexedHashSet that gives positional access and rejects a record already
 * held. Single insertion is a two-step protocol: prepareToInsert checks the record and remembers
 * it, and insert accepts only that same object. Any removal or clear forgets the prepared record.
 * Bulk loading through prepareAndInsertAll or the copying constructor skips the protocol. Each
 * completed mutation increments recordContainerVersion, and so does each bulk load, even one that
 * fails partway. The update hooks do nothing.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.collection.IndexedHashSet;
import com.melritix.commons.collection.IndexedSet;
import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * An unindexed container
 */
@NotThreadSafe
final class UnindexedContainer implements RecordContainer {

    /**
     * Both the duplicate check and the positional get and remove work on this one set.
     */
    private final IndexedSet<Record> records = new IndexedHashSet<>();
    private int recordContainerVersion;
    //The first operation on a recordset should be prepareToInsert(). Then an insert() call should be made.
    //We must be able to validate that the order in which they are called is respected.
    private transient Record preparedInsertionRecord;
    
    public UnindexedContainer() {
        //do nothing
    }
    
    /**
     * Copies every record the container yields; a repeated record raises RecordsetException, and
     * the version ends at 1 either way.
     */
    public UnindexedContainer(RecordContainer container) {
        ValidationUtils.checkNull(container);
        prepareAndInsertAll(container);
    }
    
    /**
     * Copies positions start to end-1, e.g. start 2 and end 5 take records 2, 3 and 4. This path
     * does no duplicate check, and the version stays at 0.
     */
    private UnindexedContainer(IndexedSet<Record> records, int start, int end) {
        ValidationUtils.checkNull(records);
        
        for (int i = start; i < end; i++) {
            Record record = records.get(i);
            this.records.add(record);
        }
    }

    @Override
    public int getRecordContainerVersion() {
        return recordContainerVersion;
    }
    
    @Override
    public boolean isEmpty() {
        return records.isEmpty();
    }

    @Override
    public int size() {
        return records.size();
    }

    
    @Override
    public Record get(int index) {
        return records.get(index);
    }
    
    
    @Override
    public void prepareToInsert(Record record) {
        
        ValidationUtils.checkNull(record);
        
        // Only preparation checks membership; insert does not repeat the check.
        if (records.contains(record)) {
            throw new RecordsetException("can't add the same record to a container more than once");
        }
        
        // Replaces any earlier prepared record, so only the latest one can be inserted.
        this.preparedInsertionRecord = record;
    }

    @Override
    public void prepareAndInsertAll(Iterable<Record> records) throws DuplicateRecordException {
        
        ValidationUtils.checkNull(records);
    
        // Records added before a duplicate is met stay in the container, and the finally block
        // still bumps the version so that partial change is counted.
        try {
            for (Record record : records) {
                if (this.records.contains(record)) {
                    throw new RecordsetException("can't add the same record to a container more than once");
                }

                this.records.add(record);
            }
        }
        finally {
            recordContainerVersion++;
        }
        
    }
    
    @Override
    public void insert(Record record) {
        
        ValidationUtils.checkNull(record);
        
        // Compares by identity: an equal but distinct Record, or one that was never prepared, is
        // refused.
        if (preparedInsertionRecord != record) {
            throw new IllegalStateException("record must be prepared for insertion");
        }
        
        // Cleared before adding, so a second insert of the same object without a new preparation
        // fails.
        preparedInsertionRecord = null;
        records.add(record);
        recordContainerVersion++;
    }
    
    @Override
    public boolean prepareToUpdate(Record record, Record updatedRecord) throws RecordNotFoundException, DuplicateRecordException {
        // Returning false means that a SnapshotContainer viewing this container never detaches
        // because of an update.
        return false;
    }
    
    @Override
    public void preUpdate(Record record) throws IllegalStateException {
        
        //do nothing
    }
    
    @Override
    public void update(Record record) throws IllegalStateException {
        //do nothing
    }
    
    @Override
    public Record remove(int index) {
        
        // Any removal cancels a pending preparation, so the next insert needs a fresh
        // prepareToInsert.
        preparedInsertionRecord = null;
        Record removed = records.remove(index);
        recordContainerVersion++;
        
        return removed;
    }

    @Override
    public void remove(Record record) {
        
        ValidationUtils.checkNull(record);
        
        preparedInsertionRecord = null;
        // A record that is not held raises RecordNotFoundException before the version is bumped.
        boolean removed = records.remove(record);

        if (! removed)
            throw new RecordNotFoundException("cannot find record to be removed");

        recordContainerVersion++;
    }

    @Override
    public void clear() {
        
        preparedInsertionRecord = null;
        records.clear();
        recordContainerVersion++;
    }
    
    @Override
    public Iterator<Record> iterator() {
        
        final Iterator<Record> iter = records.iterator();
        
        return new Iterator<Record>() {

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Record next() {
                return iter.next();
            }
            
            // Removes through the set's own iterator and counts the removal in the version.
            @Override
            public void remove() {
                iter.remove();
                recordContainerVersion++;
            }
        };
    }
}
