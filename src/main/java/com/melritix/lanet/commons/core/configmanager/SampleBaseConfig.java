/*
 * Immutable, serializable settings for a sample data store: how old data may get before it is
 * purged, whether purging runs automatically, two disk-space warning thresholds with their enable
 * flags, and whether purged data is archived and where. Static lists hold the offered purge ages
 * in milliseconds and thresholds in bytes, and getPurgeAges merges a config's own age into the
 * default choices. Each set method validates its argument and returns this when the value is
 * unchanged; otherwise it copies all eight fields into a new instance with one replaced.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.google.common.base.Objects;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Describes the common data store settings.
 */
@Immutable
public class SampleBaseConfig implements Serializable {
    /**
     * Ten days in milliseconds, 864,000,000. The int product 10*24*60*60 = 864,000 fits before the
     * final long factor widens it.
     */
    public static final long DEFAULT_PURGE_AGE = 10 * 24 * 60 * 60 * 1000L;
    /**
     * 365 days, 31,536,000,000 ms. The int part 31,536,000 still fits, and the trailing 1000L
     * makes the last multiply long, which keeps the result from overflowing int.
     */
    public static final long DEFAULT_DASHBOARD_PURGE_AGE = 365 * 24 * 60 * 60 * 1000L;
    /**
     * 500 MiB, 524,288,000 bytes, computed entirely in int and widened on assignment. This stays
     * below the int limit, but a larger factor here would overflow before widening.
     */
    public static final long DEFAULT_BYTES_USED_WARNING_THRESHOLD = 500 * 1024 * 1024;
    /**
     * 10 GiB, 10,737,418,240 bytes. The leading 10L forces long arithmetic from the start, since
     * the value exceeds the int range.
     */
    public static final long DEFAULT_BYTES_FREE_WARNING_THRESHOLD = 10L * 1024 * 1024 * 1024;

    private static final boolean DEFAULT_PURGE_AUTOMATICALLY = true;

    /**
     * Eleven choices from 1 to 365 days, in milliseconds, kept in ascending order. getPurgeAges
     * sorts only when it adds an age; otherwise it returns these entries in their given order.
     */
    private static final ImmutableList<Long> PURGE_AGES = CollectionUtils.toImmutableList(Arrays.asList(
        1 * 24 * 60 * 60 * 1000L,
        2 * 24 * 60 * 60 * 1000L,
        5 * 24 * 60 * 60 * 1000L,
        10 * 24 * 60 * 60 * 1000L,
        30 * 24 * 60 * 60 * 1000L,
        60 * 24 * 60 * 60 * 1000L,
        90 * 24 * 60 * 60 * 1000L,
        120 * 24 * 60 * 60 * 1000L,
        180 * 24 * 60 * 60 * 1000L,
        360 * 24 * 60 * 60 * 1000L,
        365 * 24 * 60 * 60 * 1000L
    ));

    /**
     * Coarser choices of 30, 60, 183 and 365 days, in milliseconds, returned as-is by
     * getLongTermPurgeAges.
     */
    private static final ImmutableList<Long> LONG_TERM_PURGE_AGES = CollectionUtils.toImmutableList(Arrays.asList(
        30 * 24 * 60 * 60 * 1000L,
        60 * 24 * 60 * 60 * 1000L,
        183 * 24 * 60 * 60 * 1000L,
        365 * 24 * 60 * 60 * 1000L
    ));

    private static final ImmutableList<Long> PURGE_AGES_FOR_TESTING;

    static {
        // Builds 105 ascending ages: 1 to 59 minutes, then 1 to 23 hours, then 1 to 23 days. The
        // (long) cast on i makes each product long arithmetic.
        ImmutableListBuilder<Long> purgeAgesForTesting = new ImmutableListBuilder<>();
        for (int i = 1; i < 60; ++i) {
            purgeAgesForTesting.add((long)i * 60 * 1000);
        }
        for (int i = 1; i < 24; ++i) {
            purgeAgesForTesting.add((long)i * 60 * 60 * 1000);
        }
        for (int i = 1; i < 24; ++i) {
            purgeAgesForTesting.add((long)i * 24 * 60 * 60 * 1000);
        }
        PURGE_AGES_FOR_TESTING = purgeAgesForTesting.freeze();
    }

    private final long purgeAge;
    private final boolean purgeAutomatically;
    private final long bytesUsedWarningThreshold;
    private final boolean enableBytesUsedWarning;
    private final long bytesFreeWarningThreshold;
    private final boolean enableBytesFreeWarning;
    private final boolean archiveOnPurge;
    private final String archiveDirectory;

    /**
     * Returns the shared static list itself rather than building a new one per call.
     */
    public static List<Long> getDefaultPurgeAges() {
        return PURGE_AGES;
    }

