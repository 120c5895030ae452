/*
 * Builds a read-only text report of loaded sampling data, with an OVERALL section covering every
 * sample and a SELECTION section covering the selected sample range and threads. The constructor
 * takes the model's current state and registers a listener. On data, thread-selection or range
 * events, the listener refreshes that cached state, marks the text stale and calls checkForUpdate.
 * Rebuilding is deferred while the panel is hidden: showingChanged calls checkForUpdate once it
 * becomes visible. updateSummaryField then regenerates the whole text from the cached state, using
 * two static helpers for per-state thread maxima and section headers.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.debug.tools.profiler.ProfilerData;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.swing.ActivationPanel;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Displays a panel summarizing the loaded sampling data. */
class SummaryPanel extends ActivationPanel {

    /**
     * Used by header. Each side gets this many dashes minus half the title length (integer
     * division), e.g. "OVERALL" (7 chars) gets 30 - 3 = 27 dashes per side and "SELECTION" (9
     * chars) gets 30 - 4 = 26.
     */
    private static final int HEADER_WIDTH = 30;

    /** Thread states counted as live when calculating the number of live threads. */
    private static final Set<Thread.State> LIVE_THREAD_STATES =
            EnumSet.of(Thread.State.RUNNABLE, Thread.State.BLOCKED, Thread.State.WAITING, Thread.State.TIMED_WAITING);

    /**
     * Holds the generated report; its text is only replaced by updateSummaryField, never edited in
     * place.
     */
    private final JTextArea summaryField;
    /** Current ViewerModel state (updates as new ViewerModelEvents arrive). */
    private ViewerModelState state;
    /** Indicates the summary panel needs to be updated (see checkForUpdate). */
    private boolean needsUpdate = true;

