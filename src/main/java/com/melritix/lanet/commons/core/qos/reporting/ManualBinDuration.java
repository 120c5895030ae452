/*
 * Pairs a display name with an optional bin length in milliseconds and offers five fixed choices
 * that can be looked up by display name. The static block fills a frozen name-to-instance map from
 * those constants, and equality depends on both fields.
 */
package com.melritix.lanet.commons.core.qos.reporting;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.io.Serializable;
import java.util.Map;

public class ManualBinDuration implements Serializable {
    
    /**
     * AUTO_BIN carries no length and POLLING_RATE carries -1 instead of a duration, so
     * getBinDuration can return null or a negative value.
     */
    public static final ManualBinDuration AUTO_BIN = new ManualBinDuration("Auto Bin", null);
    public static final ManualBinDuration POLLING_RATE = new ManualBinDuration("Polling Rate", -1L);
    /**
     * Lengths are in milliseconds: 60000 is 60 seconds times 1000, and 300000 is five times that.
     */
    public static final ManualBinDuration ONE_MINUTE = new ManualBinDuration("1 Minute", 60000L);
    public static final ManualBinDuration FIVE_MINUTES = new ManualBinDuration("5 Minutes", 300000L);
    public static final ManualBinDuration FIFTEEN_MINUTES = new ManualBinDuration("15 Minutes", 900000L);
    
    private static final Map<String, ManualBinDuration> ALL_BIN_DURATIONS;
    
    static {
        // Static initializers run in textual order, so the constants already exist here; moving
        // this block above them would call getDisplayName on null.
        ImmutableMapBuilder<String, ManualBinDuration> builder = new ImmutableMapBuilder<>();
        builder.put(AUTO_BIN.getDisplayName(), AUTO_BIN);
        builder.put(POLLING_RATE.getDisplayName(), POLLING_RATE);
        builder.put(ONE_MINUTE.getDisplayName(), ONE_MINUTE);
        builder.put(FIVE_MINUTES.getDisplayName(), FIVE_MINUTES);
        builder.put(FIFTEEN_MINUTES.getDisplayName(), FIFTEEN_MINUTES);
        ALL_BIN_DURATIONS = builder.freeze();
    }

    private final String displayName;
    private final Long binDuration;

    public ManualBinDuration(String displayName, Long binDuration) {
        this.displayName = displayName;
        this.binDuration = binDuration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getBinDuration() {
        return binDuration;
    }

    /**
     * Looks up an exact display name, so "5 Minutes" gives FIVE_MINUTES, and under the Map
     * contract a name not among the five gives null.
     */
    public static ManualBinDuration getBinDurationFromDisplayName(String displayName) {
        return ALL_BIN_DURATIONS.get(displayName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((binDuration == null) ? 0 : binDuration.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        return result;
    }

    /**
     * The class has a public constructor and is Serializable, so an instance can be a different
     * object from the matching constant; compare with equals, which checks both fields, rather
     * than ==.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ManualBinDuration other = (ManualBinDuration) obj;
        if (binDuration == null) {
            if (other.binDuration != null)
                return false;
        } else if (!binDuration.equals(other.binDuration))
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        return true;
    }

}
