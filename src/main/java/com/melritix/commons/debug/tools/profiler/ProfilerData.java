package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.time.ZoneId;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Profiler data in a convenient object format.
 */
@Immutable
public final class ProfilerData {

    private final String source;
    private final long startTimeMillis;
    private final ZoneId zoneId;
    /**
     * One entry per processor count seen, for example [8] for a steady session or [8, 16] after
     * the count changed.
     */
    private final ImmutableList<Integer> processorCounts;
    private final ImmutableList<Sample> samples;

    /**
     * Constructor
     * @param source string that contains a human-readable string of the data source (like the file it came from or comment about a memory buffer)
     * @param startTimeMillis when the profiler session started
     * @param zoneId timezone of the node running the profiler
     * @param processorCounts the list of processor counts detected from the samples (has 1 element unless a change happens in the processor count)
     * @param samples the list of profiler samples
     */
    public ProfilerData(String source,
                        long startTimeMillis,
                        ZoneId zoneId,
                        List<Integer> processorCounts,
                        List<Sample> samples) {
        // zoneId is not checked and may be null; the other references must be non-null.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(samples);
        ValidationUtils.checkNull(processorCounts);

        this.source = source;
        this.startTimeMillis = startTimeMillis;
        this.zoneId = zoneId;
        // Held as immutable lists so the getters can hand them out directly.
        this.processorCounts = CollectionUtils.toImmutableList(processorCounts);
        this.samples = CollectionUtils.toImmutableList(samples);
    }

    /**
     * Human-readable string indicating where the events came from (like a filename if the events came from a file).
     */
    public String getSource() {
        return source;
    }

    /**
     * The profiler session start time.
     */
    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    /**
     * Timezone that the profiler session was collected in.
     */
    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * List of the observed processor counts.
     * <br/>
     * Unless the profiler session has a change in the system processor count
     * (ie: a VM was migrated to a different host), this list will have
     * a single element in it.
     */
    public List<Integer> getProcessorCounts() {
        return processorCounts;
    }

    /**
     * List of the collected samples (immutable).
     */
    public List<Sample> getSamples() {
        return samples;
    }
}
