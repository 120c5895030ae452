/*
 * Builds a call tree of CPU time or wall time from the selected profiler samples and shows it in a
 * two-column tree table, with the stack frame or thread name on the left and a bar for the metric
 * on the right. Model events and the bottom controls only store options and set needsUpdate, and
 * checkForUpdate rebuilds the whole tree only while the panel is showing. A rebuild goes through
 * makeCpuTrees, which filters each sample's thread entries, reshapes each stack trace and pushes
 * its nanoseconds down a path of CpuRow nodes through the recursive updateTree. All rows of one
 * build share a CpuRowContext that holds the total and the maximum nanoseconds used for
 * percentages.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.debug.tools.profiler.ThreadInfo;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.swing.ActivationPanel;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CpuTreePanel extends ActivationPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /////////////
    // Statics //
    /////////////

    private static final Matcher CLASS_NAME_MATCHER = Pattern.compile("(.*)\\.(?:[\\w$]+|<init>)\\([^)]+\\)$").matcher("");

    private static final Metric DEFAULT_METRIC = Metric.ELAPSED_CPU;
    private static final MetricScale DEFAULT_METRIC_SCALE = MetricScale.ALL_CORES;
    private static final Decomposition DEFAULT_DECOMPOSITION = Decomposition.TOP_DOWN;
    private static final ThreadStateFilter DEFAULT_THREAD_STATE_FILTER = ThreadStateFilter.ALL;
    private static final boolean DEFAULT_AGGREGATE_THREADS = false;
    private static final boolean DEFAULT_GROUP_BY_CLASS = false;
    private static final boolean DEFAULT_HIDE_LAMBDAS = false;

    /**
     * Gates the tree expansion listener installed in the constructor.
     */
    private static final boolean AUTO_EXPAND_SINGLE_CHILD_NODES = true;

    //////////
    // Data //
    //////////

    private final TreeTable treeTable;

    /**
     * Snapshot of the model, replaced on each relevant model event; the option fields below are
     * passed to makeCpuTrees on every rebuild.
     */
    private ViewerModelState state;
    private Metric metric = DEFAULT_METRIC;
    private MetricScale metricScale = DEFAULT_METRIC_SCALE;
    private Decomposition decomposition = DEFAULT_DECOMPOSITION;
    private ThreadStateFilter threadStateFilter = DEFAULT_THREAD_STATE_FILTER;
    private boolean aggregateThreads = DEFAULT_AGGREGATE_THREADS;
    private boolean groupByClass = DEFAULT_GROUP_BY_CLASS;
    private boolean hideLambdas = DEFAULT_HIDE_LAMBDAS;
    /**
     * Starts true so the first time the panel shows it builds a tree; set by every option or model
     * change and cleared only after a rebuild.
     */
    private boolean needsUpdate = true;

    ///////////////////
    // Initializers //
    ///////////////////

    public CpuTreePanel(ViewerModel model) {
        // One growing column; the first row grows to hold the scroll pane, and the controls sit
        // below it.
        super(new MigLayout("fill", "[grow]", "[grow][]"));

        ValidationUtils.checkNull(model);

        state = model.getState();

        treeTable = new CpuTreeTable();
        treeTable.getTableHeader().setReorderingAllowed(false);
        treeTable.setShowsRootHandles(true);
        treeTable.setShowGrid(false);
        treeTable.setColumnAutoResizable(true);
        treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selection mode is single, but row selection is switched off, so rows are not
        // highlighted.
        treeTable.setRowSelectionAllowed(false);

        // When a row with exactly one child row is expanded, that child is expanded too; because
        // expanding it fires treeExpanded again, expansion runs down a chain of single-child rows
        // until it reaches a row with zero or several children.
        if (AUTO_EXPAND_SINGLE_CHILD_NODES)
            treeTable.addTreeExpansionListener(new TreeExpansionListener() {
                @Override
                public void treeExpanded(TreeExpansionEvent event) {
                    Object lastComponent = event.getPath().getLastPathComponent();
                    if (lastComponent instanceof ExpandableRow) {
                        ExpandableRow row = (ExpandableRow) lastComponent;
                        if (row.getChildrenCount()==1) {
                            Object child = row.getChildAt(0);
                            if (child instanceof ExpandableRow) {
                                ExpandableRow childRow = (ExpandableRow) child;
                                if (!childRow.isExpanded()) {
                                    int rowIndex = treeTable.getRowIndex(childRow);
                                    treeTable.expandRow(rowIndex, true);
                                }
                            }
                        }
                    }
                }

                @Override
                public void treeCollapsed(TreeExpansionEvent event) {}
            });

        JScrollPane scrollPane = new JScrollPane(treeTable);

        // Only these three event types re-read the state; when the panel is hidden the rebuild
        // waits until showingChanged.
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

        /*
         * Controls at the bottom of the panel
         */

        JComponent metricCombo = createCombobox(
            "Metric: ",
            Arrays.asList(Metric.values()),
            DEFAULT_METRIC,
            metric -> {
                // Every control handler follows the same steps: store the new option, mark the
                // tree stale, and rebuild only if the panel is visible.
                this.metric = metric;
                needsUpdate = true;
                checkForUpdate();
            });

        JComponent metricScaleCombo = createCombobox(
            "Scale: ",
            Arrays.asList(MetricScale.values()),
            DEFAULT_METRIC_SCALE,
            metricScale -> {
                this.metricScale = metricScale;
                needsUpdate = true;
                checkForUpdate();
            });

        JComponent decompositionCombo = createCombobox(
            "Decomposition: ",
            Arrays.asList(Decomposition.values()),
            DEFAULT_DECOMPOSITION,
            decomposition -> {
                this.decomposition = decomposition;
                needsUpdate = true;
                checkForUpdate();
            });

        JComponent threadStateFilterCombo = createCombobox(
            "Thread states: ",
            Arrays.asList(ThreadStateFilter.values()),
            DEFAULT_THREAD_STATE_FILTER,
            threadStateFilter -> {
                this.threadStateFilter = threadStateFilter;
                needsUpdate = true;
                checkForUpdate();
            });

        JCheckBox aggregateThreadsCheck = createCheckbox(
            "Aggregate threads",
            aggregateThreads,
            aggregate -> {
                aggregateThreads = aggregate;
                needsUpdate = true;
                checkForUpdate();
            });

        JCheckBox groupByClassCheck = createCheckbox(
            "Group by class",
            groupByClass,
            group -> {
                groupByClass = group;
                needsUpdate = true;
                checkForUpdate();
            });

        JCheckBox hideLambdasCheck = createCheckbox(
            "Hide lambdas",
            hideLambdas,
            hide -> {
                hideLambdas = hide;
                needsUpdate = true;
                checkForUpdate();
            });

        // The scroll pane fills the first row, the four combo boxes share the next row, and the
        // three checkboxes share the one after.
        add("grow, wrap", scrollPane);
        add("split 4", metricCombo);
        add("", metricScaleCombo);
        add("", decompositionCombo);
        add("wrap", threadStateFilterCombo);
        add("split 3", aggregateThreadsCheck);
        add("", groupByClassCheck);
        add("", hideLambdasCheck);
    }

    ////////////
    // Events //
    ////////////

    @Override
    protected void showingChanged(boolean showing) {
        // Applies any change that arrived while the panel was hidden.
        if (showing)
            checkForUpdate();
    }

    //////////
    // Code //
    //////////

    private void checkForUpdate() {
        // needsUpdate is cleared only after updateTree returns, so if a rebuild throws, the flag
        // stays set and the next check tries again.
        if (isShowing() && needsUpdate) {
            updateTree(state);
            needsUpdate = false;
        }
    }

    private void updateTree(ViewerModelState state) {
        ValidationUtils.checkNull(state);

        // A new model is built on every rebuild, from the current state and the current values of
        // all view options.
        treeTable.setModel(new CpuTreeTableModel(makeCpuTrees(
            state,
            metric,
            metricScale,
            decomposition,
            threadStateFilter,
            aggregateThreads,
            groupByClass,
            hideLambdas)));
        // Sorts on the metric column, index 1.
        treeTable.sortColumn(1, true, false);

        TableColumnModel columnModel = treeTable.getColumnModel();
        // Swing's JTable recreates its columns on setModel by default, so the width is set again
        // after each rebuild.
        columnModel.getColumn(0).setPreferredWidth(600);
    }

    /**
     * Returns the top-level rows: one per selected thread, or, when threads are aggregated, the
     * first frames of the transformed paths. Returns an empty list when there are fewer than two
     * samples, since the time span needs a first and a last timestamp.
     */
    private static List<CpuRow> makeCpuTrees(
            ViewerModelState state,
            Metric metric,
            MetricScale metricScale,
            Decomposition decomposition,
            ThreadStateFilter threadStateFilter,
            boolean aggregateThreads,
            boolean groupByClass,
            boolean hideLambdas) {
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(metric);
        ValidationUtils.checkNull(decomposition);
        ValidationUtils.checkNull(threadStateFilter);

        boolean topDown = decomposition == Decomposition.TOP_DOWN;

        Map<Long, String> threadNamesMap = new HashMap<>();
        Set<Long> selectedThreadIds = state.getSelectedThreadIds();

        List<Sample> samples = state.getSelectedSamples();
        CpuRow root = null;
        if (samples.size() >= 2) {
            long startMillis = samples.get(0).getTimeMillis();
            long endMillis = samples.get(samples.size() - 1).getTimeMillis();
            // The processor count comes from the first sample only.
            int processorCount = samples.get(0).getProcessorCount();
            long totalTimeNanos;
            switch (metricScale) {
            case ALL_CORES:
                // For a 2000 ms span on 8 processors this gives 2000 * 1000000 * 8 = 16000000000
                // ns; the difference is a long, so the product is computed in long arithmetic.
                totalTimeNanos = (endMillis - startMillis) * 1000000 * processorCount;
                break;
            case SINGLE_CORE:
                totalTimeNanos = (endMillis - startMillis) * 1000000;
                break;
            default:
                throw new RuntimeException("unhandled metric scale: " + metricScale);
            }

            CpuRowContext context = new CpuRowContext(totalTimeNanos);
            // The root is never displayed; only its children are returned.
            root = new CpuRow(context, "", false);

            for (Sample sample : samples) {
                // For ELAPSED_TIME every accepted thread in this sample is charged the same
                // wall-clock interval.
                long elapsedSampleTimeNanos = sample.getElapsedSampleTimeMillis() * 1000000L;
                for (ThreadInfo threadInfo : sample.getThreadInfos()) {
                    // A thread entry counts only if it passes the state filter, is among the
                    // selected threads and has a positive time.
                    if (threadStateFilter.accept(threadInfo.getThreadState())) {
                        Long threadId = threadInfo.getThreadId();
                        if (selectedThreadIds.contains(threadId)) {
                            Long threadTimeNanos;
                            switch (metric) {
                            case ELAPSED_CPU:
                                threadTimeNanos = threadInfo.getElapsedCpuNanos();
                                break;
                            case ELAPSED_TIME:
                                threadTimeNanos = elapsedSampleTimeNanos;
                                break;
                            default:
                                throw new RuntimeException("unhandled metric: " + metric);
                            }
                            // Null or non-positive times are skipped, so a thread that used no CPU
                            // since the prior sample adds nothing and creates no rows.
                            if (threadTimeNanos != null && threadTimeNanos > 0) {
                                // The first name seen for a thread id fixes its row key, for
                                // example "[42] worker", so a thread that is later renamed stays
                                // in one row.
                                String threadName = threadNamesMap.computeIfAbsent(threadId, tid -> threadInfo.getName());

                                // With aggregation the frames go straight under the root, which
                                // merges all threads into one tree.
                                CpuRow row = aggregateThreads ?
                                    root :
                                    root.getOrCreateChild(
                                        String.format("[%s] %s", threadId, threadName),
                                        true);

                                List<String> path = threadInfo.getStackTrace();
                                if (hideLambdas) {
                                    path = path
                                        .stream()
                                        .filter(s -> !isLambdaStackFrame(s))
                                        .collect(Collectors.toList());
                                }

                                // Grouping runs after lambda filtering, so a removed lambda frame
                                // cannot split a run of frames from one class.
                                if (groupByClass)
                                    path = convertStackFramesToClasses(path);

                                // The trace is copied before reversing so the sample's own list is
                                // not changed; reversal makes top-down and bottom-up trees start
                                // from opposite ends of the trace.
                                if (topDown) {
                                    path = new ArrayList<>(path);
                                    Collections.reverse(path);
                                }

                                // The current thread name is passed, so per-row tooltips count
                                // renamed threads under each of their names.
                                updateTree(
                                    row,
                                    path,
                                    threadInfo.getName(),
                                    threadTimeNanos,
                                    topDown);
                            }
                        }
                    }
                }
            }

            // The maximum is taken over the top-level rows after all time has been added; it stays
            // 0 when there are none, which makes the percent-of-max getters return null.
            context.setMaxCpuNanos(root.children.values().stream().mapToLong(CpuRow::getCpuNanos).max().orElse(0));
        }

        // root is null only when fewer than two samples were selected.
        return root != null ? new ArrayList<>(root.children.values()) : Collections.emptyList();
    }

    private static boolean isLambdaStackFrame(String stackFrame) {
        ValidationUtils.checkNull(stackFrame);
        // Matches either substring anywhere in the frame text.
        return stackFrame.contains("$$Lambda$") || stackFrame.contains(".lambda$");
    }

    /**
     * Replaces each frame with its class and collapses consecutive frames of the same class;
     * frames the pattern does not match are kept whole. For example, B.x, B.y, C.z gives B, C,
     * while B, C, B keeps all three. An empty list is returned unchanged.
     */
    private static List<String> convertStackFramesToClasses(List<String> stackFrames) {
        ValidationUtils.checkNull(stackFrames);

        if (stackFrames.isEmpty())
            return stackFrames;

        String lastClass = null;
        ImmutableListBuilder<String> classes = new ImmutableListBuilder<>();

        for (String stackFrame: stackFrames) {
            String clazz = CLASS_NAME_MATCHER.reset(stackFrame).matches() ?
                CLASS_NAME_MATCHER.group(1) :
                stackFrame;
            if (!clazz.equals(lastClass)) {
                lastClass = clazz;
                classes.add(clazz);
            }
        }

        return classes.freeze();
    }

    /**
     * Adds the time to the given row and to every node along the path below it, creating nodes as
     * needed; recursion depth equals the path length. Self time goes only to the node where the
     * path ends, and since callers pass topDown here, bottom-up trees record no self time.
     */
    private static void updateTree(CpuRow root, List<String> path, String threadName, long cpuNanos, boolean addSelfTimeToLeaf) {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkNull(threadName);

        // Self time is recorded only at the last node of the path.
        boolean selfTime = addSelfTimeToLeaf && path.isEmpty();

        root.addCpuNanos(threadName, cpuNanos, selfTime);

        if (!path.isEmpty()) {
            CpuRow child = root.getOrCreateChild(path.get(0), false);

            updateTree(
                child,
                path.subList(1, path.size()),
                threadName,
                cpuNanos,
                addSelfTimeToLeaf);
        }
    }

    /**
     * The listener tracks its own selected flag so onChange runs only on a real change of value,
     * and any exception from the handler is logged instead of reaching the Swing event thread.
     */
    private static JCheckBox createCheckbox(String label, boolean initialValue, Consumer<Boolean> onChange) {
        ValidationUtils.checkNull(label);
        ValidationUtils.checkNull(onChange);

        JCheckBox checkbox = new JCheckBox(label, initialValue);
        checkbox.addItemListener(new ItemListener() {
            private boolean selected = initialValue;

            @Override
            public void itemStateChanged(ItemEvent event) {
                try {
                    switch (event.getStateChange()) {
                        case ItemEvent.SELECTED:
                            if (!selected) {
                                // The assignment updates the flag and passes the new value in one
                                // step.
                                onChange.accept(selected = true);
                            }
                            break;
                        case ItemEvent.DESELECTED:
                            if (selected) {
                                onChange.accept(selected = false);
                            }
                            break;
                    }
                } catch (Exception e) {
                    LOGGER.error("exception in handler", e);
                }
            }
        });

        return checkbox;
    }

    /**
     * Returns a panel with the label on the left and the combo box filling the rest, rendered
     * through Labeled display names.
     */
    private static <T> JComponent createCombobox(String label, Collection<T> values, T initialValue, Consumer<T> onChange) {
        ValidationUtils.checkNull(label);
        ValidationUtils.checkEmptyCollection(values);
        ValidationUtils.checkNull(initialValue);
        ValidationUtils.checkNull(onChange);

        // The initial value must be one of the choices, or the combo box would start on an item it
        // cannot show as selected.
        if (!values.contains(initialValue))
            throw new IllegalArgumentException("values does not contain initial value: " + initialValue);

        JComboBox<T> combobox = new JComboBox<>(new Vector<>(values));
        combobox.setRenderer(Renderers.getLabeledListCellRenderer());
        // The selection is set before the listener is added, so the initial value does not fire
        // onChange.
        combobox.setSelectedItem(initialValue);
        combobox.addItemListener(new ItemListener() {
            private T selected = initialValue;

            @Override
            public void itemStateChanged(ItemEvent e) {
                // DESELECTED events are ignored, and reselecting the current value does nothing
                // because of the equality check.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    T selected = (T) e.getItem();
                    if (!Objects.equals(this.selected, selected)) {
                        this.selected = selected;
                        onChange.accept((T) e.getItem());
                    }
                }
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add("West", new JLabel(label));
        panel.add("Center", combobox);

        return panel;
    }

    /////////////////////
    // Inner Classes //
    /////////////////////

    private static class CpuTreeTable extends TreeTable {
        /**
         * One bar renderer is shared by all cells of the metric column.
         */
        private final TableCellRenderer barRenderer = new CpuBarTableCellRenderer();

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            switch (column) {
            case CpuTreeTableModel.STACK_TRACE_COLUMN_INDEX:
                // A new tooltip renderer wraps the default renderer on each call, taking the
                // tooltip and the label from the row object.
                return new TooltipTableCellRenderer(
                    super.getCellRenderer(row, column),
                    value -> value instanceof CpuRow ? ((CpuRow) value).getTooltipText() : null,
                    value -> value instanceof CpuRow ? ((CpuRow) value).getLabel() : "");
            case CpuTreeTableModel.METRIC_COLUMN_INDEX:
                return barRenderer;
            default:
                return super.getCellRenderer(row, column);
            }
        }
    }

    /**
     * Not static because the metric column header reads the panel's current metric; a metric
     * change always rebuilds the model, so the header follows it.
     */
    private class CpuTreeTableModel extends TreeTableModel<CpuRow> {
        public static final int STACK_TRACE_COLUMN_INDEX = 0;
        public static final int METRIC_COLUMN_INDEX = 1;

        public CpuTreeTableModel(List<CpuRow> rows) {
            super(rows);
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
            case STACK_TRACE_COLUMN_INDEX:
                return "Thread stack trace";
            case METRIC_COLUMN_INDEX:
                return CpuTreePanel.this.metric.getDisplayName();
            default:
                return "";
            }
        }
    }

    /**
     * Shared by all rows of one build: the total is fixed when it is created, and the maximum is
     * set once the tree is complete.
     */
    private static class CpuRowContext {
        private final long totalCpuNanos;
        private long maxCpuNanos;

        public CpuRowContext(long totalCpuNanos) {
            this.totalCpuNanos = totalCpuNanos;
        }

        public long getTotalCpuNanos() {
            return totalCpuNanos;
        }

        public void setMaxCpuNanos(long maxCpuNanos) {
            this.maxCpuNanos = maxCpuNanos;
        }

        public long getMaxCpuNanos() {
            return maxCpuNanos;
        }
    }

    /**
     * A tree node whose cpuNanos is all time passing through it, selfCpuNanos is time whose path
     * ended at it, and threadCpuMap splits that time by thread name. Children are looked up by
     * name, and the label and tooltip are cached until the next add.
     */
    private static class CpuRow extends DefaultExpandableRow implements HasCpu, Comparable<CpuRow> {
        private final CpuRowContext context;
        private final Map<String, CpuRow> children = new HashMap<>();
        private final String name;
        private final boolean labelUsingThreadName;
        private long cpuNanos;
        private long selfCpuNanos;
        private final Map<String, MutableLong> threadCpuMap = new HashMap<>();
        private ImmutableSingleton<String> threadNameHolder;
        private ImmutableSingleton<String> tooltipTextHolder;

        public CpuRow(CpuRowContext context, String name, boolean labelUsingThreadName) {
            ValidationUtils.checkNull(context);
            ValidationUtils.checkNull(name);

            this.context = context;
            this.name = name;
            this.labelUsingThreadName = labelUsingThreadName;
        }

        public String getLabel() {
            // Thread rows are labelled by the thread name that contributed the most time; an empty
            // string stands in for a missing name.
            String name = labelUsingThreadName ? getThreadName() : this.name;
            return name != null ? name : "";
        }

        /**
         * Picks the name with the largest total; ties fall to the map's iteration order, and the
         * result is null when no time was added.
         */
        public String getThreadName() {
            if (threadNameHolder == null)
                threadNameHolder = new ImmutableSingleton<>(
                    threadCpuMap.entrySet().stream()
                        .sorted(Comparator.comparing(entry -> entry.getValue().get(), Comparator.reverseOrder()))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null));

            return threadNameHolder.get();
        }

        public long getCpuNanos() {
            return cpuNanos;
        }

        public void addCpuNanos(String threadName, long cpuNanos, boolean selfTime) {
            ValidationUtils.checkNull(threadName);

            this.cpuNanos += cpuNanos;

            if (selfTime) {
                selfCpuNanos += cpuNanos;
            }

            // Time is split by thread name, not by thread id.
            threadCpuMap.computeIfAbsent(threadName, name -> new MutableLong()).add(cpuNanos);

            // Any added time can change the dominant name and the tooltip percentages, so both
            // caches are cleared.
            threadNameHolder = null;
            tooltipTextHolder = null;
        }

        public CpuRow getOrCreateChild(String name, boolean labelUsingThreadName) {
            ValidationUtils.checkNull(name);

            CpuRow child = children.get(name);

            if (child == null) {
                // The child goes into both the lookup map and the row's own child list; both must
                // stay in step for lookups and display to agree.
                children.put(name, child = new CpuRow(context, name, labelUsingThreadName));
                addChild(child);
            }

            return child;
        }

        @Override
        public Object getValueAt(int column) {
            switch (column) {
            case CpuTreeTableModel.STACK_TRACE_COLUMN_INDEX:
                // Both columns return the row itself; the renderers pick out the label, the
                // tooltip or the bar values.
                return this;
            case CpuTreeTableModel.METRIC_COLUMN_INDEX:
                return this;
            default:
                return null;
            }
        }

        public String getTooltipText() {
            if (tooltipTextHolder == null) {
                // Each add goes to both cpuNanos and threadCpuMap, so this sum equals the row's
                // total. For threads with 300 and 100 ns the lines read "A (75.0%)" and "B
                // (25.0%)".
                long cpuTotal = threadCpuMap.values().stream().mapToLong(MutableLong::get).sum();

                tooltipTextHolder = new ImmutableSingleton<>(
                    threadCpuMap.entrySet().stream()
                        .sorted(Comparator.comparing(entry -> entry.getValue().get(), Comparator.reverseOrder()))
                        .map(entry -> String.format("%s (%.1f%%)", entry.getKey(), 100.0 * entry.getValue().get() / cpuTotal))
                        .collect(Collectors.joining(
                            "<br />",
                            "<html>Thread names:<br />",
                            "</html>")));
            }
            return tooltipTextHolder.get();
        }

        @Override
        public Double getPercentOfTotalCpu() {
            // Returns a fraction, not a percentage, for example 0.25 for a quarter; null when the
            // total is zero, as when the first and last samples share a timestamp.
            return context.getTotalCpuNanos() > 0 ? (double) cpuNanos / context.getTotalCpuNanos() : null;
        }

        @Override
        public Double getPercentOfMaxCpu() {
            // Relative to the largest top-level row, so that row's bar is 1.0.
            return context.getMaxCpuNanos() > 0 ? (double) cpuNanos / context.getMaxCpuNanos() : null;
        }

        @Override
        public Double getSelfPercentOfMaxCpu() {
            // Only the time whose paths ended at this row, measured against the same maximum.
            return context.getMaxCpuNanos() > 0 ? (double) selfCpuNanos / context.getMaxCpuNanos() : null;
        }

        @Override
        public int compareTo(CpuRow o) {
            // Orders rows by total time; the longs are widened to double for the comparison.
            return Double.compare(cpuNanos, o.cpuNanos);
        }
    }

    /**
     * Chooses whether stack traces are reversed before building the tree and whether leaf nodes
     * record self time.
     */
    private enum Decomposition implements Labeled {
        TOP_DOWN("Top Down"),
        BOTTOM_UP("Bottom Up")

        ;

        private final String displayName;

        Decomposition(String displayName) {
            ValidationUtils.checkNull(displayName);

            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Chooses between each thread's own CPU nanoseconds and the sample's wall-clock interval.
     */
    private enum Metric implements Labeled {
        ELAPSED_CPU("Elapsed CPU"),
        ELAPSED_TIME("Elapsed Time")

        ;

        private final String displayName;

        Metric(String displayName) {
            ValidationUtils.checkNull(displayName);

            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Chooses whether the total time used for percent-of-total is multiplied by the processor
     * count.
     */
    private enum MetricScale implements Labeled {
        SINGLE_CORE("Single core"),
        ALL_CORES("All cores")

        ;

        private final String displayName;

        MetricScale(String displayName) {
            ValidationUtils.checkNull(displayName);

            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private enum ThreadStateFilter implements Labeled {
        /**
         * ALL overrides accept to pass every state, including null, and is built with an empty
         * state set; each other constant accepts only the states in its set.
         */
        ALL("All") {
            @Override
            public boolean accept(Thread.State threadState) {
                return true;
            }
        },
        RUNNABLE("Runnable", Thread.State.RUNNABLE),
        /**
         * TIMED_WAITING is counted with WAITING in both this filter and WAITING.
         */
        BLOCKED_WAITING("Blocked/Waiting", Thread.State.BLOCKED, Thread.State.WAITING, Thread.State.TIMED_WAITING),
        BLOCKED("Blocked", Thread.State.BLOCKED),
        WAITING("Waiting", Thread.State.WAITING, Thread.State.TIMED_WAITING)

        ;

        private final String displayName;
        private final ImmutableSet<Thread.State> threadStates;

        ThreadStateFilter(String displayName, Thread.State ... threadStates) {
            // The varargs become a set here, and the other constructor converts the set again.
            this(displayName, CollectionUtils.toImmutableSet(threadStates));
        }

        ThreadStateFilter(String displayName, Set<Thread.State> threadStates) {
            ValidationUtils.checkNull(displayName);
            ValidationUtils.checkNull(threadStates);

            this.displayName = displayName;
            this.threadStates = CollectionUtils.toImmutableSet(threadStates);
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public boolean accept(Thread.State threadState) {
            // States outside the set, including null, are rejected.
            return threadStates.contains(threadState);
        }
    }
}
