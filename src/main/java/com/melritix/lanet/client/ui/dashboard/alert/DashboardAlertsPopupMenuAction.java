/*
 * Shows a right-click context menu over the dashboard alerts table, with items to open a
 * historical alerts dialog for the clicked row, check or uncheck every row, and export CSV data.
 * mouseClicked builds a fresh menu on each right click. The select items delegate to the table's
 * own model, and the export item hands the constructor's CSV-capable model to an export action.
 * "Show Alerts" reads the panel's time range and field-name map, plus the clicked row's alert-type
 * and flow-count cells, to prefill and run the dialog's query. The menu is shown only when the
 * table has at least one row.
 */
package com.melritix.lanet.client.ui.dashboard.alert;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.alerts.AlertHistoricalDialog;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardFrame;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionAlertMappedField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class DashboardAlertsPopupMenuAction extends MouseAdapter {

  private final ClientServices services;
  private final ExportableCsvTableModel tableModel;

  private final DashboardAlertsPanel alertsPanel;

  public DashboardAlertsPopupMenuAction(ClientServices services, ExportableCsvTableModel tableModel, DashboardAlertsPanel alertsPanel) {
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(tableModel);
    ValidationUtils.checkNull(alertsPanel);

    this.services = services;
    this.tableModel = tableModel;
    this.alertsPanel = alertsPanel;
  }

  @Override
  public void mouseClicked(MouseEvent mouseEvent) {
    // Left and middle clicks are ignored, so only a right click builds and opens the menu.
    if (!SwingUtilities.isRightMouseButton(mouseEvent)) {
      return;
    }

    // The table is fetched once per click and captured by every item listener below, so the items
    // act on this table instance.
    DashboardAlertsTable table = alertsPanel.getTable();

    JPopupMenu optionsMenu = new JPopupMenu();

    Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectAll.png");
    JMenuItem selectAllMenuItem = new JMenuItem("Select All", icon);
    selectAllMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        table.getTableModel().selectAll();
      }
    });

    icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectNone.png");
    JMenuItem selectNoneMenuItem = new JMenuItem("Select None", icon);
    selectNoneMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        table.getTableModel().selectNone();
      }
    });

    icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
    JMenuItem exportMenuItem = new JMenuItem("Export Legend Data", icon);
    // Export uses the tableModel passed to the constructor rather than table.getTableModel().
    ExportToCSVAction action = new ExportToCSVAction(services.getClientPreferences(), tableModel, "Export Legend Data");
    action.setComponentToFocus(DashboardFrame.getInstance());
    exportMenuItem.addActionListener(action);

    JMenuItem runQueryMenuItem = new JMenuItem("Show Alerts");
    runQueryMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        AlertHistoricalDialog dialog = new AlertHistoricalDialog(
          DashboardFrame.getInstance(),
          services.getAlertStoreService(),
          services.getAlertStoreServiceAsync(),
          services.getFileLocations(),
          services.getHistoricalDeviceInfoService(),
          services
        );

        // A time of zero is treated as unset, so the dialog keeps its own default start or end
        // date.
        if (alertsPanel.getStartTime() != 0) {
          dialog.setStartDate(alertsPanel.getStartTime());
        }
        if (alertsPanel.getEndTime() != 0) {
          dialog.setEndDate(alertsPanel.getEndTime());
        }

        // get the alert
        int row = table.rowAtPoint(mouseEvent.getPoint());
        // The point comes from the right click that opened the menu, not from the menu item click.
        // rowAtPoint gives -1 below the last row, so with 5 rows the fallback picks row 4.
        if (row == -1) { // no row under the pointer: use the last one
          row = table.getRowCount() - 1;
        }
        int column = -1;
        int columnCount = table.getColumnCount();
        long alertCount = 0;
        // Each column header is compared with the display names the panel maps to the alert and
        // total-flows elements. If the map lacks an id, that column is never matched, and the last
        // matching alert column wins.
        for (int index = 0; index < columnCount; index++) {
          String columnName = alertsPanel.getFieldNameMap().get(SnmpInfoElements.LIVEACTION_ALERT.getId());
          if (columnName != null && columnName.equals(table.getColumnName(index))) {
            column = index;
          }

          columnName = alertsPanel.getFieldNameMap().get(SnmpInfoElements.TOTAL_FLOWS_EXP.getId());
          if (columnName != null && columnName.equals(table.getColumnName(index))) {
            Object object = table.getValueAt(row, index);
            // A cell of any other type leaves alertCount at 0.
            if (object instanceof FFDefaultLongValue) {
              alertCount = ((FFDefaultLongValue) object).getObjectValue().longValue();
            }
          }
        }
        // Without an alert column the query still runs, but only the dates may have been set.
        if (column != -1) {
          Object object = table.getValueAt(row, column);
          if (object instanceof FFLiveActionAlertMappedField) {
            FFLiveActionAlertMappedField field = (FFLiveActionAlertMappedField) object;
            String alertType = field.getObjectValue();

            // An alert type the dialog does not offer is skipped, but the result count is still
            // applied; for example, with no flows column it is 0.
            if (dialog.hasAlertType(alertType)) {
              dialog.setAlertType(alertType);
            }
            dialog.setNumResults(alertCount);
          }
        }
        // The query is started before the dialog is positioned and made visible.
        dialog.executeQuery();

        dialog.setLocationRelativeTo(DashboardFrame.getInstance());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
      }
    });
    optionsMenu.add(runQueryMenuItem);
    optionsMenu.add(selectAllMenuItem);
    optionsMenu.add(selectNoneMenuItem);
    optionsMenu.add(exportMenuItem);
    // On an empty table the menu is built but never shown.
    if (table.getRowCount() > 0) {
      optionsMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    }
  }

}
