/*
 * Rebuilds routing neighbor change events for one device over a time range from stored SNMP
 * neighbor records. getData runs one combined query and sends each record, by the state field it
 * carries, to an IS-IS, OSPF or EIGRP handler, then packs the three event lists into a
 * RoutingHistoricalDeviceNeighborsDto. Each handler groups records by timestamp into snapshots
 * held in caller-owned current and previous lists plus a MutableLong holding the snapshot time.
 * When a record with a new timestamp arrives, the finished snapshot is compared with the one
 * before it and one event is emitted per changed, vanished or newly seen neighbor. Events are
 * built by createRecord, and neighbor addresses are normalized by parseIp.
 */
package com.melritix.lanet.server.core.tech.routing;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborStatus;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
 * Holds one device and one time range; every field is set once in the constructor, and each query
 * rebuilds its snapshot state from scratch, so repeated calls start from empty lists.
 */
public class RoutingAdjacencyEventsQueryTask {

	private static final Logger LOGGER = LogManager.getLogger();
	private final DeviceSerial deviceSerial;
	private final DeviceInfo deviceInfo;

	private final String deviceName;

	private final HierarchyMonitorModel hierarchyModel;

	/**
	 * Start and end bound the time range and are passed unchanged to every SnmpStoreQueryUtil
	 * query.
	 */
	private final long start;

	private final long end;

	/**
	 * Store read by every query method; it is passed to SnmpStoreQueryUtil, which yields the
	 * records.
	 */
	private final FlowStore snmpStore;

	public RoutingAdjacencyEventsQueryTask(DeviceSerial deviceSerial, String deviceName,
										   FlowStore snmpStore, DeviceInfo deviceInfo,
										   HierarchyMonitorModel hierarchyModel,
										   long start, long end) {
		this.deviceSerial = deviceSerial;
		this.deviceName = deviceName;
		this.deviceInfo = deviceInfo;
		this.hierarchyModel = hierarchyModel;
		this.start = start;
		this.end = end;
		this.snmpStore = snmpStore;
	}

	/**
	 * Runs the single combined query and copies each protocol's event list into a new ArrayList
	 * before building the result DTO.
	 */
	public RoutingHistoricalDeviceNeighborsDto getData() throws DataAccessException {

		// The triple is ordered (isis, ospf, eigrp), which is why the third element feeds the
		// EIGRP list and the first feeds the IS-IS list below.
		Triple<List<HistoricalRoutingEventDto>, List<HistoricalRoutingEventDto>, List<HistoricalRoutingEventDto>> queryAllEventsSnmpStore
				= queryAllEventsSnmpStore();

		List<HistoricalRoutingEventDto> eigrpEvents = new ArrayList<>();
		eigrpEvents.addAll(queryAllEventsSnmpStore.getThird());

		List<HistoricalRoutingEventDto> ospfEvents = new ArrayList<>();
		ospfEvents.addAll(queryAllEventsSnmpStore.getSecond());

		List<HistoricalRoutingEventDto> isisEvents = new ArrayList<>();
		isisEvents.addAll(queryAllEventsSnmpStore.getFirst());

		queryAllEventsSnmpStore = null;

		RoutingHistoricalDeviceNeighborsDto deviceDto = new RoutingHistoricalDeviceNeighborsDto(
				null, eigrpEvents, ospfEvents, isisEvents
		);
		return deviceDto;
	}

