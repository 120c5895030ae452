package com.melritix.lanet.server.core.tech.netflow.mib;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel holding a sortable JTable backed by MibTableModel, with one row for each flow sample added
 * through addFlowModel.
 */
public class MibTablePanel extends JPanel
{
  private static final Logger LOGGER = LogManager.getLogger();

  //align text to center of table cell
  DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer() {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                          boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        ((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
        return c;
    }
  };

  //place Ipv4 address in readable dotted format in column
  DefaultTableCellRenderer ipv4Renderer = new DefaultTableCellRenderer() {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                          boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        ((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
        ((JLabel) c).setText(((Ipv4Address)value).format());
        return c;
    }
  };
  //place Ipv4 subnet address in readable format in column
  DefaultTableCellRenderer subnetAddressRenderer = new DefaultTableCellRenderer() {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                          boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        ((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
        ((JLabel) c).setText(((Ipv4SubnetAddress)value).format());
        return c;
    }
  };


  private JTable table;

  private MibTableModel tableModel = new MibTableModel();
  private static final int width = 100;


  public MibTablePanel()
  {
    // The renderer fields are initialised before the constructor body runs, so they already exist
    // when registered below.
    table = new JTable(tableModel);

    //set cell renderer
    table.setDefaultRenderer(Object.class, centerRenderer);
    table.setDefaultRenderer(Integer.class, centerRenderer);
    table.setDefaultRenderer(Long.class, centerRenderer);
    table.setDefaultRenderer(Float.class, centerRenderer);
    table.setDefaultRenderer(Ipv4Address.class, ipv4Renderer);
    table.setDefaultRenderer(Ipv4SubnetAddress.class, subnetAddressRenderer);

    // Widths are set after the table is built from the model, because the loop only reaches
    // columns the model already defines.
    setTableDimensions(table);
  }


  //ACCESSORS

  public JTable getTable() throws IllegalArgumentException
  {
    if(table == null)
    {
      throw new IllegalArgumentException("table is null");
    }

    return table;
  }

  public DefaultTableModel getTableModel() throws IllegalArgumentException
  {
    if(tableModel == null)
    {
      throw new IllegalArgumentException("table model is null");
    }

    return tableModel;
  }


  //METHODS

  /**
  * Add values from Netflow sample set to MibTablePanel.
  * The values are entered in the same order as the MibTableModel
  *   column names.
  *
  * @param flowModel SNMP sample set object from Netflow record
  * @param key flow id of Netflow record
  * @throws IllegalArgumentException if flowModel is null
  *
  * @see MibTableModel
  */
  public void addFlowModel(MibFlowModel flowModel, String key) throws IllegalArgumentException
  {
    if(flowModel == null)
    {
      throw new IllegalArgumentException("flowModel is null");
    }

    try
    {

      // Element order must match the MibTableModel column order. The key must be a decimal integer
      // string; a NumberFormatException from parseInt is not caught here.
      tableModel.addRow(new Object[] {
        Integer.parseInt(key),
        new Ipv4SubnetAddress(Ipv4Address.parse(flowModel.getSrcAddress()), flowModel.getSrcAddressMask()),
        new Ipv4SubnetAddress(Ipv4Address.parse(flowModel.getDstAddress()), flowModel.getDstAddressMask()),
        Ipv4Address.parse(flowModel.getNhAddress()),
        flowModel.getSrcPort(),
        flowModel.getDstPort(),
        flowModel.getSrcAS(),
        flowModel.getDstAS(),
        flowModel.getInputIfIndex(),
        flowModel.getOutputIfIndex(),
        flowModel.getFirstSwitched(),
        flowModel.getLastSwitched(),
        flowModel.getTOS(),
        flowModel.getProtocol(),
        flowModel.getSamplerID(),
        (long)flowModel.getBytes(),
        (long)flowModel.getPackets()
      });
    }
    catch(ParseException pe)
    {
      // A bad address skips the whole row and is only logged, so the caller is not told.
      LOGGER.error("Unable to parse IP address");
    }

  }

  /**
  * Remove all entries from MibTablePanel
  */
  public void removeElements()
  {
    // Rows are removed from the last one down so the remaining indices do not shift. On an empty
    // model this is -1 and the loop does not run.
    int totalRows = tableModel.getRowCount() - 1;

    for(int row = totalRows; row >= 0; row--)
    {
      tableModel.removeRow(row);
    }
  }


  //HELPER METHODS

  /**
  * Turn on row sorting, turn off auto resizing and set the
  * preferred width of each column.
  *
  * @param table input table to set dimensions
  *
  * @see MibTablePanel
  */
  private static void setTableDimensions(JTable table)
  {
    //turn autosort on
    table.setAutoCreateRowSorter(true);

    // With auto-resize off the preferred widths are kept, and a surrounding scroll pane scrolls
    // horizontally instead of squeezing the columns.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    //fix size for each column
    for(int currentCol = 0; currentCol < table.getColumnCount(); currentCol++)
    {
      TableColumn column = table.getColumnModel().getColumn(currentCol);
      // Every column gets the same 100-pixel width whatever its content.
      column.setPreferredWidth(width);
    }
  }


}
