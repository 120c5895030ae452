/*
 * Exposes a list of port assignments to a JIDE table as four read-only columns: port number, layer
 * 4 protocol, name and description. Each row reads one PortAssignmentFlat, through its Port for
 * the first two columns and its application for the last two. The list is held by reference, so
 * changes made through addPortAssignFlat, removePortAssignFlat or the getter change the rows the
 * table reads.
 */
package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentFlat;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Model used to present Port Assignments data in Swing table
 */
public class PortAssignmentsTableModel extends AbstractTableModel implements StyleTableModel {

  private final ArrayList<PortAssignmentFlat> portAssignFlat;
  /**
   * A single instance is reused for every cell and reset on each call, so a caller must use the
   * returned style before asking for another cell.
   */
  private CellStyle cellStyle = new CellStyle();
  private String[] columnNames = new String[]{
      "Port",
      "Layer 4 Protocol",
      "Name",
      "Description"
  };
  /**
   * These indices must match the order of columnNames.
   */
  private static final int PORT_COLUMN = 0;
  private static final int L4_PROTOCOL_COLUMN = 1;
  private static final int KEYWORD_COLUMN = 2;
  private static final int DESCRIPTION_COLUMN = 3;

  public PortAssignmentsTableModel(ArrayList<PortAssignmentFlat> portAssignFlat) {
    this.portAssignFlat = portAssignFlat;
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public int getRowCount() {
    return portAssignFlat.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    switch (columnIndex) {
      case PORT_COLUMN:
        // For example, row 0 with a port whose decimal value is 80 shows 80, right-aligned by
        // getCellStyleAt.
        return portAssignFlat.get(rowIndex).getPort().getDecimal();
      case L4_PROTOCOL_COLUMN:
        return portAssignFlat.get(rowIndex).getPort().getL4Protocol();
      case KEYWORD_COLUMN:
        return portAssignFlat.get(rowIndex).getApplication().getName();
      case DESCRIPTION_COLUMN:
        return portAssignFlat.get(rowIndex).getApplication().getDescription();
      default:
        return null;
    }
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  @Override
  public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
    // Right-aligns the numeric port column and left-aligns every other column.
    switch (columnIndex) {
      case PORT_COLUMN:
        cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
        break;
      default:
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        break;
    }
    return cellStyle;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Class getColumnClass(int column) {
    // These declared classes let the table pick its sorting and rendering per column: Integer for
    // port numbers, the protocol type for column 1, and String for the rest.
    switch (column) {
      case PORT_COLUMN:
        return Integer.class;
      case L4_PROTOCOL_COLUMN:
        return StandardIpProtocol.class;
      default:
        return String.class;
    }
  }

  @Override
  public boolean isCellStyleOn() {
    return true;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  public ArrayList<PortAssignmentFlat> getPortAssignFlat() {
    return portAssignFlat;
  }

  /**
   * Keeps at most one entry per Port. An existing entry with an equal port is removed, the new one
   * is added, and the list is re-sorted by the natural order of PortAssignmentFlat. No table-model
   * event is fired here.
   */
  public void addPortAssignFlat(PortAssignmentFlat portAssignFlat) {
    PortAssignmentFlat existingPortAssignment = null;
    final Port newPort = portAssignFlat.getPort();
    for (PortAssignmentFlat portAssignment : this.portAssignFlat) {
      if (portAssignment.getPort().equals(newPort)) {
        existingPortAssignment = portAssignment;
        break;
      }
    }
    if (existingPortAssignment != null) {
      this.portAssignFlat.remove(existingPortAssignment);
    }
    this.portAssignFlat.add(portAssignFlat);
    Collections.sort(this.portAssignFlat);
  }

  /**
   * Removes the entry by equality and leaves the list order unchanged. No event is fired.
   */
  public void removePortAssignFlat(PortAssignmentFlat portAssignFlat) {
    this.portAssignFlat.remove(portAssignFlat);
  }
}
