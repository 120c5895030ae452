/*
 * Declares the contract for holders of a recordset's records. Inserts and updates are split into a
 * prepare step, which may throw for duplicates or missing records, and a commit step.
 * prepareAndInsertAll runs both steps one record at a time, so a failure partway through leaves
 * the earlier records inserted.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.ex.DuplicateRecordException;
import com.melritix.commons.recordset.ex.RecordNotFoundException;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.NotThreadSafe;

/**
 * <p>Holds data records for a recordset.</p>
 */
@NotThreadSafe
public interface RecordContainer extends Iterable<Record>, Serializable {
  int getRecordContainerVersion();

  boolean isEmpty();

  int size();

  Record get(int index) throws IndexOutOfBoundsException;

  default void prepareAndInsert(Record record) throws DuplicateRecordException {
    ValidationUtils.checkNull(record);

    prepareToInsert(record);
    insert(record);
  }

  default void prepareAndInsertAll(Iterable<Record> records) throws DuplicateRecordException {
    ValidationUtils.checkNull(records);

    for (Record record : records) {
      prepareAndInsert(record);
    }
  }

  void prepareToInsert(Record record) throws DuplicateRecordException;

  void insert(Record record) throws IllegalStateException;

  /**
   * RecordStore treats the returned flag as whether the update reorders this container.
   */
  boolean prepareToUpdate(Record oldRecord, Record newRecord) throws RecordNotFoundException, DuplicateRecordException;

  /**
   * RecordStore calls preUpdate while the record still holds its old values, and calls update
   * after the new values are applied.
   */
  void preUpdate(Record record) throws IllegalStateException;

  void update(Record record) throws IllegalStateException;

  Record remove(int index);

  void remove(Record record) throws RecordNotFoundException;

  void clear();
}
