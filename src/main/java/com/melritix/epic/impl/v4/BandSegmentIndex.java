package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.tuple.LongRange;

/**
 * Provides immutable general information describing a band's segment.
 *
 * @param <N> the type of node representing the instance of the device being stored
 * @param <B> the type of band node representing the instance being stored, such as a device or device interface
 * @param <M> the type of segment metadata object
 */
interface BandSegmentIndex<N, B, M> {

  /**
   * Gets the band identifier.
   */
  BandIdentity<N, B> getBandIdentity();

  /**
   * Gets the segment identifier of the parent segment index.
   */
  long getSegmentId();

  /**
   * Gets the identifier of the data handler containing this band segment.
   */
  int getDataHandlerId();

  /**
   * Gets the segment metadata.
   */
  M getMetadata();

  /**
   * Gets the number of samples in this band segment.
   */
  int getSampleCount();

  /**
   * Gets the byte offset to the start of the band segment data.
   */
  long getStartOffset();

  /**
   * Gets the byte offset to the end of the band segment data (one byte after the end of the segment).
   */
  long getEndOffset();

  /**
   * Gets the starting time of band segment data in milliseconds.
   */
  long getStartMillis();

  /**
   * Gets the ending time of band segment data in milliseconds.
   */
  long getEndMillis();

  /**
   * Gets a time range for all time within the band segment data.
   */
  LongRange getRange();

  /**
   * Gets the amount of storage in bytes required to store this band segment index.
   */
  int length();

  /**
   * Gets a rough estimate of sample count for the provided time range.
   *
   * @param startMillis the starting time in milliseconds
   * @param endMillis   the ending time in milliseconds
   * @return the rough estimate of sample count that might be in the provided time range
   */
  int getApproximateSampleCount(long startMillis, long endMillis);

}
