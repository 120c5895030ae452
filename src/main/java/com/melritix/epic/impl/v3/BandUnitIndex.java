/*
 * Gives a band's identity and its segment index entries for a start and end time, with a flag for
 * loading metadata and a time filter.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.TimeFilter;

interface BandUnitIndex<N, B, M> {

  BandIdentity<B> getBandIdentity();

  Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(long startTime, long endTime, boolean loadMetadata,
                                                            TimeFilter timeFilter);

}
