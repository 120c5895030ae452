package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.remote.netflow.dto.device.FlowOptionsQueryResultsUtils;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsQueryTaskRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetFlow filter settings resolver for wireless username fields.
 */
public class NFDisplayFilterWirelessUsernameResolver {
  private static final Logger LOGGER = LogManager.getLogger();

  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final ServerNodeDistributionService serverNodeDistributionService;

  private static final FlowOptionsTypeManager flowOptionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;
  /**
   * Used as the only MAC when the username matches no options record, so callers still receive one
   * entry.
   */
  private static final MacAddress NO_MATCH_MAC_ADDRESS = new MacAddress(0L);

  /**
   * Creates an NFDisplayFilterWirelessUsernameResolver instance with dependencies required to perform wireless username resolution.
   *
   * @param historicalDeviceInfoService   returns the set of managed devices that we want to use the flow options query service to go query for
   *                                      wireless username - wireless client MAC mappings against when searching by username.
   * @param serverNodeDistributionService getting wireless username - wireless client options records is not done in memory, so it is necessary to
   *                                      have a flow options query service available to go query a data store for the data.
   */
  public NFDisplayFilterWirelessUsernameResolver(final HistoricalDeviceInfoService historicalDeviceInfoService,
                                                 final ServerNodeDistributionService serverNodeDistributionService) {
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(serverNodeDistributionService);

    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.serverNodeDistributionService = serverNodeDistributionService;
  }

