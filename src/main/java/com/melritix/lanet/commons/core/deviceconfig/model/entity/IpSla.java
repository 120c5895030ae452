package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base for IP SLA operations. Subclasses are immutable: every setter returns a new instance built
 * from the fields below, and the receiver is left unchanged. The type is assigned by each subclass
 * constructor after the super call.
 */
public abstract class IpSla implements Serializable {

    /**
     * Operation types. The id is the rttMonCtrlAdminRttType value of CISCO-RTTMON-TC-MIB; types the
     * MIB does not report (path jitter, the basic polling bucket and unknown) have ids below 1, so
     * a polled value never maps to them. The aliases are the names a device lists for the type in
     * its supported operation types.
     */
    public enum Type implements Labeled {
        ECHO(1, "ICMP Echo", "icmpEcho", "echo"),
        PATH_ECHO(2, "Path Echo", "path-echo", "pathEcho"),
        UDP_ECHO(5, "UDP Echo", "udpEcho"),
        HTTP(7, "HTTP", "http"),
        DNS(8, "DNS", "dns"),
        JITTER(9, "UDP Jitter", "udpJitter", "jitter"),
        DHCP(11, "DHCP", "dhcp"),
        FTP(12, "FTP", "ftp"),
        VOIP(13, "VoIP", "voip"),
        ICMP_JITTER(16, "ICMP Jitter", "icmpJitter"),
        VIDEO(22, "Video", "video"),
        PATH_JITTER(-2, "Path Jitter", "path-jitter", "pathJitter"),
        BASIC(-1, "Basic Polling"),
        UNKNOWN(0, "Unknown");

        /**
         * Types whose statistics are polled from the device, in tab order.
         */
        public static final Type[] POLLING_SUPPORTED = {DHCP, DNS, ECHO, FTP, HTTP, ICMP_JITTER, JITTER, PATH_ECHO, PATH_JITTER, UDP_ECHO, VIDEO};

        /**
         * Types that can be created and configured on a device.
         */
        public static final Type[] CREATION_SUPPORTED = {DHCP, DNS, ECHO, FTP, HTTP, ICMP_JITTER, JITTER, PATH_ECHO, PATH_JITTER, UDP_ECHO, VIDEO};

        /**
         * Types with their own charts; every other type is charted as BASIC.
         */
        public static final Type[] CHARTING_SUPPORTED = {BASIC, JITTER, VIDEO};

        private final int id;
        private final String displayName;
        private final List<String> alias;

        Type(int id, String displayName, String... alias) {
            this.id = id;
            this.displayName = displayName;
            this.alias = Collections.unmodifiableList(Arrays.asList(alias));
        }

        public int getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public List<String> getAlias() {
            return alias;
        }

        /**
         * Looks a type up by its MIB id.
         *
         * @throws IllegalArgumentException if no type has the id
         */
        public static Type getEnumFromId(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no ip sla type with id: " + id);
        }

