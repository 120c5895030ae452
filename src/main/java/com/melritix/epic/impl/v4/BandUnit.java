/*
 * Declares how a band's identity and its band segments are obtained for a time window, direction
 * and optional time filter.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.BandSegment;
import com.melritix.epic.TimeFilter;

interface BandUnit<N, B, V, M> {
    BandIdentity<N, B> getBandIdentity();
    Iterable<BandSegment<N, B, V, M>> getBandSegments(long startMillis, long endMillis, boolean reverse, TimeFilter timeFilter);
}
