/*
 * Gathers NetFlow data for one device and turns it into report material: a remote grab of flow
 * entries, table rows built from those entries, a topology image drawn from them, and the device
 * header bean. putMonitorModels must hold a monitor model for a serial before
 * createDeviceReportBean or getGrabResult is called for it. setStartTime fixes the start time sent
 * with each grab request. The result of getGrabResult then feeds createTopologyRowsFromEntries and
 * drawTopologyImage. The view settings for viewId supply the search string and flow technology
 * types, and decide whether merged flows are drawn.
 */
package com.melritix.lanet.client.ui.reporting.model.netflow.device;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.NFSyncServiceInvoker;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateMergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.NetflowGenerateUnmergedDeviceFlowSegmentsCommand;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.controller.request.NetflowTopologyFlowSegmentRequest;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.topology.data.LiveActionServiceLookupDataTransformer;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.remote.netflow.result.SegmentResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;
import com.melritix.lanet.reporting.model.DeviceReportBean;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceReportBuilder {
  private static final Logger LOGGER = LogManager.getLogger();

  // Services.
  private final ClientServices services;

  /**
   * Key into the NetFlow view settings. The settings are read again on each request, so changes
   * made between calls take effect.
   */
  private final NFViewId viewId;

  // Component variables.
  private final Layout<Object, Object> topologyLayout;
  /**
   * When false, no cell is ever flagged, and building rows makes no address lookups.
   */
  private final boolean isIpBlacklisted;
  /**
   * Defaults to the construction time until setStartTime overrides it.
   */
  private long startTime = System.currentTimeMillis();

  // Collaborators.
  private final Map<DeviceSerial, RouterMonitorModel> monitorModelMap =
      new HashMap<DeviceSerial, RouterMonitorModel>();
  /**
   * getGrabResult sends its requests through this wrapper around both service interfaces.
   */
  private final NFSyncServiceInvoker invoker;

  public NFDeviceReportBuilder(ClientServices services, NFService nfService,
      NFServiceAsync nfServiceAsync, NFViewId viewId, Layout<Object, Object> topologyLayout,
      boolean isIpBlacklisted) {
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(nfService);
    ValidationUtils.checkNull(nfServiceAsync);
    ValidationUtils.checkNull(viewId);

    this.services = services;
    invoker = new NFSyncServiceInvoker(nfService, nfServiceAsync);
    this.viewId = viewId;
    this.topologyLayout = topologyLayout;
    this.isIpBlacklisted = isIpBlacklisted;
  }

  public DeviceReportBean createDeviceReportBean(DeviceSerial serial) {
    // The serial must already have been put through putMonitorModels. Otherwise routerModel is
    // null and the next line throws a NullPointerException.
    RouterMonitorModel routerModel = monitorModelMap.get(serial);
    DeviceInfo info = routerModel.getDeviceInfo();
    return new DeviceReportBean(serial, info.getSystemName(), info.getAddress().format(),
        info.getSystemDescription());
  }

  public List<NFDataRow> createTopologyRowsFromEntries(List<NetFlowEntry> entries,
      FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager,
      FlowOptionsTypeManager optionsTypeManager, FlexFlowOptionsManager flowOptionsManager,
      FlexFlowTemplateConfiguration templateConfig) {
    ValidationUtils.checkNull(templateConfig);

    // Each entry becomes one row with one cell per template field, in this collection's iteration
    // order. For example, 3 entries and 5 fields give 3 rows of 5 cells.
    Collection<FlexFlowTemplateField> allFields = templateConfig.getFlexFlowTemplateFields();
    List<NFDataRow> rows = new ArrayList<>();
    for (NetFlowEntry netFlowEntry : entries) {
      List<NFDataCell> cells = new ArrayList<>();
      for (FlexFlowTemplateField templateField : allFields) {
        Object value = NFEntryUtil.getValueAt(templateField, netFlowEntry, flowOptionsManager, templateConfig,
            new FlexFlowTemplateFieldProcessing(),
            services.getCustomApplicationResolver(),
            services.getPortAssignmentsManager());
        // Each value is formatted by its field's own display formatter in the JVM default locale,
        // so the report text follows the client machine's locale.
        String displayString =
            templateField.getViewComponents().getDisplayFormatter().getDisplayString(value,
                Locale.getDefault());
        // Only IP address values are checked against the blacklist, and only when the builder was
        // created with isIpBlacklisted; every other cell is unflagged.
        if (value instanceof FFIpAddress) {
          cells.add(new NFDataCell(displayString, isIpBlacklisted
              && isIpAddressBlacklisted(displayString)));
        } else {
          cells.add(new NFDataCell(displayString, false));
        }
      }
      rows.add(new NFDataRow(cells));
    }
    return rows;
  }

  private NFGrabRequest createDataGrabRequest(DeviceSerial serial, long pollInterval) {
    // Each request gets a new display filter, and the view's search string is sent alongside it.
    NFDisplayFilter filter = NFDisplayFilter.newInstance("Empty Filter");
    // Same precondition as createDeviceReportBean: the serial must have a monitor model in the
    // map.
    RouterMonitorModel routerModel = monitorModelMap.get(serial);
    DeviceInfo info = routerModel.getDeviceInfo();
    DeviceInfoRequestParameters params =
        new DeviceInfoRequestParameters(info.getSerial(), info.getSystemName());
    NFViewSettings viewSettings =
        services.getNFViewSettingsManager().getViewSettings(viewId);
    String searchString = viewSettings.getSearchString();
    NFGrabRequest request =
        new NFGrabRequest(getClass().getName(), NFCommands.GRAB_DATA, filter, searchString, params,
            startTime, pollInterval, null, viewSettings.getSelectedFlowTechnologyTypes());
    return request;
  }

  public NFGrabCommandResult getGrabResult(DeviceSerial serial) {
    // Takes the poll interval configured for this device, then delegates to the two-argument
    // overload.
    long pollInterval = services.getSdfConfigManager().getDeviceSettings(serial).getPollInterval();
    return getGrabResult(serial, pollInterval);
  }

  public NFGrabCommandResult getGrabResult(DeviceSerial serial, long pollInterval) {
    NFGrabRequest request = createDataGrabRequest(serial, pollInterval);

    // The reply to the GRAB_DATA request is cast to NFGrabCommandResult.
    NFGrabCommandResult result = (NFGrabCommandResult) invoker.getRemote(request);

    // Filter match values are refreshed on the returned entries before any rewrapping, so the
    // rebuilt result carries the updated entries.
    FlowSegmentUtilities.updateNFEntryFilterMatchValues(result.getDisplayFilter(), result
        .getTaskReturn().getNetFlowEntries());

    // A successful result is rebuilt as a non-cached instance from the same task return, filter
    // and technology types. An error result is returned unchanged.
    if (!result.isError()) {
      result =
          NFGrabCommandResult.newNonCachedInstance(result.getTaskReturn(),
              result.getDisplayFilter(), result.getFlowTechnologyTypes());
    }

    return result;
  }

  public void drawTopologyImage(DeviceSerial serial, NFGrabCommandResult grabResult, File imageDir,
      String imageName) {
    try {
      NFTopologyImageDrawer drawer = startDrawingTopologyImage(serial, grabResult, imageDir, imageName);

      // Polls every 100 ms until the drawer reports it has finished, so this call blocks its
      // thread for the whole drawing.
      while (drawer.isGenerating()) {
        Thread.sleep(100L);
      }
    } catch (InterruptedException e) {
      LOGGER.error("Failed to sleep while generating a topology image.", e);
    }
  }

  private NFTopologyImageDrawer startDrawingTopologyImage(DeviceSerial serial, NFGrabCommandResult grabResult,
      File imageDir, String imageName) {
    NFTopologyImageDrawer drawer =
        new NFTopologyImageDrawer(services, topologyLayout, imageDir, imageName);

    // Get NFViewSettings.
    NFViewSettingsManager nfViewSettingsManager = services.getNFViewSettingsManager();
    NFViewSettings nfViewSettings = nfViewSettingsManager.getViewSettings(viewId);

    // Get the NFDeviceController for this device.
    NFControllerMediator controllerMediator = services.getNFControllerMediator();

    // A new device controller instance is created for each drawing, not a shared one.
    NFDeviceController controller =
        (NFDeviceController) controllerMediator.getNewControllerInstance(NFControllerType.DEVICE,
            serial);

    // Create an NFModel for the commands.
    NFModel model = new NFClientModel(services);

    // Get the selected and selectable VLAN indexes.
    Pair<Set<Integer>, Set<Integer>> selectedAndSelectableVlanIndexesPair =
        Layer2Utils.getSelectedAndSelectableVlanIndexPair(serial, services);

    // The first set holds the VLAN indexes currently selected and the second those that can be
    // selected; both go into the segment request.
    Set<Integer> selectedVlanIndexes = selectedAndSelectableVlanIndexesPair.getFirst();
    Set<Integer> selectableVlanIndexes = selectedAndSelectableVlanIndexesPair.getSecond();

    // Create request to generate flow segments.
    NetflowTopologyFlowSegmentRequest segmentRequest =
        NetflowTopologyFlowSegmentRequest.newInstance(this.getClass().getName(), viewId,
            nfViewSettings, System.currentTimeMillis(), grabResult.getTaskReturn()
            .getSelectedInterfaceInfoMap(), grabResult.getTaskReturn().getAllInterfaceInfoMap(),
            selectedVlanIndexes, selectableVlanIndexes, grabResult.getTaskReturn()
            .getNetFlowEntries());

    // Run the selected command based on the merge flow view setting.
    SegmentResult segmentResult;
    // The view's merged-flow setting picks which command builds the flow segments. Both commands
    // take the same controller, model and request.
    if (nfViewSettings.shouldUseMergedFlows()) {
      NetflowGenerateMergedDeviceFlowSegmentsCommand command =
          new NetflowGenerateMergedDeviceFlowSegmentsCommand(controller, model, segmentRequest);
      segmentResult = command.execute();
    } else {
      NetflowGenerateUnmergedDeviceFlowSegmentsCommand command =
          new NetflowGenerateUnmergedDeviceFlowSegmentsCommand(controller, model, segmentRequest);
      segmentResult = command.execute();
    }

    InterfaceInfoMap infoMap = segmentResult.getInterfaceInfoMap();
    InterfaceInfoMap selectedInterfaceInfoMap =
        grabResult.getTaskReturn().getSelectedInterfaceInfoMap();
    FlowSegmentBatch segmentBatch = segmentResult.getFlowSegmentBatch();
    // Drawing happens only when the segment command produced both an interface map and a segment
    // batch. Otherwise the drawer is returned without anything written.
    if (infoMap != null && segmentBatch != null) {
      LiveActionServiceLookupDataTransformer transformer =
          new LiveActionServiceLookupDataTransformer(services);
      drawer.writeTopologyImage(controller, infoMap, selectedInterfaceInfoMap,
          segmentBatch, transformer);
      transformer.close();
    }
    return drawer;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public void putMonitorModels(Map<DeviceSerial, RouterMonitorModel> monitorModelMap) {
    // Replaces the whole map: serials from earlier calls are dropped, and the mappings are copied,
    // so later changes to the caller's map are not seen.
    this.monitorModelMap.clear();
    this.monitorModelMap.putAll(monitorModelMap);
  }

  private boolean isIpAddressBlacklisted(String addressString) {
    // Null text, missing IP address properties and text that does not parse as an address all
    // count as not blacklisted; a parse failure is also logged.
    if (addressString == null) {
      return false;
    }

    IpAddressProperties ipAddressProperties = services.getIpAddressProperties();

    if (ipAddressProperties != null) {
      try {
        IpAddress address = IpAddress.parse(addressString);
        return IpNameUtils.isBlacklisted(address, ipAddressProperties,
            services.getClientPreferences());
      } catch (ParseException pe) {
        LOGGER.error("Cannot parse \"" + addressString + "\" as an IP address.");
      }
    }

    return false;
  }
}
