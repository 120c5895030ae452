/*
 * A sortable, single-selection JIDE table for a flex report. A SortableFlexModel sits between the
 * table and the FlexTableModel. A listener on the model rebuilds the columns from the flex
 * template on whole-table changes, then reapplies the model's sort options and records column
 * widths. User resizes are tracked in two steps: a margin-change listener sets a flag while a
 * header column is being dragged, and the header's mouse release saves the widths. Those widths
 * are fed back into the next column rebuild.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultStringValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.ui.netflow.renderer.DeviceCellRenderer;

import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table displaying Flex report.
 * 
 */
public class FlexTable extends SortableTable {

	// == Members ===========================================================================================

	private FlexTableModel tableModel;

	/**
	 * Widths keyed by header text and passed to FlexTableUtils.setupColumns, so rebuilt columns
	 * keep their size. Two columns with the same header text share one entry.
	 */
	private HashMap<String, Integer> columnWidths = new HashMap<String, Integer>();

	/**
	 * Set during a user drag of a header column and cleared once the widths are saved on mouse
	 * release, so widths are saved once per drag rather than on every margin event.
	 */
	private boolean columnWidthChanged;

	// == Constructor(s) ====================================================================================

	public FlexTable(FlexTableModel tableModel) {
		super(new SortableFlexModel(tableModel));
		this.tableModel = tableModel;
		setMultiColumnSortable(true);

		tableModel.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// Most model events, including row inserts and full data changes, report
				// ALL_COLUMNS and so rebuild the columns. Only events for a single column skip the
				// rebuild.
				if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
					setupTable();
				}
				boolean sortAscending = tableModel.getSortAscending();
				List<InfoElementId> sortByOptions = tableModel.getSortByOptions();
				if (!sortByOptions.isEmpty()) {
					for (InfoElementId ieid : sortByOptions) {
						// A null index means that sort option is not among the current columns,
						// and it is skipped.
						Integer columnIndex = FlexTable.this.tableModel.getColumnIndex(ieid);
						if (null != columnIndex) {
							// With reset set to false, each option is added to the existing sort
							// keys, so the options build a multi-column sort in list order. All of
							// them share one ascending flag.
							sortColumn(columnIndex.intValue(), false, sortAscending);
						}
					}
				}

				// Saving after the rebuild and sort makes the current widths the ones remembered
				// for the next rebuild.
				saveColumnWidths();
			}

		});

		this.setGridColor(SystemColor.control);
		this.setFont(ReportViewConstants.TABLE_FONT);
		this.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		getColumnModel().addColumnModelListener(new TableColumnWidthListener());

		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Saves only if a drag actually resized a column, so ordinary header clicks, such
				// as those that sort, leave the stored widths alone.
				if (columnWidthChanged) {
					saveColumnWidths();
					columnWidthChanged = false;
				}
			}
		});
	}

	// == Private methods ====================================================================================

	private void setupTable() {
		FlexFlowTemplateConfiguration flexTemplate = tableModel.getFlexTemplate();
		// With no template yet, the existing columns are left untouched.
		if (flexTemplate != null) {
			FlexTableUtils.setupColumns(flexTemplate, this, tableModel, tableModel.getFieldNameMap(),
					columnWidths);
		}
	}

	private void saveColumnWidths() {
		// Clearing first drops the widths of columns that no longer exist, so the map mirrors
		// exactly the current header.
		columnWidths.clear();

		JTableHeader tableHeader = getTableHeader();
		TableColumnModel columnModel = tableHeader.getColumnModel();

		// Visible columns are read in view order. Each width is stored under its header text.
		int y = columnModel.getColumnCount();

		for (int x = 0; x < y; x++) {
			TableColumn tc = columnModel.getColumn(x);
			columnWidths.put(tc.getHeaderValue().toString(), tc.getWidth());
		}
	}

	// == Public methods ====================================================================================

	public long getDataStartTime() {
		return tableModel.getDataStartTime();
	}

	public long getDataEndTime() {
		return tableModel.getDataEndTime();
	}

	// == Inner classes =====================================================================================

	private class TableColumnWidthListener implements TableColumnModelListener {

		@Override
		public void columnSelectionChanged(ListSelectionEvent e) {
		}

		@Override
		public void columnRemoved(TableColumnModelEvent e) {
		}

		@Override
		public void columnMoved(TableColumnModelEvent e) {
		}

		@Override
		public void columnMarginChanged(ChangeEvent e) {
			// Only a change made while the header reports a resizing column sets the flag, so
			// width changes made in code, for example during setupTable, are not taken for user
			// resizes.
			if (!columnWidthChanged) {
				if (getTableHeader().getResizingColumn() != null) {
					columnWidthChanged = true;
				}
			}

		}

		@Override
		public void columnAdded(TableColumnModelEvent e) {
		}

	}

	private static class SortableFlexModel extends SortableTableModel {

		private final FlexTableModel actualTableModel;

		public SortableFlexModel(FlexTableModel tableModel) {
			super(tableModel);
			// With this set, sorting always goes through getComparator, even for Comparable
			// values, so the device comparator below can take effect.
			this.setAlwaysUseComparators(true);
			actualTableModel = tableModel;
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Comparator getComparator(int column) {
			Class<?> columnClass = actualTableModel.getColumnClass(column);
			// Only FFDefaultStringValue columns whose template field renders with a
			// DeviceCellRenderer get the device comparator. Every other column uses the default
			// comparator from the superclass.
			if (FFDefaultStringValue.class.equals(columnClass)) {
				FlexFlowTemplateField flexFlowTemplateField = actualTableModel
						.getFlexFlowTemplateField(column);
				DefaultTableCellRenderer cellRenderer = flexFlowTemplateField.getViewComponents()
						.getCellRenderer();
				if (cellRenderer instanceof DeviceCellRenderer) {
					return new DeviceComparator((DeviceCellRenderer) cellRenderer);
				}
			}
			Comparator comparator = super.getComparator(column);
			return comparator;
		}
	}

	/**
	 * Sorts device cells by the text the renderer displays, compared with the collator from
	 * Utils.getPrimaryCollator, so the order matches what the user sees rather than the raw value.
	 */
	private static class DeviceComparator implements Comparator<Object> {

		private final DeviceCellRenderer deviceCellRenderer;

		public DeviceComparator(DeviceCellRenderer deviceCellRenderer) {
			this.deviceCellRenderer = deviceCellRenderer;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return Utils.getPrimaryCollator().compare(getDeviceString(o1), getDeviceString(o2));
		}

		private String getDeviceString(Object value) {
			// Both a null value and a null display string map to the empty string, so such cells
			// sort together and never reach the collator as null.
			if (value == null) {
				return "";
			}
			String displayString = deviceCellRenderer.getDisplayString(value);
			if (displayString == null) {
				return "";
			}
			return displayString;
		}
	}
}