	/**
	 * Returns Triple(isis, ospf, eigrp) event list
	 */
	private Triple<List<HistoricalRoutingEventDto>, List<HistoricalRoutingEventDto>, List<HistoricalRoutingEventDto>> queryAllEventsSnmpStore() {
		// One output list, one current and one previous snapshot, and one timestamp holder per
		// protocol, so records of different protocols from the same iterator never mix into each
		// other's snapshots.
		List<HistoricalRoutingEventDto> isisDtos = new ArrayList<>();

		List<HistoricalRoutingEventDto> ospfDtos = new ArrayList<>();

		List<HistoricalRoutingEventDto> eigrpDtos = new ArrayList<>();

		List<Pair<String, ISISNeighborState>> isisCurrentStateList = new ArrayList<>();

		List<Pair<String, ISISNeighborState>> isisPrevStateList = new ArrayList<>();

		List<Triple<String, OSPFNeighborState, String>> ospfCurrentStateList = new ArrayList<>();

		List<Triple<String, OSPFNeighborState, String>> ospfPrevStateList = new ArrayList<>();

		List<String> eigrpCurrentNeighborList = new ArrayList<>();

		List<String> eigrpPrevNeighborList = new ArrayList<>();

		// Shared by the IS-IS and OSPF handlers; EIGRP compares plain address lists with set
		// differences instead.
		RoutingNeighborsChangeCalculator calculator = new RoutingNeighborsChangeCalculator();

		// Zero means no snapshot has been opened yet; each handler treats that value as the first
		// record of its protocol.
		MutableLong isisLastQueryTime = new MutableLong(0L);
		MutableLong ospfLastQueryTime = new MutableLong(0L);
		MutableLong eigrpLastQueryTime = new MutableLong(0L);

		// Try-with-resources closes the iterator even when a handler throws something other than
		// the two caught exceptions.
		try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryAllNeighbors(snmpStore,
				Arrays.asList(deviceSerial),
				start, end)) {

			while (recordIterator.hasNext()) {
				try {
					DataRecord record = recordIterator.next();

					// Checked in this order, so a record carrying several of these fields goes
					// only to the first matching handler; records carrying none are skipped.
					if (record.hasInfoElementId(SnmpInfoElements.ISIS_ADJ_STATE.getId())) {
						handleIsisData(record, calculator, isisLastQueryTime, isisCurrentStateList, isisPrevStateList, isisDtos);
					} else if (record.hasInfoElementId(SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId())) {
						handleOspfData(record, calculator, ospfLastQueryTime, ospfCurrentStateList, ospfPrevStateList,
								ospfDtos);
					} else if (record.hasInfoElementId(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId())) {
						handleEigrpData(record, eigrpLastQueryTime, eigrpCurrentNeighborList, eigrpPrevNeighborList,
								eigrpDtos);
					}
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("Unable to read record", e);
				}
			}
		}
		return new ImmutableTriple<>(isisDtos, ospfDtos, eigrpDtos);
	}

	/**
	 * Query Isis data from the snmp store for current device and
	 * get the events with state change
	 *
	 * @return List of HistoricalRoutingEventDto
	 */
	private List<HistoricalRoutingEventDto> queryIsisEventsSnmpStore() {
		// Runs the same IS-IS snapshot logic as the combined query, but over an IS-IS-only query
		// and with its own fresh state.
		List<HistoricalRoutingEventDto> dtos = new ArrayList<>();
		List<Pair<String, ISISNeighborState>> currentStateList = new ArrayList<>();
		List<Pair<String, ISISNeighborState>> prevStateList = new ArrayList<>();
		RoutingNeighborsChangeCalculator calculator = new RoutingNeighborsChangeCalculator();

		MutableLong lastQueryTime = new MutableLong(0L);

		try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryIsisData(snmpStore,
				Arrays.asList(deviceSerial),
				start, end)) {

			while (recordIterator.hasNext()) {
				try {

					DataRecord record = recordIterator.next();

					handleIsisData(record, calculator, lastQueryTime, currentStateList, prevStateList, dtos);
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("Unable to read record", e);
				}
			}
		}
		return dtos;
	}

	/**
	 * Adds the record to the current snapshot, first closing that snapshot when the record's
	 * timestamp differs from the held one. Closing diffs previous against current and appends
	 * events stamped with the closed snapshot's time. Example: records at t=100 for A UP and B UP,
	 * then t=200 for A UP. The first record sets the time to 100 and finds nothing to diff. At
	 * t=200 both A and B show up as added, each stamped 100 with a DOWN to UP pair.
	 */
	private void handleIsisData(DataRecord record, RoutingNeighborsChangeCalculator calculator,
								MutableLong lastQueryTime,
								List<Pair<String, ISISNeighborState>> currentStateList,
								List<Pair<String, ISISNeighborState>> prevStateList,
								List<HistoricalRoutingEventDto> dtos) throws InvalidDataException, NoSuchFieldException {
		long queryTime = record.getTimeMillis();
		// Both integer fields are read before the timestamp check, so a record missing either
		// field throws before any snapshot is closed.
		int stateInt = record.<Integer>readFieldValue(SnmpInfoElements.ISIS_ADJ_STATE);
		// Addresses other than IPv4 are kept as read
		int addressType = record.<Integer>readFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE);
		// Always empty; no interface name is read for IS-IS events.
		String hostInterface = "";
		// Looked up from the hierarchy model for every record, not once per snapshot.
		String hostDeviceIp = hierarchyModel.getRouter(deviceSerial).getAddress().format();

		// Records are assumed to arrive grouped by timestamp; every change of timestamp closes a
		// snapshot, so interleaved timestamps would produce many small snapshots.
		if (queryTime != lastQueryTime.longValue()) {
			// On the first record, the time is set here and the diff runs over two empty lists, so
			// no events come out until a second timestamp is seen.
			if (lastQueryTime.longValue() == 0L) {
				lastQueryTime.setValue(queryTime);
			}

			// Changed lists neighbors present in both snapshots with different states. Missing
			// lists neighbors only in the previous snapshot, and added reuses the same call with
			// the arguments swapped to get neighbors only in the current one.
			List<Pair<String, Pair<ISISNeighborState, ISISNeighborState>>> changedList =
					calculator.calculateChangedISISNeighbors(prevStateList, currentStateList);
			List<Pair<String, ISISNeighborState>> missingList =
					calculator.calculateMissingISISNeighbors(prevStateList, currentStateList);

			List<Pair<String, ISISNeighborState>> addedList =
					calculator.calculateMissingISISNeighbors(currentStateList, prevStateList);

			for (Pair<String, Pair<ISISNeighborState, ISISNeighborState>> changedNeighbor : changedList) {
				// The link status comes from the new state, so a change to INIT gives WARNING.
				RoutingNeighborStatus linkStatus = getLinkStatus(changedNeighbor.getSecond().getSecond());
				ImmutablePair<ISISNeighborState, ISISNeighborState> stateChangePair =
						new ImmutablePair<ISISNeighborState, ISISNeighborState>(changedNeighbor.getSecond().getFirst(),
								changedNeighbor.getSecond().getSecond());
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						changedNeighbor.getFirst(), hostInterface, RoutingProtocol.IS_IS, linkStatus,
						stateChangePair));
			}

			for (Pair<String, ISISNeighborState> missingNeighbor : missingList) {
				// The status is taken from the neighbor's last known state, while the pair is
				// always UP to DOWN; a neighbor last seen UP that vanishes is therefore reported
				// with GOOD status.
				RoutingNeighborStatus linkStatus = getLinkStatus(missingNeighbor.getSecond());
				ImmutablePair<ISISNeighborState, ISISNeighborState> stateChangePair =
						new ImmutablePair<ISISNeighborState, ISISNeighborState>(ISISNeighborState.UP, ISISNeighborState.DOWN);
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						missingNeighbor.getFirst(), hostInterface, RoutingProtocol.IS_IS, linkStatus,
						stateChangePair));
			}

			// A neighbor seen only in the current snapshot; on the first diff after the initial
			// snapshot, this covers every neighbor of that snapshot.
			for (Pair<String, ISISNeighborState> addedNeighbor : addedList) {
				RoutingNeighborStatus linkStatus = getLinkStatus(addedNeighbor.getSecond());
				// Only UP and DOWN map to a transition. Any other state gives a null pair, and
				// no event is added for it.
				ImmutablePair<ISISNeighborState, ISISNeighborState> stateChangePair = getStateChangePair(
						addedNeighbor.getSecond());
				if (stateChangePair != null) {
					dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
							addedNeighbor.getFirst(), hostInterface, RoutingProtocol.IS_IS, linkStatus,
							stateChangePair));
				}

			}

			// The current snapshot becomes the previous one, and the current list is emptied to
			// receive the record read below.
			lastQueryTime.setValue(queryTime);
			prevStateList.clear();
			prevStateList.addAll(currentStateList);
			currentStateList.clear();
		}

		// IS-IS passes the record's own address type, so non-IPv4 addresses are kept as read by
		// parseIp.
		String hexIpValue = record.<String>readFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS);
		String isisIpAddress = parseIp(hexIpValue, addressType);

		ISISNeighborState state = ISISNeighborState.getEnumForValue(stateInt);
		// The record always joins the current snapshot after any closing, so it belongs to the
		// snapshot stamped with its own time.
		currentStateList.add(ImmutablePair.makePair(isisIpAddress, state));
	}

	/**
	 * Query Ospf data from the snmp store for current device and
	 * get the events with state change
	 *
	 * @return List of HistoricalRoutingEventDto
	 */
	private List<HistoricalRoutingEventDto> queryOspfEventsSnmpStore() {
		// Same loop as the combined query, over an OSPF-only query with its own fresh state.
		List<HistoricalRoutingEventDto> dtos = new ArrayList<>();

		List<Triple<String, OSPFNeighborState, String>> currentStateList = new ArrayList<>();
		List<Triple<String, OSPFNeighborState, String>> prevStateList = new ArrayList<>();

		RoutingNeighborsChangeCalculator calculator = new RoutingNeighborsChangeCalculator();
		MutableLong lastQueryTime = new MutableLong(0L);

		try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryOspfData(snmpStore,
				Arrays.asList(deviceSerial),
				start, end)) {

			while (recordIterator.hasNext()) {
				try {
					DataRecord record = recordIterator.next();
					handleOspfData(record, calculator, lastQueryTime, currentStateList, prevStateList, dtos);

				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("Unable to read record", e);
				}
			}
		}
		return dtos;
	}

	/**
	 * Follows the same snapshot scheme as the IS-IS handler, but reads all fields only after the
	 * timestamp check. A record with a missing field still closes the previous snapshot before it
	 * fails.
	 */
	private void handleOspfData(DataRecord record, RoutingNeighborsChangeCalculator calculator,
								MutableLong lastQueryTime, List<Triple<String, OSPFNeighborState, String>> currentStateList,
								List<Triple<String, OSPFNeighborState, String>> prevStateList,
								List<HistoricalRoutingEventDto> dtos) throws InvalidDataException, NoSuchFieldException {
		long queryTime = record.getTimeMillis();
		String hostInterface = "";
		String hostDeviceIp = hierarchyModel.getRouter(deviceSerial).getAddress().format();

		if (queryTime != lastQueryTime.longValue()) {
			if (lastQueryTime.longValue() == 0L) {
				lastQueryTime.setValue(queryTime);
			}

			List<Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String>> changedList =
					calculator.calculateChangedNeighbors(prevStateList, currentStateList);
			List<Triple<String, OSPFNeighborState, String>> missingList =
					calculator.calculateMissingNeighbors(prevStateList, currentStateList);
			List<Triple<String, OSPFNeighborState, String>> addedList =
					calculator.calculateMissingNeighbors(currentStateList, prevStateList);

			// Every OSPF event gets GOOD status, whatever the states in its pair.
			RoutingNeighborStatus linkStatus = RoutingNeighborStatus.GOOD;

			for (Triple<String, Pair<OSPFNeighborState, OSPFNeighborState>, String> changedNeighbor : changedList) {
				ImmutablePair<OSPFNeighborState, OSPFNeighborState> stateChangePair =
						new ImmutablePair<OSPFNeighborState, OSPFNeighborState>(changedNeighbor.getSecond().getFirst(),
								changedNeighbor.getSecond().getSecond());
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						changedNeighbor.getFirst(), hostInterface, RoutingProtocol.OSPF, linkStatus,
						stateChangePair));

			}

			// A vanished neighbor is always reported as FULL to DOWN, whatever state it was last
			// seen in.
			for (Triple<String, OSPFNeighborState, String> missingNeighbor : missingList) {
				ImmutablePair<OSPFNeighborState, OSPFNeighborState> stateChangePair =
						new ImmutablePair<OSPFNeighborState, OSPFNeighborState>(OSPFNeighborState.FULL,
								OSPFNeighborState.DOWN);
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						missingNeighbor.getFirst(), hostInterface, RoutingProtocol.OSPF, linkStatus,
						stateChangePair));

			}

			// A new neighbor is always reported as DOWN to FULL, even when its current state is
			// not FULL.
			for (Triple<String, OSPFNeighborState, String> addedNeighbor : addedList) {
				ImmutablePair<OSPFNeighborState, OSPFNeighborState> stateChangePair =
						new ImmutablePair<OSPFNeighborState, OSPFNeighborState>(OSPFNeighborState.DOWN,
								OSPFNeighborState.FULL);
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						addedNeighbor.getFirst(), hostInterface, RoutingProtocol.OSPF, linkStatus,
						stateChangePair));
			}

			lastQueryTime.setValue(queryTime);
			prevStateList.clear();
			prevStateList.addAll(currentStateList);
			currentStateList.clear();
		}

		// The router id is kept as the third element of the snapshot entry alongside address and
		// state.
		int stateInt = record.<Integer>readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_STATE);
		String neighborRtrId = record.<String>readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID);
		String hexIpValue = record.<String>readFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS);
		// The address type is fixed to 1, the SNMP InetAddressType value for IPv4, so every OSPF
		// address goes through IPv4 parsing.
		String isisIpAddress = parseIp(hexIpValue, 1);

		OSPFNeighborState state = OSPFNeighborState.getEnumForValue(stateInt);
		currentStateList.add(ImmutableTriple.makeTriple(isisIpAddress, state, neighborRtrId));
	}

	/**
	 * Query Eigrp data from the snmp store for current device and
	 * get the events with state change
	 *
	 * @return List of HistoricalRoutingEventDto
	 */
	private List<HistoricalRoutingEventDto> queryEigrpEventsSnmpStore() {
		// Same loop as the combined query, over an EIGRP-only query with its own fresh state.
		List<HistoricalRoutingEventDto> dtos = new ArrayList<>();
		List<String> eigrpCurrentNeighborList = new ArrayList<>();
		List<String> eigrpPrevNeighborList = new ArrayList<>();
		MutableLong lastQueryTime = new MutableLong(0L);

		try (ResourceIterator<DataRecord> recordIterator = SnmpStoreQueryUtil.queryEigrpData(snmpStore,
				Arrays.asList(deviceSerial),
				start, end)) {

			while (recordIterator.hasNext()) {
				try {
					DataRecord record = recordIterator.next();
					handleEigrpData(record, lastQueryTime, eigrpCurrentNeighborList, eigrpPrevNeighborList, dtos);
				} catch (InvalidDataException | NoSuchFieldException e) {
					LOGGER.error("Unable to read record", e);
				}
			}
		}
		return dtos;
	}

	/**
	 * Tracks only the set of peer addresses per snapshot, with no state field. Appearance and
	 * disappearance between consecutive snapshots are the only events, and both carry GOOD status.
	 */
	private void handleEigrpData(DataRecord record, MutableLong lastQueryTime,
								 List<String> eigrpCurrentNeighborList, List<String> eigrpPrevNeighborList,
								 List<HistoricalRoutingEventDto> dtos) throws InvalidDataException, NoSuchFieldException {
		long queryTime = record.getTimeMillis();

		String hostInterface = "";
		String hostDeviceIp = hierarchyModel.getRouter(deviceSerial).getAddress().format();

		if (queryTime != lastQueryTime.longValue()) {
			if (lastQueryTime.longValue() == 0L) {
				lastQueryTime.setValue(queryTime);
			}
			// setDifference returns a set, so a peer listed twice in a snapshot yields one event.
			// Added peers are emitted before dropped ones for the same snapshot time.
			Set<String> addedSet = CollectionUtils.setDifference(eigrpCurrentNeighborList, eigrpPrevNeighborList);
			for (String addedPeer : addedSet) {
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						addedPeer, hostInterface, RoutingProtocol.EIGRP, RoutingNeighborStatus.GOOD,
						ImmutablePair.makePair(EIGRPNeighborState.DOWN, EIGRPNeighborState.UP)));

			}
			// Dropped peers are those in the previous snapshot but absent from the current one,
			// reported UP to DOWN.
			Set<String> droppedSet = CollectionUtils.setDifference(eigrpPrevNeighborList, eigrpCurrentNeighborList);
			for (String addedPeer : droppedSet) {
				dtos.add(createRecord(lastQueryTime.longValue(), deviceSerial, deviceInfo.getHostName(), hostDeviceIp,
						addedPeer, hostInterface, RoutingProtocol.EIGRP, RoutingNeighborStatus.GOOD,
						ImmutablePair.makePair(EIGRPNeighborState.UP, EIGRPNeighborState.DOWN)));
			}

			// Same rollover as the other handlers: current becomes previous, and the current list
			// starts empty for the incoming record.
			lastQueryTime.setValue(queryTime);
			eigrpPrevNeighborList.clear();
			eigrpPrevNeighborList.addAll(eigrpCurrentNeighborList);
			eigrpCurrentNeighborList.clear();
		}

		String hexIpValue = record.<String>readFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS);
		// The address type is fixed to 1, so every EIGRP peer address is parsed as IPv4.
		String eigrpIpAddress = parseIp(hexIpValue, 1);
		eigrpCurrentNeighborList.add(eigrpIpAddress);
	}

	/**
	 * Creating record for HistoricalRoutingEventDto only if the state change pair is not null
	 *
	 * @param time             Long
	 * @param serial           DeviceSerial
	 * @param deviceHostName   Device host name
	 * @param hostDeviceIp     Device IP
	 * @param neighborIp       Neighbor IP
	 * @param hostInterface    Interface name
	 * @param protocol         Routing protocol like OSPF, EIGRP, ISIS etc.
	 * @param linkStatus       Routing neighbor status: GOOD, WARNING, ERROR
	 * @param statusChangePair state change pair.
	 * @return HistoricalRoutingEventDto, or null when statusChangePair is null
	 */
	private <T extends Enum> HistoricalRoutingEventDto createRecord(
			long time,
			DeviceSerial serial,
			String deviceHostName,
			String hostDeviceIp,
			String neighborIp,
			String hostInterface,
			RoutingProtocol protocol,
			RoutingNeighborStatus linkStatus,
			ImmutablePair<T, T> statusChangePair) {
		// A null pair gives a null result, which callers do not add to their lists.
		if (statusChangePair != null) {
			// The generic pair is passed straight into the DTO, so IS-IS, OSPF and EIGRP state
			// enums share one constructor.
			HistoricalRoutingEventDto dto = new HistoricalRoutingEventDto(
					new Date(time),
					serial,
					deviceHostName,
					hostDeviceIp,
					neighborIp,
					hostInterface,
					protocol,
					linkStatus,
					statusChangePair
			);
			return dto;
		}
		return null;
	}

	/**
	 * Maps an added IS-IS neighbor's state to a transition: UP gives DOWN to UP, DOWN gives UP to
	 * DOWN, and any other state gives null so the caller adds no event.
	 */
	private ImmutablePair<ISISNeighborState, ISISNeighborState> getStateChangePair(ISISNeighborState state) {
		ImmutablePair<ISISNeighborState, ISISNeighborState> statusChangePair = null;
		switch (state) {
			case UP:
				statusChangePair = ImmutablePair.makePair(ISISNeighborState.DOWN, ISISNeighborState.UP);
				break;
			case DOWN:
				statusChangePair = ImmutablePair.makePair(ISISNeighborState.UP, ISISNeighborState.DOWN);
				break;
			default:
				//keep statusChangePair null
		}
		return statusChangePair;
	}

	/**
	 * Starts from ERROR so that states not listed below also map to ERROR; UP maps to GOOD, and
	 * FAILED or INIT map to WARNING.
	 */
	private RoutingNeighborStatus getLinkStatus(ISISNeighborState state) {
		RoutingNeighborStatus linkStatus = RoutingNeighborStatus.ERROR;
		switch (state) {
			case UP:
				linkStatus = RoutingNeighborStatus.GOOD;
				break;
			case DOWN:
				linkStatus = RoutingNeighborStatus.ERROR;
				break;
			case FAILED:
				linkStatus = RoutingNeighborStatus.WARNING;
				break;
			case INIT:
				linkStatus = RoutingNeighborStatus.WARNING;
				break;
			default:
				//do nothing
		}
		return linkStatus;
	}

	/**
	 * Normalizes an address string for events. Type 1 is IPv4, and any other type returns the
	 * trimmed input unchanged.
	 */
	private String parseIp(String hexIpValue, int addressType) {
		//ipv4 addresses may come dotted or as colon-separated hex octets, e.g. "AC:10:0A:78"
		//remove surrounding spaces
		hexIpValue = hexIpValue.trim();
		if (addressType == 1) {
			try {
				// First tries dotted notation and returns the address reformatted by Ipv4Address.
				return Ipv4Address.parse(hexIpValue).format();
			} catch (ParseException e) {
				//Try to convert hex to four ipv4 octets
				try {
					// On a parse failure, reads the text as colon-separated hex bytes and builds
					// the address from those bytes.
					OctetString os = OctetString.fromHexString(hexIpValue, ':');
					return new Ipv4Address(os.getValue()).format();
				} catch (Exception ex) {
					//only log error but dont throw exception
					LOGGER.error("Unable to parse ip: " + hexIpValue, ex);
					// If both parses fail, the error is logged and the trimmed raw text is used as
					// the neighbor address, so one bad address does not drop the event.
					return hexIpValue;
				}
			}
		} else {
			return hexIpValue;
		}
	}
}
