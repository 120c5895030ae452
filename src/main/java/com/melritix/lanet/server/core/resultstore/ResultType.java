package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.Labeled;

/**
 * The kind of job that produced a stored result. ResultTypeStringer gives the text form used in
 * the REST API and in stored metadata; the display name is used in report e-mail subjects, e.g.
 * "LiveNX - Scheduled Report - Daily Summary is available".
 */
public enum ResultType implements Labeled {
    AD_HOC_REPORT("Ad Hoc Report"),
    SCHEDULED_REPORT("Scheduled Report"),
    UNKNOWN("Report");

    private final String displayName;

    ResultType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
