/*
 * Turns one SNMP poll of a device's OSPF neighbor table into flow-store records and routing
 * alerts. Each call to makeNodeFlowStructs does three things in order. It emits the two templates
 * on the first enabled call. It then adds either a poll-error record with a polling-error alert,
 * or one routing record per neighbor row. Finally it compares this poll's neighbor triples
 * (address, state, router id) with the previous successful poll's. The first successful poll only
 * stores the baseline; later ones raise alerts for changed, dropped and newly seen neighbors,
 * whose lists are exposed through volatile getters.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.alert.store.TemporaryEnums;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.routing.RoutingNeighborsChangeCalculator;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OSPFDataObject2 extends DataObject {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Filled while one call runs and emptied at its end; each triple is (neighbor address, state,
   * router id).
   */
  private List<Triple<String, OSPFNeighborState, String>> currentStateList = new ArrayList<>();
  /**
   * Baseline from the last successful poll. Error polls leave it untouched, so the next good poll
   * is compared against the poll before the error.
   */
  private List<Triple<String, OSPFNeighborState, String>> prevStateList = new ArrayList<>();
  /**
   * Only a successful poll sets this; an error poll never completes the first sample.
   */
  private boolean firstSampleComplete = false;
  private final Template ospfRoutingTemplate = SnmpStoreTemplates.OSPF_ROUTING_TEMPLATE.createTemplate(480);
  private final Template ospfPollErrorTemplate = SnmpStoreTemplates.OSPF_ROUTING_POLL_ERROR_TEMPLATE.createTemplate(481);

  /**
   * Column prefixes to collect; a neighbor's row index is the OID suffix left after one of these
   * prefixes.
   */
  private static final List<Oid> ospfNeighborList = new ArrayList<>(Arrays.asList(
          SnmpValues.ospfNbrIpAddr.getOid(),
          SnmpValues.ospfNbrRtrId.getOid(),
          SnmpValues.ospfNbrState.getOid()
  ));

  /**
   * Kept per object, so templates go out once per object; if the object is disabled at first, they
   * wait for the first enabled call.
   */
  private boolean first = true;

  public OSPFDataObject2(DeviceInfo deviceInfo) {
    super(deviceInfo);
  }

  @Override
  public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
    clearAlerts();
    // Shared by every change alert of this call; the error alert uses the poll's own error time
    // instead.
    final long timestamp = System.currentTimeMillis();
    Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
    List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());

    if (super.isEnabled()) {
      // Templates are sent only once, before the first records
      if (first) {
        rootStructs.add(ospfRoutingTemplate);
        rootStructs.add(ospfPollErrorTemplate);
        first = false;
      }

      if (this.hasError()) {
        // The poll-error record always carries code 1 here.
        int errorCode = 1;
        final String pollErrorMessage = stats.getErrorMessage();
        try {
          rootStructs.add(SnmpStoreRecordUtil.createOspfPollErrorRecord(ospfPollErrorTemplate, errorCode, pollErrorMessage));
        } catch (InvalidDataException ide) {
          // A record that fails validation is logged and dropped; the alert below is still raised.
          LOGGER.error("", ide);
        }

        final long errorTimestamp = stats.getErrorTime();

        final DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyPollingErrorRecord(
                getDeviceSerial(),
                TemporaryEnums.RoutingProtocolType.OSPF,
                this.getErrorMessage(),
                this.getDeviceHostName(),
                this.getDeviceAddress().format());

        this.addAlert(
                Triggers.ADJACENCY_POLLING_ERROR.getId(),
                AlertDirection.UP,
                errorTimestamp,
                alertRecord,
                getDeviceHostName(),
                getDeviceAddress(),
                "OSPF",
                this.getErrorMessage());
      } else {

        // For each column, maps row-index suffix to polled value: a polled OID of 15 parts under a
        // 10-part column prefix is stored under subOid(10, 15), its last 5 parts.
        Map<Oid, Map<Oid, StatObject>> ospfMap = new HashMap<>();
        for (Oid oid : ospfNeighborList) {
          Map<Oid, StatObject> oidValuesMap = new HashMap<>();
          stats.keySet().stream()
                  .filter(ioid -> ioid.startsWith(oid))
                  .forEach(ioid -> {
                    Oid subOid = ioid.subOid(oid.size(), ioid.size());
                    oidValuesMap.put(subOid, stats.get(ioid));
                  });
          ospfMap.put(oid, oidValuesMap);
        }

        final Map<Oid, StatObject> ipAddresses = ospfMap.get(SnmpValues.ospfNbrIpAddr.getOid());
        final Map<Oid, StatObject> rtrIds = ospfMap.get(SnmpValues.ospfNbrRtrId.getOid());
        final Map<Oid, StatObject> nbrStates = ospfMap.get(SnmpValues.ospfNbrState.getOid());

        // Rows are driven by the address column. A row lacking any of the three values is skipped
        // entirely, so a neighbor seen before would then count as missing.
        for( final Oid rOid : ipAddresses.keySet()) {
          final StatObject neighborAddressStat = ipAddresses.get(rOid);
          final StatObject rtrIdStat = rtrIds.get(rOid);
          final StatObject nbrStateStat = nbrStates.get(rOid);

          if ( ( neighborAddressStat != null ) && (rtrIdStat != null ) && (nbrStateStat != null ) ) {
            final String neighborAddress = neighborAddressStat.getValue().toString();
            final String nbrRtrId = rtrIdStat.getValue().toString();
            // The state value must arrive as a Long for this cast to succeed.
            final Long nbrState = (Long) nbrStateStat.getValue();

            try {
              // If the record is invalid it is skipped, but the neighbor is still tracked below
              // for change alerts.
              rootStructs.add(SnmpStoreRecordUtil.createOspfRoutingDataRecord(ospfRoutingTemplate, neighborAddress, nbrRtrId, nbrState.intValue()));
            } catch (InvalidDataException ide) {
              LOGGER.error("", ide);
            }

            final OSPFNeighborState state = OSPFNeighborState.getEnumForValue(nbrState.intValue());
            currentStateList.add(ImmutableTriple.makeTriple(neighborAddress, state, nbrRtrId));
          }
        }

        final RoutingNeighborsChangeCalculator calculator = new RoutingNeighborsChangeCalculator();
        // The first sample only sets the baseline to compare against
        if (firstSampleComplete) {
          // Missing neighbors are those in the previous list but not the current one; added
          // neighbors come from the same call with the arguments swapped.
          changedList = calculator.calculateChangedNeighbors(prevStateList, currentStateList);
          missingList = calculator.calculateMissingNeighbors(prevStateList, currentStateList);
          addedList = calculator.calculateMissingNeighbors(currentStateList, prevStateList);

          for (Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String> changedNeighbor : changedList) {

            // Record fields: old state, address, router id, then the new state's numeric value.
            final DataRecord alertRecord = AlertFlexRecordHelper.generateOspfRecord(
                    getDeviceSerial(),
                    changedNeighbor.getSecond().getFirst(),
                    changedNeighbor.getFirst(),
                    changedNeighbor.getThird(),
                    changedNeighbor.getSecond().getSecond().getValue());

            this.addAlert(
                    Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                    AlertDirection.UP,
                    timestamp,
                    alertRecord,
                    getDeviceHostName(),
                    getDeviceAddress(),
                    "OSPF",
                    changedNeighbor.getFirst(),
                    changedNeighbor.getThird(),
                    changedNeighbor.getSecond().getFirst().toString() + " TO " + changedNeighbor.getSecond().getSecond().toString()
            );
          }

          for (Triple<String, OSPFNeighborState, String> missingNeighbor : missingList) {

            // The drop record carries only the neighbor address; the router id goes only into the
            // alert text below.
            final DataRecord alertRecord = AlertFlexRecordHelper.generateAdjacencyDropRecord(
                    getDeviceSerial(),
                    TemporaryEnums.RoutingProtocolType.OSPF,
                    missingNeighbor.getFirst());

            this.addAlert(
                    Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                    AlertDirection.UP,
                    timestamp,
                    alertRecord,
                    getDeviceHostName(),
                    getDeviceAddress(),
                    "OSPF",
                    missingNeighbor.getFirst(),
                    missingNeighbor.getThird(),
                    "neighbor adjacency dropped"
            );
          }

          for (Triple<String, OSPFNeighborState, String> addedNeighbor : addedList) {

            // A newly seen neighbor is reported as a transition from DOWN to its current state.
            final DataRecord alertRecord = AlertFlexRecordHelper.generateOspfRecord(
                    getDeviceSerial(),
                    OSPFNeighborState.DOWN,
                    addedNeighbor.getFirst(),
                    addedNeighbor.getThird(),
                    addedNeighbor.getSecond().getValue());

            this.addAlert(
                    Triggers.EIGRP_OSPF_ISIS_STATE_CHANGE.getId(),
                    AlertDirection.UP,
                    timestamp,
                    alertRecord,
                    getDeviceHostName(),
                    getDeviceAddress(),
                    "OSPF",
                    addedNeighbor.getFirst(),
                    addedNeighbor.getThird(),
                    addedNeighbor.getFirst() + " neighbor adjacency established"
            );
          }

        } else {
          // Until a second successful poll, the three change lists stay null and their getters
          // return null.
          firstSampleComplete = true;
        }

        // Copy first, then clear. The two lists are separate objects, so emptying the current list
        // leaves the new baseline intact.
        prevStateList.clear();
        prevStateList.addAll(currentStateList);
        currentStateList.clear();
      }
    }

    // Set whenever root holds anything, including just the templates or an error record, not only
    // when neighbors changed.
    if (!rootStructs.isEmpty()) {
      addNotificationFlag(FlowStoreInsertionEvent.Type.ROUTING_CHANGE);
    }
    return structMap;
  }

  @Override
  public boolean needsRefreshing() {
    return false;
  }

  /**
   * Volatile so readers on other threads see the lists from the latest comparison. Error polls do
   * not reset them, so they keep the last comparison's results.
   */
  private volatile ImmutableList<Triple<String, OSPFNeighborState, String>> missingList;
  private volatile ImmutableList<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> changedList;
  private volatile ImmutableList<Triple<String, OSPFNeighborState, String>> addedList;

  public ImmutableList<Triple<String, OSPFNeighborState, String>> getMissingList() {
    return missingList;
  }

  public ImmutableList<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> getChangedList() {
    return changedList;
  }

  public ImmutableList<Triple<String, OSPFNeighborState, String>> getAddedList() {
    return addedList;
  }

  @Override
  public Type getType() {
    return Type.ROUTING_PROCESS_OSPF;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof OSPFDataObject2)) {
      return false;
    }
    OSPFDataObject2 ospfDataObject = (OSPFDataObject2) obj;
    return Objects.equals(getDeviceSerial(), ospfDataObject.getDeviceSerial());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getDeviceSerial());
  }

}