        /**
         * Looks a type up by its constant name, or failing that by its display name, ignoring
         * case. Returns null for null or an unmatched name.
         */
        public static Type getEnumForName(String name) {
            if (name == null) {
                return null;
            }
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            for (Type type : values()) {
                if (type.displayName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * What the history table keeps. NA marks types that have no history filter; UNKNOWN is a
     * filter read from a device that has no other constant.
     */
    public enum FilterType implements Labeled {
        ALL("All"),
        FAILURE("Failures"),
        NONE("None"),
        OVER_THRESHOLD("Over Threshold"),
        NA("N/A"),
        UNKNOWN("Unknown");

        private final String displayName;

        FilterType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Preset traffic profiles of the video operation. The CLI string is what the profile keyword
     * of the video command carries.
     */
    public enum VideoProfile implements Labeled {
        TELEPRESENCE("Telepresence", "TELEPRESENCE"),
        IPTV("IPTV", "IPTV"),
        IPVSC("IPVSC", "IPVSC");

        private final String displayName;
        private final String cliConfigString;

        VideoProfile(String displayName, String cliConfigString) {
            this.displayName = displayName;
            this.cliConfigString = cliConfigString;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public String getCliConfigString() {
            return cliConfigString;
        }

        /**
         * Returns the profile whose CLI string matches, ignoring case, or null for null or a
         * custom profile.
         */
        public static VideoProfile getEnumFromCliString(String cliString) {
            if (cliString == null) {
                return null;
            }
            for (VideoProfile profile : values()) {
                if (profile.cliConfigString.equalsIgnoreCase(cliString.trim())) {
                    return profile;
                }
            }
            return null;
        }
    }

    protected final String id;
    protected Type type;
    protected final String sourceAddress;
    protected final String destAddress;
    protected final FilterType filterType;
    protected final Integer hoursOfStatsKept;
    protected final Integer distOfStatsKept;
    protected final Integer statsDistInterval;
    protected final Integer livesKept;
    protected final Integer bucketsKept;
    protected final Integer frequency;
    protected final Integer timeout;
    protected final Integer threshold;
    protected final Integer enhancedHistoryInterval;
    protected final Integer enhancedHistoryBucket;
    protected final Integer tos;
    protected final String tag;
    protected final String owner;

    protected IpSla(String id,
                    String sourceAddress,
                    String destAddress,
                    FilterType filterType,
                    Integer hoursOfStatsKept,
                    Integer distOfStatsKept,
                    Integer statsDistInterval,
                    Integer livesKept,
                    Integer bucketsKept,
                    Integer frequency,
                    Integer timeout,
                    Integer threshold,
                    Integer enhancedHistoryInterval,
                    Integer enhancedHistoryBucket,
                    Integer tos,
                    String tag,
                    String owner) {
        this.id = id;
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
        this.filterType = filterType;
        this.hoursOfStatsKept = hoursOfStatsKept;
        this.distOfStatsKept = distOfStatsKept;
        this.statsDistInterval = statsDistInterval;
        this.livesKept = livesKept;
        this.bucketsKept = bucketsKept;
        this.frequency = frequency;
        this.timeout = timeout;
        this.threshold = threshold;
        this.enhancedHistoryInterval = enhancedHistoryInterval;
        this.enhancedHistoryBucket = enhancedHistoryBucket;
        this.tos = tos;
        this.tag = tag;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestAddress() {
        return destAddress;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Integer getHoursOfStatsKept() {
        return hoursOfStatsKept;
    }

    public Integer getDistOfStatsKept() {
        return distOfStatsKept;
    }

    public Integer getStatsDistInterval() {
        return statsDistInterval;
    }

    public Integer getLivesKept() {
        return livesKept;
    }

    public Integer getBucketsKept() {
        return bucketsKept;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public Integer getEnhancedHistoryInterval() {
        return enhancedHistoryInterval;
    }

    public Integer getEnhancedHistoryBucket() {
        return enhancedHistoryBucket;
    }

    public Integer getTos() {
        return tos;
    }

    public String getTag() {
        return tag;
    }

    public String getOwner() {
        return owner;
    }

    public abstract IpSla setId(String id);

    public abstract IpSla setSourceAddress(String sourceAddress);

    public abstract IpSla setDestAddress(String destAddress);

    public abstract IpSla setFilterType(FilterType filterType);

    public abstract IpSla setHoursOfStatsKept(Integer hoursOfStatsKept);

    public abstract IpSla setDistOfStatsKept(Integer distOfStatsKept);

    public abstract IpSla setStatsDistInterval(Integer statsDistInterval);

    public abstract IpSla setLivesKept(Integer livesKept);

    public abstract IpSla setBucketsKept(Integer bucketsKept);

    public abstract IpSla setFrequency(Integer frequency);

    public abstract IpSla setTimeout(Integer timeout);

    public abstract IpSla setThreshold(Integer threshold);

    public abstract IpSla setEnhancedHistory(Integer enhancedHistoryInterval, Integer enhancedHistoryBucket);

    public abstract IpSla setTos(Integer tos);

    public abstract IpSla setTag(String tag);

    public abstract IpSla setOwner(String owner);
}
