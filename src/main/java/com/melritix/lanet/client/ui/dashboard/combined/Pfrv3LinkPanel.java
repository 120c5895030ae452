/*
 * Builds the link panel for the dashboard tab titled "Flow Triggers". It offers a reports action
 * that launches the first WAN report, setup links for flow export configuration and for learning
 * settings, and a collapsible Application pane with an app-group link. The constructor sets the
 * tab name and licence flag on the base class. init appends a filler and the Application pane
 * after the base content. A search string set through setParameters is held for
 * getFlexSearchString.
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
import com.melritix.lanet.client.ui.pfr.semantics.IwanSemanticsRangeDialog;
import com.melritix.lanet.client.ui.pfr.wizard.ConfigurePfrWizard;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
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

public class Pfrv3LinkPanel extends DashboardLinkPanel {

    /**
     * Private and set only by setParameters, so it stays null until that is called.
     */
    private String flexSearchString;
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    private final ReportDefinition combinedApplicationReportDefinition;

    public Pfrv3LinkPanel(ClientServices services) {
        super(services);
        // Reads the historical-flow licence feature once; later licence changes are not picked up
        // by this panel.
        this.historicalLicenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported();
        tabName = "Flow Triggers";
        combinedApplicationReportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.AVC_NBAR_APPLICATION);
    }

    public void setParameters(String flexSearchString) {
        this.flexSearchString = flexSearchString;
    }

    /**
     * The base init runs first, so the filler and Application pane land after everything it adds.
     */
    protected void init() {
        super.init();
        add(createFillerPanel(20), "fix");
        add(createApplicationPane(), "fix");
    }

    @Override
    protected AbstractAction createReportsAction(String name) {
        return new AbstractAction(name) {

            @Override
            public void actionPerformed(ActionEvent e) {
                Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
                if (historicalDeviceInfos.isEmpty()) {
                    JOptionPane
                            .showMessageDialog(
                                    services.getClientActions().getMainFrame(),
                                    "No devices have been added to the application.",
                                    "Unable to launch Flow Reports",
                                    JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // check authorization information
                    if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                        ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                    } else {
                        // If either end is unset, the window is reset to end now and start one
                        // query interval earlier; an interval of 3,600,000 ms gives a start one
                        // hour before now.
                        if (!isStartDateInitialized() || !isEndDateInitialized()) {
                            endDate = services.getTimeService().getCurrentDate();
                            startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
                        }
                        // Takes the first WAN-group report; when the group is empty the definition
                        // stays null and is passed to invokeReport that way.
                        List<ReportDefinition> pfrReports = reportConfigurationManager.getReports(ReportGroup.WAN);
                        ReportDefinition pfrReportDef = null;
                        if (!pfrReports.isEmpty()) {
                            pfrReportDef = pfrReports.get(0);
                        }

                        // Only device, window and custom range are set here; sort, direction,
                        // display filter and search string are left unset, unlike the drilldown
                        // parameters.
                        DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
                        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
                        defaultParams.setReportRange(ReportRange.CUSTOM);
                        ClientNetFlowReportUtils.invokeReport(services, defaultParams, pfrReportDef);
                    }
                }
            }
        };
    }

    @Override
    protected List<Component> createSetupLinksAfter() {
        // These two links are supplied for the base class to place after its own setup links.
        return Arrays.asList(createConfigureNfLink(), createLearnPfrV3SemanticsLink());
    }

    private Component createConfigureNfLink() {
        return createLink(new AbstractAction(MenuStrings.Flow.CONFIGURE_FLOW_EXPORT) {

            @Override
            public void actionPerformed(final ActionEvent arg0) {
                // Each link opens its dialog with the panel's parent window as owner and the
                // shared services.
                FlowConfigDialog.showDialog(getParentWindow(), services);
            }
        });
    }

    private Component createConfigurePfrV3Link() {
        return createLink(new AbstractAction("Configure PfRv3") {

            @Override
            public void actionPerformed(final ActionEvent arg0) {
                ConfigurePfrWizard.createWizardDialog(getParentWindow(), services);
            }
        });
    }

    private Component createLearnPfrV3SemanticsLink() {
        return createLink(new AbstractAction("Learn PfRv3 Settings") {

            @Override
            public void actionPerformed(final ActionEvent arg0) {
                IwanSemanticsRangeDialog.showDialog(getParentWindow(), services);
            }
        });
    }

    private Component createApplicationPane() {
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        // Stacks children vertically with a gap of 5 between them; the "fix" constraint keeps each
        // child at its preferred size instead of stretching.
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
        // Pads 5 at the top and bottom and 10 at the left and right inside the white background.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        panel.add(createConfigureApplicationGroupsLink(), "fix");
        panel.add(createFillerPanel(20), "fix");

        // The collapsible pane wraps the panel, so hiding it hides the app-group link and filler
        // together.
        CollapsiblePane pane = new CollapsiblePane("Application");
        pane.setForeground(Color.BLACK);
        pane.setContentPane(panel);
        return pane;
    }

    private Component createConfigureApplicationGroupsLink() {
        return createLink(new AbstractAction("Configure App Groups (DSCP)") {

            @Override
            public void actionPerformed(final ActionEvent arg0) {
                // This dialog is owned by the main frame rather than the panel's parent window
                // used by the other links.
                services.getClientActions().handleShowPerformanceGroupMappingDialog(services.getClientActions().getMainFrame());
            }
        });
    }

    protected String getFlexSearchString() {
        return flexSearchString;
    }
}
