/*
 * Holds the monitor list behind the perfmon table and turns each monitor into one cell per
 * MsiPerfmonTableColumn, in enum order. Cells come from the monitor's flow when it has one; a
 * monitor without a flow shows only its interval and a "Host" stats type. Callers replace the rows
 * with setData and must fire the change event themselves. saveData writes the same cells out as
 * CSV.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel
{
  static private final Logger LOGGER = LogManager.getLogger();

  private final List<MsiPerformanceMonitor> msiPerfmonList = new ArrayList<MsiPerformanceMonitor>();

  @Override
  public String getColumnName(int column)
  {
    // The column index is the constant's position in the enum, e.g. 0 is Src IP and 6 is Interval.
    return MsiPerfmonTableColumn.values()[column].getDisplayName();
  }

  @Override
  public int getRowCount()
  {
    if (msiPerfmonList != null)
    {
      int rowCount = msiPerfmonList.size();
      return rowCount;
    }
    return 0;
  }

  @Override
  public int getColumnCount()
  {
    return MsiPerfmonTableColumn.values().length;
  }

  public MsiPerformanceMonitor getValueAt(int rowIndex)
  {
    // Takes a model row index, not a view row; callers working from a sorted view map through
    // getActualRowAt first.
    return msiPerfmonList.get(rowIndex);
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    List<MsiPerformanceMonitor> list = new ArrayList<MsiPerformanceMonitor>();
    list.addAll(msiPerfmonList);
    // The row is fetched before the column is checked, so a bad row throws
    // IndexOutOfBoundsException even when the column is also bad, while a bad column alone returns
    // null.
    MsiPerformanceMonitor msiEndpoint = list.get(rowIndex);

    if (columnIndex > MsiPerfmonTableColumn.values().length - 1)
    {
      return null;
    }

    MsiPerfmonTableColumn column = MsiPerfmonTableColumn.values()[columnIndex];

    return getValueAt(column, msiEndpoint, false);
  }

  public Object getValueAt(MsiPerfmonTableColumn column, MsiPerformanceMonitor monitor, boolean isString)
  {
    MsiFlow flow = monitor.getFlow();

    if (flow != null)
    {
      switch (column)
      {
      case DST_IP:
        return flow.getDestinationIp();
      case DST_PORT:
        return flow.getDstPort();
      case FLOW_STATS_TYPE:
        return monitor.getFlowStatsType();
      case IP_PROTOCOL:
        return flow.getIpProtocol();
      case SRC_IP:
        return flow.getSourceIp();
      case SRC_PORT:
        return flow.getSrcPort();
      case INTERVAL:
        return monitor.getInterval();
      default:
        // Every constant has a case above, so this is reached only if a constant is added without
        // one.
        throw new IllegalArgumentException("A column with name " + column.getDisplayName() + " does not have an associated value.");
      }

    }

    //Do not require a flow for this monitor
    else
    {
      if (column == MsiPerfmonTableColumn.INTERVAL)
      {
        return monitor.getInterval();
      }
      else if (column == MsiPerfmonTableColumn.FLOW_STATS_TYPE)
      {
        return "Host";
      }
    }

    // For a monitor without a flow, every column except Interval and Stats Type is blank.
    return "";
  }

  @Override
  public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
  {
    CellStyle cellStyle = new CellStyle();
    cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    // Every cell gets a new left-aligned style, numeric values included.
    return cellStyle;
  }

  @Override
  public boolean isCellStyleOn()
  {
    return true;
  }

  public void setData(List<MsiPerformanceMonitor> msiEndpoints)
  {
    // Entries are copied into this model's own list; clearing first means a null argument leaves
    // the table empty when addAll throws.
    msiPerfmonList.clear();
    msiPerfmonList.addAll(msiEndpoints);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    // Every column reports String, whatever type getValueAt actually returns, e.g. for the
    // interval.
    return String.class;
  }

  @Override
  public void update(ModelEvent event)
  {

  }

  protected void saveData(Window parent, File file)
  {
    // Rows end with the platform line separator, and the text is written as UTF-8 after
    // FileOutputStream truncates any existing content.
    String lf = System.getProperty("line.separator");
    try (OutputStream out = new FileOutputStream(file);
         Writer writer = new OutputStreamWriter(out, "utf-8"))
    {
      for (int c = 0; c < getColumnCount(); c++)
      {
        writer.write(getColumnName(c));
        if (c < getColumnCount() - 1)
        {
          writer.write(',');
        }
      }
      writer.write(lf);

      List<MsiPerformanceMonitor> list = new ArrayList<MsiPerformanceMonitor>();
      list.addAll(msiPerfmonList);
      for (int r = 0; r < getRowCount(); r++)
      {
        for (int c = 0; c < getColumnCount(); c++)
        {
          MsiPerformanceMonitor msiEndpoint = list.get(r);
          MsiPerfmonTableColumn column = MsiPerfmonTableColumn.values()[c];

          // String.valueOf turns a null cell into the text null.
          String value = String.valueOf(getValueAt(column, msiEndpoint, true));

          if (value.contains(","))
          {
            // quote values containing commas so they stay in a single CSV cell.
            String newValue = "\"" + value + "\"";
            value = newValue;
          }

          writer.write(value);
          if (c < getColumnCount() - 1)
          {
            writer.write(',');
          }
        }
        writer.write(lf);
      }
    }
    catch (IOException e)
    {
      // Any IOException from opening or writing stops the export and is shown to the user in an
      // error dialog.
      JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
    }
  }
}
