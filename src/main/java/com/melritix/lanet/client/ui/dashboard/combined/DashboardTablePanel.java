/*
 * Builds a titled, scrollable table for one dashboard widget from a DashboardTableConfiguration.
 * The constructor resolves the configured display fields against the "ALL" template. It then
 * chooses a tree table for nested data or a flat table otherwise, and applies the field template,
 * sort, display names and filter to whichever model it chose. A title panel above the table feeds
 * sort and filter changes back into the model. Right-clicks and title clicks are forwarded to
 * registered DashboardTablePanelListener objects.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.SortableTable;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class DashboardTablePanel extends JPanel {
  /**
   * Holds either the tree model or the flat model, chosen once in the constructor; table holds the
   * matching view.
   */
  private FlexEntryTableModel tableModel;
  private SortableTable table;
  private DashboardTableTitlePanel titlePanel;
  private List<DashboardTablePanelListener> listeners = new ArrayList<>();

  public DashboardTablePanel(final DashboardTableConfiguration tableConfig, String title, FlexFlowTemplateFieldProcessing processing,
                             ClientServices services) {
    FlexFlowTemplateConfigurationManager manager = new ClientFlexFlowTemplateConfigurationManager(services);
    // Every displayed field is looked up here. Ids missing from this template are skipped, so the
    // table shows only the known subset, in configured order.
    FlexFlowTemplateConfiguration allFields = manager.getFlexFlowTemplateConfiguration("ALL");

    FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("FLEX_CONFIG");
    List<InfoElementId> displayInfoElementId = tableConfig.getDisplayFields();
    for (InfoElementId infoElementId : displayInfoElementId) {
      FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
      if (field != null) {
        dynamicConfig.addFlexFlowTemplateField(field);
      }
    }
    // Nested data gets a tree table whose child rows use their own template. That template is
    // built from the nested display fields, resolved against the same ALL template.
    if (tableConfig.hasNestedData()) {
      FlexTreeTableModel treeTableModel = new FlexTreeTableModel(processing, services);
      final FlexTreeTable treeTable = new FlexTreeTable(treeTableModel);
      treeTable.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Only right-clicks are forwarded, and the tree table itself is passed so listeners can
          // inspect it.
          if (SwingUtilities.isRightMouseButton(e)) {
            for (DashboardTablePanelListener listener : listeners) {
              listener.treeTableRightClicked(e, tableConfig, treeTable);
            }
          }
        }
      });
      table = treeTable;
      tableModel = treeTableModel;

      FlexFlowTemplateConfiguration nestedConfig = new FlexFlowTemplateConfiguration("NESTED_FLEX_CONFIG");
      List<InfoElementId> nestedDisplayInfoElementId = tableConfig.getNestedDisplayFields();
      for (InfoElementId infoElementId : nestedDisplayInfoElementId) {
        FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
        if (field != null) {
          nestedConfig.addFlexFlowTemplateField(field);
        }
      }
      tableModel.setNestedFlexTemplate(nestedConfig);
    }
    else {
      // These locals shadow the fields until they are copied into them below; the mouse listener
      // captures the local table.
      FlexTableModel tableModel = new FlexTableModel(processing, services);
      final FlexTable table = new FlexTable(tableModel);
      table.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (SwingUtilities.isRightMouseButton(e)) {
            for (DashboardTablePanelListener listener : listeners) {
              listener.tableRightClicked(e, tableConfig, table);
            }
          }
        }
      });
      this.table = table;
      this.tableModel = tableModel;
    }

    // Applied after the branch so both kinds of model get the same template, sort, display names
    // and filter.
    this.tableModel.setFlexTemplate(dynamicConfig);
    this.tableModel.setSortByOptions(tableConfig.getDefaultSortOptions());
    this.tableModel.setSortAscending(tableConfig.getSortAscending());
    this.tableModel.setFieldNameMap(tableConfig.getDisplayNames());
    this.tableModel.setFilter(tableConfig.getFilter());

    // Columns are rebuilt from the model once its template and options are set.
    table.createDefaultColumnsFromModel();
    table.getTableHeader().setVisible(true);

    setLayout(new MigLayout("fillx, wrap1"));
    titlePanel = new DashboardTableTitlePanel(title, tableConfig, allFields);
    // The listener works on the tableModel field, so sort and filter changes reach whichever model
    // was chosen. Title clicks pass the title panel's current title text.
    titlePanel.addListener(new DashboardTitlePanelListener() {
      public void optionsSelected(List<InfoElementId> options) {
        tableModel.setSortByOptions(options);
      }

      public void filterStateChanged(boolean enabled) {
        tableModel.enableFilter(enabled);
      }

      public void titleClicked() {
        for (DashboardTablePanelListener listener : listeners) {
          listener.tableHeaderClicked(tableConfig, tableModel, titlePanel.getTitle());
        }
      }
    });
    add(titlePanel);
    CustomScrollPane scrollPane = new CustomScrollPane(table);
    scrollPane.getViewport().setBackground(Color.WHITE);
    // growx lets the scroll pane take the full width of the fillx layout; wrap1 puts the title
    // above it.
    add(scrollPane, "growx");
    setBackground(Color.WHITE);
  }

  public FlexEntryTableModel getTableModel() {
    return tableModel;
  }

  /**
   * Both bounds go straight to the model; nothing here checks that start precedes end.
   */
  public void setDataTimeRange(long startTime, long endTime) {
    tableModel.setDataStartTime(startTime);
    tableModel.setDataEndTime(endTime);
  }

  public void addTableMouseListener(MouseListener listener) {
    table.addMouseListener(listener);
  }

  public void removeTableMouseListener(MouseListener listener) {
    table.removeMouseListener(listener);
  }

  /**
   * A listener already registered is not added again, so each event reaches it once.
   */
  public void addPanelListener(DashboardTablePanelListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removePanelListener(DashboardTablePanelListener listener) {
    listeners.remove(listener);
  }

  /**
   * Turning this off also stops title-click notifications, because the title panel reports clicks
   * only while rollover is enabled.
   */
  public void setTitleClickable(boolean clickable) {
    titlePanel.setTitleClickable(clickable);
  }
}
