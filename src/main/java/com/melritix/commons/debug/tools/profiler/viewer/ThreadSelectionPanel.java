package com.melritix.commons.debug.tools.profiler.viewer;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.JideTable;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.debug.tools.profiler.ThreadInfo;
import com.melritix.commons.lang.MutableBoolean;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.table.TableStringConverter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JPanel containing controls for selecting threads to include in the graphs
 * and stats shown by the profiler viewer.
 * 
 */
class ThreadSelectionPanel extends JPanel
{
	private static final Logger LOGGER = LogManager.getLogger();

	public ThreadSelectionPanel(final ViewerModel model)
	{
		super(new MigLayout("fill", "[][grow]", "[grow][]"));
		ValidationUtils.checkNull(model);

		setPreferredSize(new Dimension(200, 600));

		this.model = model;
		this.state = model.getState();
		updateTable(this.state);

		model.addViewerModelListener(event -> {
			switch (event.getType()) {
				case PROFILER_DATA_CHANGED:
					this.state = event.getState();
					// New profiler data resets every thread to the default, selected. A change of
					// sample range keeps the user's choices.
					threadIdSelectedMap.clear();
					updateTable(event.getState());
					break;
				case SELECTED_SAMPLE_RANGE_CHANGED:
					this.state = event.getState();
					updateTable(event.getState());
					break;
			}
		});

		threadTable.setRowSorter(sorter);
		sorter.setComparator(ThreadTableModel.CPU_COLUMN_INDEX, new ComparableComparator<ThreadRow>());
		sorter.setComparator(ThreadTableModel.ID_COLUMN_INDEX, new ComparableComparator<Long>());
		sorter.setStringConverter(new TableStringConverter() {
			@Override
			public String toString(TableModel model, int rowIndex, int columnIndex)
			{
				// Only the name column yields text for the row filter, so typed text matches
				// thread names only.
				return model instanceof ThreadTableModel ?
						((ThreadTableModel) model).getValueForFiltering(rowIndex, columnIndex) :
						null;
			}
		});
		sorter.setSortKeys(java.util.Arrays.asList(new RowSorter.SortKey(ThreadTableModel.CPU_COLUMN_INDEX, SortOrder.DESCENDING)));

		threadTable.getTableHeader().setReorderingAllowed(false);
		threadTable.setShowGrid(false);
		threadTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Rows cannot be selected; the checkbox column is the only way to change selection.
		threadTable.setRowSelectionAllowed(false);

		{
			final TableColumn selectColumn = threadTable.getColumnModel().getColumn(ThreadTableModel.SELECT_COLUMN_INDEX);
			selectColumn.setCellRenderer(new BooleanCheckBoxCellRenderer());
			selectColumn.setCellEditor(new BooleanCheckBoxCellEditor());
		}

		{
			final TableColumn cpuColumn = threadTable.getColumnModel().getColumn(ThreadTableModel.CPU_COLUMN_INDEX);
			cpuColumn.setCellRenderer(new CpuBarTableCellRenderer());
		}

		{
			final TableColumn  idColumn = threadTable.getColumnModel().getColumn(ThreadTableModel.ID_COLUMN_INDEX);
		}

		{
			final TableColumn nameColumn = threadTable.getColumnModel().getColumn(ThreadTableModel.NAME_COLUMN_INDEX);
			nameColumn.setCellRenderer(new TooltipTableCellRenderer(new DefaultTableCellRenderer(),
					value -> value instanceof ThreadRow ? ((ThreadRow) value).getTooltipText() : null,
					value -> value instanceof ThreadRow ? ((ThreadRow) value).getThreadName() : ""));
		}

		final JScrollPane scrollPane = new JScrollPane(threadTable,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		final JTextField filterField = createTextField("", value -> {
			// Pattern.quote makes the typed text match literally, and the surrounding .* lets it
			// match anywhere in the name, case-sensitively.
			final RowFilter<ThreadTableModel, Integer> filter = value != null ? RowFilter.regexFilter(String.format(".*%s.*", Pattern.quote(value))) : null;
			sorter.setRowFilter(filter);
		});

		threadTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event)
			{
				handlePopup(event);
			}

			@Override
			public void mouseReleased(MouseEvent event)
			{
				handlePopup(event);
			}

			@Override
			public void mouseClicked(MouseEvent event)
			{
				handlePopup(event);
			}

			private void handlePopup(MouseEvent event)
			{
				// The check is repeated on press, release and click because which event is the
				// popup trigger depends on the platform.
				if (event.isPopupTrigger()) {
					final JPopupMenu popup = new JPopupMenu();
					popup.add(new AbstractAction("Select all") {
						@Override
						public void actionPerformed(ActionEvent ae)
						{
							updateFilteredThreadSelection(true);
						}
					});
					popup.add(new AbstractAction("Select none") {
						@Override
						public void actionPerformed(ActionEvent ae)
						{
							updateFilteredThreadSelection(false);
						}
					});
					popup.show(event.getComponent(), event.getX(), event.getY());
				}
			}
		});

		setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEmptyBorder(0,0,0,0),
				"Select threads:"
		));

		add("span, grow, wrap", scrollPane);
		add("",                 new JLabel("Filter: "));
		add("grow, wrap",       filterField);
	}

	private static JTextField createTextField(String initialValue, Consumer<String> onChange)
	{
		final JTextField field = new JTextField(initialValue);

		field.getDocument().addDocumentListener(new DocumentListener() {
			private String value = initialValue;
			@Override
			public void changedUpdate(DocumentEvent event)
			{
				handleUpdate(event);
			}

			@Override
			public void removeUpdate(DocumentEvent event)
			{
				handleUpdate(event);
			}

			@Override
			public void insertUpdate(DocumentEvent event)
			{
				handleUpdate(event);
			}

			private void handleUpdate(DocumentEvent event)
			{
				final String value;
				try {
					final Document document = event.getDocument();
					value = document.getText(0, document.getLength());
				} catch (BadLocationException ble) {
					LOGGER.error("", ble);
					return;
				}
				// Fires only when the text actually changed, so attribute-only document events
				// don't reapply the filter.
				if (!this.value.equals(value)) {
					this.value = value;
					try {
						// Handler failures are logged and swallowed so they don't escape the
						// document listener.
						onChange.accept(value);
					} catch (Exception e) {
						LOGGER.error("exception in handler", e);
					}
				}
			}
		});

		return field;
	}

	/**
	 * Minimize width of column with specified index in specified JTable and based
	 * on FIRST ROW value in the column.
	 *
	 * @param table	JTable to modify.
	 * @param columnIndex	Index of column to minimize.
	 */
	private static void minimizeColumnWidth(JTable table, int columnIndex)
	{
		ValidationUtils.checkNull(table);

		// get column from specified index:
		final TableColumn column = table.getColumnModel().getColumn(columnIndex);

		// determine table cell renderer to use.
		final TableCellRenderer renderer = table.getCellRenderer(0, columnIndex);

		// prepare renderer for first row and determine width:
		final Component component = table.prepareRenderer(renderer, 0, columnIndex);

		// get minimum width from renderered component.
		int width = component.getMinimumSize().width ;

		// set min and max width to the minimum width.
		column.setMinWidth(width);
		// Setting min and max to the same width fixes the column so the user cannot resize it.
		column.setMaxWidth(width);
	}

	/**
	 * The profiler data model.
	 */
	private final ViewerModel model;

	/**
	 * Mapping between thread ids and their selection state.
	 */
	private final Map<Long,MutableBoolean> threadIdSelectedMap = new HashMap<>();

	/**
	 * The model for the table of threads.
	 */
	private final ThreadTableModel tableModel = new ThreadTableModel();

	/**
	 * The table of threads.
	 */
	private final JideTable threadTable = new JideTable(tableModel);

	/**
	 * The sorter.
	 */
	private final TableRowSorter<ThreadTableModel> sorter = new TableRowSorter<ThreadTableModel>(tableModel);

	/**
	 * The current profiler state or null.
	 */
	private ViewerModelState state;

	/**
	 * Updates the thread table.
	 *
	 * @param state The profiler state.
	 */
	private void updateTable(final ViewerModelState state)
	{
		ValidationUtils.checkNull(state);
		tableModel.update(state);
		sorter.sort();
		// minimizeColumnWidth measures row 0 and needs at least one row.
		if (threadTable.getRowCount() > 0) {
			minimizeColumnWidth(threadTable, ThreadTableModel.SELECT_COLUMN_INDEX);
		}
	}

	/**
	 * Returns, creating as necessary, the specified thread's {@code
	 * MutableBoolean} representing the selection state.
	 *
	 * @param threadId The thread's id.
	 *
	 * @return The thread's {@code MutableBoolean} selection state.
	 */
	private MutableBoolean getThreadSelection(long threadId)
	{
		// A thread with no entry yet counts as selected. Reading the select column or propagating
		// creates the entry as a side effect.
		return threadIdSelectedMap.computeIfAbsent(threadId, tid -> new MutableBoolean(true));
	}

	/**
	 * Update the state of all threads that manifest in the filtered table of
	 * threads to be excluded or not.
	 *
	 * @param selected {@code true} to include the filtered threads, {@code
	 * false} to exclude them.
	 */
	private void updateFilteredThreadSelection(boolean selected)
	{
		// Only view rows are visited, so Select all / Select none affect just the rows that pass
		// the current filter. Each view index is converted to a model index before reading the id.
		for (int row = 0; row < threadTable.getRowCount(); ++row) {
			Long threadId = (Long) threadTable.getModel().getValueAt(threadTable.convertRowIndexToModel(row), ThreadTableModel.ID_COLUMN_INDEX);
			getThreadSelection(threadId).set(selected);
		}
		propagateThreadSelection();
		// The checkboxes read the selection map directly and no model event is fired, so the table
		// must be repainted to show the change.
		threadTable.repaint();
	}

	/**
	 * Propagates the state of thread selection to the profile viewer model.
	 */
	private void propagateThreadSelection()
	{
		final List<Long> selectedThreadIds = new ArrayList<>();
		// Walks the state's thread ids rather than the table rows, so threads hidden by the filter
		// or absent from the sample range keep their selection and are still sent to the model.
		for (Long threadId : state.getThreadIds()) {
			if (getThreadSelection(threadId).get()) {
				selectedThreadIds.add(threadId);
			}
		}
		model.setSelectThreads(selectedThreadIds);
	}

	/**
	 * Information shared amongst a collection of instances of {@code
	 * ThreadRow}.
	 */
	private static class ThreadRowContext
	{
		public ThreadRowContext(final long totalCpuNanos)
		{
			this.totalCpuNanos = totalCpuNanos;
		}

		public long getTotalCpuNanos()
		{
			return totalCpuNanos;
		}

		public void setMaxCpuNanos(final long maxCpuNanos)
		{
			this.maxCpuNanos = maxCpuNanos;
		}

		public long getMaxCpuNanos()
		{
			return maxCpuNanos;
		}

		/**
		 * The total CPU time available across all processors during the
		 * selected period.
		 */
		private final long totalCpuNanos;
		/**
		 * The maximum of any one thread's CPU usage.
		 */
		private long maxCpuNanos;
	}

	/**
	 * An accessor for a single row in the table of threads.
	 */
	private static class ThreadRow implements HasCpu, Comparable<ThreadRow>
	{
		public ThreadRow(final ThreadRowContext context, final long threadId)
		{
			ValidationUtils.checkNull(context);
			this.context = context;
			this.threadId = threadId;
		}

		public long getThreadId()
		{
			return threadId;
		}

		public String getThreadName()
		{
			if (threadNameHolder == null) {
				// The name is the one under which the thread used the most CPU; ties fall to
				// HashMap iteration order. The result is cached until the next addCpuNanos.
				threadNameHolder = new ImmutableSingleton<>(threadCpuMap.entrySet().stream()
						.sorted(Comparator.comparing(e -> e.getValue().get(), Comparator.<Long>reverseOrder()))
						.map(e -> e.getKey())
						.findFirst().orElse(null));
			}
			return threadNameHolder.get();
		}

		public long getCpuNanos()
		{
			return cpuNanos;
		}

		public void addCpuNanos(String threadName, long cpuNanos)
		{
			ValidationUtils.checkNull(threadName);
			this.cpuNanos += cpuNanos;
			threadCpuMap.computeIfAbsent(threadName, name -> new MutableLong()).add(cpuNanos);
			threadNameHolder = null;
			tooltipTextHolder = null;
		}

		public String getTooltipText()
		{
			if (tooltipTextHolder == null) {
				final long cpuTotal = threadCpuMap.values().stream().mapToLong(MutableLong::get).sum();
				tooltipTextHolder = new ImmutableSingleton<>(threadCpuMap.entrySet().stream()
						.sorted(Comparator.comparing(e -> e.getValue().get(), Comparator.<Long>reverseOrder()))
						.map(e -> cpuTotal > 0 ? String.format("%s (%.1f%%)", e.getKey(), (100.0 * e.getValue().get() / cpuTotal)) : e.getKey())
						.collect(Collectors.joining("<br />", "<html>Thread names:<br />", "</html>"))
				);
			}
			return tooltipTextHolder.get();
		}

		@Override
		public Double getPercentOfTotalCpu()
		{
			// A fraction, not a percentage. E.g. 50 ms of CPU over an 8_000_000_000 ns total gives
			// 0.00625. Null when the total is 0.
			return context.getTotalCpuNanos() > 0 ? ((double)cpuNanos / context.getTotalCpuNanos()) : null;
		}

		@Override
		public Double getPercentOfMaxCpu()
		{
			return context.getMaxCpuNanos() > 0 ? ((double)cpuNanos / context.getMaxCpuNanos()) : null;
		}

		@Override
		public Double getSelfPercentOfMaxCpu()
		{
			return context.getMaxCpuNanos() > 0 ? 0.0 : null;
		}

		@Override
		public int compareTo(final ThreadRow o)
		{
			// Ascending by total CPU nanos. The sorter's DESCENDING key puts the busiest threads
			// first.
			return Double.compare(cpuNanos, o.cpuNanos);
		}

		/**
		 * Information shared amongst a collection of instances of {@code
		 * ThreadRow}.
		 */
		private final ThreadRowContext context;

		/**
		 * The thread's id.
		 */
		private final long threadId;

		/**
		 * The total CPU nanos for the thread.
		 */
		private long cpuNanos;

		/**
		 * Mapping between thread names and the amount of CPU nanos consumed with
		 * that name.
		 */
		private final Map<String, MutableLong> threadCpuMap = new HashMap<>();

		/**
		 * Holder for the name of the thread (the name that was active that consumed
		 * the most CPU time).
		 */
		private ImmutableSingleton<String> threadNameHolder;

		/**
		 * Holder for the tooltip text listing all thread names and the percentage
		 * of time spent during each name.
		 */
		private ImmutableSingleton<String> tooltipTextHolder;
	}

	/**
	 * The table model for the table of threads that manifest during the current
	 * range of selected samples.
	 */
	private class ThreadTableModel extends AbstractTableModel
	{
		public static final int SELECT_COLUMN_INDEX = 0;
		/** The index of the CPU column. */
		public static final int CPU_COLUMN_INDEX = 1;
		/** The thread id column index. */
		public static final int ID_COLUMN_INDEX = 2;
		/** The name column index. */
		public static final int NAME_COLUMN_INDEX = 3;

		/** The names of all columns. */
		private final List<String> COLUMN_NAMES =
				Arrays.asList("", "CPU", "ID",  "Name");

		/**
		 * The table rows.
		 */
		private final List<ThreadRow> rows = new ArrayList<>();

		/**
		 * Constructs a {@code ThreadTableModel}.
		 */
		public ThreadTableModel()
		{
		}

		/**
		 * Updates the data in the model based on a change in the displayed
		 * profiler state.
		 *
		 * @param state The profiler state.
		 */
		public void update(final ViewerModelState state)
		{
			ValidationUtils.checkNull(state);
			rows.clear();
			final List<Sample> samples = state.getSelectedSamples();
			if (samples != null) {
				long totalCpuNanos = 0;
				if (samples.size() >= 2) {
					final long startMillis = samples.get(0).getTimeMillis();
					final long endMillis = samples.get(samples.size()-1).getTimeMillis();
					final int processorCount = samples.get(0).getProcessorCount();
					// the total cpu available during the period includes all CPUs
					// with all their cycles available during the interval that
					// we are examining.
					totalCpuNanos = (endMillis - startMillis) * 1_000_000 * processorCount;
				}
				final ThreadRowContext context = new ThreadRowContext(totalCpuNanos);
				final Map<Long, ThreadRow> threadRowMap = new HashMap<>();
				for (Sample sample : samples) {
					for (ThreadInfo threadInfo : sample.getThreadInfos()) {
						final long threadId = threadInfo.getThreadId();
						final Long elapsedCpuNanos = threadInfo.getElapsedCpuNanos();
						// Thread infos without elapsed CPU are skipped, so a thread with no CPU
						// data in the range gets no row. Rows are keyed by id, so one id seen
						// under several names gives one row.
						if (elapsedCpuNanos != null) {
							final ThreadRow row = threadRowMap.computeIfAbsent(threadId, tid -> new ThreadRow(context, tid));
							row.addCpuNanos(threadInfo.getName(), elapsedCpuNanos);
						}
					}
				}

				// set the context's maximum CPU usage by taking the maximum of the
				// cpu nanos for each row.
				context.setMaxCpuNanos(threadRowMap.values().stream().mapToLong(ThreadRow::getCpuNanos).max().orElse(0));

				// add all the rows.
				rows.addAll(threadRowMap.values());
			}
			// Fired even when there are no samples, so the table empties.
			fireTableDataChanged();
		}

		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMN_NAMES.size();
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMN_NAMES.get(column);
		}

		public String getValueForFiltering(int rowIndex, int columnIndex)
		{
			switch (columnIndex) {
				case NAME_COLUMN_INDEX:
					return rows.get(rowIndex).getThreadName();
				default:
			}
			return null;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			final ThreadRow row = rows.get(rowIndex);
			switch (columnIndex) {
				case SELECT_COLUMN_INDEX:
					return ThreadSelectionPanel.this.getThreadSelection(row.getThreadId()).get();
				case ID_COLUMN_INDEX:
					return row.getThreadId();
				case NAME_COLUMN_INDEX:
					// The name and CPU columns both return the whole row, so their renderers and
					// the CPU comparator can read any field.
					return row;
				case CPU_COLUMN_INDEX:
					return row;
			}
			return null;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			if (columnIndex == SELECT_COLUMN_INDEX && value instanceof Boolean) {
				long threadId = rows.get(rowIndex).getThreadId();
				ThreadSelectionPanel.this.getThreadSelection(threadId).set((boolean) value);
				// Each checkbox toggle is pushed to the viewer model at once.
				propagateThreadSelection();
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return (columnIndex == SELECT_COLUMN_INDEX);
		}
	}
}
