/*
 * Declares how a band's identity and its band segment indexes are obtained for a time window,
 * direction and optional filter.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.TimeFilter;

interface BandUnitIndex<N, B, M> {
    BandIdentity<N, B> getBandIdentity();
    Iterable<BandSegmentIndex<N, B, M>> getBandSegmentIndexes(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter);
}