    public static List<Long> getPurgeAges(SampleBaseConfig sampleBaseConfig) {
        ValidationUtils.checkNull(sampleBaseConfig);
        // Starts from a mutable builder seeded with the defaults. The config's age is inserted and
        // the list re-sorted only when it is absent, so a default age leaves the 11 entries as
        // they are. Example: 3 days, 259,200,000 ms, is added and lands between 2 and 5 days,
        // giving 12 entries.
        final ImmutableListBuilder<Long> purgeAges = new ImmutableListBuilder(getDefaultPurgeAges());
        // getPurgeAge returns long, which autoboxes to Long here, so contains compares by value
        // against the boxed defaults.
        if (!purgeAges.contains(sampleBaseConfig.getPurgeAge())) {
            purgeAges.add(sampleBaseConfig.getPurgeAge());
            Collections.sort(purgeAges);
        }
        return purgeAges.freeze();
    }

    public static List<Long> getLongTermPurgeAges() {
        return LONG_TERM_PURGE_AGES;
    }

    /**
     * Ten ascending choices from 100 MiB to 500 GiB. Each int prefix product stays below the int
     * limit before the trailing L widens the last multiply; for example, 500*1024*1024 =
     * 524,288,000, then times 1024L.
     */
    private static final ImmutableList<Long> BYTES_USED_THRESHOLDS = CollectionUtils.toImmutableList(Arrays.asList(
        100 * 1024 * 1024L,
        200 * 1024 * 1024L,
        500 * 1024 * 1024L,
        1 * 1024 * 1024 * 1024L,
        2 * 1024 * 1024 * 1024L,
        5 * 1024 * 1024 * 1024L,
        10 * 1024 * 1024 * 1024L,
        50 * 1024 * 1024 * 1024L,
        100 * 1024 * 1024 * 1024L,
        500 * 1024 * 1024 * 1024L
    ));

    /**
     * Five ascending choices from 10 GiB to 100 GiB, with the same int-then-long evaluation as the
     * used-bytes list.
     */
    private static final ImmutableList<Long> BYTES_FREE_THRESHOLDS = CollectionUtils.toImmutableList(Arrays.asList(
        10 * 1024 * 1024 * 1024L,
        20 * 1024 * 1024 * 1024L,
        30 * 1024 * 1024 * 1024L,
        50 * 1024 * 1024 * 1024L,
        100 * 1024 * 1024 * 1024L
    ));

    public static List<Long> getBytesUsedWarningThresholds() {
        return BYTES_USED_THRESHOLDS;
    }

    public static List<Long> getBytesFreeWarningThresholds() {
        return BYTES_FREE_THRESHOLDS;
    }

    /**
     * Defaults: a 10-day age with automatic purging, both warnings on at 500 MiB used and 10 GiB
     * free, and archiving off with no directory.
     */
    public SampleBaseConfig() {
        this(
            DEFAULT_PURGE_AGE,
            DEFAULT_PURGE_AUTOMATICALLY,
            DEFAULT_BYTES_USED_WARNING_THRESHOLD,
            true,
            DEFAULT_BYTES_FREE_WARNING_THRESHOLD,
            true,
            false,
            null
        );
    }

    public SampleBaseConfig(
        long purgeAge,
        boolean purgeAutomatically,
        long bytesUsedWarningThreshold,
        boolean enableBytesUsedWarning,
        long bytesFreeWarningThreshold,
        boolean enableBytesFreeWarning,
        boolean archiveOnPurge,
        String archiveDirectory
    ) {
        // Zero is accepted for the age and both thresholds; only negatives are rejected.
        // archiveDirectory is not checked here, so it may be null, unlike through
        // setArchiveDirectory.
        if (purgeAge < 0)
            throw new IllegalArgumentException("purgeAge is negative");
        if (bytesUsedWarningThreshold < 0)
            throw new IllegalArgumentException("bytesUsedWarningThreshold is negative");
        if (bytesFreeWarningThreshold < 0)
            throw new IllegalArgumentException("bytesFreeWarningThreshold is negative");

        this.purgeAge = purgeAge;
        this.purgeAutomatically = purgeAutomatically;
        this.bytesUsedWarningThreshold = bytesUsedWarningThreshold;
        this.enableBytesUsedWarning = enableBytesUsedWarning;
        this.bytesFreeWarningThreshold = bytesFreeWarningThreshold;
        this.enableBytesFreeWarning = enableBytesFreeWarning;
        this.archiveOnPurge = archiveOnPurge;
        this.archiveDirectory = archiveDirectory;
    }

    public long getPurgeAge() {
        return purgeAge;
    }

