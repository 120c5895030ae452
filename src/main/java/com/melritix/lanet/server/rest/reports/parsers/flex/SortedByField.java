package com.melritix.lanet.server.rest.reports.parsers.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

/**
 * The info element a report's results are sorted by, with the name shown for it (the chart's y
 * axis label).
 */
public class SortedByField {
    private final InfoElementId infoElementId;
    private final String name;

    public SortedByField(InfoElementId infoElementId, String name) {
        ValidationUtils.checkNull(infoElementId);
        this.infoElementId = infoElementId;
        this.name = name;
    }

    public InfoElementId getInfoElementId() {
        return infoElementId;
    }

    public String getName() {
        return name;
    }
}
