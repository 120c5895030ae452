package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This enum identifies the possible locations where to find long-term data for a given report.
 */
public enum ReportSourceDataLocation {

    /**
     * Data for this report is stored by report.
     */
    BY_REPORT(0),

    /**
     * Data for this report is stored by report and device.
     */
    BY_REPORT_AND_DEVICE(1);

    static {
        // Runs once when the enum is initialized. A duplicate id then fails on first use of the
        // enum, wrapped in ExceptionInInitializerError, instead of surfacing at lookup.
        ReportSourceDataLocation.validateUniqueLocationIds();
    }

    /**
     * Unique id of the location.
     */
    private int locationId;

    /**
     * Ids are explicit rather than taken from ordinals, so reordering constants keeps stored ids
     * valid.
     */
    private ReportSourceDataLocation(int locationId) {
        this.locationId = locationId;
    }

    /**
     * Returns the unique id of this location.
     */
    public int getLocationId() {
        return this.locationId;
    }

    /**
     * Returns the location with the given id.
     */
    public static ReportSourceDataLocation getEnumForLocationId(int locationId) {
        // Linear scan. For example, id 1 returns BY_REPORT_AND_DEVICE, and an unknown id such as 2
        // throws IllegalArgumentException.
        return Stream.of(values())
                     .filter(location -> location.locationId == locationId)
                     .findFirst()
                     .orElseThrow(() -> new IllegalArgumentException("no ReportSourceDataLocation for id: " + locationId));
    }

    /**
     * getEnumForLocationId returns the first match, so duplicate ids would make later constants
     * unreachable. They are rejected here instead.
     */
    private static void validateUniqueLocationIds() throws IllegalArgumentException {
        final Set<Integer> locationIds = new HashSet<>();

        for (ReportSourceDataLocation location : ReportSourceDataLocation.values()) {
            if (!locationIds.add(location.getLocationId())) {
                throw new IllegalArgumentException("duplicate location id: " + location.getLocationId());
            }
        }
    }
}
