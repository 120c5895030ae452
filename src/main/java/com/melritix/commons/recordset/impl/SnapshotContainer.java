/*
 * Presents the records in positions start to end-1 of another container without copying them,
 * until the view has to change. Reads go to the underlying container, offset by start. The first
 * remove or clear, or an update that the underlying container says it will carry out, switches the
 * view to a private UnindexedContainer and drops the underlying reference. From then on size, get
 * and iteration use that copy. Insertion is refused in both states.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.recordset.ex.RecordsetException;
import com.melritix.commons.util.ValidationUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class SnapshotContainer implements RecordContainer {

    private RecordContainer underlying;  //set to null once a change to containter has to be performed
    /**
     * Null until the view first changes; underlying and copy are never both set, and one of them
     * always is.
     */
    private RecordContainer copy;
    private final int start;
    private final int end;
    /**
     * Starts at 0 and counts only the removals and clears made through this view.
     */
    private int recordContainerVersion;
    
    public SnapshotContainer(RecordContainer container, int start, int end) {
        ValidationUtils.checkNull(container);
        this.underlying = container;
        // Clamps the window into the container: with size 10, start -3 and end 15 become 0 and 10.
        // When start is 8 and end is 5, both become 8, which gives an empty view.
        this.start = Math.max(0, Math.min(start, container.size()));
        this.end = Math.max(this.start, Math.min(end, container.size()));
    }
    
    @Override
    public int getRecordContainerVersion() {
        return recordContainerVersion;
    }
    
    @Override
    public boolean isEmpty() {
        return size() <= 0;
    }
    
    @Override
    public int size() {
        return underlying != null ? end - start : copy.size();
    }

    @Override
    public Record get(int index) throws IndexOutOfBoundsException {
        
        if (index < 0)
            throw new IndexOutOfBoundsException(String.format("index out of bounds: %s < 0", index));
        
        if (index >= size())
            throw new IndexOutOfBoundsException(String.format("index out of bounds: %s >= %s", index, size()));
        
        // The index is relative to the window: with start 3, index 0 reads underlying record 3.
        return underlying != null ? underlying.get(start + index) : copy.get(index);
    }

    // not supported in a non-materialized view
    
    @Override
    public void prepareToInsert(Record record) {
        throw new RecordsetException("insertion not supported in view recordset");
    }

    @Override
    public void insert(Record record) {
        throw new RecordsetException("insertion not supported in view recordset");
    }
    
    @Override
    public boolean prepareToUpdate(Record record, Record updatedRecord) throws RecordNotFoundException, DuplicateRecordException {
        
        // Once the view is detached, nothing is prepared. Before that, if the underlying container
        // reports that the update will proceed, the view copies its window and detaches. The
        // result is false either way.
        if (underlying != null) {
            if (underlying.prepareToUpdate(record, updatedRecord)) {
                copyUnderlying();
            }
        }
        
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
        
        // Materialises the window first, so the removal changes only this view's copy.
        if (copy == null) {
            copyUnderlying();
        }
        
        Record removed = copy.remove(index);
        recordContainerVersion++;
        return removed;
    }

    @Override
    public void remove(Record record) {

        if (copy == null) {
            copyUnderlying();
        }

        copy.remove(record);
        recordContainerVersion++;
    }

    private void copyUnderlying() {
        // The copy is filled by iterating this view while underlying is still set; nulling
        // underlying first would make size() read a null copy.
        copy = new UnindexedContainer(this);
        underlying = null;    
    }
    
    @Override
    public void clear() {
        if (copy == null) {
            // Nothing needs copying when everything is discarded; an empty container detaches the
            // view at once.
            copy = new UnindexedContainer();
            underlying = null;
        }
        else {
            copy.clear();
        }
        
        recordContainerVersion++;
    }
    
    @Override
    public Iterator<Record> iterator() {
        
        // Each step goes through size() and get(), so iteration follows the switch from underlying
        // to copy partway through.
        return new Iterator<Record>() {
            
            private int index = 0;
            
            @Override
            public boolean hasNext() {
                return index < size();
            }
            
            @Override
            public Record next() {
                
                if (index >= size()) {
                    throw new NoSuchElementException();
                }
                
                return get(index++);
            }
            
            // Decrementing index moves the cursor back one place, because the later records shift
            // down after the removal.
            @Override
            public void remove() {
                // removes the record last returned by next()
                SnapshotContainer.this.remove(--index);
            }
        };
    }
}
