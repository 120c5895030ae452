/*
 * Table model for dashboard alert rows. Column 0 holds a per-row checked flag, and each later
 * column maps to one field of a flex template. setFlexTemplate and setFieldNameMap define the
 * columns and headers but fire no event. setFlexDataEntries then supplies the rows, marks all of
 * them checked and fires a data-changed event, which makes the table rebuild its columns. Toggling
 * a checkbox flips the flag stored under the entry's key and notifies the FlexTableModelListeners.
 * saveData writes every non-checkbox column to a CSV file.
 */
package com.melritix.lanet.client.ui.dashboard.alert;

import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class DashboardAlertsTableModel extends AbstractTableModel implements ExportableCsvTableModel {

  /**
   * Flags are keyed by the entry key, not the row index, so entries with equal keys share one
   * flag.
   */
  private final HashMap<FlexDataEntry, Boolean> chartedEntryStates = new HashMap<>();

  private final List<FlexFlowTemplateField> fields = new ArrayList<>();
  private FlexFlowTemplateConfiguration templateConfig;

  /**
   * setFlexDataEntries stores the caller's list itself, so rows read from it as it currently
   * stands.
   */
  private List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> entries = new ArrayList<>();
  private FlexFlowOptionsManager flexFlowOptionsManager;

  private List<FlexTableModelListener> listeners = new ArrayList<>();

  /**
   * Display names keyed by info element; they override the template's view name in headers.
   */
  private Map<InfoElementId, String> nameMap = new HashMap<>();

  @Override
  public String getColumnName(int column) {
    // Model column n maps to fields[n - 1]; for example, column 1 is the first template field, and
    // column 0 is the unnamed checkbox.
    if (column == 0) {
      return "";
    } else {
      return getColumnNameByIndex(column - 1);
    }
  }

  private String getColumnNameByIndex(int index) {
    FlexFlowTemplateField flexFlowTemplateField = fields.get(index);
    InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
    // Falls back to the template view name when the field has no id or the id is not mapped.
    if (infoElementId != null && nameMap.containsKey(infoElementId)) {
      return nameMap.get(infoElementId);
    }

    return flexFlowTemplateField.getViewName();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return Boolean.class;
    }

    FlexFlowTemplateField column = fields.get(columnIndex - 1);
    return column.getReturnType();
  }

  @Override
  public int getRowCount() {
    return entries.size();
  }

  @Override
  public int getColumnCount() {
    return fields.size() + 1;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      FlexEntryAggregatorTotalDataEntry<FlexDataEntry> aggregatorEntry = entries.get(rowIndex);
      // Gives null for a key without a stored flag.
      Boolean enabled = chartedEntryStates.get(aggregatorEntry.getKey());
      return enabled;
    } else {
      FlexFlowTemplateField templateField = fields.get(columnIndex - 1);

      FlexEntryAggregatorTotalDataEntry<FlexDataEntry> totalDataEntry = entries.get(rowIndex);
      FlexDataEntry flexDataEntry = null;
      // A null row entry is passed on to FlexEntryUtil as a null data entry.
      if (totalDataEntry != null) {
        flexDataEntry = totalDataEntry.getAggregatedValue();
      }

      return FlexEntryUtil.getValueAtLegacy(templateField, flexDataEntry, flexFlowOptionsManager);
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columnIndex == 0;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (columnIndex != 0) {
      return;
    }

    FlexEntryAggregatorTotalDataEntry<FlexDataEntry> aggregatorEntry = entries.get(rowIndex);

    FlexDataEntry key = aggregatorEntry.getKey();
    Boolean enabled = chartedEntryStates.get(key);
    // aValue is ignored and the stored flag is always inverted, so callers must only call this
    // when the flag differs from the state they want. Only FlexTableModelListeners are told; no
    // table event is fired here.
    chartedEntryStates.put(key, !enabled);
    fireEntryCheckedChanged(key, !enabled);
  }

  public void selectAll() {
    int count = getRowCount();
    for (int index = 0; index < count; index++) {
      // Because setValueAt toggles, rows that are already checked must be skipped, or they would
      // flip off.
      boolean isSelected = (Boolean) getValueAt(index, 0);
      if (!isSelected) {
        setValueAt(true, index, 0);
      }
    }
  }

  public void selectNone() {
    int count = getRowCount();
    for (int index = 0; index < count; index++) {
      boolean isSelected = (Boolean) getValueAt(index, 0);
      if (isSelected) {
        setValueAt(false, index, 0);
      }
    }
  }

  /**
   * Expects a model row index, not a view index.
   */
  public FlexEntryAggregatorTotalDataEntry<FlexDataEntry> getEntryAt(int row) {
    return entries.get(row);
  }

  // ///////////////////////////////////////
  // Listeners
  // ///////////////////////////////////////

  public void addFlexTableModelListener(FlexTableModelListener listener) {
    listeners.add(listener);
  }

  public void removeFlexTableModelListener(FlexTableModelListener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners are called in registration order with the entry key and its new state.
   */
  private void fireEntryCheckedChanged(FlexDataEntry entry, boolean checked) {
    for (FlexTableModelListener listener : listeners) {
      listener.entryChecked(entry, checked);
    }
  }

  // ///////////////////////////////////////
  // DATA POSITIONING
  // ///////////////////////////////////////

  public void setFlexDataEntries(List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> entries, FlexFlowOptionsManager flexFlowOptionsManager) {
    this.entries = entries;
    this.flexFlowOptionsManager = flexFlowOptionsManager;

    // By default, all entries are charted
    chartedEntryStates.clear();
    for (FlexEntryAggregatorTotalDataEntry<FlexDataEntry> aggregatorEntry : entries) {
      // All rows start checked, and duplicate keys collapse into one flag.
      chartedEntryStates.put(aggregatorEntry.getKey(), true);
    }

    fireTableDataChanged();
  }

  public void setFlexTemplate(FlexFlowTemplateConfiguration templateConfig) {
    this.templateConfig = templateConfig;
    // fields is refilled from the template but no event is fired, so the table shows the new
    // columns only after the next data change.
    fields.clear();
    fields.addAll(templateConfig.getFlexFlowTemplateFields());
  }

  public FlexFlowTemplateConfiguration getFlexTemplate() {
    return templateConfig;
  }

  public Map<InfoElementId, String> getFieldNameMap() {
    return nameMap;
  }

  public void setFieldNameMap(Map<InfoElementId, String> nameMap) {
    // Entries are copied into the model's own map, and getFieldNameMap returns that live map.
    this.nameMap.clear();
    this.nameMap.putAll(nameMap);
  }

  @Override
  public void saveData(File file) {
    try {
      // Rows end with the platform line separator, and text is written as UTF-8.
      String lf = System.getProperty("line.separator");
      OutputStream out = new FileOutputStream(file);
      Writer writer = new OutputStreamWriter(out, "utf-8");

      // header
      int columnCount = getColumnCount();
      // Header names come straight from the field list, with column c using fields[c - 1].
      for (int c = 1; c < columnCount; c++) { // Skip checkbox column
        String colName = getColumnNameByIndex(c - 1);
        writer.write(colName);
        if (c < columnCount - 1) {
          writer.write(',');
        }
      }
      writer.write(lf);

      // data
      int rowCount = getRowCount();
      for (int r = 0; r < rowCount; r++) {
        for (int c = 1; c < columnCount; c++) { // Skip checkbox column
          Object o = getValueAt(r, c);

          String value;
          if (o == null) {
            value = "";
          } else {
            if (o instanceof FlexFlowFieldValue) {
              // When the value text parses as a long, it is regrouped using the default locale.
              // For example, in a US locale 1234567 becomes 1,234,567 and is then quoted below
              // because it contains commas.
              value = ((FlexFlowFieldValue) o).getObjectValue().toString();

              try {
                value = NumberFormat.getInstance().format(Long.parseLong(value));
              } catch (NumberFormatException skip) {
              }
            } else {
              value = o.toString();
            }
          }
          // A value with a comma is wrapped in double quotes so it stays one CSV cell.
          if (value.contains(",")) {
            value = "\"" + value + "\"";
          }
          writer.write(value);
          if (c < columnCount - 1) {
            writer.write(',');
          }
        }
        writer.write(lf);
      }

      writer.close();
      out.close();
    } catch (IOException e) {
      // Write errors are shown in a message dialog rather than passed to the caller.
      JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save NetFlow Data", JOptionPane.ERROR_MESSAGE);
    }
  }

}
