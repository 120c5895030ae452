/*
 * Supplies the link column beside the system dashboard, adding a collapsible Site section with a
 * WAN site report link and a panel with an open-at-startup checkbox below the inherited content.
 * Report actions use the start and end dates set on the panel, or a window ending now if none are
 * set yet. They open the report for the first viewable device in system-name order. The checkbox
 * reads and writes the same general boolean preference.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2SystemNameComparator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SystemLinkPanel extends DashboardLinkPanel {
	
    private JCheckBox openAtStartupJcb;

	/**
	 * Sets the inherited license flag from the QoS monitoring feature and the inherited tab name.
	 */
	public SystemLinkPanel(ClientServices services) {
		super(services);
		historicalLicenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
		tabName = "Device/QoS Triggers";
	}

	@Override
	protected void init() {
        // Base content comes first; the Site section and preference panel are appended after it
        // with fixed size.
        super.init();
        
        add(createWanPanel(), "fix");
        add(createPreferencePanel(), "fix");
    }
    
    @Override
    protected AbstractAction createReportsAction(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Until dates are set on the panel, the range falls back to the selected interval
                // ending now; because the result feeds Date, the interval is taken in
                // milliseconds, so 900000 gives a start 15 minutes back. The fallback is stored in
                // the fields, so later clicks reuse it until new dates are set.
                if (startDate == null || endDate == null) {
                    endDate = new Date();
                    startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
                }
                ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services
                    .getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
                // Two separate refusals: no devices at all gives an information dialog, while
                // devices that exist but none viewable by this user gives the unauthorized-access
                // warning.
                if (globalDeviceInfoMap.isEmpty()) {
                    JOptionPane.showMessageDialog(getParentWindow(),
                        "No devices have been added to the application.", "Unable to launch QoS Reports", 
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
                    ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
                    return;
                }
                // Copied into a new ArrayList, which Collections.sort can reorder in place.
                List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<HistoricalDeviceInfo2>(UserDeviceUtils.getViewableHistoricalDevices(services));
                // Sorting by system name makes the opening device deterministic. It is the first
                // device the user is allowed to view.
                Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
                DeviceSerial deviceSerial = deviceInfos.get(0).getDeviceSerial();
                QosReportParams qosReportParams = new QosReportParams(deviceSerial);
                qosReportParams.setReportRange(ReportRange.CUSTOM);
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);
                comparisonParams.setReportRange(ReportRange.CUSTOM);
                comparisonParams.setStartDate(startDate);
                comparisonParams.setEndDate(endDate);
                // Only the QoS parameters get a direction; the comparison parameters share just
                // the device and CUSTOM range.
                qosReportParams.setDirection(InterfaceDirection.INPUT);
                QosReportUtils.invokeReport(services, deviceSerial, startDate, endDate, qosReportParams,
                        comparisonParams, null);
            }
        };
    }
    
    /**
     * Wraps the site link and a filler of size 20 in a collapsible pane titled Site.
     */
    private Component createWanPanel() {
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		panel.add(createSiteReportLink(), "fix");
		panel.add(createFillerPanel(20), "fix");
		CollapsiblePane pane = new CollapsiblePane("Site");
		pane.setForeground(Color.BLACK);
		pane.setContentPane(panel);
		return pane;
	}

	private Component createSiteReportLink() {
		// Same range fallback, device checks and parameters as createReportsAction, but drills
		// down to the WAN site report by its display name instead of invoking the general report.
		return createLink(new AbstractAction(QosReportType.WAN_SITE.getDisplayName()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (startDate == null || endDate == null) {
		            endDate = new Date();
		            startDate = new Date(endDate.getTime() - selectedInterval.getQueryInterval());
		        }
				ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services
		        		.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
		        if (globalDeviceInfoMap.isEmpty()) {
		            JOptionPane.showMessageDialog(getParentWindow(),
		                    "No devices have been added to the application.",
		                    "Unable to launch QoS Reports", JOptionPane.INFORMATION_MESSAGE);
		            return;
		        }
		        if (UserDeviceUtils.getViewableHistoricalDevices(services).isEmpty()) {
		            ClientDialogs.showAllUnauthorizedDeviceAccessWarningDialog(getParentWindow());
		            return;
		        }
		        List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<HistoricalDeviceInfo2>(UserDeviceUtils.getViewableHistoricalDevices(services));
		        Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
		        DeviceSerial deviceSerial = deviceInfos.get(0).getDeviceSerial();
		        QosReportParams qosReportParams = new QosReportParams(deviceSerial);
		        qosReportParams.setReportRange(ReportRange.CUSTOM);
		        qosReportParams.setStartDate(startDate);
		        qosReportParams.setEndDate(endDate);
		        ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);
		        comparisonParams.setReportRange(ReportRange.CUSTOM);
		        comparisonParams.setStartDate(startDate);
		        comparisonParams.setEndDate(endDate);
		        qosReportParams.setDirection(InterfaceDirection.INPUT);
		        QosReportUtils.drillDownToReport(services, deviceSerial, startDate, endDate, qosReportParams, 
		        		comparisonParams, QosReportType.WAN_SITE.getDisplayName());
			}
		});
	}
	
	private Component createPreferencePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
        panel.add(createOpenAtStartupCheckBox(), "fix");
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.setBackground(Color.WHITE);
        return panel;
    }
    
    private Component createOpenAtStartupCheckBox() {
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it straight back.
        openAtStartupJcb = new JCheckBox("Open at startup");
        // Not opaque, so the white preference panel shows through behind the box.
        openAtStartupJcb.setOpaque(false);
        openAtStartupJcb.setSelected(services.getClientPreferences()
                .getGeneralBooleanPreference("openDashboardAtStartup"));
        openAtStartupJcb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Each toggle saves immediately, taking the value from the box rather than from
                // the event.
                boolean openAtStartup = openAtStartupJcb.isSelected();
                services.getClientPreferences().putGeneralBooleanPreference(
                        "openDashboardAtStartup", openAtStartup);
            }
        });
        return openAtStartupJcb;
    }

}
