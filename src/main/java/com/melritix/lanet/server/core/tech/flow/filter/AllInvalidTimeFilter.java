/*
 * Implements a time filter that rejects every segment whatever its bounds, and reports zero as
 * both its start and end millis.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;

import net.jcip.annotations.Immutable;

/**
 * Filter that accepts no time segments
 *
 */
@Immutable
public final class AllInvalidTimeFilter implements TimeFilter {

    @Override
    public boolean accept(long startMillis, long endMillis) {
        return false;
    }

    @Override
    public long getStartMillis() {
        return 0;
    }

    @Override
    public long getEndMillis() {
        return 0;
    }

}
