package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportScheduleType;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * How often a saved report group runs. The type tells which subclass this is; daily and weekly
 * frequencies also carry the interval that each run covers.
 */
@Immutable
public abstract class Frequency implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ReportScheduleType type;

    protected Frequency(ReportScheduleType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public ReportScheduleType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o != null && getClass() == o.getClass() && type == ((Frequency) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
