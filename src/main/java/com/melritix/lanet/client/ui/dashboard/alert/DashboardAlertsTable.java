/*
 * Sortable table for dashboard alert rows whose first column is a checkbox tinted with that row's
 * color. The constructor installs the checkbox renderer and reruns column setup whenever the model
 * reports a whole-table change. It also sets the grid color, fonts and single-row selection.
 * setupTable lays out columns from the model's template and field-name map, then fixes column 0 at
 * 30 pixels with a checkbox editor and the tinted renderer. setColorsMap must be called before any
 * row renders, because the renderer reads colorMap directly.
 */
package com.melritix.lanet.client.ui.dashboard.alert;

import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.SortableTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableUtils;
import com.melritix.lanet.client.ui.netflow.reporting.CheckBoxCellEditor;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardAlertsTable extends SortableTable {

  private static final Logger LOGGER = LogManager.getLogger();

  private DashboardAlertsTableModel tableModel;

  /**
   * Row colors keyed by the entry key, the same key the model uses for its checked flags.
   */
  private Map<FlexDataEntry, Color> colorMap;

  private BooleanCheckBoxCellRenderer checkboxRenderer;

  public DashboardAlertsTable(DashboardAlertsTableModel tableModel) {
    super(tableModel);

    this.tableModel = tableModel;

    checkboxRenderer = new BooleanCheckBoxCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JCheckBox component = (JCheckBox) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // A value that is not a Boolean is drawn as checked, and its type is logged.
        boolean selected = true;
        if (value instanceof Boolean) {
          selected = (Boolean) value;
        } else {
          LOGGER.warn("Unable to check dashboard selected. Invalid type. Expected boolean, was :" + value.getClass());
        }
        component.setSelected(selected);
        component.setHorizontalAlignment(JCheckBox.CENTER);

        // The renderer receives a view row; getActualRowAt maps it to the model row, so sorting
        // does not pair a row with another entry's color.
        FlexEntryAggregatorTotalDataEntry<FlexDataEntry> flexDataEntry = DashboardAlertsTable.this.tableModel
            .getEntryAt(getActualRowAt(row));
        Color color = colorMap.get(flexDataEntry.getKey());
        // Entries missing from the map keep the renderer's normal background.
        if (color != null) {
          component.setBackground(color);
        }
        return component;
      }
    };

    setDefaultRenderer(Boolean.class, checkboxRenderer);

    tableModel.addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent tableModelEvent) {
        // Column -1 is TableModelEvent.ALL_COLUMNS, which fireTableDataChanged produces, so each
        // setFlexDataEntries call rebuilds the columns from the current template.
        if (tableModelEvent.getColumn() == -1) { // Entire table changed
          setupTable();
        }
      }
    });

    setGridColor(SystemColor.control);
    setFont(ReportViewConstants.TABLE_FONT);
    getTableHeader().setFont(ReportViewConstants.TABLE_FONT);

    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  private void setupTable() {
    FlexTableUtils
        .setupColumns(tableModel.getFlexTemplate(), this, tableModel, tableModel.getFieldNameMap(), null);

    // The check column is sized with auto-resize off. Subsequent-column resizing is then restored,
    // so later columns share the remaining width.
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    TableColumnModel columnModel = getColumnModel();
    TableColumn checkColumn = columnModel.getColumn(0);
    checkColumn.setMaxWidth(30);
    checkColumn.setPreferredWidth(30);
    setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

    // Column 0 gets its editor and renderer directly after setupColumns has built the columns.
    checkColumn.setCellEditor(new CheckBoxCellEditor());
    checkColumn.setCellRenderer(checkboxRenderer);
  }

  public void setColorsMap(Map<FlexDataEntry, Color> colorMap) {
    this.colorMap = colorMap;
  }

  public DashboardAlertsTableModel getTableModel() {
    return tableModel;
  }

}
