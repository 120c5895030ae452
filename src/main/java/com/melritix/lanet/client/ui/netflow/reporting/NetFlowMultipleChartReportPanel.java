/*
 * Splits one report's results into a stack of chart panels, one per dataset, under a shared report
 * header. The constructor builds a separate NFReportController from the given controller's device
 * serial and command-factory services, subscribes this panel and the report frame to it, and lays
 * out the header above an empty content panel. Model events then drive the display: process events
 * open a progress dialog, count events update the header's estimate, and aggregation or
 * time-series events discard the current chart panels and build one child panel per dataset key,
 * each fed a copy of the event cut down to that key. close removes every subscription and listener
 * added in the constructor and disposes the controller, and CSV export writes one numbered file
 * per child panel.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFReportCommandFactory;
import com.melritix.lanet.client.core.netflow.controller.NFReportController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTimeSeriesEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAggregationEvent;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.awt.Color;
import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This panel is responsible for creating the panels in a report that contain each line in the
 * chart.
 *
 */
@SuppressWarnings("serial")
public class NetFlowMultipleChartReportPanel extends NetFlowReportPanel implements ModelSubscriber,
		ViewSubscriber, IpAddressPropertiesChangeListener, PreferenceChangeListener {

	/** LOGGER */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SHOW_TOTAL = "Show Total ";

	/** The client services */
	private final ClientServices services;

	/**
	 * The IP properties, such as VSOM mapping and DNS lookup, should be treated in a consistent manner
	 * across the entire application
	 */
	private final IpAddressProperties ipAddressProperties;

	/** The client preferences (for performing DNS lookup) */
	private final ClientPreferences preferences;

	/** The flex flow template configuration manager */
	private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigManager;

	/** The panel containing the header (date picker and buttons) */
	private NetFlowReportHeader netFlowReportHeader;

	/** The JPanel Container */
	private JPanel contentPanel;

	/**
	 * The MultipleChartReportPanel has been spawned from the given report definition
	 */
	private ReportDefinition reportDefinition;
	/** The multiple chart panel */
	protected JPanel multiChartsPanel;
	/**
	 * Child panels currently shown in contentPanel, in creation order. Each aggregation or
	 * time-series event clears and refills the list, and CSV export numbers its files by position
	 * in this list.
	 */
	private List<NetFlowChartReportPanelOnlyPanel> chartPanelList = new ArrayList<>();

	/** The controller of the report this panel was spawned from */
	private final NFReportController originalReport;

	/** The header configuration (used for re-executing the report) */
	private final NetFlowReportHeaderConfig headerConfig;

	/**
	 * Default report parameters (effective start time, effective end
	 * time, and filter expression) to display on the report header panel
	 */
	private final NetFlowReportParameters defaultParams;
	/**
	 * Passed unchanged to the header and to every child panel; this class makes no other use of
	 * it.
	 */
	private final boolean paramsTakePrecedence;

	/**
	 * Set at the end of close so that later calls return early and isClosed reports true.
	 */
	private boolean closed;

	public NetFlowMultipleChartReportPanel(final NetFlowReportFrame netFlowReportFrame, final ClientServices services,
		final NFReportController controller, final ReportDefinition reportDefinition,
		final NetFlowReportHeaderConfig headerConfig, final NetFlowReportParameters defaultParams,
		final boolean paramsTakePrecedence) {
		this.originalReport = controller;

		// The new controller has its own new NFClientModel and reuses only the original command
		// factory's service, async service and stream sender. The passed controller is kept in
		// originalReport, and every later event and subscription in this class goes through the
		// new one.
		this.controller = new NFReportController(controller.getDeviceSerial(), new NFClientModel(services),
			new NFReportCommandFactory(controller.getCommandFactory().getNfService(),
				controller.getCommandFactory().getNfServiceAsync(),
				controller.getCommandFactory().getClientStreamSender()));

		this.reportDefinition = reportDefinition;
		this.services = services;
		preferences = services.getClientPreferences();
		flexFlowTemplateConfigManager = new ClientFlexFlowTemplateConfigurationManager(services);

		this.controller.addSubscriber(this);
		this.headerConfig = headerConfig;
		this.defaultParams = defaultParams;
		this.paramsTakePrecedence = paramsTakePrecedence;

		ipAddressProperties = services.getIpAddressProperties();
		// The IP properties may be null; close applies the same null check before removing the
		// listener.
		if (ipAddressProperties != null) {
			ipAddressProperties.addChangeListener(this);
		}

		// These four preference keys must match the four removed in close, or the preferences
		// would keep a listener for a closed panel.
		preferences.addGeneralPreferencesListener(this, "useDnsLookup");
		preferences.addGeneralPreferencesListener(this, "useIpBlacklist");
		preferences.addGeneralPreferencesListener(this, "useIpMapping");
		preferences.addGeneralPreferencesListener(this, "useVsomMapping");

		// The header is built only after this.controller exists, because it receives that
		// controller; the same header object is later handed to each child panel.
		netFlowReportHeader = new NetFlowReportHeader(this, services, this.controller, reportDefinition,
			headerConfig, defaultParams, paramsTakePrecedence);

		// Two rows: the header row does not grow, and the content row takes all remaining height.
		setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow]"));
		setBackground(Color.WHITE);
		add(netFlowReportHeader.getHeaderPanel(), "growx,wrap");

		contentPanel = new JPanel();
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new MigLayout("", "[grow,fill]", "[grow,fill]"));
		add(contentPanel, "grow");


		// Subscribing the frame makes it receive the same model events as this panel; close
		// removes this subscription.
		this.netFlowReportFrame = netFlowReportFrame;
		this.controller.addSubscriber(this.netFlowReportFrame);
	}

	/**
	 * Removing before adding keeps repeated calls from leaving this panel registered more than
	 * once.
	 */
	public void addToController() {
		controller.removeSubscriber(this);
		controller.addSubscriber(this);
	}

	public void removeFromController() {
		controller.removeSubscriber(this);
	}

	/** {@inheritDoc} */
	@Override
	public void update(ModelEvent event) {
		// Every process event except the entry-count-within-day command opens a cancellable
		// progress dialog, so entry-count estimates run without a dialog. Whichever event arrives,
		// the execute button is re-enabled.
		if (event instanceof NFProcessEvent &&
				NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) event).getCommandType()) {
			NFProcessEvent processEvent = (NFProcessEvent) event;
			openProgressDialog(processEvent, true);
			netFlowReportHeader.enableExecuteButton();
		} else if (event instanceof NFDeviceHistoricalEntryCountEvent) {
			NFDeviceHistoricalEntryCountEvent countEvent = (NFDeviceHistoricalEntryCountEvent) event;
			netFlowReportHeader.setEstimateEntryCount(countEvent.getEntries());
		} else if (event instanceof NFTopAggregationEvent) {
			handleAggregationEvent((NFTopAggregationEvent) event);
		} else if (event instanceof NFTimeSeriesEvent) {
			handleTimeSeriesEvent((NFTimeSeriesEvent) event);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void update(ViewEvent event) {
		// On any report error the progress dialog is closed and execute re-enabled before the
		// message is shown. An interface filter resolution failure is shown as information, a
		// missing cause gets a generic text, and any other error shows its own message.
		if (event instanceof NFReportErrorEvent) {
			closeProgressDialog();
			netFlowReportHeader.enableExecuteButton();

			String message;
			Throwable throwable = ((NFReportErrorEvent) event).getError();

			if (throwable instanceof InterfaceFilterResolutionException) {
				message = DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);
				JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report",
						JOptionPane.INFORMATION_MESSAGE);
			} else if (throwable == null) {
				message = "An unknown error occurred.";
				JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report",
						JOptionPane.ERROR_MESSAGE);
			} else {
				message = throwable.getMessage();
				JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report",
						JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	/**
	 * The previous child panels are closed and removed before new ones are built, so results from
	 * an earlier run never remain on screen.
	 */
	private void handleAggregationEvent(NFTopAggregationEvent topAggEvent) {
		ValidationUtils.checkNull(topAggEvent);
		for (NetFlowChartReportPanelOnlyPanel chartPanel : chartPanelList) {
			chartPanel.close();
			contentPanel.remove(chartPanel);
		}
		chartPanelList.clear();

		// Create a new map for each entry to ChartReportPanels
		Map<Integer, List<FlexDataEntry>> topNNetFlowEntries = topAggEvent.getTopNFlexDataEntries();
		Map<Integer, String> datasetNameMap = topAggEvent.getDatasetNameMap();
		LOGGER.debug("topNNetFlowEntries.size(): {}", topNNetFlowEntries::size);
		for (Map.Entry<Integer, List<FlexDataEntry>> topEntry : topNNetFlowEntries.entrySet()) {
			Map<Integer, List<FlexDataEntry>> newTopNNetFlowEntries = new HashMap<>();
			newTopNNetFlowEntries.put(topEntry.getKey(), topEntry.getValue());

			// A dataset gets a panel if it is the only dataset or if it has entries. For example,
			// keys {1: three entries, 2: empty} produce one panel for key 1, while a single empty
			// dataset still gets a panel that shows it as empty.
			if (topNNetFlowEntries.size() == 1 || topEntry.getValue().size() != 0) {
				// Create a new panel for each set of data
				NetFlowChartReportPanelOnlyPanel chartReportPanel = new NetFlowChartReportPanelOnlyPanel(
					netFlowReportFrame, services, netFlowReportHeader, (NFReportController) this.controller,
					reportDefinition, headerConfig, defaultParams, paramsTakePrecedence);
				chartPanelList.add(chartReportPanel);
				contentPanel.add(chartReportPanel, "wrap,grow");

				// Create a new map with only the current dataset
				Map<Integer, String> newDatasetNameMap = new HashMap<>();
				newDatasetNameMap.put(topEntry.getKey(), datasetNameMap.get(topEntry.getKey()));

				// The copied event keeps every field of the original except the entry and name
				// maps, which now hold only the current key.
				NFTopAggregationEvent newEvent = new NFTopAggregationEvent(topAggEvent.getSource(),
						topAggEvent.getDeviceSerialsQueried(), newTopNNetFlowEntries, newDatasetNameMap,
						topAggEvent.getMetadata(), topAggEvent.getFlexFlowOptionsManager(),
						topAggEvent.getJobExecutionTime(), topAggEvent.getUserMessage(),
						topAggEvent.getFlowStoreName(), topAggEvent.getPivotReports());

				chartReportPanel.handleAggregationEvent(topEntry.getKey(), newEvent);

				chartReportPanel.repaint();
			}
		}
		// The progress dialog opened by the process event is closed only after all panels are
		// built.
		closeProgressDialog();
	}

	private void handleTimeSeriesEvent(final NFTimeSeriesEvent timeSeriesEvent) {
		ValidationUtils.checkNull(timeSeriesEvent);
		for (NetFlowChartReportPanelOnlyPanel chartPanel : chartPanelList) {
			chartPanel.close();
			contentPanel.remove(chartPanel);
		}

		chartPanelList.clear();
		// Create a new map for each entry to ChartReportPanels
		Map<Integer, String> datasetNameMap = timeSeriesEvent.getDatasetNameMap();
		// Datasets are taken from the flex-dataset map's keys, and the top-N entries, totals and
		// names are looked up by those same keys.
		List<Integer> keys = new ArrayList<>(timeSeriesEvent.getFlexDatasets().keySet());
		// totalsize is added to only when there is more than one key, so a single-dataset result
		// never triggers the warning below. For example, two datasets with 30 and 25 entries give
		// 55, which is over 50.
		int totalsize = 0;
		for (Integer key : keys) {
			Map<Integer, List<FlexDataEntry>> topNNetflowEntries = new HashMap<>();
			topNNetflowEntries.put(key, timeSeriesEvent.getTopNNetflowEntries().get(key));



			// With several datasets, empty ones get no chart
			if (keys.size() != 1) {
				Collection<List<FlexDataEntry>> values = topNNetflowEntries.values();
				int sizeFromAllIndexes = 0;
				for (Iterator<List<FlexDataEntry>> iterator = values.iterator(); iterator.hasNext();) {
					List<FlexDataEntry> list = iterator.next();
					sizeFromAllIndexes += list.size();
				}
				totalsize += sizeFromAllIndexes;
				// Empty datasets are skipped only after their size has been added to totalsize.
				// They count toward the limit but get no chart.
				if (sizeFromAllIndexes == 0) {
					continue;
				}
			}

			// Create a new panel for each set of data
			NetFlowChartReportPanelOnlyPanel chartReportPanel = new NetFlowChartReportPanelOnlyPanel(
				netFlowReportFrame, services, netFlowReportHeader, (NFReportController) this.controller,
				reportDefinition, headerConfig, defaultParams, paramsTakePrecedence);
			chartPanelList.add(chartReportPanel);
			contentPanel.add(chartReportPanel, "wrap,grow");

			// Create a new map with only the current dataset
			Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
			flexDatasets.put(key, timeSeriesEvent.getFlexDatasets().get(key));

			Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = new HashMap<>();
			flexTotalDatasets.put(key, timeSeriesEvent.getFlexTotalDatasets().get(key));

			Map<Integer, String> newDatasetNameMap = new HashMap<>();
			newDatasetNameMap.put(key, datasetNameMap.get(key));

			NFTimeSeriesEvent newEvent = new NFTimeSeriesEvent(timeSeriesEvent.getSource(), flexDatasets,
					flexTotalDatasets, topNNetflowEntries, newDatasetNameMap,
					timeSeriesEvent.getFlexFlowOptionsManager(), timeSeriesEvent.getJobExecutionTime(),
					timeSeriesEvent.getBinInterval(), timeSeriesEvent.getUserMessage(),
			timeSeriesEvent.getPivotReports(), timeSeriesEvent.getMetadata());

			chartReportPanel.handleTimeSeriesEvent(key, newEvent);

			chartReportPanel.repaint();
		}
		closeProgressDialog();
		
		// The warning applies only to the interface in/out bandwidth summary report. It is shown
		// after the charts are built, and those charts remain displayed.
		if (this.reportDefinition.getReportType().equals(ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY)
				&& totalsize > 50) {
			showExceedMaxAllowChartsError(totalsize);
		}

	}

	private void showExceedMaxAllowChartsError(int size) {
		String msg = "A maximum 50 time series is supported for this report. \nPlease narrow down data by providing finer filter (e.g. - wan && site = site1)";
		String title = "Maximum Time Series Exceeded";
		JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), msg, title, JOptionPane.WARNING_MESSAGE);
	}

	private void updateNumberOfDatasetsLabel() {
	}

	/** {@inheritDoc} */
	public void close() {
		LOGGER.debug("Closing ChartReportPanel");
		// The guard makes close safe to call more than once; only the first call unregisters and
		// disposes.
		if (closed) {
			return;
		}

		// Both subscribers are removed before disposeController, so no event reaches this panel or
		// the frame during disposal.
		controller.removeSubscriber(this);
		controller.removeSubscriber(netFlowReportFrame);

		if (ipAddressProperties != null) {
			ipAddressProperties.removeChangeListener(this);
		}

		preferences.removeGeneralPreferencesListener(this, "useDnsLookup");
		preferences.removeGeneralPreferencesListener(this, "useIpBlacklist");
		preferences.removeGeneralPreferencesListener(this, "useIpMapping");
		preferences.removeGeneralPreferencesListener(this, "useVsomMapping");

		// The header is cleaned up and set to null. After close, getReportHeader returns null, and
		// getCurrentParameters and getLastUsedParameters must not be called.
		netFlowReportHeader.cleanup();
		controller.disposeController();
		netFlowReportHeader = null;
		// Child panels are closed but stay in chartPanelList and contentPanel.
		for (NetFlowChartReportPanelOnlyPanel chartPanel : chartPanelList) {
			chartPanel.close();
		}
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * This method gets called when an {@link IpAddressPropertiesChangeEvent} occurs.
	 */
	@Override
	public void addressPropertiesChanged(IpAddressPropertiesChangeEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * This method gets called when a preference has changed.
	 */
	@Override
	public void preferenceChange(PreferenceChangeEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	protected NetFlowReportParameters getCurrentParameters() {
		return netFlowReportHeader.getCurrentParameters();
	}

	@Override
	protected NetFlowReportParameters getLastUsedParameters() {
		return netFlowReportHeader.getLastUsedParameters();
	}

	@Override
	protected ReportDefinition getReportDefinition() {
		return reportDefinition;
	}

	@Override
	public NetFlowReportHeader getReportHeader() {
		return netFlowReportHeader;
	}

	@Override
	protected CommandResult getResult() {
		// The cast holds because the constructor always assigns an NFReportController.
		return ((NFReportController) controller).getResult();
	}

	@Override
	protected List<NetFlowEntry> getTopN() {
		// No top-N list is kept at this level, so null is returned.
		return null;
	}

	@Override
	protected void exportTableDataToCsv(File file) {
		String path = file.getPath();
		// Split at the extension dot of the file name only, not at a dot in a directory name
		int dotIndex = path.lastIndexOf('.');
		// A dot that lies before the file name, such as in a directory "v1.2", is not an
		// extension. If there is no dot at all, lastIndexOf gives -1, which also falls into this
		// case. For example, "/tmp/out.csv" yields "/tmp/out_0.csv", "/tmp/out_1.csv", and so on,
		// while "/data/v1.2/report" yields "/data/v1.2/report_0" with no extension.
		if (dotIndex < path.length() - file.getName().length()) {
			dotIndex = path.length();
		}
		String ext = path.substring(dotIndex);
		String name = path.substring(0, dotIndex);
		int count = 0;
		for (NetFlowChartReportPanelOnlyPanel chart : chartPanelList) {
			try {
				File newFile = new File(name + "_" + count + ext);
				// For an existing file the user is asked before overwriting. A refusal skips only
				// that chart and no error is reported.
				if (newFile.exists()) {
					// Overwrite check
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(newFile.getName());
					if (response == JOptionPane.YES_OPTION) {
						chart.exportTableDataToCsv(newFile);
					}
				} else {
					chart.exportTableDataToCsv(newFile);
				}
			} catch (HeadlessException e) {
				JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(),
						"Save Flow Data", JOptionPane.ERROR_MESSAGE);
			}
			// The count advances even for skipped or failed charts, so each file's suffix always
			// matches its chart's position in chartPanelList.
			count++;
		}
	}

	@Override
	protected NFReportController getController() {
		return (NFReportController) controller;
	}
}
