/*
 * Builds the flow dashboard tab: an alerts panel, a "Flow source" filter field with Apply and help
 * buttons, interval buttons, and two group panels (basic flow and application), all in a scroll
 * pane beside a FlowLinkPanel. Without a NetFlow license only a no-license panel is shown and the
 * flow components stay null. Flow results reach FlexNFSystemDashboardListener, which routes each
 * report's top-bytes and top-flows lists to the matching group panel on the Swing thread; alert
 * data reaches AlertsDashboardListenerImpl. The NF system dashboard subscription is keyed by a
 * ServerFlowDashboardRequest built from the current duration and reportsOnDashboard, so each
 * change removes the old request before state changes, then adds and executes a new one.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.StyledLabelBuilder;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.dashboard.alert.DashboardAlertsPanel;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchHelpDialog;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardListener;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class FlowDashboardPanel extends AbstractDashboardPanel {
	/**
	 * Title of the group panel for NetFlow table configurations.
	 */
	private static final String BASIC_FLOW = "Basic Flow";
	/**
	 * Title of the group panel for the application table configurations.
	 */
	private static final String APPLICATION = "Application";

	/**
	 * Preference key holding the chosen interval's display name; it is read in the constructor and
	 * written by the interval button handler.
	 */
	private static final String SELECTED_INTERVAL = "flowDashboardSelectedInterval";

	/**
	 * Hint shown over the empty flow source field; the backslash escapes the colon so
	 * StyledLabelBuilder does not read it as a style separator.
	 */
	private static final String ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT = "{Example\\: (site = Honolulu | site = Chicago) & wan:f:gray}";

	/**
	 * Checked once at construction; it decides whether the field is editable and whether Apply and
	 * help get listeners or only explanatory tooltips.
	 */
	private final boolean userHasFlowSourceConfigureCapability;
	private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();
	private final DashboardConfigurationManager configManager;
	private final AlertsDashboardService alertsDashboardService;

	private final AlertsDashboardListener alertsDashboardListener = new AlertsDashboardListenerImpl();
	private final NFSystemDashboardListener listener;

	/**
	 * Report types collected from both groups' table configurations, passed into every
	 * ServerFlowDashboardRequest; being a set, a report used in both groups is listed once.
	 */
	private final Set<ReportTypeDto> reportsOnDashboard;

	private DashboardGroupPanel flowGroupPanel;
	private DashboardGroupPanel appsGroupPanel;
	private DashboardAlertsPanel alertsPanel;
	/**
	 * Current query duration and part of every request key, so it may change only between removing
	 * the old subscription and adding the new one.
	 */
	private NFSystemDashboardDuration nfSystemDashboardDuration;
	private FlowLinkPanel flowLinkPanel;
	private FlexSearchTextField flexSearchTextField;

	/**
	 * Last applied flow source; null until Apply succeeds or setParameters is called, and compared
	 * against the field text in Apply and activate.
	 */
	private String flexSearchString = null;

	public FlowDashboardPanel(ClientServices services, DashboardConfigurationManager configManager) {
		super(services);

		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(configManager);

		this.configManager = configManager;
		this.alertsDashboardService = services.getAlertsDashboardService();
		listener = new FlexNFSystemDashboardListener();
		reportsOnDashboard = new HashSet<>();
		userHasFlowSourceConfigureCapability = services.getCurrentUserManager().hasCapabilities(
				Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE);

		setLayout(new GridLayout(1, 1));

		// Early return here leaves the fields set below null; activate and setParameters check
		// licenseEnabled before touching them.
		licenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
		if (!licenseEnabled) {
			JPanel panel = createNoLicenseSystemTopologyPanel(TabType.FLOW);
			add(new JideScrollPane(panel));
			return;
		}

		flowLinkPanel = new FlowLinkPanel(services);

		// Rows are alerts, flow source, interval buttons, flow group, application group; the zero
		// sets no gap between the flow source row and the button row.
		JPanel contentPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "[][]0[][][]"));
		contentPanel.setBackground(Color.WHITE);

		// Each inherited interval button moves the subscription to its duration when clicked.
		addButtonListener(fifteenMinutesButton);
		addButtonListener(thirtyMinutesButton);
		addButtonListener(oneHourButton);
		addButtonListener(fourHoursButton);

		alertsPanel = new DashboardAlertsPanel(services, "Flow Alerts - 24 Hours", false);
		contentPanel.add(alertsPanel, "growx");

		flexSearchTextField = new FlexSearchTextField(services, false, true, !userHasFlowSourceConfigureCapability);

		if (userHasFlowSourceConfigureCapability) {
			flexSearchTextField.setEditable(true);
			flexSearchTextField.setEnabled(true);
		} else {
			flexSearchTextField.setEditable(false);
			flexSearchTextField.setEnabled(false);
		}

		DefaultOverlayable overlayField = setupOverlayForFlexSearchField();

		JButton applyButton = new JButton("Apply");
		JButton syntaxButton = new JButton("?");

		if (userHasFlowSourceConfigureCapability) {
			applyButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					// The capability is checked again at click time with an error dialog; the
					// granted set must be released in the finally block on every path.
					Window parent = SwingUtilities.getWindowAncestor(FlowDashboardPanel.this);
					Set<Capability> access = services.getClientActions().requireCapabilityAccessWithErrorDialog(
							parent, Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE);
					if (!access.contains(Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE)) {
						return;
					}

					try {
						flexSearchTextField.evaluateFlexSearchString();

						String newFlexSearchString = flexSearchTextField.getText();

						// Only a changed string resubscribes, so pressing Apply with unchanged
						// text does nothing and shows no dialog.
						if (flexSearchString == null || !flexSearchString.equals(newFlexSearchString)) {
							// The removal request is built before any state changes so it carries
							// the same duration and reports as the live subscription; the
							// service's flex string is then replaced and a new request added and
							// executed.
							ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(
									nfSystemDashboardDuration, null, null, reportsOnDashboard);

							services.getNFSystemDashboardService().removeListener(serverFlowDashboardRequest, listener);

							services.getNFSystemDashboardService().setFlexSearchString(newFlexSearchString);
							flexSearchString = newFlexSearchString;

							serverFlowDashboardRequest = new ServerFlowDashboardRequest(nfSystemDashboardDuration,
									null, null, reportsOnDashboard);

							services.getNFSystemDashboardService().addListener(serverFlowDashboardRequest, listener);
							services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);

							String msg = "Your changes will be reflected in the next dashboard update.";
							JOptionPane.showMessageDialog(FlowDashboardPanel.this, msg,
									"Flow Source Successfully Defined", JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (InvalidFlexExpressionException e) {
						String title = "Error Defining Flow Source";
						JOptionPane.showMessageDialog(FlowDashboardPanel.this, e.getMessage(), title,
								JOptionPane.ERROR_MESSAGE);
						return;
					} catch (ConversionException e) {
						String title = "Error Defining Flow Source";
						JOptionPane.showMessageDialog(FlowDashboardPanel.this, e.getMessage(), title,
								JOptionPane.ERROR_MESSAGE);
						return;
					} finally {
						services.getClientActions().releaseCapabilityAccess(access);
					}
				}
			});

			syntaxButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					FlexSearchHelpDialog.showDialog(SwingUtilities.getWindowAncestor(FlowDashboardPanel.this));
				}
			});
		} else {
			// The tooltip lists the roles holding the capability, e.g. roles A and B give "Only A,
			// B users can configure the flow source."; the iterator check keeps a comma off the
			// last name.
			Set<Role> rolesForCapability = Role.getRolesForCapability(Capability.CONFIGURE_FLOW_DASHBOARD_SOURCE);

			String tooltip = "";

			tooltip = "Only ";
			for (Iterator<Role> iter = rolesForCapability.iterator(); iter.hasNext(); /**/) {
				Role role = iter.next();

				tooltip += role.getDisplayName() + (iter.hasNext() ? ", " : "");
			}
			tooltip += " users can configure the flow source.";

			flexSearchTextField.setToolTipText(tooltip);

			applyButton.setEnabled(false);
			applyButton.setToolTipText(tooltip);

			syntaxButton.setEnabled(false);
			syntaxButton.setToolTipText(tooltip);
		}

		JPanel flexSearchPanel = new JPanel();
		flexSearchPanel.setOpaque(false);
		// Horizontal box with a 4 pixel gap; FIX parts keep their preferred width and the FLEXIBLE
		// field takes the remaining space.
		flexSearchPanel.setLayout(new JideBoxLayout(flexSearchPanel, JideBoxLayout.X_AXIS, 4));
		flexSearchPanel.add(new JLabel("Flow source"), JideBoxLayout.FIX);
		flexSearchPanel.add(overlayField, JideBoxLayout.FLEXIBLE);
		flexSearchPanel.add(applyButton, JideBoxLayout.FIX);
		flexSearchPanel.add(syntaxButton, JideBoxLayout.FIX);

		contentPanel.add(flexSearchPanel, "growx, gaptop 10");

		contentPanel.add(buttonPanel, "al right, gapright 10");

		// For each group, a table listener is registered per configured table and its report type,
		// when present, is added to the set sent with each request.
		flowGroupPanel = new DashboardGroupPanel(BASIC_FLOW, "Waiting for dashboard data...", configManager,
				TechnologyType.FLOW, FlowTechnologyType.NETFLOW.getDisplayName(), process, services);

		List<FlexComponentConfiguration> configs = configManager.getDashboardComponentConfigs(TechnologyType.FLOW,
				FlowTechnologyType.NETFLOW.getDisplayName());
		for (FlexComponentConfiguration config : configs) {
			flowGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(
					config.getTableConfiguration(), services));

			ReportTypeDto reportTypeDto = config.getTableConfiguration().getReportTypeDto();

			if (reportTypeDto != null) {
				reportsOnDashboard.add(reportTypeDto);
			}
		}

		appsGroupPanel = new DashboardGroupPanel(APPLICATION, "Waiting for dashboard data...", configManager,
				TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION, process, services);

		configs = configManager.getDashboardComponentConfigs(TechnologyType.FLOW,
				DashboardConfigurationManager.APPLICATION);

		for (FlexComponentConfiguration config : configs) {
			appsGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(),
					services));

			ReportTypeDto reportTypeDto = config.getTableConfiguration().getReportTypeDto();

			if (reportTypeDto != null) {
				reportsOnDashboard.add(reportTypeDto);
			}
		}

		contentPanel.add(flowGroupPanel, "growx");
		contentPanel.add(appsGroupPanel, "growx");

		// A unit increment of 16 makes each mouse-wheel step scroll further than the default.
		CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		// Link panel on the left, dashboard content on the right, with the divider starting 200
		// pixels in.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setPreferredSize(new Dimension(100, 800));
		splitPane.setMinimumSize(new Dimension(100, 800));
		splitPane.setLeftComponent(flowLinkPanel);
		splitPane.setRightComponent(scrollPane);
		splitPane.setDividerLocation(200);

		add(splitPane);

		// Falls back to 15 minutes when no interval has been saved.
		String interval = services.getClientPreferences().getCustomStringPreference(SELECTED_INTERVAL,
				NFSystemDashboardDuration.MINUTES_15.getDisplayName());

		nfSystemDashboardDuration = NFSystemDashboardDuration.getEnumFromDisplayName(interval);

		// Highlights the button matching the saved duration; any other duration throws and aborts
		// construction.
		switch (nfSystemDashboardDuration) {
		case MINUTES_15:
			highlightTimeButton(fifteenMinutesButton);
			break;
		case MINUTES_30:
			highlightTimeButton(thirtyMinutesButton);
			break;
		case HOURS_1:
			highlightTimeButton(oneHourButton);
			break;
		case HOURS_4:
			highlightTimeButton(fourHoursButton);
			break;
		default:
			throw new IllegalArgumentException("Unsupported duration: " + nfSystemDashboardDuration);
		}
	}

	@Override
	protected void activate() {
		super.activate();

		// Restores the field to the last applied string, dropping unapplied edits; when nothing
		// was applied it passes null to setText.
		if (licenseEnabled) {
			String newFlexSearchString = flexSearchTextField.getText();
			if (flexSearchString == null || !flexSearchString.equals(newFlexSearchString)) {
				// flexSearchString is the latest flex search string defined.
				flexSearchTextField.setText(flexSearchString);
			}
		}
	}

	@SuppressWarnings("serial")
	private DefaultOverlayable setupOverlayForFlexSearchField() {
		// Wraps the field so the example hint can sit over it while it is empty.
		final DefaultOverlayable overlayTextField = new DefaultOverlayable(flexSearchTextField);

		flexSearchTextField.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				overlayTextField.setOverlayVisible(false);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// On focus loss the hint returns only if the field is empty.
				overlayTextField.setOverlayVisible(flexSearchTextField.getDocument().getLength() == 0);
			}
		});

		flexSearchTextField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				// Typing hides the hint; deleting back to empty shows it, even while focused.
				if (flexSearchTextField.getDocument().getLength() > 0) {
					overlayTextField.setOverlayVisible(false);
				}
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				if (flexSearchTextField.getDocument().getLength() == 0) {
					overlayTextField.setOverlayVisible(true);
				}

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				// NOTE plain text components don't fire these events
			}
		});

		// The hint is anchored at the field's left edge.
		overlayTextField.addOverlayComponent(StyledLabelBuilder.createStyledLabel(ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT),
				SwingConstants.WEST);

		return overlayTextField;
	}

	/**
	 * Sets the stored string and field text only; it does not send the string to the NF system
	 * dashboard service or resubscribe.
	 */
	public void setParameters(String flexSearchString) {
		if (licenseEnabled) {
			this.flexSearchString = flexSearchString;
			flexSearchTextField.setText(flexSearchString);
		}
	}

	/**
	 * The button's text serves as both an AlertsDashboardInterval and an NFSystemDashboardDuration
	 * display name, so it must match both.
	 */
	private void addButtonListener(final JideButton button) {
		ValidationUtils.checkNull(button);

		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				Interval newAlertsDashboardInterval = AlertsDashboardInterval.getEnumFromDisplayName(button.getText());
				flowLinkPanel.setSelectedInterval(newAlertsDashboardInterval);

				// With no duration yet, it subscribes at 15 minutes without a prior removal and
				// without saving a preference.
				if (nfSystemDashboardDuration == null) {
					nfSystemDashboardDuration = NFSystemDashboardDuration.MINUTES_15;
					flowGroupPanel.setIntervalLabelText("Waiting for dashboard data...");
					appsGroupPanel.setIntervalLabelText("Waiting for dashboard data...");

					ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(
							nfSystemDashboardDuration, null, null, reportsOnDashboard);

					services.getNFSystemDashboardService().addListener(serverFlowDashboardRequest, listener);
					services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);
				} else {
					// Clicking the already selected interval skips the resubscription and only
					// saves the preference again.
					NFSystemDashboardDuration newDuration = NFSystemDashboardDuration.getEnumFromDisplayName(button
							.getText());

					if (newDuration != nfSystemDashboardDuration) {
						flowGroupPanel.setIntervalLabelText("Waiting for dashboard data...");
						appsGroupPanel.setIntervalLabelText("Waiting for dashboard data...");

						// The request still holds the old duration, so the removal matches the
						// existing subscription before the field is updated.
						ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(
								nfSystemDashboardDuration, null, null, reportsOnDashboard);
						services.getNFSystemDashboardService().removeListener(serverFlowDashboardRequest, listener);

						nfSystemDashboardDuration = newDuration;

						serverFlowDashboardRequest = new ServerFlowDashboardRequest(nfSystemDashboardDuration, null,
								null, reportsOnDashboard);
						services.getNFSystemDashboardService().addListener(serverFlowDashboardRequest, listener);
						services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);
					}

					// Saved on every click in this branch, so the constructor restores it next
					// time.
					services.getClientPreferences().putCustomStringPreference(SELECTED_INTERVAL,
							newDuration.getDisplayName());
				}
			}
		});
	}

	@Override
	public void addListeners() {
		// The alerts subscription is submitted to the shared executor, so it completes later on
		// another thread, while the flow subscription is registered on the calling thread.
		ThreadManagement.getSharedExecutorService().submit(new Runnable() {

			@Override
			public void run() {
				alertsDashboardService.addListener(AlertTechnology.FLOW, AlertsDashboardInterval.TWENTY_FOUR_HOURS,
						alertsDashboardListener);
			}
		});

		// Registers the listener for the current duration and reports, then executes the same
		// request with the same listener.
		ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(
				nfSystemDashboardDuration, null, null, reportsOnDashboard);

		services.getNFSystemDashboardService().addListener(serverFlowDashboardRequest, listener);
		services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);
	}

	@Override
	public void removeListeners() {
		ThreadManagement.getSharedExecutorService().submit(new Runnable() {

			@Override
			public void run() {
				alertsDashboardService.removeListener(AlertTechnology.FLOW, alertsDashboardListener,
						AlertsDashboardInterval.TWENTY_FOUR_HOURS);
			}
		});

		// Rebuilt from the current duration and report set; an interval change since addListeners
		// has already moved the subscription to this duration.
		ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(
				nfSystemDashboardDuration, null, null, reportsOnDashboard);

		services.getNFSystemDashboardService().removeListener(serverFlowDashboardRequest, listener);
	}

	/**
	 * Forwards 24-hour flow alert data straight to the alerts panel.
	 */
	private class AlertsDashboardListenerImpl implements AlertsDashboardListener {

		@Override
		public void updateDashboardData(AlertsData data) {
			alertsPanel.updateDashboardData(data);
		}
	}

	private class FlexNFSystemDashboardListener implements NFSystemDashboardListener {

		/**
		 * Time series results are not shown on this dashboard.
		 */
		@Override
		public void updateFlexTimeSeries(ReportTypeDto reportTypeDto, long startTime, long endTime,
				NFTimeSeriesGrabResult nfTimeSeriesGrabResult) {
			// NA
		}

		/**
		 * The map-based result form is ignored; only the two-list form below is handled.
		 */
		@Override
		public void updateFlexResult(ReportTypeDto reportTypeDto, long startTime, long endTime,
				FlexFlowOptionsManager flexFlowOptionsManager, Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
			// NA
		}

		@Override
		public void updateFlexResult(ReportTypeDto reportTypeDto, long startTime, long endTime,
				FlexFlowOptionsManager flexFlowOptionsManager, List<SystemFlexEntry> topBytes,
				List<SystemFlexEntry> topFlows) {
			// Swing components are updated on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					flowLinkPanel.setStartDate(new Date(startTime));
					flowLinkPanel.setEndDate(new Date(endTime));

					FlexComponentConfiguration flowConfig = null;
					DashboardGroupPanel panel = null;

					HashMap<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();
					// Three report types map their two lists to specific element IDs, e.g. jitter
					// puts topBytes under mean jitter and topFlows under loss event count, always
					// in the application group.
					if (ReportTypeDto.PERFMON_SSRC_JITTER.equals(reportTypeDto)) {
						flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
						panel = appsGroupPanel;
						dataSets.put(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), topBytes);
						dataSets.put(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), topFlows);
					} else if (ReportTypeDto.AVC_ISSUES.equals(reportTypeDto)) {
						flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
						panel = appsGroupPanel;
						dataSets.put(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), topBytes);
						dataSets.put(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), topFlows);
					} else if (ReportTypeDto.AVC_HOST.equals(reportTypeDto)) {
						flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
						panel = appsGroupPanel;
						dataSets.put(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), topBytes);
						dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topFlows);
					} else {
						// Other reports go to the application group when their configuration is in
						// its list, otherwise to the flow group, with topBytes as out bytes and
						// topFlows as total flows.
						flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
						if (configManager.getDashboardComponentConfigs(TechnologyType.FLOW,
								DashboardConfigurationManager.APPLICATION).contains(flowConfig)) {
							panel = appsGroupPanel;
						} else {
							panel = flowGroupPanel;
						}

						dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topBytes);
						dataSets.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), topFlows);
					}

					// Report types with no configuration are ignored, leaving the dates already
					// set on the link panel.
					if (flowConfig == null) {
						return;
					}

					panel.updateData(flowConfig, flexFlowOptionsManager, dataSets, startTime, endTime);

					String msg;
					// A start and end of zero mean no data yet, and the interval labels are left
					// unchanged.
					if (startTime == 0 && endTime == 0) {
						msg = "Waiting for dashboard data...";
					} else {
						// The formatted interval is shown on both groups, whichever one received
						// the data.
						msg = getInterval(startTime, endTime);

						flowGroupPanel.setIntervalLabelText(msg);
						appsGroupPanel.setIntervalLabelText(msg);
					}
				}
			});
		}
	};
}
