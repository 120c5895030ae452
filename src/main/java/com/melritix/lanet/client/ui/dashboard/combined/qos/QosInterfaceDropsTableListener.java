/*
 * Turns clicks on the QoS interface drops dashboard table into QoS report drill-downs. A header
 * click opens an all-devices top-N interface drop report. A right-click on a row offers a one-item
 * popup for that row's device and interface report. Both paths take their direction from the
 * model's sort column: INPUT when it is the in-drops column and OUTPUT otherwise. Both use the
 * model's data start and end times as a CUSTOM report window. The row's interface is found through
 * the OUTPUT_SNMP field of the "ALL" flex template. Tree-table right-clicks do nothing.
 */
package com.melritix.lanet.client.ui.dashboard.combined.qos;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.combined.DashboardTablePanelListener;
import com.melritix.lanet.client.ui.dashboard.combined.FlexEntryTableModel;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTable;
import com.melritix.lanet.client.ui.dashboard.combined.FlexTreeTable;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.action.QosDrillDownReportAction;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

public class QosInterfaceDropsTableListener implements DashboardTablePanelListener
{
    private ClientServices services;
    /**
     * Created in the constructor and queried on each row right-click to fetch the "ALL" template.
     */
    private FlexFlowTemplateConfigurationManager manager;

    public QosInterfaceDropsTableListener(ClientServices services)
    {
        this.services = services;
        this.manager = new ClientFlexFlowTemplateConfigurationManager(services);
    }

    @Override
    public void tableHeaderClicked(DashboardTableConfiguration tableConfig, FlexEntryTableModel tableModel, String title)
    {
        // Example: sorting by the in-drops column gives INPUT. Sorting by any other column, or a
        // null sort key, leaves OUTPUT.
        InterfaceDirection direction = InterfaceDirection.OUTPUT;
        InfoElementId sortBy = tableModel.getSortBy();
        if (SnmpInfoElements.LIVEACTION_QOS_IN_DROPS.getId().equals(sortBy))
        {
            direction = InterfaceDirection.INPUT;
        }
        // The null interface and the all-devices serial make this report cover every device.
        QosReportParams params = new QosReportParams(ReportingConstants.ALL_DEVICES_SERIAL, null, direction, new Date(tableModel.getDataStartTime()), new Date(tableModel.getDataEndTime()));
        params.setReportRange(ReportRange.CUSTOM);
        // The comparison parameters are filled from params field by field, so both share the
        // device, dates, CUSTOM range, direction and class query type.
        ComparisonReportParams qosComparisonParams = new ComparisonReportParams(params.getDeviceSerial());
        qosComparisonParams.setStartDate(params.getStartDate());
        qosComparisonParams.setEndDate(params.getEndDate());
        qosComparisonParams.setDeviceSerial(params.getDeviceSerial());
        qosComparisonParams.setReportRange(ReportRange.CUSTOM);
        qosComparisonParams.setDirection(params.getDirection());
        qosComparisonParams.setClassQueryType(params.getClassQueryType());

        // The top-N interface drop display name is passed along with both parameter sets.
        QosReportUtils.drillDownToReport(services, ReportingConstants.ALL_DEVICES_SERIAL, params.getStartDate(), params.getEndDate(), params, qosComparisonParams, QosReportType.TOP_N_INTERFACE_DROP.getDisplayName());
    }

    @Override
    public void tableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTable table)
    {
        // The displayed row is mapped through the table's sort order to the model row that
        // getEntryAt indexes.
        int rowIndex = table.rowAtPoint(event.getPoint());
        int modelIndex = table.getActualRowAt(rowIndex);

        // Assumes the table wraps its data in a SortableTableModel; the cast fails otherwise.
        SortableTableModel sortableModel = (SortableTableModel) table.getModel();
        TableModel model = sortableModel.getActualModel();
        // Rows from any other underlying model produce no menu.
        if (model instanceof FlexEntryTableModel)
        {
            FlexEntryTableModel flexModel = (FlexEntryTableModel) model;
            SystemFlexEntry entry = flexModel.getEntryAt(modelIndex);

            FlexDataEntry aggregateEntry = entry.getAggregateEntry();

            FlexFlowTemplateConfiguration template = manager.getFlexFlowTemplateConfiguration("ALL");
            // The interface is always read from the OUTPUT_SNMP field, even when the direction
            // chosen below is INPUT.
            FlexFlowTemplateField interfaceField = template.getFlexFlowTemplateField(SnmpInfoElements.OUTPUT_SNMP.getId());
            FFInterface ffInterface = (FFInterface) FlexEntryUtil.getValueAtLegacy(interfaceField, aggregateEntry, flexModel.getFlexFlowOptionsManager());

            // The same sort-based direction rule as the header click, so the row report follows
            // the column the user sorted by.
            InterfaceDirection direction = InterfaceDirection.OUTPUT;
            InfoElementId sortBy = flexModel.getSortBy();
            if (SnmpInfoElements.LIVEACTION_QOS_IN_DROPS.getId().equals(sortBy))
            {
                direction = InterfaceDirection.INPUT;
            }

            // Dates come from the underlying model's data range, the same values the header-click
            // path reads.
            QosReportParams params = new QosReportParams(aggregateEntry.getDeviceSerial(), ffInterface.getMappedObjectValue(), direction, new Date(flexModel.getDataStartTime()), new Date(flexModel.getDataEndTime()));
            params.setReportRange(ReportRange.CUSTOM);

            // The menu offers a single interface report action, labelled with that report type's
            // display name plus " Report".
            QosDrillDownReportAction action = new QosDrillDownReportAction(QosReportType.INTERFACE.getDisplayName() + " Report", params, services, QosReportType.INTERFACE);
            JPopupMenu popup = new JPopupMenu();
            popup.add(action);
            // Shown at the click position, relative to the component that received the mouse
            // event.
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    @Override
    public void treeTableRightClicked(MouseEvent event, DashboardTableConfiguration tableConfig, FlexTreeTable treeTable)
    {
        // N/A
    }
}
