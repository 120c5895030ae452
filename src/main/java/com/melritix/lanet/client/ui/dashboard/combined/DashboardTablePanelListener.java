/*
 * Callback interface through which DashboardTablePanel reports title clicks and right-clicks on
 * its flat or tree table. Each callback passes the widget's configuration.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseEvent;

public interface DashboardTablePanelListener {
  void tableHeaderClicked(DashboardTableConfiguration config, FlexEntryTableModel tableModel, String title);

  void tableRightClicked(MouseEvent e, DashboardTableConfiguration config, FlexTable table);

  void treeTableRightClicked(MouseEvent e, DashboardTableConfiguration config, FlexTreeTable treeTable);
}
