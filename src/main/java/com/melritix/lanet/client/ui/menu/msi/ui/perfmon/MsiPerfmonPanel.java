/*
 * Shows an endpoint's performance monitors in a sortable table with Configure Thresholds, Add and
 * Delete buttons. On construction it fetches the current monitors under a progress window. It then
 * subscribes to asynchronous perfmon events, and each newer event for the same endpoint replaces
 * the table data. Table selection decides which buttons are enabled and records the monitor that
 * Delete and Configure Thresholds act on. close() removes the subscription and disposes the owning
 * window.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold.MsiThresholdDialog;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiPerfmonEvent;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonPanel extends JPanel
{
  private static final Logger LOGGER = LogManager.getLogger();

  private final ActionBean addAction = new ActionBean();
  private ClientServices clientServices;
  private Window parentWindow;
  private MsiEndpoint endpoint;
  /**
   * Model-side monitor at the lowest selected row; it keeps its last value when the selection is
   * cleared, but the buttons that use it are disabled then.
   */
  private MsiPerformanceMonitor firstSelectedMonitor;
  private MsiPerfmonTableModel tableModel;
  private MsiPerfmonTable table;
  private JButton deleteButton;
  private JButton thresholdButton;
  private JScrollPane scrollPane;
  /**
   * Kept so close() removes exactly the instance that was registered.
   */
  private MsiPerfmonListener msiPerfmonUpdateListener;
  /**
   * Set on the Swing event thread when the fetch returns null; the owning dialog reads it to
   * decide whether to show itself.
   */
  private boolean failToLoad = false;

  public MsiPerfmonPanel(Window parentWindow, ClientServices clientServices, MsiEndpoint endpoint)
  {
    this.clientServices = clientServices;
    this.parentWindow = parentWindow;
    this.endpoint = endpoint;
    setLayout(new MigLayout("", "[grow]", "[grow]"));
    tableModel = new MsiPerfmonTableModel();

    // The selection listener made in createPanel uses buttons that createButtonPanel assigns
    // later; the table has no rows until loadPerfmons runs after both, so no row can be selected
    // before the buttons exist.
    add(createPanel(), "grow, cell 0 0");
    add(createButtonPanel(), "growx, cell 0 1");

    loadPerfmons();

    msiPerfmonUpdateListener =  new MsiPerfmonListener()
    {
      // Starts at 0, so the first event for this endpoint with a positive timestamp is accepted.
      private long timeStamp;

      @Override
      public void perfmonChanged(MsiPerfmonEvent event)
      {
        // Events no newer than the last accepted one are dropped, so a late older event cannot
        // overwrite newer data. Only events about this endpoint advance the timestamp.
        if(timeStamp < event.getTimestamp())
        {
          if (event.getEndpoint() != null && event.getEndpoint().equals(endpoint))
          {
            timeStamp = event.getTimestamp();
            // setData only replaces the rows; the explicit fire is what tells the table to redraw.
            tableModel.setData(event.getCurrentMonitors());
            tableModel.fireTableDataChanged();
          }
        }
      }
    };

    // Registered after the initial load, so the table first shows the fetched list and later
    // events replace it.
    this.clientServices.getMsiEndpointServiceAsync().addMsiPerfmonListener(msiPerfmonUpdateListener, null);
  }

  public boolean isFailToLoad()
  {
    return failToLoad;
  }

  private void loadPerfmons()
  {
    final List<MsiPerformanceMonitor> performanceMonitors = new ArrayList<MsiPerformanceMonitor>();
    UiUtils.runWithProgressWindow(new Runnable()
    {
      @Override
      public void run()
      {
        List<MsiPerformanceMonitor> tempPerformanceMonitors = clientServices.getMsiEndpointService().getPerformanceMonitors(endpoint.getIp());
        // A null list is treated as a connection failure; an empty list is a valid result and just
        // shows no rows.
        if(tempPerformanceMonitors == null)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              JOptionPane.showMessageDialog(parentWindow, "Unable to connect to endpoint: " + endpoint.getIp(), "Connection Error", JOptionPane.ERROR_MESSAGE);
              failToLoad = true;
            }
          });
        }
        else
        {
          performanceMonitors.addAll(tempPerformanceMonitors);
        }
      }
    }, parentWindow, "Loading Monitors...");
    // The shared list is read here, so the table shows only the monitors the runnable has added by
    // the time runWithProgressWindow returns; on failure it stays empty.
    tableModel.setData(performanceMonitors);
    tableModel.fireTableDataChanged();
  }

  private JPanel createPanel()
  {
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));
    table = new MsiPerfmonTable(parentWindow, tableModel, clientServices);
    table.setBackground(Color.white);
    scrollPane = new JScrollPane(table);

    // Ask to be notified of selection changes.
    ListSelectionModel selectionModel = table.getSelectionModel();
    selectionModel.addListSelectionListener(new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        boolean selectionValid = !lsm.isSelectionEmpty();
        deleteButton.setEnabled(selectionValid);
        // Thresholds are not offered for MSI_3_1 endpoints, even with a row selected.
        thresholdButton.setEnabled(selectionValid && endpoint.getVersion() != MsiEndpoint.Version.MSI_3_1);

        int minSelectionIndex = lsm.getMinSelectionIndex();
        if (minSelectionIndex >= 0){
          // The selection index is a view row, and getActualRowAt maps it to a model row because
          // sorting can reorder rows, e.g. view row 0 may be model row 3.
          firstSelectedMonitor = tableModel.getValueAt(table.getActualRowAt(minSelectionIndex));
        }
      }
    });

    contentPanel.add(scrollPane, "grow, cell 0 0");
    return contentPanel;
  }

  public JPanel createButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new MigLayout("", "grow"));
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    ActionBean thresholdAction = new ActionBean();
    thresholdAction.setName("Configure Thresholds");
    thresholdAction.setActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        addThreshold();
      }
    });
    thresholdButton = new JButton(thresholdAction);
    thresholdButton.setEnabled(false);
    panel.add(thresholdButton, "align left");

    JPanel addRemove = new JPanel();
    addAction.setName("Add");
    addAction.setActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        addAction();
      }
    });

    JButton addButton = new JButton(addAction);
    addRemove.add(addButton);

    ActionBean deleteAction = new ActionBean();
    deleteAction.setName("Delete");
    deleteAction.setActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        deleteAction();
      }
    });

    deleteButton = new JButton(deleteAction);
    deleteButton.setEnabled(false);
    addRemove.add(deleteButton);
    panel.add(addRemove, "align right");

    return panel;
  }

  public void close()
  {
    clientServices.getMsiEndpointServiceAsync().removeMsiPerfmonListener(msiPerfmonUpdateListener, null);
    // MsiPerfmonDialog passes itself as this window, so closing the panel also disposes that
    // dialog.
    parentWindow.dispose();
  }

  private void deleteAction()
  {
    UiUtils.runWithProgressWindow(new Runnable()
    {
      @Override
      public void run()
      {
        // Only the endpoint service is asked to delete; the table changes when setData is next
        // called, such as by a perfmon event.
        clientServices.getMsiEndpointService().deletePerformanceMonitor(firstSelectedMonitor.getEndpointIp(), firstSelectedMonitor.getPerfmonId());
      }
    }, parentWindow, "Deleting Monitor...");
  }

  private void addAction()
  {
    new MsiPerfmonAddDialog(parentWindow, endpoint.getIp(), clientServices).setVisible(true);
  }

  private void addThreshold()
  {
    new MsiThresholdDialog(parentWindow, clientServices, endpoint, firstSelectedMonitor).setVisible(true);
  }
}