  /**
   * Finds every client MAC whose Wireless Usermac options record carries the given username, and
   * appends one DATA_RECORD filter entry per MAC to filterEntries.
   */
  private void resolveWirelessUsername(
    String wirelessUsername,
    InfoElement<String> wirelessUsernameIe,
    List<NFDisplayFilterSettingsEntry> filterEntries
  ) {
    // Queries every historical device serial, copied into a new set for the request.
    HashSet<DeviceSerial> deviceSerials = new HashSet<>(this.historicalDeviceInfoService.getAllHistoricalDeviceSerials());

    final InfoElement<MacAddress> wirelessClientMac = SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS;

    Set<MacAddress> clientMacAddrsFound = new HashSet<>();
    long currentTime = System.currentTimeMillis();

    Set<FlowOptionsType> flowOptionsTypes = new LinkedHashSet<>();
    flowOptionsTypes.add(flowOptionsTypeManager.getFlowOptionsType("Wireless Usermac"));

    FlowOptionsQueryResults results = null;

    UUID requestId = serverNodeDistributionService.generateRequestId();
    // Start and end are both the current time, so the query asks for the options state at this
    // moment only.
    NodeRequest nodeFlowOptionsQueryRequest =
      new NodeFlowOptionsQueryTaskRequest(
        currentTime,
        currentTime,
        deviceSerials,
        flowOptionsTypes
      );

    // Results from all nodes are condensed into one FlowOptionsQueryResults before they are
    // scanned.
    List<NodeResult> nodeResults = new ArrayList<>(serverNodeDistributionService.process(requestId, nodeFlowOptionsQueryRequest));

    // Condense and get the results.
    results = FlowOptionsQueryResultsUtils.condenseNodeResults(nodeResults);

    for (FlowOptionsResult result : results.getFlowOptionsResults()) {
      Map<Object, NetFlowEntry> entryMap = result.getEntries();
      for (NetFlowEntry entry : entryMap.values()) {
        // The flow version of each record's template picks which version of an info element is
        // read, for both the username and the client MAC.
        FlowVersion flowVersion = entry.getFlexDataRecord().getTemplate().getFlowVersion();

        //1. Get each wireless_username from each entry
        ExporterId exporterId = entry.getFlexDataRecord().getExporterId();

        try {
          DeviceSerial deviceSerial = ExporterId.toDeviceSerial(exporterId);
          // Only the stored username is trimmed. The requested username is compared as given,
          // exactly and with case.
          String rawUsername = (String) entry.getFlexDataRecord().readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, wirelessUsernameIe));
          String username = rawUsername == null ? null : rawUsername.trim();

          if (username != null && username.equals(wirelessUsername)) {
            MacAddress clientMacAddr = (MacAddress) entry.getFlexDataRecord().readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, wirelessClientMac));
            // The set keeps each MAC once, so one MAC appearing under several devices yields one
            // filter entry. A null MAC read from a record is kept as well.
            if (!clientMacAddrsFound.contains(clientMacAddr)) {
              clientMacAddrsFound.add(clientMacAddr);

              LOGGER.debug(() -> "deviceSerial=" + deviceSerial.getSerialString() + ", username: " + username + ", clientMacAddr: " + clientMacAddr);
            }
          }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
          // A record that cannot be read is logged and skipped, and scanning continues with the
          // next entry.
          LOGGER.error("", e);
        }
      }
    }

    if (clientMacAddrsFound.isEmpty()) {
      // Set the clientMacAddrsFound set up to have a zero-ed MAC address so that the next step to resolve will always add one filter
      // entry, and that will be to resolve the wireless username to this zero-ed out MAC, which will guarantee a no match of data when the caller
      // goes to perform a query.
      clientMacAddrsFound.add(NO_MATCH_MAC_ADDRESS);
    }

    // 2. Get a filter for each wireless_client_mac_address
    for (MacAddress clientMacAddr : clientMacAddrsFound) {
      NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
      // The entry matches both IPv4 and IPv6 flows, because it filters on a MAC address rather
      // than an IP.
      nfFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv4_AND_IPv6);

      // Create a template from the given infoElements
      Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
      templateBuilder.addFieldWithMaxLength(wirelessClientMac);

      Template template = templateBuilder.build();

      try { // Create a data record from the given template
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template));
        dataRecordBuilder.addFieldValue(wirelessClientMac.getId(), clientMacAddr);

        // The record is stamped with the same currentTime that was used for the options query.
        DataRecord dataRecord = DataRecord.interpret(
          template,
          dataRecordBuilder.build(),
          ReportingConstants.EMPTY_BAND_PATH,
          currentTime
        );

        // Create a filter instance given the data record we created
        DataRecordFilter dataRecordFilter = new DataRecordFilter(dataRecord);
        nfFilterEntry.getFilterOnSet().add(FilterOn.DATA_RECORD);
        nfFilterEntry.setDataRecordFilter(dataRecordFilter);
        // An entry is added only after its data record builds. If building fails, that MAC
        // produces no entry.
        filterEntries.add(nfFilterEntry);
      } catch (InvalidDataException e) {
        LOGGER.error("", e);
      }
    }

  }

  /**
   * Returns a list of NetFlow display filter settings entries that resolve a wireless username to the wireless client MAC addresses it maps to.
   *
   * @param stringOptionMappedFlexFilterElement field value representing the option mapping entry id to use when looking up the option mapping
   *                                            entry value.
   * @return A list of NFDisplayFilterSettingsEntry instances representing filters to use for resolving the wireless username.
   */
  public List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries(
    FlexFilterElement<String> stringOptionMappedFlexFilterElement
  ) {
    // Returns an empty list for a null or empty value, and for any info element other than
    // LIVEACTION_WIRELESS_USERNAME.
    ValidationUtils.checkNull(stringOptionMappedFlexFilterElement);

    InfoElementId infoElementId = stringOptionMappedFlexFilterElement.getInfoElement().getId();
    String stringValue = stringOptionMappedFlexFilterElement.getValue();
    List<NFDisplayFilterSettingsEntry> filterEntries = new ArrayList<>();

    if (stringValue == null || stringValue.isEmpty()) {
      return filterEntries;
    }

    if (SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId().equals(infoElementId)) {
      resolveWirelessUsername(stringValue, stringOptionMappedFlexFilterElement.getInfoElement(), filterEntries);
    }

    return filterEntries;
  }

}