    public SampleBaseConfig setPurgeAge(long purgeAge) {
        if (purgeAge < 0)
            throw new IllegalArgumentException("purgeAge is negative");
        if (this.purgeAge == purgeAge)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public boolean isPurgeAutomatically() {
        return purgeAutomatically;
    }

    public SampleBaseConfig setPurgeAutomatically(boolean purgeAutomatically) {
        if (this.purgeAutomatically == purgeAutomatically)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public long getBytesUsedWarningThreshold() {
        return bytesUsedWarningThreshold;
    }

    public SampleBaseConfig setBytesUsedWarningThreshold(long bytesUsedWarningThreshold) {
        if (bytesUsedWarningThreshold < 0)
            throw new IllegalArgumentException("bytesUsedWarningThreshold is negative");
        if (this.bytesUsedWarningThreshold == bytesUsedWarningThreshold)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public boolean isEnableBytesUsedWarning() {
        return enableBytesUsedWarning;
    }

    public SampleBaseConfig setEnableBytesUsedWarning(boolean enableBytesUsedWarning) {
        if (this.enableBytesUsedWarning == enableBytesUsedWarning)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public long getBytesFreeWarningThreshold() {
        return bytesFreeWarningThreshold;
    }

    public SampleBaseConfig setBytesFreeWarningThreshold(long bytesFreeWarningThreshold) {
        if (bytesFreeWarningThreshold < 0)
            throw new IllegalArgumentException("bytesFreeWarningThreshold is negative");
        if (this.bytesFreeWarningThreshold == bytesFreeWarningThreshold)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public boolean isEnableBytesFreeWarning() {
        return enableBytesFreeWarning;
    }

    public SampleBaseConfig setEnableBytesFreeWarning(boolean enableBytesFreeWarning) {
        if (this.enableBytesFreeWarning == enableBytesFreeWarning)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public SampleBaseConfig setArchiveOnPurge(boolean archiveOnPurge) {
        if (this.archiveOnPurge == archiveOnPurge)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    /**
     * @throws IllegalArgumentException if archiveDirectory is null or empty
     */
    public SampleBaseConfig setArchiveDirectory(String archiveDirectory) {
        // Null or empty is rejected, so a directory set through this method cannot be cleared back
        // to null; only the constructors can produce a config without one.
        if (archiveDirectory == null || archiveDirectory.isEmpty())
            throw new IllegalArgumentException("invalid archiveDirectory");
        if (this.archiveDirectory == archiveDirectory)
            return this;
        return new SampleBaseConfig(
            purgeAge,
            purgeAutomatically,
            bytesUsedWarningThreshold,
            enableBytesUsedWarning,
            bytesFreeWarningThreshold,
            enableBytesFreeWarning,
            archiveOnPurge,
            archiveDirectory
        );
    }

    public boolean isArchiveOnPurge() { return archiveOnPurge; }

    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    @Override
    public String toString() {
        // Prints the purge and warning fields only; the archive flag and directory are not
        // included.
        return "SampleBaseConfig" +
            "[purgeAge=" + purgeAge +
            ",purgeAutomatically=" + purgeAutomatically +
            ",bytesUsedWarningThreshold=" + bytesUsedWarningThreshold +
            ",enableBytesUsedWarning=" + enableBytesUsedWarning +
            ",bytesFreeWarningThreshold=" + bytesFreeWarningThreshold +
            ",enableBytesFreeWarning=" + enableBytesFreeWarning +
            "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SampleBaseConfig)) {
            return false;
        }

        SampleBaseConfig sbc = (SampleBaseConfig)o;

        // Compares every field, including the directory through Guava's null-safe Objects.equal,
        // so two default-built configs are equal.
        return this.purgeAge == sbc.purgeAge &&
                this.purgeAutomatically == sbc.purgeAutomatically &&
                this.bytesUsedWarningThreshold == sbc.bytesUsedWarningThreshold &&
                this.enableBytesUsedWarning == sbc.enableBytesUsedWarning &&
                this.bytesFreeWarningThreshold == sbc.bytesFreeWarningThreshold &&
                this.enableBytesFreeWarning == sbc.enableBytesFreeWarning &&
                this.archiveOnPurge == sbc.archiveOnPurge &&
                Objects.equal(this.archiveDirectory, sbc.archiveDirectory);
    }

    @Override
    public int hashCode() {
        // Each long is cast to int, which keeps only its low 32 bits, and each true flag
        // contributes 1 to the XOR. Every field that equals compares is included, so equal configs
        // give equal hashes. Example: the default age 864,000,000 fits in int and passes
        // unchanged.
        return (int)purgeAge ^
                (purgeAutomatically ? 1 : 0) ^
                (int)bytesUsedWarningThreshold ^
                (enableBytesUsedWarning ? 1 : 0) ^
                (int)bytesFreeWarningThreshold ^
                (enableBytesFreeWarning ? 1 : 0) ^
                (archiveOnPurge ? 1 : 0) ^
                Objects.hashCode(archiveDirectory);
    }
}