    /** Creates a new {@link SummaryPanel} instance associated with the specified {@link ViewerModel}. */
    public SummaryPanel(ViewerModel model) {
        super(new BorderLayout());

        ValidationUtils.checkNull(model);
        state = model.getState();
        summaryField = new JTextArea();
        summaryField.setLineWrap(true);
        summaryField.setWrapStyleWord(true);
        summaryField.setEditable(false);
        summaryField.setBackground(getBackground());

        JScrollPane scrollPane = new JScrollPane(summaryField);
        add(BorderLayout.CENTER, scrollPane);

        // Other event types are ignored. For the three handled types the state is cached even when
        // hidden, so that a later showingChanged can rebuild from the newest state.
        model.addViewerModelListener(event -> {
            switch (event.getType()) {
                case PROFILER_DATA_CHANGED:
                case SELECTED_THREADS_CHANGED:
                case SELECTED_SAMPLE_RANGE_CHANGED:
                    state = model.getState();
                    needsUpdate = true;
                    checkForUpdate();
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    protected void showingChanged(boolean showing) {
        if (showing) {
            checkForUpdate();
        }
    }

    /** Regenerates summary text if necessary, based on the most recent viewer model state. */
    private void checkForUpdate() {
        // Both conditions are needed. Hidden panels do no work, and the flag is cleared only after
        // a rebuild, so several changes made while hidden collapse into one regeneration when
        // shown.
        if (isShowing() && needsUpdate) {
            updateSummaryField(state);
            needsUpdate = false;
        }
    }

    /** Regenerates summary text, based on the specified model state. */
    private void updateSummaryField(ViewerModelState state) {
        ValidationUtils.checkNull(state);
        ProfilerData data = state.getProfilerData();
        // With no profiler data loaded, the text area is simply cleared.
        if (data != null) {
            List<Sample> samples = data.getSamples();
            long sessionStartTime = data.getStartTimeMillis();
            // With an empty sample list, both ends fall back to the session start, giving a zero
            // time range and identical Start and End lines.
            long startMillis = samples.isEmpty() ? sessionStartTime : samples.get(0).getTimeMillis();
            long endMillis = samples.isEmpty() ? sessionStartTime : samples.get(samples.size() - 1).getTimeMillis();
            // Span divided by the number of gaps, using integer division. Samples at 0, 1000,
            // 2000, 3000 and 4100 ms give 4100 / 4 = 1025 ms. Fewer than two samples report 0
            // instead of dividing by zero.
            long averageSampleIntervalMillis = samples.size() < 2 ? 0L : (endMillis - startMillis) / (samples.size() - 1);
            // Samples with a null load are skipped. Each value is scaled by 100 for display as a
            // percentage, and if no sample has a value the empty OptionalDouble is printed as
            // "--".
            OptionalDouble maxSystemLoad = data.getSamples().stream().map(Sample::getSystemCpuLoad)
                    .filter(Objects::nonNull).mapToDouble(load -> 100 * load).max();
            OptionalDouble maxProcessLoad = data.getSamples().stream().map(Sample::getProcessCpuLoad)
                    .filter(Objects::nonNull).mapToDouble(load -> 100 * load).max();
            long threadCount = state.getThreadIds().size();
            long threadWithCpuCount = state.getThreadIdsWithCpu().size();
            // Rate from the cumulative counter's change between the first and last sample, per
            // second. A counter going from 10 to 40 over 6000 ms gives 1000 * 30 / 6000 = 5.0
            // threads/sec.
            double threadCreationRate = samples.size() < 2 ? 0.0 : 1000.0 * (samples.get(samples.size() - 1).getCreatedThreadCounter() - samples.get(0).getCreatedThreadCounter()) / (endMillis - startMillis);
            double threadDisposalRate = samples.size() < 2 ? 0.0 : 1000.0 * (samples.get(samples.size() - 1).getDisposedThreadCounter() - samples.get(0).getDisposedThreadCounter()) / (endMillis - startMillis);
            // These are peaks within a single sample, not unique threads across samples. "Live"
            // covers four states, so NEW and TERMINATED threads are never counted.
            int maxLiveThreads = getMaxThreadCountForStates(samples, LIVE_THREAD_STATES);
            int maxRunnableThreads = getMaxThreadCountForStates(samples, EnumSet.of(Thread.State.RUNNABLE));
            int maxBlockedThreads = getMaxThreadCountForStates(samples, EnumSet.of(Thread.State.BLOCKED));
            int maxWaitingThreads = getMaxThreadCountForStates(samples, EnumSet.of(Thread.State.WAITING, Thread.State.TIMED_WAITING));

            StringBuilder buf = new StringBuilder();
            buf.append(String.format("Data source: %s\n", data.getSource()));
            buf.append("\n");
            buf.append(header("OVERALL"));
            buf.append("\n");
            buf.append(String.format("Time range: %s\n", new TimeIntervalFormat().format(endMillis - startMillis)));
            // %tF prints the date and %<tT the time, %<tL the milliseconds and %<tz the zone
            // offset, all reusing the same argument via the < flag.
            buf.append(String.format("Start: %tF %<tT.%<tL (%<tz)\n", startMillis));
            buf.append(String.format("End: %tF %<tT.%<tL (%<tz)\n", endMillis));
            buf.append("\n");
            // The overall line lists the processor counts recorded on the data object, whereas the
            // selection line derives them from the selected samples.
            buf.append(String.format("CPU logical processors: %s\n", data.getProcessorCounts().stream().map(String::valueOf).collect(Collectors.joining(", "))));
            buf.append(String.format("Max system load: %s\n", maxSystemLoad.isPresent() ? String.format("%,.1f%%", maxSystemLoad.getAsDouble()) : "--" ));
            buf.append(String.format("Max process load: %s\n", maxProcessLoad.isPresent() ? String.format("%,.1f%%", maxProcessLoad.getAsDouble()) : "--" ));
            buf.append("\n");
            buf.append(String.format("Samples: %,d\n", samples.size()));
            buf.append(String.format("Avg. sample interval: %,d ms\n", averageSampleIntervalMillis));
            buf.append("\n");
            buf.append(String.format("Unique threads: %,d\n", threadCount));
            buf.append(String.format("  Unique active threads: %,d\n", threadWithCpuCount));
            buf.append(String.format("  Creation rate: %,.1f threads/sec\n", threadCreationRate));
            buf.append(String.format("  Disposal rate: %,.1f threads/sec\n", threadDisposalRate));
            buf.append("\n");
            buf.append(String.format("Max live threads: %,d\n", maxLiveThreads));
            buf.append(String.format("  Max runnable threads: %,d\n", maxRunnableThreads));
            buf.append(String.format("  Max blocked threads: %,d\n", maxBlockedThreads));
            buf.append(String.format("  Max waiting threads: %,d\n", maxWaitingThreads));
            buf.append("\n");

            // The start and end indices are both inclusive positions in the sample list. The start
            // and end times come from the state, not from the samples' own timestamps.
            int selectedStartIndex = state.getSelectedSampleStartIndex();
            int selectedEndIndex = state.getSelectedSampleEndIndex();
            long selectedStartMillis = state.getSelectedStartTimeMillis();
            long selectedEndMillis = state.getSelectedEndTimeMillis();

            // The +1 turns the inclusive end index into subList's exclusive bound. Indices outside
            // the sample list make subList throw.
            List<Sample> selectedSamples = samples.subList(selectedStartIndex, selectedEndIndex + 1);
            OptionalDouble selectedMaxSystemLoad = selectedSamples.stream().map(Sample::getSystemCpuLoad)
                    .filter(Objects::nonNull).mapToDouble(load -> 100 * load).max();
            OptionalDouble selectedMaxProcessLoad = selectedSamples.stream().map(Sample::getProcessCpuLoad)
                    .filter(Objects::nonNull).mapToDouble(load -> 100 * load).max();
            // Same gaps-based average as the overall figure, but the span uses the state's
            // selected times.
            long selectedAverageSampleIntervalMillis = selectedSamples.size() < 2 ? 0L : (selectedEndMillis - selectedStartMillis) / (selectedSamples.size() - 1);
            // These counts respect the thread selection, while the max-thread figures below count
            // every thread in the selected samples.
            long selectedThreadCount = state.getSelectedThreadIdsInSelectedSamples().size();
            long selectedThreadWithCpuCount = state.getSelectedThreadIdsWithCpuInSelectedSamples().size();
            double selectedThreadCreationRate = selectedSamples.size() < 2 ? 0.0 : 1000.0 * (selectedSamples.get(selectedSamples.size() - 1).getCreatedThreadCounter() - selectedSamples.get(0).getCreatedThreadCounter()) / (selectedEndMillis - selectedStartMillis);
            double selectedThreadDisposalRate = selectedSamples.size() < 2 ? 0.0 : 1000.0 * (selectedSamples.get(selectedSamples.size() - 1).getDisposedThreadCounter() - selectedSamples.get(0).getDisposedThreadCounter()) / (selectedEndMillis - selectedStartMillis);
            int selectedMaxLiveThreads = getMaxThreadCountForStates(selectedSamples, LIVE_THREAD_STATES);
            int selectedMaxRunnableThreads = getMaxThreadCountForStates(selectedSamples, EnumSet.of(Thread.State.RUNNABLE));
            int selectedMaxBlockedThreads = getMaxThreadCountForStates(selectedSamples, EnumSet.of(Thread.State.BLOCKED));
            int selectedMaxWaitingThreads = getMaxThreadCountForStates(selectedSamples, EnumSet.of(Thread.State.WAITING, Thread.State.TIMED_WAITING));

            buf.append(header("SELECTION"));
            buf.append("\n");
            buf.append(String.format("Time range: %s\n", new TimeIntervalFormat().format(selectedEndMillis - selectedStartMillis)));
            buf.append(String.format("Start: %tF %<tT.%<tL (%<tz)\n", selectedStartMillis));
            buf.append(String.format("End: %tF %<tT.%<tL (%<tz)\n", selectedEndMillis));
            buf.append("\n");
            // distinct keeps first-seen order, so a change in processor count shows as, e.g., "8,
            // 16".
            buf.append(String.format("CPU logical processors: %s\n", selectedSamples.stream().map(Sample::getProcessorCount).map(String::valueOf).distinct().collect(Collectors.joining(", "))));
            buf.append(String.format("Max system load: %s\n", selectedMaxSystemLoad.isPresent() ? String.format("%,.1f%%", selectedMaxSystemLoad.getAsDouble()) : "--" ));
            buf.append(String.format("Max process load: %s\n", selectedMaxProcessLoad.isPresent() ? String.format("%,.1f%%", selectedMaxProcessLoad.getAsDouble()) : "--" ));
            buf.append("\n");
            buf.append(String.format("Samples: %,d\n", selectedSamples.size()));
            buf.append(String.format("Avg. sample interval: %,d ms\n", selectedAverageSampleIntervalMillis));
            buf.append("\n");
            buf.append(String.format("Unique threads: %,d\n", selectedThreadCount));
            buf.append(String.format("  Unique active threads: %,d\n", selectedThreadWithCpuCount));
            buf.append(String.format("  Creation rate: %,.1f threads/sec\n", selectedThreadCreationRate));
            buf.append(String.format("  Disposal rate: %,.1f threads/sec\n", selectedThreadDisposalRate));
            buf.append("\n");
            buf.append(String.format("Max live threads: %,d\n", selectedMaxLiveThreads));
            buf.append(String.format("  Max runnable threads: %,d\n", selectedMaxRunnableThreads));
            buf.append(String.format("  Max blocked threads: %,d\n", selectedMaxBlockedThreads));
            buf.append(String.format("  Max waiting threads: %,d\n", selectedMaxWaitingThreads));
            buf.append("\n");
            // The whole text is replaced on each rebuild.
            summaryField.setText(buf.toString());
        } else {
            summaryField.setText("");
        }
    }

    /**
     * For each sample, counts the threads whose state is in the given set and returns the largest
     * such count, or 0 when the list is empty. Each per-sample count is narrowed from long to int.
     */
    private static int getMaxThreadCountForStates(List<Sample> samples, Set<Thread.State> states) {
        ValidationUtils.checkNull(samples);
        ValidationUtils.checkNull(states);

        return samples.stream().map(Sample::getThreadInfos).mapToInt(threads -> (int)threads.stream()
                .filter(thread -> states.contains(thread.getThreadState()))
                .count()).max().orElse(0);
    }

    private static String header(String text) {
        ValidationUtils.checkNull(text);
        int lineLength = HEADER_WIDTH - text.length() / 2;
        String line = StringUtils.repeat("-", lineLength);
        // The trailing newline ends the header line, and callers append another to leave a blank
        // line after it.
        return String.format("%s %s %s\n", line, text, line);
    }
}
