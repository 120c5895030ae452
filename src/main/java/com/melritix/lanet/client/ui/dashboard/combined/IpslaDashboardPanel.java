/*
 * Builds the IP SLA dashboard tab: a header with range buttons and threshold controls, then an
 * overall-health bar chart next to a recent-alerts table, a stacked trending chart, and two health
 * tables for test types and system tests. startQuerying queues a stream request on the shared
 * dashboard data controller with a one-shot listener. When the first overall event for the
 * still-selected range arrives, that listener moves the long-lived dataListener onto the new
 * range's stream and re-fires the event, and dataListener redraws charts and tables on the event
 * dispatch thread. previousReportRange and selectedReportRange record which stream is registered
 * and which range the user picked, so they must be updated before each startQuerying call. Alerts
 * arrive separately through an alert listener filtered to IP SLA trigger groups and the user's
 * viewable devices, and that listener is rebuilt whenever the current user changes.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.JideScrollPane;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.ipsla.CSPIpslaReportService;
import com.melritix.lanet.client.core.ipsla.IpslaDashboardDataController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.CustomMouseWheelListener;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.alerts.AlertHistoricalDialog;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.ipsla.dashboard.AlertsTableModel;
import com.melritix.lanet.client.ui.ipsla.dashboard.ChartMouseAdapter;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaDashboardSystemTestTableModel;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaDashboardTestTableModel;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportTypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelectionImpl;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSortOrder;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportTableCellRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaSystemReportSelection;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaThresholdHeaderComponent;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTypeReportSelection;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.reporting.LiveActionChartTheme;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSourceAsync;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardBlock;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardDto2;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportUtils;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardOverallEvent;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardStreamRequest;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.ui.charts.JFreeChartUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;

import freemarker.template.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.quartz.JobDetail;

@SuppressWarnings("unchecked")
public class IpslaDashboardPanel extends AbstractDashboardPanel {
	/**
	 * Single source of every service this panel talks to (data controller, report service, alert
	 * sources, user manager); set once in the constructor and never reassigned.
	 */
	private ClientServices services;
	/**
	 * Holds the three range buttons; highlightTime walks this list to dim every button except the
	 * one just chosen.
	 */
	private final List<JComponent> timeComponents = new ArrayList<JComponent>();
	/**
	 * Range whose stream dataListener is registered on before a new query; startQuerying removes
	 * that stream, and an interrupted query re-registers it and reverts the highlight to it.
	 */
	private ReportRange previousReportRange = ReportRange.LAST_HOUR;
	/**
	 * Range the user last highlighted; one-shot listeners compare their own range against it to
	 * drop results of superseded queries. It starts at LAST_HOUR, matching the initial
	 * highlightTime(oneHourButton) call in initilizePanel.
	 */
	private ReportRange selectedReportRange = ReportRange.LAST_HOUR;
	
	private JideButton oneHourButton;
	private JideButton sixHourButton;
	private JideButton oneDayButton;
	
	private JPanel panelOverallHealth;
	private JPanel panelHealthBarChart;
	/**
	 * The three overall keys are the column keys of the overall bar chart; dataListener sets them
	 * in the order Normal, Warning, Errors, so after a clear they become columns 0, 1 and 2, which
	 * the bar renderer paints green, warning colour and red.
	 */
	private static final String OVERALL_NORMAL_KEY = "Normal";
	private static final String OVERALL_WARNING_KEY = "Warning";
	private static final String OVERALL_ERROR_KEY = "Errors";
	private ChartPanel chartOverallHealth;
	private ChartPanel chartTimeSeries;
	private JPanel panelTimeSeries;
	private JPanel panelTrending;
	/**
	 * Start and end of the latest dashboard result in milliseconds, copied from the DTO by
	 * dataListener; 0 until the first result, which the test-type popup checks to choose between
	 * exact dates and the named range.
	 */
	private long startTime = 0;
	private long endTime = 0;
	
	/**
	 * The listener currently registered with the in-app alert source; createAlertListener removes
	 * it before registering its replacement and stores the replacement here.
	 */
	private AlertListener alertListener;
	private SortableTable alertsTable;
	/**
	 * Backing model for the recent-alerts table; addAlerts appends to it and clearAlerts empties
	 * it when the user changes.
	 */
	private AlertsTableModel alertsTableModel = new AlertsTableModel();
	
	private final LiveActionChartTheme chartTheme = new LiveActionChartTheme();
	
	/**
	 * Passed as the shouldRequery flag only by the Update Dashboard action; range buttons,
	 * activation and threshold events go through the one-argument startQuerying, which passes
	 * false.
	 */
	private static boolean REQUERY_DASHBOARD = true;
	
	private IpslaDashboardTestTableModel testTypeTableModel;
	private IpslaDashboardSystemTestTableModel systemTestTableModel;
	
	/**
	 * Series keys of the trending dataset, added per block in the order Normal, Warning, Errors so
	 * that they become series 0, 1 and 2, matching setSeriesPaint and the series-index checks in
	 * the chart popup. The same strings are compared against table column names to choose a report
	 * sort order.
	 */
	private static final String TIME_SERIES_NORMAL_KEY = "Normal";
	private static final String TIME_SERIES_WARNING_KEY = "Warning";
	private static final String TIME_SERIES_FAIL_KEY = "Errors";
	
	private JPanel panelIndividualTests;
	private static final Logger LOGGER = LogManager.getLogger();
	@SuppressWarnings("unused")
	Configuration freeMarkerConfig;
	private IpslaThresholdHeaderComponent thresholdHeaderComponent;
	/**
	 * Twelve-hour clock with an AM/PM marker, used by the Time column renderer of the alerts
	 * table.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
	private ActivityIndicatorPanel activityPanel;
	/**
	 * Job of the query in flight, set when queueing succeeds; cancelQuery cancels it and resets it
	 * to null, and null means there is nothing to cancel.
	 */
	private JobDetail currentJobDetail;

	//panel titles
	private static final Font TABLE_TITLE_FONT = new Font("Verdana", Font.BOLD, 13);
	/**
	 * The label texts are also the dispatch keys of IpslaDashboardTitlePanelListener, which
	 * compares a clicked button's text against them, so changing a label changes what its title
	 * opens.
	 */
	private static final String OVERALL_HEALTH_LABEL = "Overall Health";
	private static final String ALERT_LABEL = "Last 100 IP SLA Alerts";
	private static final String TRENDING_LABEL = "Trending";
	private static final String TEST_TYPE_LABEL = "Test Types";
	private static final String SYSTEM_TEST_LABEL = "System Tests";
	
	/**
	 * Both arguments are checked for null. When the IP SLA license feature is off, only a
	 * placeholder panel is added and none of the charts, tables or listeners are built, which is
	 * why activate and deactivate test licenseEnabled first.
	 */
	public IpslaDashboardPanel(final ClientServices services, DashboardConfigurationManager configManager) {
		super(services);
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(configManager);

		this.services = services;

		setLayout(new GridLayout(1, 1));

		licenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isIpSlaEnabled();
		
		if (!licenseEnabled) {
			JPanel panel = createNoLicenseSystemTopologyPanel(TabType.IP_SLA);
			add(new JideScrollPane(panel));
		} else {
		
			final JPanel contentPanel = new JPanel(new MigLayout("fillx, insets 0"));
	
	
			// initilizePanel must run first: initListeners reaches alertsTable through addAlerts,
			// and initUpdateAction and initSettings dereference thresholdHeaderComponent, all of
			// which initilizePanel creates.
			initilizePanel(contentPanel);
			initListeners();
	
			initUpdateAction();
			initSettings();
	
			// A unit increment of 16 pixels makes each scroll-arrow or wheel step move the
			// dashboard by a visible amount instead of a single pixel.
			CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
				
			// The link panel sits on the left at a 200-pixel divider and the scrolling dashboard
			// on the right; the 800-pixel preferred and minimum heights keep the split pane from
			// collapsing inside the one-cell grid.
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitPane.setPreferredSize(new Dimension(100, 800));
			splitPane.setMinimumSize(new Dimension(100, 800));
			splitPane.setLeftComponent(new IpslaLinkPanel(services));
			splitPane.setRightComponent(scrollPane);
			splitPane.setDividerLocation(200);
			add(splitPane);
		}
	}

	/**
	 * Loads the thresholds currently stored by the report service into the header; users without
	 * MANAGE_IPSLA_DASHBOARD can view them but the header controls are disabled for them.
	 */
	private void initSettings() {
		thresholdHeaderComponent.setSettings(services.getCSPIpslaReportService().getIpslaThresholdSettings());
		if (!services.getCurrentUserManager().hasCapabilities(Capability.MANAGE_IPSLA_DASHBOARD)) {
			thresholdHeaderComponent.setComponentsEnabled(false);
		}
	}
	
	/**
	 * Queries the range without forcing a requery; used by range buttons, activation and
	 * threshold-change events.
	 */
	public void startQuerying(ReportRange reportRange) {
		startQuerying(reportRange, false);
	}
	
	/**
	 * Detaches dataListener from the previous range's stream, then queues a request for
	 * reportRange carrying a one-shot listener. On a successful queue it starts the activity
	 * indicator, disables the Update button and records the job for cancelQuery. Example: on the
	 * last hour, clicking six hours makes highlightTime set previous to LAST_HOUR and selected to
	 * LAST_SIX_HOURS; the LAST_HOUR stream is removed, and when the six-hour overall event arrives
	 * the listener registers dataListener on a LAST_SIX_HOURS stream.
	 */
	public void startQuerying(final ReportRange reportRange, boolean shouldRequery) {
		final IpslaDashboardDataController controller = services.getIpslaDashboardDataController();
		
		// Describes the stream registered by the last successful query (previous range plus
		// dataListener), so it can be removed now and re-added if this query is interrupted.
		final IpslaDashboardStreamRequest oldStreamRequest = new IpslaDashboardStreamRequest(previousReportRange, dataListener);
		controller.removeDataStream(oldStreamRequest, null);
		
		//one-shot listener that handles the first overall result of this query
		DataListener<IpslaDashboardEvent> listener = new DataListener<IpslaDashboardEvent>() {
			@Override
			public void dataFired(final IpslaDashboardEvent event) {
	
				final IpslaDashboardDataController controller = services.getIpslaDashboardDataController();
	
				// The user picked another range after this query was queued, so its result is
				// ignored and the listener just detaches itself.
				if (event instanceof IpslaDashboardOverallEvent && selectedReportRange != reportRange) {
					controller.removeNotifyingListener(this);
				}
				if (event instanceof IpslaDashboardOverallEvent && selectedReportRange == reportRange) {
					final IpslaDashboardOverallEvent overallEvent = (IpslaDashboardOverallEvent) event;
					// An interrupted query leaves the old range in force: the previous stream is
					// registered again, and the button for previousReportRange is highlighted.
					// Because highlightTime shifts the ranges, selected returns to the previous
					// range. getTimeButton throws for any range that has no button.
					if (overallEvent.isInterrupted()) {
						//make sure listener added was not removed
						controller.addDataStream(oldStreamRequest, null);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								highlightTime(getTimeButton(previousReportRange));
							}
						});
					} else {
						// A completed query moves dataListener onto the new range's stream, and
						// the event is fired through the controller so dataListener draws this
						// first result as well.
						final IpslaDashboardStreamRequest streamRequest = new IpslaDashboardStreamRequest(reportRange, dataListener);
						controller.addDataStream(streamRequest, null);
						controller.fireDataEvent(event);
					}
										
					// Runs in both branches, so each query's listener handles at most one overall
					// event for the selected range before detaching.
					controller.removeNotifyingListener(this);
					activityPanel.stopActivity();					
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							thresholdHeaderComponent.getExecuteButton().setEnabled(true);
						}
					});
				}
			}
	
		};
	
		final IpslaDashboardStreamRequest request = new IpslaDashboardStreamRequest(reportRange, listener);
		// When true, the request is marked for requery; only the Update Dashboard action passes
		// true, after new thresholds are saved.
		request.setShouldRequery(shouldRequery);
		controller.queue(request, new AsyncCallback<JobDetail>() {
			@Override
			public void onSuccess(JobDetail jobDetail) {
				activityPanel.startActivity("Updating...");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						thresholdHeaderComponent.getExecuteButton().setEnabled(false);
					}
				});
				
				// Recorded so that a range change, deactivation or the Cancel action can cancel
				// this job.
				currentJobDetail = jobDetail;
				controller.getDataCancellable(jobDetail, null);
			}
	
			@Override
			public void onFailure(Throwable throwable) {
				// Queueing failed, so no result will arrive: the indicator is stopped and the
				// Update button is enabled again.
				activityPanel.stopActivity();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						thresholdHeaderComponent.getExecuteButton().setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * A null device set means the user may view all devices and alerts are not filtered; otherwise
	 * alerts are limited to a copy of the user's view-device set. The same computation is repeated
	 * on every user change.
	 */
	private void initListeners() {
		Set<DeviceSerial> viewAccessDevices = null;
		if (!services.getCurrentUserManager().getDeviceAccess().getEffectiveAllViewAccess()) {
			viewAccessDevices = new HashSet<DeviceSerial>(services.getCurrentUserManager().getDeviceAccess().getViewDevices());
		}

		final Set<DeviceSerial> finalViewAccessDevices = viewAccessDevices;
		createAlertListener(services.getInAppAlertSourceAsync(), alertListener, finalViewAccessDevices);
		// When the current user changes, the alert table is cleared and the alert listener is
		// rebuilt with the new user's device access; createAlertListener unregisters the old
		// listener first.
		services.getCurrentUserManager().addCurrentUserManagerListener(new CurrentUserManagerListener() {
			@Override
			public void currentUserManagerEvent(CurrentUserManagerEvent event) {
				clearAlerts();
				Set<DeviceSerial> viewAccessDevices = null;
				if (!services.getCurrentUserManager().getDeviceAccess().getEffectiveAllViewAccess()) {
					viewAccessDevices = new HashSet<DeviceSerial>(services.getCurrentUserManager().getDeviceAccess().getViewDevices());
				}
				  final Set<DeviceSerial> finalViewAccessDevices = viewAccessDevices;
				 createAlertListener(services.getInAppAlertSourceAsync(), alertListener, finalViewAccessDevices);
				
			}
		});
		// A threshold change that already equals the header's settings (for example one this panel
		// just saved) does not trigger a query. A real change updates the header and re-queries
		// the same range; setting previous to selected first makes startQuerying remove that
		// range's current stream.
		services.getSdfConfigManager().addSdfConfigListener(new SdfConfigAdapter() {
			@Override
			public void ipslaThresholdEvent(IpslaThresholdEvent event) {
				IpslaThresholdSettings newSettings = event.getSettings();
				IpslaThresholdSettings oldSettings = thresholdHeaderComponent.getThresholdSettings();
				if (!oldSettings.equals(newSettings)) {
					thresholdHeaderComponent.setSettings(event.getSettings());
					previousReportRange = selectedReportRange;
					startQuerying(selectedReportRange);
				}
			}
		});
	}

	/**
	 * Replaces the registered alert listener with one that keeps only IP SLA alerts from viewable
	 * devices. The wrapped proxy, not the raw listener, is both stored and registered, so a later
	 * removal passes the same object that was added.
	 */
	private void createAlertListener(AlertSourceAsync inAppAlertSourceAsync, AlertListener currentAlertListener, final Set<DeviceSerial> finalViewAccessDevices) {
		if (currentAlertListener != null) {
			inAppAlertSourceAsync.removeAlertListener(currentAlertListener, null);
		}
		AlertListener newAlertListener = new AlertListener() {
			@Override
			public void alertsDispatched(List<Alert> alerts) {
				List<Alert> ipslaAlerts = new ArrayList<Alert>();
				// Keeps alerts whose trigger group is IPSLA, IPSLA_VOICE or IPSLA_VIDEO; with a
				// device filter, alerts from other exporters are skipped, and an alert whose data
				// record throws InvalidDataException is skipped too.
				for (Alert alert : alerts) {
					TriggerGroup group = alert.getTriggerDescriptor().getGroup();
					if (TriggerGroup.IPSLA.equals(group) || TriggerGroup.IPSLA_VOICE.equals(group) || TriggerGroup.IPSLA_VIDEO.equals(group)) {
						try {
							if (finalViewAccessDevices != null && !finalViewAccessDevices.contains(alert.getDataRecord().getExporterId().toDeviceSerial())) {
								continue;
							}
							
							ipslaAlerts.add(alert);
						} catch (InvalidDataException e) {
							continue;
						}	
					}
				}

				// Empty batches are ignored so the table is not touched and does not scroll.
				if (!ipslaAlerts.isEmpty()) {
					addAlerts(ipslaAlerts);
				}
			}
		};
		// The listener is wrapped with the asynchronous, event-dispatch-thread delivery requested
		// by async().onEdt(), because addAlerts works on the Swing table.
		newAlertListener = ExecutorProxy.wrap(newAlertListener).async().onEdt();
		alertListener = newAlertListener;
		inAppAlertSourceAsync.addAlertListener(newAlertListener, null);
	}

	/**
	 * Lays the dashboard out in four MigLayout rows: the header, overall health beside the alerts
	 * table, the trending chart, and the two test tables side by side at half width each. Every
	 * chart, table, button and the threshold header used elsewhere is created here.
	 */
	private void initilizePanel(JPanel contentPanel) {

		JPanel dashboardPanel = new JPanel(new MigLayout("", "[300.00,grow,fill]", "[fill][250,grow][300,grow][300,grow]"));
		dashboardPanel.setBackground(Color.WHITE);
		this.setBackground(Color.WHITE);
		
		JPanel headerPanel = new JPanel();
		headerPanel.setBackground(Color.WHITE);
		dashboardPanel.add(headerPanel, "flowx,cell 0 0");
		headerPanel.setLayout(new MigLayout("", "[563.00]", "[][fill][]"));

		oneHourButton = new JideButton(ReportRange.LAST_HOUR.getDisplayName());
		headerPanel.add(oneHourButton, "flowx,cell 0 1");
		oneHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		oneHourButton.setDefaultForeground((Color.BLACK));
		oneHourButton.setForegroundOfState(2, Color.GRAY);
		oneHourButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTime(oneHourButton);
			}
		});
		// The buttons take their text from ReportRange display names, which highlightTime later
		// maps back to a range.
		timeComponents.add(oneHourButton);
		sixHourButton = new JideButton(ReportRange.LAST_SIX_HOURS.getDisplayName());
		headerPanel.add(sixHourButton, "cell 0 1");
		sixHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		sixHourButton.setDefaultForeground((Color.BLACK));
		sixHourButton.setForegroundOfState(2, Color.GRAY);
		sixHourButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTime(sixHourButton);
			}
		});
		sixHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		timeComponents.add(sixHourButton);
		oneDayButton = new JideButton(ReportRange.LAST_DAY.getDisplayName());
		headerPanel.add(oneDayButton, "cell 0 1");
		oneDayButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
		oneDayButton.setDefaultForeground((Color.BLACK));
		oneDayButton.setForegroundOfState(2, Color.GRAY);
		oneDayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectTime(oneDayButton);
			}
		});
		timeComponents.add(oneDayButton);
		
		thresholdHeaderComponent = new IpslaThresholdHeaderComponent();
		thresholdHeaderComponent.getThresholdPane().setForeground((Color.BLACK));
		thresholdHeaderComponent.getThresholdSettingsPanel().setLabelTextColor((Color.BLACK));
		headerPanel.add(thresholdHeaderComponent.getThresholdPane(), "cell 0 2, grow");
		// The Cancel action of the indicator routes to cancelQuery, the same path a range change
		// uses.
		activityPanel = new ActivityIndicatorPanel();
		activityPanel.setCancelAction(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelQuery();
			}
		});
		headerPanel.add(activityPanel, "cell 1 2, top");

		// The threshold pane starts collapsed; if the collapse is vetoed it stays open and only a
		// warning is logged.
		try {
			thresholdHeaderComponent.getThresholdPane().setCollapsed(true);
		} catch (PropertyVetoException e) {
			LOGGER.warn("Unable to collapse pane.", e);
		}
		// Highlights the one-hour button before any query runs, so selectedReportRange is
		// LAST_HOUR when activate first queries.
		highlightTime(oneHourButton);
		
		panelOverallHealth = new JPanel();
		panelOverallHealth.setBackground(Color.WHITE);
		dashboardPanel.add(panelOverallHealth, "cell 0 1,grow");
		panelOverallHealth.setLayout(new MigLayout("insets 0", "[433.00,grow,fill][grow]", "[186.00,grow,fill]"));

		panelHealthBarChart = new JPanel();
		panelHealthBarChart.setBackground(Color.WHITE);
		panelOverallHealth.add(panelHealthBarChart, "cell 0 0,alignx trailing");
		panelHealthBarChart.setLayout(new MigLayout("", "[491.00,grow,fill]", "[][grow,fill]"));

		JPanel overallHealthTitlePanel = createTitlePanel(OVERALL_HEALTH_LABEL);
		panelHealthBarChart.add(overallHealthTitlePanel, "cell 0 0");

		chartOverallHealth = createOverallBarChart();
		panelHealthBarChart.add(chartOverallHealth, "cell 0 1");
		panelHealthBarChart.setBackground(ReportViewConstants.BACKGROUND_COLOR);
		
		JPanel panelAlerts = new JPanel();
		panelAlerts.setBackground(Color.WHITE);
		panelAlerts.setLayout(new MigLayout("","[grow]", "[][grow]"));
		
		panelOverallHealth.add(panelAlerts, "cell 1 0,grow");
		
		initAlertsTable();
		
		// Vertical scrolling is always shown and horizontal scrolling never, so the alert columns
		// are fitted to the panel width.
		JScrollPane alertsScrollPane = new JScrollPane(alertsTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		alertsScrollPane.addMouseWheelListener(new CustomMouseWheelListener(alertsScrollPane));
		alertsScrollPane.getViewport().setBackground(alertsTable.getBackground());
		
		JPanel alertsTitlePanel = createTitlePanel(ALERT_LABEL);
		panelAlerts.add(alertsTitlePanel, "flowx,cell 0 0");
		panelAlerts.add(alertsScrollPane, "cell 0 1,grow");
		panelAlerts.setBackground(ReportViewConstants.BACKGROUND_COLOR);
		
		panelTrending = new JPanel();
		panelTrending.setLayout(new MigLayout("insets 0", "[grow,fill]", "[400,grow,fill]"));
		
		panelTimeSeries = new JPanel();
		panelTimeSeries.setBackground(ReportViewConstants.BACKGROUND_COLOR);
		panelTrending.add(panelTimeSeries);
		
		dashboardPanel.add(panelTrending, "cell 0 2,alignx trailing");
		panelTimeSeries.setLayout(new MigLayout("", "[158.00,fill][grow]", "[][300px]"));
		
		JPanel trendingTitlePanel = createTitlePanel(TRENDING_LABEL);
		panelTimeSeries.add(trendingTitlePanel, "split 2");
		
		// Filled by updateTrendingLabel with the visible date span of the trending chart.
		lblTrendingTime = new JLabel();
		lblTrendingTime.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
		panelTimeSeries.add(lblTrendingTime, "gapleft 10");
		chartTimeSeries = createTimeSeriesChart();
		panelTimeSeries.add(chartTimeSeries, "span 2, cell 0 1,alignx trailing,aligny top");
		
		panelIndividualTests = new JPanel();
		panelIndividualTests.setBackground(Color.WHITE);
		panelIndividualTests.setLayout(new MigLayout("insets 0", "[50%,grow][50%,grow]", "[grow,fill]"));

		JPanel panelTestTypes = new JPanel();
		panelTestTypes.setBackground(ReportViewConstants.BACKGROUND_COLOR);
		panelIndividualTests.add(panelTestTypes, "cell 0 0,grow");
		panelTestTypes.setLayout(new MigLayout("", "[grow,fill]", "[][]"));

		JPanel testTypeTitlePanel = createTitlePanel(TEST_TYPE_LABEL);
		panelTestTypes.add(testTypeTitlePanel, "cell 0 0");

		testTypeTableModel = new IpslaDashboardTestTableModel();
		SortableTable testTypeTable = createHealthTable(testTypeTableModel);		
		// Column 0 of the test-type table holds IpSla.Type values and gets its own renderer;
		// createHealthTable gives the remaining columns the report cell renderer.
		testTypeTable.getColumnModel().getColumn(0).setCellRenderer(new IpslaReportTypeCellRenderer());
		addTypeTableMouseListener(testTypeTable);

		//Can be all tests - show scroll
		JScrollPane testTypeScrollPane = new JScrollPane(testTypeTable);
		testTypeScrollPane.addMouseWheelListener(new CustomMouseWheelListener(testTypeScrollPane));
		panelTestTypes.add(testTypeScrollPane, "cell 0 1,grow");

		JPanel panelSystemTests = new JPanel();
		panelSystemTests.setBackground(ReportViewConstants.BACKGROUND_COLOR);
		panelIndividualTests.add(panelSystemTests, "cell 1 0,grow");
		panelSystemTests.setLayout(new MigLayout("", "[grow,fill]", "[][]"));

		JPanel systemTestTitlePanel = createTitlePanel(SYSTEM_TEST_LABEL);
		panelSystemTests.add(systemTestTitlePanel, "cell 0 0");

		systemTestTableModel = new IpslaDashboardSystemTestTableModel();
		SortableTable systemTestTable = createHealthTable(systemTestTableModel);
		addSystemTableMouseListener(systemTestTable);

		//Can be all tests - show scroll
		JScrollPane systemTestTypeScrollPane = new JScrollPane(systemTestTable);							
		systemTestTypeScrollPane.addMouseWheelListener(new CustomMouseWheelListener(systemTestTypeScrollPane));
		panelSystemTests.add(systemTestTypeScrollPane, "cell 0 1,grow");

		dashboardPanel.add(panelIndividualTests, "cell 0 3,grow");

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.setViewportView(dashboardPanel);

		contentPanel.add(dashboardPanel, "growx");
	}
	
	/**
	 * Title buttons share a listener class that decides what to open from the button text, so each
	 * title must use one of the label constants.
	 */
	private JPanel createTitlePanel(String title){
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("insets 5 0 5 0"));
		panel.setBackground(Color.WHITE);
		JideButton titleButton = new JideButton(title);
		titleButton.setFont(TABLE_TITLE_FONT);
		titleButton.setButtonStyle(JideButton.HYPERLINK_STYLE);		
		titleButton.addActionListener(new IpslaDashboardTitlePanelListener());
		panel.add(titleButton);
		return panel;
	}
	
	/**
	 * Dispatches on the title text: Overall Health and Trending open the overall health report,
	 * the alerts title and Test Types open the historical alert dialog, and System Tests opens a
	 * system health report for all system tests, each for the selected range.
	 */
	private class IpslaDashboardTitlePanelListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			JideButton button = (JideButton) e.getSource();
			String text = button.getText();
			
			if (text.equals(OVERALL_HEALTH_LABEL)){
				showOverallHealthReport();
			} else if (text.equals(ALERT_LABEL)){
				showHistoricalAlerts();
			} else if (text.equals(TRENDING_LABEL)){
				showOverallHealthReport();
			} else if (text.equals(TEST_TYPE_LABEL)){
				showHistoricalAlerts();
			} else if (text.equals(SYSTEM_TEST_LABEL)){
				
				// Same as the overall report below, but built as a system selection named "All
				// System Tests" with the thresholds currently stored by the report service.
				IpslaReportType reportType = IpslaReportType.SYSTEM_HEALTH;
				ReportRange reportRange = getSelectedReportRange();
				IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
				IpslaReportSelectionImpl selection = new IpslaSystemReportSelection(reportType, reportRange, IpslaReportSortOrder.PASSING, "All System Tests");
				selection.setIpslaThresholdSettings(settings);
				
				IpslaReportingFrame reportFrame = services.getIpslaClientActions().getIpslaReportFrame();
				reportFrame.setVisible(true);
				reportFrame.executeReport(selection);
			}		
	}
	
	 /**
	  * Builds an OVERALL_HEALTH selection for the selected range, sorted by passing tests and
	  * carrying the stored thresholds, then shows the shared report frame and runs the report in
	  * it.
	  */
	 private void showOverallHealthReport() {
		IpslaReportType reportType = IpslaReportType.OVERALL_HEALTH;
		ReportRange reportRange = getSelectedReportRange();
		IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
		IpslaReportSelectionImpl selection = new IpslaReportSelectionImpl(reportType, reportRange, IpslaReportSortOrder.PASSING);
		selection.setIpslaThresholdSettings(settings);
		
		IpslaReportingFrame reportFrame = services.getIpslaClientActions().getIpslaReportFrame();
		reportFrame.setVisible(true);
		reportFrame.executeReport(selection);
	
	}
	 
	 /**
	  * Opens the historical alert dialog for the last 100 alerts in a window ending now and
	  * reaching back by the selected range's length.
	  */
	 private void showHistoricalAlerts(){	
			AlertHistoricalDialog dialog = new AlertHistoricalDialog(DashboardFrame.getInstance(), services.getAlertStoreService(), services.getAlertStoreServiceAsync(), services.getFileLocations(), services.getHistoricalDeviceInfoService(), services);

			ReportRange reportRange = getSelectedReportRange();
			
			dialog.setEndDate(System.currentTimeMillis());
			
			// Any range without its own case, such as a custom one, falls back to one hour.
			// Example: LAST_SIX_HOURS gives 21600000 ms, six times the 3600000 ms of one hour.
			long duration = 3600000L;
			
			switch (reportRange) {
			case LAST_DAY:
				duration = 86400000L;
				break;
			case LAST_HOUR:
				duration = 3600000L;
				break;
			case LAST_SIX_HOURS:
				duration = 21600000L;
				break;
			default:
				break;
			}
			
			
			// The current time is read again here, so the window can exceed the duration by the
			// few milliseconds between the two reads.
			dialog.setStartDate(System.currentTimeMillis() - duration);
			dialog.setNumResults(100);
			dialog.executeQuery();
			dialog.setLocationRelativeTo(DashboardFrame.getInstance());
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);

	 }
	 }	
	
	/**
	 * On a popup-trigger release, builds a one-item menu that opens a single-type health report
	 * for the clicked row. The view row is mapped to the model row with getActualRowAt because the
	 * table is sorted, and the clicked column's header chooses the sort order.
	 */
	private void addTypeTableMouseListener(final SortableTable table) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JTable source = (JTable) e.getSource();
					int row = source.rowAtPoint(e.getPoint());
					int column = source.columnAtPoint(e.getPoint());
					int actualRow = table.getActualRowAt(row);
					
					// A click that does not resolve to a model row produces no menu.
					if (actualRow >= 0) {
						// read from the model using the sorted table's underlying row
						IpSla.Type type = (IpSla.Type)testTypeTableModel.getValueAt(actualRow, 0);
					
						String columnName = source.getColumnName(column);
						
						IpslaReportType reportType = IpslaReportType.SINGLE_TYPE_HEALTH;
						ReportRange reportRange = getSelectedReportRange();
						IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
						IpslaReportSelectionImpl selection;
	
						JidePopupMenu popupMenu = new JidePopupMenu();
						IpslaReportSortOrder sortOrder = IpslaReportSortOrder.PASSING;
						String menuText = "Most Successful Report";
						// The Warning and Errors columns choose warning and error ordering; every
						// other column, including Normal and the type column, keeps the passing
						// order.
						if (IpslaDashboardPanel.TIME_SERIES_WARNING_KEY.equals(columnName)) {
							sortOrder = IpslaReportSortOrder.WARNING;
							menuText = "Most Warnings Report";
						} else if (IpslaDashboardPanel.TIME_SERIES_FAIL_KEY.equals(columnName)) {
							sortOrder = IpslaReportSortOrder.ERRORS;
							menuText = "Most Errors Report";
						}
						
						// Once a dashboard result has arrived, the report covers that result's
						// exact start and end times; before that it uses the named range.
						if (startTime > 0) {
							selection = new IpslaTypeReportSelection(reportType, new Date(startTime), new Date(endTime), sortOrder, type);
						} else {												
							selection = new IpslaTypeReportSelection(reportType, reportRange, sortOrder, type);
						}
						
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, menuText, selection));
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
	}
	
	/**
	 * Same menu as the test-type table, but the row value is a system name and the report always
	 * uses the named range rather than the last result's dates.
	 */
	private void addSystemTableMouseListener(final SortableTable table) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					JTable source = (JTable) e.getSource();
					int row = source.rowAtPoint(e.getPoint());
					int column = source.columnAtPoint(e.getPoint());
					int actualRow = table.getActualRowAt(row);
					
					if (actualRow >= 0) {
						// read from the model using the sorted table's underlying row
						String systemName = (String)systemTestTableModel.getValueAt(actualRow, 0);
	
						String columnName = source.getColumnName(column);
	
						IpslaReportType reportType = IpslaReportType.SYSTEM_HEALTH;
						ReportRange reportRange = getSelectedReportRange();
						IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
							
						JidePopupMenu popupMenu = new JidePopupMenu();
						IpslaReportSortOrder sortOrder = IpslaReportSortOrder.PASSING;
						String menuText = "Most Successful Report";
						if (IpslaDashboardPanel.TIME_SERIES_WARNING_KEY.equals(columnName)) {
							sortOrder = IpslaReportSortOrder.WARNING;
							menuText = "Most Warnings Report";
						} else if (IpslaDashboardPanel.TIME_SERIES_FAIL_KEY.equals(columnName)) {
							sortOrder = IpslaReportSortOrder.ERRORS;
							menuText = "Most Errors Report";
						}
								
						// The system name from column 0 selects which system test the report
						// covers.
						IpslaReportSelectionImpl selection = new IpslaSystemReportSelection(reportType, reportRange, sortOrder, systemName);
							
	
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, menuText, selection));
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
	}

	/**
	 * Wraps the model in a sortable model with single-row selection and nested headers. The
	 * initial sort names the Normal column, so every model passed here must have a column with
	 * that name. Columns from index 1 get the report cell renderer; column 0 keeps the default
	 * unless the caller replaces it.
	 */
	private SortableTable createHealthTable(TableModel model) {
		SortableTableModel sortableModel = new SortableTableModel(model);
		SortableTable table = new SortableTable(sortableModel);
	    table.setFont(ReportViewConstants.TABLE_FONT);
	    table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
		table.setNestedTableHeader(true);
		
		table.setLayout(new BorderLayout());
		table.setFillsViewportHeight(true);		
		table.sortColumn(IpslaDashboardPanel.TIME_SERIES_NORMAL_KEY, false, false);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	

		TableCellRenderer renderer = new IpslaReportTableCellRenderer();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 1; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setCellRenderer(renderer);				
		}

		return table;
	}
	
	/**
	 * Binds the header's Update Dashboard action: it saves the header thresholds through the
	 * report service and, after the save succeeds, re-queries the current range with the requery
	 * flag. Setting previous to selected first makes that query remove the current range's stream.
	 * A save failure re-enables the button and logs a warning.
	 */
	private void initUpdateAction() {
		try {
			final CSPIpslaReportService reportService = services.getCSPIpslaReportService();
			thresholdHeaderComponent.setExecuteAction(new AbstractAction("Update Dashboard") {
				@Override
				public void actionPerformed(ActionEvent e) {
					previousReportRange = selectedReportRange;
					IpslaThresholdSettings settings = thresholdHeaderComponent.getThresholdSettings();
					reportService.setIpslaThresholdSettings(settings, new AsyncCallback<Void>() {
						@Override
						public void onSuccess(Void result) {
							startQuerying(selectedReportRange, REQUERY_DASHBOARD);
						}

						@Override
						public void onFailure(Throwable throwable) {
							activityPanel.stopActivity();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									thresholdHeaderComponent.getExecuteButton().setEnabled(true);
								}
							});
							
							LOGGER.warn("Failed to update thresholds", throwable);
						}
					});
				}
			});
		} catch (Exception ex) {
			// Any exception while binding the action is rethrown unchecked, so construction of the
			// panel fails with it.
			throw new RuntimeException("Error updating ipsla thresholds", ex);
		}
	}

	/**
	 * Configures the alerts table: fixed column order, multi-row selection, sorting on a single
	 * column, column 3 shown as "Type", and the Time column rendered through formatter.
	 */
	private void initAlertsTable() {
		alertsTable = new SortableTable(alertsTableModel);
		alertsTable.getTableHeader().setReorderingAllowed(false);
		alertsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		alertsTable.setRowSelectionAllowed(true);
		alertsTable.setMultiColumnSortable(false);
		alertsTable.setShowSortOrderNumber(false);

		// Sort on the Time column (index 0 ) by default.
		alertsTable.sortColumn(0, true, false);
		alertsTable.setFont(ReportViewConstants.TABLE_FONT);
		alertsTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
		alertsTable.getColumnModel().getColumn(3).setHeaderValue("Type");
		
		JScrollPane alertsScrollPane = new JScrollPane(alertsTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		alertsScrollPane.getViewport().setBackground(alertsTable.getBackground());
		alertsTable.getColumn("Time").setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				// The Time column renderer expects each value to be a Date.
				Date date = (Date) value;
				cellRendererComponent.setText(formatter.format(date));
				return cellRendererComponent;
			}
		});
	}

	/**
	 * The in-flight job is cancelled first so its indicator and button state are reset;
	 * highlightTime then updates both range fields before the new query reads them.
	 */
	private void selectTime(JButton button) {
		cancelQuery();
		highlightTime(button);
		startQuerying(selectedReportRange);
	}

	/**
	 * Empties both chart datasets; dataListener calls this before drawing each overall event, and
	 * deactivate calls it so a reactivated tab does not show stale bars.
	 */
	private void clearCharts() {

		DefaultCategoryDataset overallHealthDataset = (DefaultCategoryDataset) chartOverallHealth.getChart()
				.getCategoryPlot().getDataset();
		overallHealthDataset.clear();

		TimeTableXYDataset timeSeriesDataset = (TimeTableXYDataset) chartTimeSeries.getChart().getXYPlot().getDataset();
		timeSeriesDataset.clear();

	}

	/**
	 * Dims every other range button, brightens this one, moves the selected range into
	 * previousReportRange and parses the new range from the button text. The button text must
	 * therefore be a display name that ReportRange.getRangeFromDisplayName recognises.
	 */
	private void highlightTime(JButton button) {
		for (JComponent component : timeComponents) {
			if (!component.equals(button)) {
				component.setFont(ReportViewConstants.TIME_LABEL_FONT);
				component.setForeground(Color.LIGHT_GRAY);
			}
		}

		String buttonText = button.getText();
		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		button.setForeground(Color.WHITE);
		previousReportRange = selectedReportRange;
		selectedReportRange = ReportRange.getRangeFromDisplayName(buttonText);
	}

	/**
	 * Creates the overall-health bar chart with an empty dataset and a renderer that colours bars
	 * by column index: 0 green, 1 warning colour, 2 red, and any other index throws. Mouse
	 * movement rebuilds the right-click menu for the hovered bar, so the menu always matches the
	 * bar under the cursor.
	 */
	private ChartPanel createOverallBarChart() {
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();

		BarRenderer renderer = new BarRenderer() {
			@Override
			public Paint getItemPaint(int row, int column) {
				Paint paint = null;

				switch (column) {
				case 0:
					paint = Color.GREEN;
					break;
				case 1:
					paint = IpslaReportUtils.WARNING_COLOR;
					break;
				case 2:
					paint = Color.RED;
					break;
				default:
					throw new UnsupportedOperationException("Column not supported");
				}

				return paint;
			}
		};

		CategoryAxis xAxis = new CategoryAxis("");
		NumberAxis yAxis = new NumberAxis("Records");
		yAxis.setNumberFormatOverride(ReportViewConstants.WHOLE_NUMBER_FORMAT);

		// Hide the tick labels until data is loaded
		yAxis.setTickLabelsVisible(false);
		CategoryPlot plot = new CategoryPlot(dataset, xAxis, yAxis, renderer);
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);

		final ChartPanel chartPanel = new ChartPanel(chart);
		JFreeChartUtils.manageScaling(chartPanel);
		chartTheme.apply(chart);

		chartPanel.addChartMouseListener(new ChartMouseAdapter() {
			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
				if (event.getEntity() instanceof CategoryItemEntity) {
					CategoryItemEntity entity = (CategoryItemEntity) event.getEntity();
					// The column key is one of the three overall keys, and it picks the sort order
					// of the report offered in the menu.
					Comparable columnKey = entity.getColumnKey();
					IpslaReportType reportType = IpslaReportType.OVERALL_HEALTH;
					ReportRange reportRange = getSelectedReportRange();
					IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();

					JidePopupMenu popupMenu = new JidePopupMenu();
					if (IpslaDashboardPanel.OVERALL_NORMAL_KEY.equals(columnKey)) {
						IpslaReportSelectionImpl selection = new IpslaReportSelectionImpl(reportType, reportRange,
								IpslaReportSortOrder.PASSING);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Successful Report", selection));
					} else if (IpslaDashboardPanel.OVERALL_WARNING_KEY.equals(columnKey)) {
						IpslaReportSelectionImpl selection = new IpslaReportSelectionImpl(reportType, reportRange,
								IpslaReportSortOrder.WARNING);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Warnings Report", selection));
					} else if (IpslaDashboardPanel.OVERALL_ERROR_KEY.equals(columnKey)) {
						IpslaReportSelectionImpl selection = new IpslaReportSelectionImpl(reportType, reportRange,
								IpslaReportSortOrder.ERRORS);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Errors Report", selection));
					}

					popupMenu.add(ChartUtils.createSaveChartMenuItem(services, IpslaDashboardPanel.this, chart));
					chartPanel.setPopupMenu(popupMenu);
				} else {
					// Outside a bar the chart has no right-click menu at all.
					chartPanel.setPopupMenu(null);
				}
			}
		});

		// Zooming is turned off; this chart has no reset action, unlike the trending chart.
		chartPanel.setMouseZoomable(false);
		return chartPanel;
	}

	/**
	 * Creates the stacked trending chart: series 0, 1 and 2 are painted green, warning colour and
	 * red to match the order dataListener adds them. Zero axis margins let the first and last bars
	 * reach the plot edges, and tick labels stay hidden until data arrives.
	 */
	private ChartPanel createTimeSeriesChart() {

		final ZoomableDateAxis xAxis = new ZoomableDateAxis(true);
		xAxis.setLowerMargin(0.0);
		xAxis.setUpperMargin(0.0);
		xAxis.setTickLabelsVisible(false);
		NumberAxis yAxis = new NumberAxis("Records");
		yAxis.setTickLabelsVisible(false);

		StackedXYBarRenderer renderer = new StackedXYBarRenderer();
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setSeriesPaint(0, Color.GREEN);
		renderer.setSeriesPaint(1, IpslaReportUtils.WARNING_COLOR);
		renderer.setSeriesPaint(2, Color.RED);
		renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				try {
					if (dataset instanceof IntervalXYDataset) {
						IntervalXYDataset ixyDataset = (IntervalXYDataset) dataset;
						// X values are epoch milliseconds, parsed via their string form into
						// doubles and then truncated to longs for the dates; a value that does not
						// parse gives an empty tooltip.
						Double xValue = Double.valueOf(ixyDataset.getX(series, item).toString());
						Double endXValue = Double.valueOf(ixyDataset.getEndX(series, item).toString());
						Date date = new Date(xValue.longValue());
						Date endDate = new Date(endXValue.longValue());
						Number value = dataset.getY(series, item);
						return ReportViewConstants.DATE_FORMAT.format(date) + " - "
								+ ReportViewConstants.DATE_FORMAT.format(endDate) + ": "
								+ ReportViewConstants.DECIMAL_FORMAT.format(value);
					} else {

						Double xValue = Double.valueOf(dataset.getX(series, item).toString());
						Date date = new Date(xValue.longValue());
						Number value = dataset.getY(series, item);
						return ReportViewConstants.DATE_FORMAT.format(date) + " - "
								+ ReportViewConstants.DECIMAL_FORMAT.format(value);
					}
				} catch (NumberFormatException nfe) {
					return "";
				}
			}
		});

		XYPlot plot = new XYPlot(new TimeTableXYDataset(), xAxis, yAxis, renderer);
		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setDomainAxis(xAxis);
		plot.setRangeAxis(yAxis);
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);

		// Tracks dragging so that the trending label is updated after a drag-zoom; a plain click
		// leaves the label as it was.
		final ChartPanel chartPanel = new ChartPanel(chart) {
			private boolean isDragging = false;

			@Override
			public void mouseReleased(java.awt.event.MouseEvent e) {
				super.mouseReleased(e);
				if (isDragging) {
					updateTrendingLabel();
				}

				isDragging = false;
			};

			@Override
			public void mouseDragged(java.awt.event.MouseEvent e) {
				super.mouseDragged(e);
				isDragging = true;
			};
		};
		JFreeChartUtils.manageScaling(chartPanel);
		chartTheme.apply(chart);

		// Every hover rebuilds the menu with a Reset Zoom item that restores auto bounds and
		// refreshes the label; over a bar, a report item and a save-chart item are added as well.
		chartPanel.addChartMouseListener(new ChartMouseAdapter() {
			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
				JidePopupMenu popupMenu = new JidePopupMenu();
				popupMenu.add(new AbstractAction(ReportViewConstants.RESET_ZOOM) {
					@Override
					public void actionPerformed(ActionEvent e) {
						chartPanel.restoreAutoBounds();
						updateTrendingLabel();
					}
				});
				if (event.getEntity() instanceof XYItemEntity) {
					XYItemEntity entity = (XYItemEntity) event.getEntity();
					// getSeriesIndex returns an int that is boxed here; comparing it with ==
					// against Integer.valueOf(0), (1) and (2) works because Java caches boxed
					// integers from -128 to 127, so equal small values are the same object.
					Comparable seriesIndex = entity.getSeriesIndex();
					Date startDate = xAxis.getMinimumDate();
					Date endDate = xAxis.getMaximumDate();
					IpslaReportType reportType = IpslaReportType.OVERALL_HEALTH;
					ReportRange reportRange = getSelectedReportRange();
					IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
					if (Integer.valueOf(0) == seriesIndex) {
						// For a custom range the report covers the dates currently visible on the
						// zoomed axis; for the named ranges it uses the range itself.
						IpslaReportSelectionImpl selection = ReportRange.CUSTOM == reportRange ? 
								new IpslaReportSelectionImpl(reportType, startDate, endDate, IpslaReportSortOrder.PASSING) : new IpslaReportSelectionImpl(reportType, reportRange, IpslaReportSortOrder.PASSING);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Successful Report", selection));
					} else if (Integer.valueOf(1) == seriesIndex) {
						IpslaReportSelectionImpl selection = ReportRange.CUSTOM == reportRange ? 
								new IpslaReportSelectionImpl(reportType, startDate, endDate, IpslaReportSortOrder.WARNING) : new IpslaReportSelectionImpl(reportType, reportRange, IpslaReportSortOrder.WARNING);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Warnings Report", selection));
					} else if (Integer.valueOf(2) == seriesIndex) {
						IpslaReportSelectionImpl selection = ReportRange.CUSTOM == reportRange ? 
								new IpslaReportSelectionImpl(reportType, startDate, endDate, IpslaReportSortOrder.ERRORS) : new IpslaReportSelectionImpl(reportType, reportRange, IpslaReportSortOrder.ERRORS);
						selection.setIpslaThresholdSettings(settings);
						popupMenu.add(new IpslaReportPopupAction(services, "Most Errors Report", selection));
					}

					popupMenu.add(ChartUtils.createSaveChartMenuItem(services, IpslaDashboardPanel.this, chart));
				}

				chartPanel.setPopupMenu(popupMenu);
			}
		});
		
		return chartPanel;
	}

	/**
	 * Appends alerts and keeps the view pinned to the bottom only when the last row was already
	 * visible, so a user scrolled up to read older alerts is not moved. A null list is rejected
	 * with IllegalArgumentException.
	 */
	public void addAlerts(List<Alert> alerts) {
		if (alerts == null) {
			throw new IllegalArgumentException("alerts is null");
		}
		// Determine the bounds of the last row
		boolean bottomRowVisible = false;
		int rowCount = alertsTable.getRowCount();
		if (rowCount > 0) {
			Rectangle lastRowBounds = alertsTable.getCellRect(rowCount - 1, 0, true);
			// Take only the bounds the relate to the visible portion
			Rectangle visibleTableBounds = alertsTable.getVisibleRect();
			// The row rectangle takes the visible width so that a row clipped horizontally still
			// counts as visible when it is vertically in view.
			lastRowBounds.width = visibleTableBounds.width;
			bottomRowVisible = visibleTableBounds.intersects(lastRowBounds);
		}

		alertsTableModel.addAlerts(alerts);

		// If the last row was visible then scroll the view
		if (bottomRowVisible) {
			alertsTable.scrollRectToVisible(alertsTable.getCellRect(alertsTable.getRowCount(), 0, true));
		}
	}

	public void clearAlerts() {
		alertsTableModel.clearAlerts();
	}

	/**
	 * Maps a range back to its button; any range other than the three button ranges throws
	 * IllegalArgumentException.
	 */
	private JButton getTimeButton(ReportRange range) {
		switch (range) {
		case LAST_HOUR:
			return oneHourButton;
		case LAST_SIX_HOURS:
			return sixHourButton;
		case LAST_DAY:
			return oneDayButton;
		default:
			throw new IllegalArgumentException("No button for range: " + range);
		}
	}

	public ReportRange getSelectedReportRange() {
		return selectedReportRange;
	}

	/**
	 * Copies the map entries and orders them by fail count, highest first; Collections.sort is
	 * stable, so ties keep the map's iteration order. Example: fail counts 2, 7 and 0 come out as
	 * 7, 2, 0.
	 */
	private <T, V extends IpslaDashboardBlock> List<Map.Entry<T, V>> sortTests(Map<T, V> typeMap) {
		List<Map.Entry<T, V>> sortedEntries = new ArrayList<Map.Entry<T, V>>();
		sortedEntries.addAll(typeMap.entrySet());
		Collections.sort(sortedEntries, new Comparator<Map.Entry<T, V>>() {
			@Override
			public int compare(Map.Entry<T, V> left, Map.Entry<T, V> right) {
				long leftFailCount = left.getValue().getFailCount();
				long rightFailCount = right.getValue().getFailCount();

				if (leftFailCount > rightFailCount) {
					return -1;
				} else if (leftFailCount < rightFailCount) {
					return 1;
				}

				return 0;
			}
		});
		return sortedEntries;
	}

	//set the labels of the trending charts
	public void updateTrendingLabel() {
		XYPlot timeSeriesPlot = chartTimeSeries.getChart().getXYPlot();
		DateAxis dateAxis = (DateAxis) timeSeriesPlot.getDomainAxis();

		// The label spans the domain axis bounds, but the end is capped at the data end time
		// rounded up by roundUpToNearestMinute, so auto range padding past the last block is not
		// shown as data time.
		final Date startDate = dateAxis.getMinimumDate();
		Date endDate = new Date(dateAxis.getMaximumDate().getTime());
		Date end = new Date(IpslaReportQueryUtils.roundUpToNearestMinute(1, endTime));
		if (endDate.after(end)) {
			endDate = end;
		}
		
		SimpleDateFormat dateFormat = ReportViewConstants.DATE_FORMAT;
		lblTrendingTime.setText("(" + dateFormat.format(startDate) + " to " + dateFormat.format(endDate) + ")");
	}

	/**
	 * Long-lived listener registered on the selected range's stream; each event is handled on the
	 * event dispatch thread, and only overall events change anything. It clears both charts,
	 * stores the result's start and end, adds three stacked values per time block, fills the
	 * overall bars and axis ticks when there are blocks, updates the trending label and reloads
	 * both tables sorted by fail count.
	 */
	private final DataListener<IpslaDashboardEvent> dataListener = new DataListener<IpslaDashboardEvent>() {
		@Override
		public void dataFired(final IpslaDashboardEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (event instanceof IpslaDashboardOverallEvent) {
						clearCharts();
						IpslaDashboardOverallEvent overallEvent = (IpslaDashboardOverallEvent) event;
						IpslaDashboardDto2 dto = overallEvent.getDto();

						// Stored for the test-type popup and updateTrendingLabel.
						startTime = dto.getStartDate();
						endTime = dto.getEndDate();
						
						XYPlot timeSeriesPlot = chartTimeSeries.getChart().getXYPlot();
						TimeTableXYDataset timeSeriesDataset = (TimeTableXYDataset) timeSeriesPlot.getDataset();

						boolean shouldAddTime = false;
						
						List<IpslaDashboardBlock> blocks = new ArrayList<IpslaDashboardBlock>(dto.getTimeSeriesBlockMap().values());
						// Each block is one time period with its pass, warning and fail counts
						// added as the Normal, Warning and Errors series, which stack into one
						// bar.
						for (IpslaDashboardBlock timeSeriesBlock : blocks) {
							SimpleTimePeriod period = new SimpleTimePeriod(timeSeriesBlock.getDate(), timeSeriesBlock.getEnd());										
							timeSeriesDataset.add(period, timeSeriesBlock.getPassCount(), TIME_SERIES_NORMAL_KEY);
							timeSeriesDataset.add(period, timeSeriesBlock.getWarningCount(), TIME_SERIES_WARNING_KEY);
							timeSeriesDataset.add(period, timeSeriesBlock.getFailCount(), TIME_SERIES_FAIL_KEY);						
						}
						
						CategoryPlot overallHealthPlot = chartOverallHealth.getChart().getCategoryPlot();
						DefaultCategoryDataset dataset = (DefaultCategoryDataset) overallHealthPlot.getDataset();
						NumberAxis overallYAxis = (NumberAxis) overallHealthPlot.getRangeAxis();
						
						DateAxis timeSeriesDateAxis = (DateAxis) timeSeriesPlot.getDomainAxis();
						NumberAxis timeSeriesYAxis = (NumberAxis) timeSeriesPlot.getRangeAxis();
						//Turn axis numbers and tick marks on when data is visible
						if (dto.getTimeSeriesBlockMap().values().size() > 0) {
							//Time series chart
							timeSeriesDateAxis.setTickLabelsVisible(true);
							// Ticks sit at each period's start and show hour, minute and AM/PM.
							timeSeriesDateAxis.setTickMarkPosition(DateTickMarkPosition.START);
							timeSeriesDateAxis.setDateFormatOverride(new SimpleDateFormat("hh:mm a"));							
							timeSeriesYAxis.setTickLabelsVisible(true);
														
							// The overall bars show the DTO's own totals, not a sum over the time
							// blocks, all in a single row keyed "OverallSeries".
							long passCount = dto.getPassCount();
							long warningCount = dto.getWarningCount();
							long failCount = dto.getFailCount();
							String rowKey = "OverallSeries";
							dataset.setValue(passCount, rowKey, OVERALL_NORMAL_KEY);
							dataset.setValue(warningCount, rowKey, OVERALL_WARNING_KEY);
							dataset.setValue(failCount, rowKey, OVERALL_ERROR_KEY);
							
							overallYAxis.setTickLabelsVisible(true);
						} else {
							//Turn off axis labels and number tick marks
							timeSeriesDateAxis.setTickLabelsVisible(false);
							// With no time blocks the overall dataset stays cleared by
							// clearCharts, so no bars are drawn and every number axis hides its
							// labels.
							timeSeriesYAxis.setTickLabelsVisible(false);
							overallYAxis.setTickLabelsVisible(false);
						}

						updateTrendingLabel();

						// Tables are reloaded from fresh lists ordered by fail count, and each
						// model is told to refresh its view.
						testTypeTableModel.setData(sortTests(dto.getTypeBlockMap()));
						testTypeTableModel.fireTableDataChanged();
						systemTestTableModel.setData(sortTests(dto.getSystemTestBlockMap()));
						systemTestTableModel.fireTableDataChanged();
					}
				}
			});
		}
	};
	/**
	 * Trending date-span label, created in initilizePanel and written only by updateTrendingLabel.
	 */
	private JLabel lblTrendingTime;

	@Override
	public void addListeners() {
	}
	
	/**
	 * Detaches dataListener from the stream of the currently selected range.
	 */
	@Override
	public void removeListeners() {
		final IpslaDashboardDataController controller = services.getIpslaDashboardDataController();
		controller.removeDataStream(new IpslaDashboardStreamRequest(selectedReportRange, dataListener), null);
	}
	
	/**
	 * Re-queries the last selected range each time the tab is activated; an unlicensed panel has
	 * no controls, so nothing is queried.
	 */
	@Override
	protected void activate() {
		super.activate();

		//start querying with the previously selected time
		if (licenseEnabled) {
			startQuerying(selectedReportRange);
		}
	}

	/**
	 * Cancels any job in flight and empties the charts; the alerts table and the highlighted range
	 * are kept for the next activation.
	 */
	@Override
	protected void deactivate() {
		super.deactivate();

		if (licenseEnabled) {
			cancelQuery();

			clearCharts();
		}
	}

	/**
	 * Does nothing when no job is recorded; otherwise it cancels the job, stops the indicator,
	 * re-enables the Update button and forgets the job so a second call is a no-op.
	 */
	private void cancelQuery() {
		if (currentJobDetail != null) {
			services.getIpslaDashboardDataController().cancel(currentJobDetail, null);
			activityPanel.stopActivity();
			thresholdHeaderComponent.getExecuteButton().setEnabled(true);
			currentJobDetail = null;
		}
	}	
}
