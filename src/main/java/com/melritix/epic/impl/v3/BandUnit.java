/*
 * Gives a band's identity and its segments for a start and end time, with a flag for loading
 * sample data and a time filter.
 */
package com.melritix.epic.impl.v3;

import com.melritix.epic.BandSegment;
import com.melritix.epic.TimeFilter;

interface BandUnit<N, B, V, M> {

  BandIdentity<B> getBandIdentity();

  Iterable<BandSegment<N, B, V, M>> getBandSegments(long startTime, long endTime, boolean loadData,
                                                    TimeFilter timeFilter);

}
