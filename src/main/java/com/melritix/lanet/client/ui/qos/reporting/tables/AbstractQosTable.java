/*
 * Base panel for the QoS report tables. It owns a template configuration manager built from the
 * client services and a FlexTableModel reference that each subclass assigns in its own
 * constructor. updateFlexTable rebuilds the model's column template from the dashboard
 * configuration's display fields, then loads the given entries as a new dataset. hasData lets
 * callers ask the concrete table whether any rows resulted.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.util.List;

import javax.swing.JPanel;

/**
 * Abstract class of QoS Tables
 *
 */
public abstract class AbstractQosTable extends JPanel {

  /**
   * Left null here; each subclass shown sets it right after super(...) returns, and
   * updateFlexTable and getTableModel depend on that having happened.
   */
  FlexTableModel flexTableModel;

  /** The manager */
  private final FlexFlowTemplateConfigurationManager manager;

  /**
   * Constructor.
   */
  public AbstractQosTable(ClientServices services) {
    ValidationUtils.checkNull(services);
    // One manager per table, created only after services passes the null check; updateFlexTable
    // asks it for the "ALL" configuration on every call.
    this.manager = new ClientFlexFlowTemplateConfigurationManager(services);
  }

  /**
   * Update data for flex table
   *
   * @param dashBoardTableConfiguration a dashBoardTableConfiguration
   * @param sysEntries list of entries
   */
  public void updateFlexTable(List<SystemFlexEntry> sysEntries, DashboardTableConfiguration dashBoardTableConfiguration,
                               FlexFlowOptionsManager flexFlowOptionsManager) {
    ValidationUtils.checkNull(dashBoardTableConfiguration);

    // "ALL" is the source of field definitions; the new "FLEX_CONFIG" template receives only the
    // fields the dashboard asks to display.
    FlexFlowTemplateConfiguration allConfig = this.manager.getFlexFlowTemplateConfiguration("ALL");
    FlexFlowTemplateConfiguration config = new FlexFlowTemplateConfiguration("FLEX_CONFIG");

    List<InfoElementId> displayFields = dashBoardTableConfiguration.getDisplayFields();
    // Add available fields to display in the new config
    for (InfoElementId fieldType : displayFields) {
      FlexFlowTemplateField field = allConfig.getFlexFlowTemplateField(fieldType);
      // Display fields missing from "ALL" are skipped, e.g. display fields A, B, C with B unknown
      // give a template of A then C, in display order.
      if (field != null) {
        config.addFlexFlowTemplateField(field);
      }
    }

    // Old datasets are removed before the new names and template are applied, so each call
    // replaces the table contents rather than appending to them.
    flexTableModel.clearDatasets();
    flexTableModel.setFieldNameMap(dashBoardTableConfiguration.getDisplayNames());
    flexTableModel.setFlexTemplate(config);

    List<InfoElementId> sortByOptions = dashBoardTableConfiguration.getDefaultSortOptions();
    // An empty default sort list leaves the model's earlier sort options in place, though the
    // empty list is still passed to addDataset.
    if (!sortByOptions.isEmpty()) {
      flexTableModel.setSortByOptions(sortByOptions);
    }

    flexTableModel.addDataset(sortByOptions, flexFlowOptionsManager, sysEntries);
  }

  public FlexTableModel getTableModel() {
    return this.flexTableModel;
  }

  public abstract boolean hasData();

}
