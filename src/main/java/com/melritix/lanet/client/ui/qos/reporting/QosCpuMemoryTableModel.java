/*
 * Table model with two fixed rows, CPU usage and memory usage. It has a checkbox column followed
 * by name, average and peak columns read from the current QosCpuMemoryTimeseriesData. The checkbox
 * state lives in two flags exposed through isCpuSelected and isMemSelected, and setData swaps the
 * data and refreshes the table. saveData writes the three non-checkbox columns as a CSV file.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class QosCpuMemoryTableModel extends AbstractTableModel implements ExportableCsvTableModel {
  private QosCpuMemoryTimeseriesData qosQueryData;
  private DeviceSerial serial;
  /**
   * The checkbox column plus the three ColumnNames columns.
   */
  private static final int COLUMN_COUNT = 4;
  /**
   * Both rows start selected; only edits to the checkbox column change these flags.
   */
  private boolean isCpuSelected = true;
  private boolean isMemSelected = true;

  public enum ColumnNames {
    NAME("Name"), AVG("Average"), PEAK("Peak");
    private String headerName;
    private ColumnNames(String headerName){
      this.headerName = headerName;
    }
    public String getDisplayName(){
      return headerName;
    }
  }

  public boolean isCpuSelected(){
    return isCpuSelected;
  }

  public boolean isMemSelected(){
    return isMemSelected;
  }

  public QosCpuMemoryTableModel(ClientServices services, QosCpuMemoryTimeseriesData qosQueryData){
    // services is only checked here and is not kept.
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(qosQueryData);
    this.qosQueryData = qosQueryData;

  }
  
  
  public void setDeviceSerial(DeviceSerial serial){
    this.serial = serial;
  }
  
  public void setData(QosCpuMemoryTimeseriesData data){
    this.qosQueryData = data;
    this.fireTableDataChanged();
  }
  
  @Override
  public Class<?> getColumnClass(int col) {
    switch (col){
    // Returning Boolean makes a JTable render column 0 as a checkbox.
    case 0:
      return Boolean.class;
    case 1:
      return String.class;
    case 2:
      return String.class;
    case 3:
      return String.class;
    default: throw new IllegalArgumentException("Invalid column index.");
    }
  }

  @Override
  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  @Override
  public int getRowCount() {
    // Always two rows: row 0 is CPU and row 1 is memory.
    return 2;
  }

  @Override
  public String getColumnName(int col) {
      switch (col) {
      case 0:
        return "";
      case 1:
        return ColumnNames.NAME.getDisplayName();
      case 2:
        return ColumnNames.AVG.getDisplayName();
      case 3:
        return ColumnNames.PEAK.getDisplayName();
      default:
        throw new IllegalArgumentException("Invalid column index.");
      }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return column == 0;
  }
  
  @Override
  public void setValueAt(Object aValue, int row, int column){
    // Non-Boolean values and other columns are ignored; row 0 sets the CPU flag and any other row
    // sets the memory flag.
    if(aValue instanceof Boolean && column == 0){
      boolean value = (boolean)aValue;
      if (row == 0){
        isCpuSelected = value;
        this.fireTableDataChanged();
      }else{
        isMemSelected = value;
        this.fireTableDataChanged();
      }
    }
  }

  @Override
  public Object getValueAt(int row, int col) {
    // Values are read from qosQueryData on every call, so setData changes them without rebuilding
    // the model; any row other than 0 returns memory values.
    if (row == 0){
      switch (col) {
      case 0:
        return isCpuSelected;
      case 1:
        return "CPU Usage";
      case 2:
        return qosQueryData.getData().getCpuUsedPercentAvg();
      case 3:
        return qosQueryData.getData().getCpuUsedPeak();
      default:
        throw new IllegalArgumentException("Invalid column index.");
      }
    } else{
        switch (col) {
        case 0:
          return isMemSelected;
        case 1:
          return "Memory Usage";
        case 2:
          return qosQueryData.getData().getMemUsedPercentAvg();
        case 3:
          return qosQueryData.getData().getMemUsedPeak();
        default:
          throw new IllegalArgumentException("Invalid column index.");
      }
    }
  }

  @Override
  public void saveData(File file) {
    try{
      // Uses the platform line separator; try-with-resources closes the writer and the stream even
      // when a write fails.
      String lf = System.getProperty("line.separator");
      try (OutputStream out = new FileOutputStream(file);
          Writer writer = new OutputStreamWriter(out, "utf-8")) {

      // The title is followed by two separators, leaving a blank line before the header.
      String title = "CPU Memory Usage";
      writer.write(title);
      writer.write(lf);
      writer.write(lf);

      // Column 0 (the checkbox) is skipped, so the header line reads Name,Average,Peak.
      for(int c = 1; c < this.getColumnCount(); c++){
        writer.write(this.getColumnName(c));
        if(c < this.getColumnCount()-1){
          writer.write(',');
        }
      }
      writer.write(lf);

      float average = 0;
      for(int r=0; r < this.getRowCount(); r++){
        for(int c = 1; c < this.getColumnCount(); c++){
          Object o = this.getValueAt(r, c);
          String value;
          if(o == null){
            value = "";
          }else{
            value = o.toString().trim();
          }

          // values containing commas are wrapped in quotes
          if(value.contains(",")){
            String newValue = "\"" + value + "\"";
            value = newValue;
          }

          writer.write(value);

          if(c < this.getColumnCount()-1){
            writer.write(',');
          }

        }
        // No line separator follows the last row.
        if(r < this.getRowCount()-1){
          writer.write(lf);
        }
      }

      }

    } catch (IOException e) {
      // Write failures are shown in a dialog with no parent window instead of being rethrown.
      JOptionPane.showMessageDialog(null,
          "Error saving file!\n" + e.getMessage(),
          "Save Destination Data",
          JOptionPane.ERROR_MESSAGE);
    }
  }
}
