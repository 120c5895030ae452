/*
 * Builds the flow section of a combined dashboard link panel. It sets the inherited license flag
 * from historical flow support and the tab name, adds an Application pane below the inherited
 * content, and supplies the flow reports action and a flow export setup link. The reports and
 * Application Performance actions use the same guard order: stop if no historical devices exist,
 * warn if the user can view none, otherwise fill an unset date range with the selected interval
 * ending now. Both then open a report for all devices over a custom range. The string given to
 * setParameters is held for getFlexSearchString.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.netflow.configure.FlowConfigDialog;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.ReportingConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FlowLinkPanel extends DashboardLinkPanel {

    private String flexSearchString;
    /**
     * Used only in the constructor, to look up the application report definition.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    /**
     * Resolved once at construction for the AVC_NBAR_APPLICATION type and reused by every
     * Application Performance click.
     */
    private final ReportDefinition combinedApplicationReportDefinition;

    public FlowLinkPanel(ClientServices services) {
        super(services);
        // These inherited fields are set after super(services) returns, so anything the parent
        // constructor does runs before they hold these values.
        this.historicalLicenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures()
            .isHistoricalFlowSupported();
        this.tabName = "Flow Triggers";
        combinedApplicationReportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.AVC_NBAR_APPLICATION);
    }

    public void setParameters(String flexSearchString) {
        this.flexSearchString = flexSearchString;
    }

    @Override
    protected void init() {
        // The parent's content comes first, and the filler and the Application pane are appended
        // below it.
        super.init();
        add(createFillerPanel(20), "fix");
        add(createApplicationPane(), "fix");
    }

    @Override
    protected AbstractAction createReportsAction(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = services.getHistoricalDeviceInfoService()
                    .getAllHistoricalDevicesInfoMap();
                // First guard: an empty device map means nothing has been added, which is shown as
                // an information message over the main frame.
                if (historicalDeviceInfos.isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                        "No devices have been added to the application.", "Unable to launch Flow Reports",
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // Second guard: devices exist but this user can view none of them, so the
                // unauthorized-access warning is shown instead.
                if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                    ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                    return;
                }
                // If either bound is unset, both are recomputed and stored in the inherited
                // startDate and endDate fields.
                if (!isStartDateInitialized() || !isEndDateInitialized()) {
                    endDate = services.getTimeService().getCurrentDate();
                    // For example, with a query interval of 3,600,000 ms, the range becomes the
                    // hour ending at the time service's current date.
                    startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
                }
                DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
                // Scoped to the all-devices serial, with the range marked CUSTOM because explicit
                // start and end dates are supplied.
                NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
                defaultParams.setReportRange(ReportRange.CUSTOM);
                ClientNetFlowReportUtils.invokeReport(services, defaultParams);
            }
        };
    }

    @Override
    protected List<Component> createSetupLinksAfter() {
        // The export configuration link follows the inherited setup links. Arrays.asList returns a
        // fixed-size list.
        return Arrays.<Component>asList(
            createConfigureNfLink()
        );
    }

    private Component createConfigureNfLink() {
        return createLink(new AbstractAction(MenuStrings.Flow.CONFIGURE_FLOW_EXPORT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FlowConfigDialog.showDialog(getParentWindow(), services);
            }

        });
    }

    private Component createApplicationPane() {
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        // A vertical box with a 5-pixel gap, where the "fix" constraint keeps each link at its
        // preferred height.
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
        // Padding of 5 pixels top and bottom, and 10 pixels left and right.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        panel.add(createApplicationPerformanceLink(), "fix");
        panel.add(createApplicationGroupLink(), "fix");
        panel.add(createFillerPanel(20), "fix");
        CollapsiblePane pane = new CollapsiblePane("Application");
        pane.setForeground(Color.BLACK);
        pane.setContentPane(panel);
        return pane;
    }

    private Component createApplicationPerformanceLink() {
        return createLink(new AbstractAction("Application Performance") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the same two guards and date fill as the reports action, written as an
                // if-else chain instead of early returns.
                Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = services
                    .getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
                if (historicalDeviceInfos.isEmpty()) {
                    JOptionPane.showMessageDialog(services.getClientActions().getMainFrame(),
                        "No devices have been added to the application.", "Unable to launch Flow Reports",
                        JOptionPane.INFORMATION_MESSAGE);
                } else if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                    ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                } else {
                    if (!isStartDateInitialized() || !isEndDateInitialized()) {
                        endDate = services.getTimeService().getCurrentDate();
                        startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
                    }
                    DeviceSerial allDevices = ReportingConstants.ALL_DEVICES_SERIAL;
                    NetFlowReportParameters defaultParams = new NetFlowReportParameters(
                        allDevices, startDate, endDate);
                    defaultParams.setReportRange(ReportRange.CUSTOM);
                    // The reports action opens a report through invokeReport. This action instead
                    // drills straight into the application report definition resolved in the
                    // constructor.
                    ClientNetFlowReportUtils.drillDownToFlexReport(
                        services,
                        combinedApplicationReportDefinition,
                        defaultParams);
                }
            }
        });
    }

    private Component createApplicationGroupLink() {
        return createLink(new AbstractAction("Manage Application Groups") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Needs no device checks. It opens the application group mapping dialog over the
                // main frame.
                services.getClientActions().handleShowApplicationGroupMappingDialog(
                    services.getClientActions().getMainFrame());
            }
        });
    }

    /**
     * Returns the string last passed to setParameters, or null if it was never called.
     */
    protected String getFlexSearchString() {
        return flexSearchString;
    }

}
