/*
 * Shows flex-flow rows in a white scroll pane with a fixed 245-pixel height. updateFlexTable takes
 * each display field from a dashboard table configuration, looks up the matching field in the
 * "ALL" template configuration and builds a new configuration from the fields it finds. It then
 * clears the model, applies display names, that template and the sort options, and loads the
 * entries as a single dataset. Callers can read the model or attach a mouse listener to the table.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTableModel;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosTaggedInterfaceTable extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FlexTableModel flexTableModel;
    private final FlexTable flexTable;
    /**
     * The same processing instance is handed to the table model in the constructor.
     */
    private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();
    private final FlexFlowTemplateConfigurationManager manager;

    public QosTaggedInterfaceTable(ClientServices services){
        ValidationUtils.checkNull(services);
        manager = new ClientFlexFlowTemplateConfigurationManager(services);

        flexTableModel = new FlexTableModel(process, services);
        flexTable = new FlexTable(flexTableModel);
        flexTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        flexTable.setFont(ReportViewConstants.TABLE_FONT);
        flexTable.setGridColor(SystemColor.control);
        JScrollPane scrollPane = new JScrollPane(flexTable);
        scrollPane.getViewport().setBackground(Color.WHITE);
        // The preferred height is the table's preferred height plus 65 pixels, measured while the
        // model is still empty.
        scrollPane.setPreferredSize(new Dimension(flexTable.getPreferredSize().width, flexTable.getPreferredSize().height + 65));

        setBackground(Color.WHITE);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        // Width 1 leaves the width to the parent layout while the height is held at 245 pixels.
        setMinimumSize(new Dimension(1, 245));
        setPreferredSize(new Dimension(1, 245));
    }

    /**
     * Replaces whatever the table showed before; columns follow the order of the configuration's
     * display fields.
     */
    public void updateFlexTable(List<SystemFlexEntry> sysEntries,
                                DashboardTableConfiguration dashboardTableConfiguration,
                                FlexFlowOptionsManager flexFlowOptionsManager) {
        FlexFlowTemplateConfiguration allFields = manager.getFlexFlowTemplateConfiguration("ALL");
        FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("FLEX_CONFIG");
        List<InfoElementId> displayFields = dashboardTableConfiguration.getDisplayFields();
        for (InfoElementId infoElementId : displayFields) {
            FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
            // A display field missing from the "ALL" configuration is logged and left out, so the
            // table shows the remaining columns.
            if (field != null) {
                dynamicConfig.addFlexFlowTemplateField(field);
            } else {
                LOGGER.error("missing FlexFlowTemplateField for " + infoElementId);
            }
        }

        // Old datasets are cleared before the new template is applied, so rows built for the
        // previous columns are not kept.
        flexTableModel.clearDatasets();
        flexTableModel.setFieldNameMap(dashboardTableConfiguration.getDisplayNames());
        flexTableModel.setFlexTemplate(dynamicConfig);
        flexTableModel.setSortByOptions(dashboardTableConfiguration.getDefaultSortOptions());

        // The default sort options serve both as the model's sort choices and as the ordering of
        // this one dataset.
        flexTableModel.addDataset(dashboardTableConfiguration.getDefaultSortOptions(),
                flexFlowOptionsManager,
                sysEntries);
    }

    public FlexTableModel getFlexTableModel(){
        return flexTableModel;
    }

    public void addTableMouseListener(MouseAdapter listener){
        flexTable.addMouseListener(listener);
    }
}
