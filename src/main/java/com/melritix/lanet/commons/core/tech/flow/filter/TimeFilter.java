package com.melritix.lanet.commons.core.tech.flow.filter;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Time filter bounded by start and end timestamps in milliseconds.
 */
@Immutable
public interface TimeFilter extends com.melritix.epic.TimeFilter, Serializable {

    /**
     * Like getEndMillis, this bound is in milliseconds.
     */
    long getStartMillis();

    long getEndMillis();
}
