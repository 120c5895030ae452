/*
 * Builds an HTML NetFlow report for the controller's current device, writes it to the request's
 * report location and opens it in a browser. The output folder's css, images and js directories
 * are emptied and filled again with fresh resources. Flow data comes from the latest cache of the
 * device or playback view when its filter, task return and technology types are all set. Otherwise
 * the report builder grabs new data. A flex template configuration built from the flow entries
 * gives both the table header and the row layout. Any exception is logged, and execute returns
 * null.
 */
package com.melritix.lanet.client.core.netflow.command.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandImpl;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFPlaybackDeviceCacheValue;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDataRow;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDeviceHtmlReport;
import com.melritix.lanet.client.ui.reporting.model.netflow.device.NFDeviceReportBuilder;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.reporting.model.DeviceReportBean;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceReportCommand extends NFCommandImpl<NFController, NFModel, NFDeviceReportRequest, CommandResult> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Decides whether data is read from the device cache or the playback cache, and how the device
	 * report bean is built.
	 */
	private final NFViewId viewId;
	private final NFService nfService;
	private final NFServiceAsync nfServiceAsync;
	private final ClientPreferences preferences;

	public NFDeviceReportCommand(NFViewId viewId, NFController controller, NFModel model, NFDeviceReportRequest request, NFService nfService, NFServiceAsync nfServiceAsync, ClientPreferences preferences) {
		super(controller, model, request);

		// All four collaborators are checked with ValidationUtils before they are stored; the
		// controller, model and request go to the superclass unchecked.
		ValidationUtils.checkNull(viewId);
		ValidationUtils.checkNull(nfService);
		ValidationUtils.checkNull(nfServiceAsync);
		ValidationUtils.checkNull(preferences);

		this.viewId = viewId;
		this.nfService = nfService;
		this.nfServiceAsync = nfServiceAsync;
		this.preferences = preferences;
	}

	@Override
	public CommandResult execute() {
		final NFDeviceReportRequest request = this.getRequest();

		try {
			File reportLocation = request.getReportLocation();

			// Clearing comes before copying, so the images directory also loses topology images
			// left from earlier reports before the new one is drawn.
			cleanUpReportResources(reportLocation);
			copyReportResources(reportLocation);

			// Build needed reporting objects
			final DeviceSerial serial = getController().getDeviceSerial();
			// The "useIpBlacklist" preference is read once per report and handed to the builder.
			final boolean isIpBlacklisted = preferences.getGeneralBooleanPreference("useIpBlacklist");
			final NFDeviceReportBuilder reportBuilder = new NFDeviceReportBuilder(this.getModel().getClientServices(), nfService, nfServiceAsync, viewId, request.getTopologyLayout(), isIpBlacklisted);
			// The map passed here holds at most the one router whose serial matches the
			// controller's device.
			reportBuilder.putMonitorModels(createMonitorModelMap());

			// Get data for report
			NFGrabCommandResult grabResult = null;
			ResolvedNFDisplayFilter cachedFilter = null;
			Set<FlowTechnologyTypeDefinition> cachedFlowTechTypes = null;
			NFDeviceTaskReturn cachedTaskReturn = null;

			// Only DEVICE and HISTORICAL_PLAYBACK views read a cache; any other view type leaves
			// all three values null and so always takes the fresh-grab path below.
			if (this.getViewId().getType() == NFViewId.Type.DEVICE) {
				final NFDeviceCacheValue cachedValue = NFViewUtils.getLatestCachedDeviceValue(getModel());
				cachedFilter = cachedValue.getFilter();
				cachedFlowTechTypes = cachedValue.getFlowTechnologyTypes();
				cachedTaskReturn = cachedValue.getTaskReturn();
			} else if (this.getViewId().getType() == NFViewId.Type.HISTORICAL_PLAYBACK) {
				final NFPlaybackDeviceCacheValue cachedValue = NFViewUtils.getLatestCachedPlaybackDeviceValue(getModel());
				cachedFilter = cachedValue.getFilter();
				cachedFlowTechTypes = cachedValue.getFlowTechnologyTypes();
				cachedTaskReturn = cachedValue.getTaskReturn();
			}

			// Cached data is used only when filter, task return and technology types are all
			// present; otherwise the builder fetches a fresh grab result, whose task return then
			// fills the report table.
			if ((cachedFilter != null) && (cachedTaskReturn != null) && (cachedFlowTechTypes != null)) {
				// Filter match values on the cached entries are refreshed against the cached
				// filter before they are wrapped into the cached grab result.
				FlowSegmentUtilities.updateNFEntryFilterMatchValues(cachedFilter, cachedTaskReturn.getNetFlowEntries());
				grabResult = NFGrabCommandResult.newCachedInstance(cachedTaskReturn, cachedFilter, cachedFlowTechTypes);
			} else {
				grabResult = reportBuilder.getGrabResult(serial);
				// The task return is taken from the fresh grab, so the code below uses one task
				// return on both paths.
				cachedTaskReturn = grabResult.getTaskReturn();
			}

			// Create NetFlow report
			final DeviceReportBean deviceBean = createDeviceReportBean(reportBuilder);
			final NFDeviceHtmlReport report = new NFDeviceHtmlReport(deviceBean);

			// Add topology image
			File imageDir = new File(reportLocation, "images");
			// The same file name is used to draw the image and to reference it from the report,
			// and it is the serial string with Windows-illegal characters replaced, plus ".png".
			String imageName = ReportUtils2.replaceWindowsIllegalChars(serial.getSerialString()) + ".png";
			reportBuilder.drawTopologyImage(serial, grabResult, imageDir, imageName);
			report.setNetflowTopologyImageFileName(imageName);

			//FlexFlowTemplateConfig
			final FlexFlowTemplateConfiguration dynamicConfig = NetFlowReportUtils.createDynamicConfiguration(cachedTaskReturn.getNetFlowEntries(), 
					new FlexFlowTemplateConfigurationManager(), FlowOptionsTypeManager.DEFAULT_INSTANCE, cachedTaskReturn.getFlexFlowOptionsManager());

			// Set table header
			ArrayList<String> columnNames = new ArrayList<String>();
			List<FlexFlowTemplateField> allFields = dynamicConfig.getFlexFlowTemplateFields();
			// Column names are the fields' view names in the configuration's field order.
			for (FlexFlowTemplateField flexFlowTemplateField : allFields) {
				columnNames.add(flexFlowTemplateField.getViewName());
			}
			report.setTableHeader(columnNames);

			// Set table data
			final List<NFDataRow> dataRows = reportBuilder.createTopologyRowsFromEntries(cachedTaskReturn.getNetFlowEntries(), 
					new FlexFlowTemplateConfigurationManager(), FlowOptionsTypeManager.DEFAULT_INSTANCE, cachedTaskReturn.getFlexFlowOptionsManager(), dynamicConfig);
			report.setNetflowTopologyData(dataRows);

			// Determine file name for report.
			String fileName = serial.getSerialString() + ".html";
			fileName = ReportUtils2.replaceWindowsIllegalChars(fileName);

			// Write and open report
			ReportUtils2.writeReportToWindowsFile(report.generate(), fileName, reportLocation);
			// The browser opens the same file name that was just written into reportLocation.
			ReportUtils2.openReportInBrowser(new File(reportLocation, fileName));

		} catch (IOException e) {
			LOGGER.error("Failed to write the device report.", e);
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		return null;
	}

	/**
	 * Builds the report's device header: for the historical playback view it uses the system name
	 * and IP address from the request, with an empty last field; for other views the builder
	 * supplies it.
	 */
	private DeviceReportBean createDeviceReportBean(NFDeviceReportBuilder builder) {
		// Get device information from the request
		final DeviceSerial serial = getController().getDeviceSerial();
		final NFDeviceReportRequest request = this.getRequest();

		// Create a device report bean with the information about the current device from the
		// request; otherwise from the report builder.
		if (NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK).equals(viewId) == true) {
			final DeviceInfoRequestParameters deviceInfoRequestParameters = request.getDeviceInfoRequestParameters();
			return new DeviceReportBean(serial, deviceInfoRequestParameters.getDeviceSystemName(), deviceInfoRequestParameters.getDeviceInfoIpAddress(), "");
		} else {
			return builder.createDeviceReportBean(serial);
		}
	}

	/**
	 * Scans the monitored routers and stops at the first whose serial equals the controller's
	 * device; if none matches, the map is empty.
	 */
	private Map<DeviceSerial, RouterMonitorModel> createMonitorModelMap() {
		final HierarchyMonitorModel model = getModel().getClientServices().getHierarchyMonitorModel();
		final DeviceSerial serial = getController().getDeviceSerial();
		final Map<DeviceSerial, RouterMonitorModel> modelsMap = new HashMap<DeviceSerial, RouterMonitorModel>();

		for (RouterMonitorModel routerModel : model.getRouters()) {
			if (routerModel.getSerial().equals(serial)) {
				modelsMap.put(serial, routerModel);
				break;
			}
		}

		return modelsMap;
	}

	/**
	 * @return the viewId
	 */
	public NFViewId getViewId() {
		return viewId;
	}

	/**
	 * Cleans up any leftover report resources (stylesheets, scripts, etc.)
	 *
	 * @param outputDir
	 *            The directory in which the resources need to be cleaned up.
	 */
	private static void cleanUpReportResources(File outputDir) {
		// Empties the css, images and js subdirectories of the output directory.
		ReportUtils.cleanUpDirectory(new File(outputDir, "css"));
		ReportUtils.cleanUpDirectory(new File(outputDir, "images"));
		ReportUtils.cleanUpDirectory(new File(outputDir, "js"));
	}

	/**
	 * Copies the needed resources (stylesheets, scripts, etc.) over to the provided directory.
	 *
	 * @param outputDir
	 *            The directory in which the resources should be copied.
	 * @throws IOException
	 *            If the resources cannot be copied.
	 */
	private static void copyReportResources(File outputDir) throws IOException {
		// Copies the css, javascript and images directories into the output directory; an
		// IOException here ends execute before any data is read.
		ReportUtils.copyCssDir(outputDir);
		ReportUtils.copyJavascriptDir(outputDir);
		ReportUtils.copyImagesDir(outputDir);
	}
}
