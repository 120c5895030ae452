/*
 * Read view of one band segment's index entry. It gives the band, segment and data handler ids,
 * the start and end offsets, the time span, the sample count and metadata, plus an estimate of the
 * samples within a time window.
 */
package com.melritix.epic.impl.v3;

import com.melritix.commons.collection.tuple.LongRange;

interface BandSegmentIndex<N, B, M> {

  BandIdentity<B> getBandIdentity();

  long getSegmentId();

  int getDataHandlerId();

  M getMetadata();

  int getSampleCount();

  long getStartOffset();

  long getEndOffset();

  long getStartMillis();

  long getEndMillis();

  LongRange getRange();

  int length();

  int getApproximateSampleCount(long startTime, long endTime);

}
