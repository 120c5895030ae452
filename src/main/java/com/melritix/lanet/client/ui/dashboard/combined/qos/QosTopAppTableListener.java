/*
 * Offers a QoS report drill-down from the QoS top application dashboard table. Only row
 * right-clicks do anything. The clicked row's model entry gives the device serial, and the
 * interface comes from the OUTPUT_SNMP field of the "ALL" flex template. A one-item popup then
 * opens that device and interface's report, in output direction, over the table's data window.
 * Header clicks and tree-table right-clicks are ignored.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

public class QosTopAppTableListener implements DashboardTablePanelListener
{
    private ClientServices services;
    /**
     * Created once from the services and used on each row right-click to fetch the "ALL" template.
     */
    private FlexFlowTemplateConfigurationManager manager;

    public QosTopAppTableListener(ClientServices services)
    {
        this.services = services;
        this.manager = new ClientFlexFlowTemplateConfigurationManager(services);
    }

    /**
     * Header clicks start no report for this table.
     */
    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title)
    {
        // N/A
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table)
    {
        int rowIndex = table.rowAtPoint(event.getPoint());
        // The view row is converted through the table's sorting to the model row that getEntryAt
        // expects.
        int modelIndex = table.getActualRowAt(rowIndex);

        // The cast requires a SortableTableModel. Its underlying model is the one the converted
        // index refers to.
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        // Any other underlying model type leaves the click with no menu.
        if (model instanceof FlexEntryTableModel)
        {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);

            FlexDataEntry aggregateEntry = entry.getAggregateEntry();

            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            // The interface value comes from the aggregate entry's OUTPUT_SNMP field and is cast
            // to FFInterface.
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.OUTPUT_SNMP.getId());
            FFInterface ffInterface = (FFInterface) FlexEntryUtil.getValueAtLegacy(interfaceField, aggregateEntry, flexModel.getFlexFlowOptionsManager());

            // Always OUTPUT; the sort column plays no part in this listener.
            InterfaceDirection direction = InterfaceDirection.OUTPUT;

            QosReportParams params = new QosReportParams(aggregateEntry.getDeviceSerial(), ffInterface.getMappedObjectValue(), direction, new Date(flexModel.getDataStartTime()), new Date(flexModel.getDataEndTime()));
            // The window is the model's own data range, so the range is marked CUSTOM.
            params.setReportRange(ReportRange.CUSTOM);

            // The one menu item opens the report type named NBAR, labelled with its display name
            // plus " Report".
            QosDrillDownReportAction action = new QosDrillDownReportAction(QosReportType.NBAR.getDisplayName() + " Report", params, services, QosReportType.NBAR);
            JPopupMenu popup = new JPopupMenu();
            popup.add(action);
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable)
    {
        // N/A
    }
}
