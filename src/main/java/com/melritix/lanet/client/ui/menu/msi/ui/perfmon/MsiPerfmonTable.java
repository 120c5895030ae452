/*
 * Renders the monitor list as a sortable, single-selection table with preset column widths and a
 * right-click menu for each row. A right-click maps the clicked view row to its model row,
 * rebuilds the popup for that monitor, and offers its reports dialog or a CSV export of the whole
 * table. The export asks for a target file, forces a .csv extension, confirms any overwrite and
 * hands the file to the table model to write.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsDialog;
import com.melritix.lanet.client.ui.netflow.renderer.PerfmonIpAddressCellRenderer;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonTable extends SortableTable implements ModelSubscriber
{
  static private final Logger          LOGGER           = LogManager.getLogger();
  private static final long            serialVersionUID = 4262150427440432460L;
  private final MsiPerfmonTableModel   tableModel;
  private final Window                 parent;

  protected JPopupMenu                 popup;
  private final ClientServices         clientServices;
  private final HierarchyMonitorModel  hierarchyMonitorModel;

  public MsiPerfmonTable(Window parent, final MsiPerfmonTableModel tableModel, ClientServices clientServices)
  {
    super(tableModel);

    ValidationUtils.checkNull(parent);
    ValidationUtils.checkNull(tableModel);
    ValidationUtils.checkNull(clientServices);

    this.parent = parent;
    this.tableModel = tableModel;
    this.clientServices = clientServices;
    this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();

    setColumnAutoResizable(true);

    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setFillsViewportHeight(true);

    setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    setBackground(Color.white);

    // One renderer is set as the default for every column.
    setDefaultCellRenderer(new PerfmonIpAddressCellRenderer(clientServices));

    // Columns are looked up by header text, which the model takes from the MsiPerfmonTableColumn
    // display names; if a name does not match, getColumn throws IllegalArgumentException.
    getColumn(MsiPerfmonTableColumn.SRC_IP.getDisplayName()).setPreferredWidth(115);
    getColumn(MsiPerfmonTableColumn.SRC_PORT.getDisplayName()).setPreferredWidth(115);
    getColumn(MsiPerfmonTableColumn.DST_IP.getDisplayName()).setPreferredWidth(115);
    getColumn(MsiPerfmonTableColumn.DST_PORT.getDisplayName()).setPreferredWidth(115);
    getColumn(MsiPerfmonTableColumn.IP_PROTOCOL.getDisplayName()).setPreferredWidth(60);
    getColumn(MsiPerfmonTableColumn.FLOW_STATS_TYPE.getDisplayName()).setPreferredWidth(80);
    getColumn(MsiPerfmonTableColumn.INTERVAL.getDisplayName()).setPreferredWidth(60);

    getTableHeader().setReorderingAllowed(true);
    setSortable(true); // add sorting to the table

    addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent mouseEvent)
      {
        if (mouseEvent == null)
        {
          return;
        }

        if (mouseEvent.getPoint() == null)
        {
          return;
        }

        if (SwingUtilities.isRightMouseButton(mouseEvent))
        {
          // rowAtPoint gives a view row, or -1 when the point is on no row, and getActualRowAt
          // converts it to a model row because sorting can reorder rows.
          int row = getActualRowAt(rowAtPoint(mouseEvent.getPoint()));

          // if you have selected a row
          if (row != -1)
          {
            MsiPerformanceMonitor selectedMonitor = MsiPerfmonTable.this.tableModel.getValueAt(row);
            // build the right click popup.
            createRightClickPopup(selectedMonitor);
            popup.show(MsiPerfmonTable.this, mouseEvent.getX(), mouseEvent.getY());
          }
        }
      }
    });
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column)
  {
    return super.getCellRenderer(row, column);
  }

  private void createRightClickPopup(final MsiPerformanceMonitor selectedMonitor)
  {
    popup = new JPopupMenu();

    popup.add(new AbstractAction("Show Reports") {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        MsiPerfmonReportsDialog msiPerfmoNReportsDialog = new MsiPerfmonReportsDialog(parent, clientServices, selectedMonitor);
        msiPerfmoNReportsDialog.setVisible(true);
      }
    });

    popup.addSeparator();

    popup.add(new AbstractAction("Export Data")
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        JFileChooser chooser = new JFileChooser();
        // With the accept-all filter removed and only the csv filter added, the filter that
        // saveData reads back is a GenericFileFilter, which is what makes its cast hold.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());

        GenericFileFilter filter = new GenericFileFilter();
        filter.setExtension("csv");
        filter.setDescription("*.csv");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        MsiPerfmonTable.this.saveData(chooser);
      }
    });

  }

  private void saveData(JFileChooser chooser)
  {
    // The dialog is parented on this table's window.
    int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      try
      {
        File file = chooser.getSelectedFile();
        String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
        String fileName = file.getAbsolutePath();
        // Automatically append an extension to the file
        if (!fileName.endsWith("." + ext))
        {
          if (fileName.endsWith("."))
          {
            file = new File(fileName + ext);
          }
          else
          {
            file = new File(fileName + "." + ext);
          }
        }

        if (file.exists())
        {
          int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
          // Choosing No reopens the same chooser so another name can be picked; any other answer
          // falls through and overwrites the file.
          if (response == JOptionPane.NO_OPTION)
          {
            this.saveData(chooser);
            return;
          }
        }

        // Write errors are reported inside the model's saveData; only a HeadlessException from the
        // dialogs is caught here.
        tableModel.saveData(UiUtils.getParentWindow(this), file);
      }
      catch (HeadlessException e)
      {
        JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  @Override
  public void update(ModelEvent event)
  {

  }

  /**
   * Removes the table's child components.
   */
  public void cleanUp()
  {
    this.removeAll();
  }
}
