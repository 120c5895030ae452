package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.StringDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFAlertTypeValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Shows an alert type as the view name of the alert's info element in the manager's "ALL"
 * configuration; other values go through StringDisplayFormatter. The configuration is looked up
 * when a cell is drawn, because the manager is still being built when this renderer is made.
 */
public class FFAlertsTypeCellRenderer extends DisplayFormatterCellRenderer {

    private final FlexFlowTemplateConfigurationManager templateConfigurationManager;

    public FFAlertsTypeCellRenderer(FlexFlowTemplateConfigurationManager templateConfigurationManager) {
        super(new StringDisplayFormatter());
        this.templateConfigurationManager = templateConfigurationManager;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof FFAlertTypeValue) {
            FlexFlowTemplateConfiguration configuration = templateConfigurationManager.getFlexFlowTemplateConfiguration(FlexFlowTemplateConfigurationManager.ALL);
            FlexFlowTemplateField field = configuration != null ? configuration.getFlexFlowTemplateField(((FFAlertTypeValue) value).getObjectValue()) : null;
            if (field != null) {
                setText(field.getViewName());
            }
        }
        return component;
    }
}
