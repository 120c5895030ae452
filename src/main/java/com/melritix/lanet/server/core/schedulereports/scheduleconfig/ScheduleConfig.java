package com.melritix.lanet.server.core.schedulereports.scheduleconfig;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;

import java.time.Instant;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Immutable object that indicates what style (hourly, daily, weekly, monthly) of scheduling should be used for the report.
 * For example, this will indicate that the report should be run every Monday at 12:00.
 */
@Immutable
public final class ScheduleConfig {
    private final TimeZoneConfig timeZoneConfig;
    private final ImmutableList<Frequency> frequencies;
    private final Instant endBy;

    /**
     * Time zone and frequencies must be non-null. endBy may be null, and then triggers get no end
     * time. An empty frequency list schedules nothing.
     */
    public ScheduleConfig(TimeZoneConfig timeZoneConfig, List<Frequency> frequencies, Instant endBy) {
        ValidationUtils.checkNull(timeZoneConfig);
        ValidationUtils.checkNull(frequencies);
        this.timeZoneConfig = timeZoneConfig;
        this.frequencies = CollectionUtils.toImmutableList(frequencies);
        this.endBy = endBy;
    }

    public TimeZoneConfig getTimeZone () { return this.timeZoneConfig; }

    public List<Frequency> getFrequencies() {
        return frequencies;
    }

    public Instant getEndBy() {
        return endBy;
    }

    /**
     * @param obj an object to be compared with this {@code ScheduleConfig}
     * @return {@code true} if the specified object is equal to this {@code ScheduleConfig};
     * {@code false} otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers frequencies and time zone only. hashCode uses the same two fields, so
        // equal configs hash alike.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduleConfig other = (ScheduleConfig) obj;
        if (frequencies == null) {
            if (other.frequencies != null) {
                return false;
            }
        } else if (!frequencies.equals(other.frequencies)) {
            return false;
        }
        if (timeZoneConfig == null) {
            if (other.timeZoneConfig != null) {
                return false;
            }
        } else if (!timeZoneConfig.equals(other.timeZoneConfig)) {
            return false;
        }
        return true;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The usual 31-multiplier combination gives 31 × (31 + hash(frequencies)) +
		// hash(timeZone).
		result = prime * result + ((frequencies == null) ? 0 : frequencies.hashCode());
		result = prime * result + ((timeZoneConfig == null) ? 0 : timeZoneConfig.hashCode());
		return result;
	}
}
