/*
 * Polls Cisco NBAR protocol-discovery counters for one interface and turns them into flow-store
 * structures and contextual alerts. createNbarList must run first with a protocol-table poll: it
 * records the table's last-update time, learns each protocol index and name, queues an option
 * record for each newly seen index, and builds the inbound and outbound byte OIDs to poll.
 * makeNodeFlowStructs then reads the inherited stats. Only when the device's last-update time
 * still matches the recorded one and an earlier matching poll exists does it compute bitrates
 * against previousStats, raise alerts and emit per-protocol 64-bit stat records. createStartPoll
 * and createStopPoll bracket a poll with start and stop records.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertData;
import com.melritix.lanet.commons.core.alerts.trigger.InterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.mib.CiscoNbarProtocolDiscoveryMib;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.ContextualAlertsHelper;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NbarDataObject extends DataObject {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Column bases for the inbound and outbound byte counters; each polled OID is the base with
	 * ifIndex and then the protocol index appended.
	 */
	private static final Oid INBYTES_OID = CiscoNbarProtocolDiscoveryMib.cnpdAllStatsHCInBytes.getOid();
	private static final Oid OUTBYTES_OID = CiscoNbarProtocolDiscoveryMib.cnpdAllStatsHCOutBytes.getOid();

	/**
	 * Protocol names gathered across createNbarList calls; it is emptied when a poll shows the
	 * device table changed since the list was read.
	 */
	private Set<String> protocolList = new HashSet<>();

	/**
	 * Stats of the last poll whose update time matched; null until then, so the first matching
	 * poll yields no rates, alerts or stat records.
	 */
	private PollStats previousStats;
	private final ContextualAlertsHelper contextualAlertsHelper;

	private final String interfaceName;
	private final int ifIndex;
	/**
	 * Only used in the counter-wrap warning.
	 */
	private final long speed;
	/**
	 * Taken from the value of the first entry of the protocol-table poll, and compared with each
	 * data poll's update time.
	 */
	private Long lastUpdateTime;

	/**
	 * Each entry pairs a full counter OID with its protocol name; being sets, repeated
	 * createNbarList calls add no duplicates.
	 */
	private Set<Pair<Oid, String>> inOidList = new HashSet<>();
	private Set<Pair<Oid, String>> outOidList = new HashSet<>();

	private final Template nbarDataTemplate = SnmpStoreTemplates.NBAR64_STAT_TEMPLATE.createTemplate(414);
	private final Template nbarOptionTemplate = SnmpStoreTemplates.NBAR_OPTIONS_TEMPLATE.createTemplate(411);
	private final Template nbarErrorTemplate = SnmpStoreTemplates.NBAR_POLL_ERROR_TEMPLATE.createTemplate(412);
	private final Template nbarPollStartStopTemplate = SnmpStoreTemplates.NBAR_POLL_START_STOP_TEMPLATE.createTemplate(413);
	/**
	 * Set so the data, error and option templates go into the root structures only on the first
	 * enabled makeNodeFlowStructs call.
	 */
	private boolean first = true;
	private boolean firstStartStop = true;

	/**
	 * Maps protocol index to name; used only to detect new indexes, so an option record is issued
	 * once per index for the object's lifetime.
	 */
	private Map<Integer, String> nbarMap = new HashMap<>();
	/**
	 * Cleared at each createNbarList call and appended to the root structures on every
	 * makeNodeFlowStructs call until the next createNbarList.
	 */
	List<FlowStruct> nbarOptionStructs = new ArrayList<>();

	public NbarDataObject(final DeviceInfo deviceInfo, final String interfaceName, final int ifIndex, final long speed, final ContextualAlertsHelper contextualAlertsHelper) {
		super(deviceInfo);

		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		if (ifIndex < 0) {
			throw new IllegalArgumentException("ifIndex is negative.");
		}

		ValidationUtils.checkNull(contextualAlertsHelper);
		this.interfaceName = interfaceName;
		this.ifIndex = ifIndex;
		this.contextualAlertsHelper = contextualAlertsHelper;
		// Example: 1,000,000,000 is stored as 1,000,000, while 10,000,000 is not divided and
		// becomes 100,000,000.
		if (speed >= 100_000_000) {
			this.speed = speed / 1000L;
		} else {
			this.speed = 100_000_000L;
		}
	}

	public boolean hasProtocolList() {
		return !protocolList.isEmpty();
	}

	public void createNbarList(final PollStats protocolMap) {
		nbarOptionStructs.clear();
		if (super.isEnabled()) {
			if (!protocolMap.hasError()) {
				final Set<Oid> protocols = protocolMap.keySet();
				final Iterator<Oid> it = protocols.iterator();
				// Relies on the first key in the map's iteration order holding the last-update
				// time; an empty map makes it.next() throw NoSuchElementException.
				lastUpdateTime = (Long) protocolMap.get(it.next()).getValue();
				while (it.hasNext()) {
					final Oid oid = it.next();
					// The last OID component is the protocol index, reused below to build the
					// counter OIDs.
					final int protocolIndex = oid.last();
					final String protocol = (String) protocolMap.get(oid).getValue();
					protocolList.add(protocol);
					if (!nbarMap.containsKey(protocolIndex)) {
						nbarMap.put(protocolIndex, protocol);
						try {
							final DataRecordStruct record = SnmpStoreRecordUtil.createNbarOptionsRecord(nbarOptionTemplate, protocolIndex, protocol);
							nbarOptionStructs.add(record);
							// Besides being queued for the flow structures, the option record is
							// registered under the band path with the current time.
							addOptionsRecord(record.createDataRecord(getBandPath(), System.currentTimeMillis()));
						} catch (final InvalidDataException ex) {
							LOGGER.error("Invalid interface poll error record " + getDeviceHostName(), ex);
						} 
					}

					// add oid
					final Oid inOid = INBYTES_OID.append(ifIndex).append(protocolIndex);
					inOidList.add(ImmutablePair.makePair(inOid, protocol));
					final Oid outOid = OUTBYTES_OID.append(ifIndex).append(protocolIndex);
					outOidList.add(ImmutablePair.makePair(outOid, protocol));
				}
			}
		}
	}

	@Override
	public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
		// Alerts are rebuilt on each call, so earlier results are dropped even when the object is
		// disabled.
		clearAlerts();
		final Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();

		final List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());

		final Map<Integer,NbarData> nbarDataMap = new HashMap<>();
		if (!super.isEnabled()) {
			return structMap;
		}
		
		// Templates must precede the records that use them, so they are added before the options
		// and any error or stat records.
		if (first) {
			rootStructs.add(nbarDataTemplate);
			rootStructs.add(nbarErrorTemplate);
			rootStructs.add(nbarOptionTemplate);
			first = false;
		}
		
		rootStructs.addAll(nbarOptionStructs);

		// Error code 1 marks a failed poll; a missing message is replaced and logged.
		if (hasError()) {
			try {
				final int errorCode = 1;
				String pollErrorMessage = stats.getErrorMessage();
				if (pollErrorMessage == null) {
					pollErrorMessage = "Unknown Error";
					LOGGER.error("PollErrorMessage is null for NBAR" + getDeviceHostName());
				}
				rootStructs.add(SnmpStoreRecordUtil.createNbarPollErrorRecord(nbarErrorTemplate, errorCode, pollErrorMessage));
			} catch (final InvalidDataException ex) {
				LOGGER.error("Invalid interface poll error record " + getDeviceHostName(), ex);
				return structMap;

			}
		} else {
			// With no last-update value for this interface nothing beyond templates and options is
			// produced, and no error record is written.
			final StatObject upTimeObject = stats.get(CiscoNbarProtocolDiscoveryMib.cnpdStatusLastUpdateTime.getOid().append(ifIndex));
			if (upTimeObject != null) {
				final Long upTime = (Long) upTimeObject.getValue();
				// A different time means the protocol table changed after createNbarList read it,
				// so the counters may not match the known indexes.
				if (upTime.equals(lastUpdateTime)) {
					if (previousStats != null) {
						for (Pair<Oid,String> protocol : inOidList) {
				            final Oid oid = protocol.getFirst();
				            final int appId = oid.last();
				            final String protocolName = protocol.getSecond();
				            
				    		final StatObject current = stats.get(oid);
				    		
				            if (current != null) {
				            	final Long cnpdByte = (Long) current.getValue();
				            	final Long pollTime = current.getUptime();
				            	// Returns -1 on a suspected counter wrap and 0 when either poll
				            	// lacks the OID.
				            	final float bitrate = calculateBitrates(oid);

				            	// Inbound and outbound values for one protocol meet in one entry
				            	// keyed by protocol index, filled by this loop and the next.
				            	NbarData nbarData = nbarDataMap.get(appId);
				            	if (nbarData == null) {
				            		nbarData = new NbarData();
				            		nbarDataMap.put(appId, nbarData);
				            	}
				            	nbarData.index = appId;
				            	nbarData.inByte = cnpdByte;
								nbarData.inPollTime = pollTime;

				            	// The alert record carries the bitrate and raw inbound byte count;
				            	// the helper returns null when no NBAR alert applies.
				            	final DataRecord alertRecord = AlertFlexRecordHelper.generateNbarRecord(getDeviceSerial(), getDeviceHostName(), getDeviceAddress().format(), ifIndex, interfaceName, InterfaceDirection.INPUT, appId, bitrate, nbarData.inByte);
								final ContextualAlertData alertData = contextualAlertsHelper.getContextualAlertOrNull(Triggers.NBAR.getId(), new InterfaceDirectionTriggerContext(protocolName, InterfaceDirection.INPUT), AlertDirection.NONE, alertRecord, getDeviceHostName(), getDeviceAddress(),
										interfaceName, InterfaceDirection.INPUT, protocolName, bitrate);
								addContextualAlertIfNonNull(alertData);

				            }
						}
				        
						// Mirrors the inbound loop for the outbound counters, filling the same
						// entries.
						for (final Pair<Oid,String> protocol : outOidList) {
				            final Oid oid = protocol.getFirst();
				            final int appId = oid.last();
				            final String protocolName = protocol.getSecond();
				            
				    		final StatObject current = stats.get(oid);
				            if (current != null) {
				            	final Long cnpdByte = (Long) current.getValue();
				            	final Long pollTime = current.getUptime();
				            	final float bitrate = calculateBitrates(oid);

				            	NbarData nbarData = nbarDataMap.get(appId);
				            	if (nbarData == null) {
				            		nbarData = new NbarData();
				            		nbarDataMap.put(appId, nbarData);
				            	}
				            	nbarData.index = appId;
				            	nbarData.outByte = cnpdByte;
								nbarData.outPollTime = pollTime;

				            	final DataRecord alertRecord = AlertFlexRecordHelper.generateNbarRecord(getDeviceSerial(), getDeviceHostName(), getDeviceAddress().format(), ifIndex, interfaceName, InterfaceDirection.OUTPUT, appId, bitrate, nbarData.outByte);
								final ContextualAlertData alertData = contextualAlertsHelper.getContextualAlertOrNull(Triggers.NBAR.getId(), new InterfaceDirectionTriggerContext(protocolName, InterfaceDirection.OUTPUT), AlertDirection.NONE, alertRecord, getDeviceHostName(), getDeviceAddress(),
										interfaceName, InterfaceDirection.OUTPUT, protocolName, bitrate);
								addContextualAlertIfNonNull(alertData);
				            }
						}
						// Stat records are written only for protocols with both directions
						// present.
						createNbarStatRecord(nbarDataMap, rootStructs);
					}
					// previousStats advances only on matching polls, so after a mismatch the next
					// rates are measured from the last matching poll.
					previousStats = stats;
				} else {
					try {
						final int errorCode = 2;
						final String pollErrorMessage = " NBAR data updated before retrieving full list ";
						rootStructs.add(SnmpStoreRecordUtil.createNbarPollErrorRecord(nbarErrorTemplate, errorCode, pollErrorMessage));
						LOGGER.debug("NBAR data updated before retrieving full list, lastUpdate: {} data Time {}", lastUpdateTime, upTime);
					} catch (final InvalidDataException ex) {
						LOGGER.error("Invalid interface poll error record " + getDeviceHostName(), ex);
						return structMap;
					} 
					// Clearing the names makes hasProtocolList return false.
					protocolList.clear();
				}
			}
		}
		// Because the disabled case returns earlier, this flag is raised on every enabled call,
		// since the list can be empty only after the first call with no options or other records.
		if (!rootStructs.isEmpty()) {
			addNotificationFlag(FlowStoreInsertionEvent.Type.NBAR_CHANGE);
		}
		return structMap;
	}

	/**
	 * Skips any entry missing a direction, its index or a poll time.
	 */
	private void createNbarStatRecord(final Map<Integer,NbarData> nbarDataMap, final List<FlowStruct> structs) {
		for (NbarData nbarData : nbarDataMap.values()) {
			if (nbarData == null || nbarData.index == null || nbarData.inByte == null || nbarData.inPollTime == null || nbarData.outByte == null || nbarData.outPollTime == null) {
				continue;
			}
			try {
				structs.add(SnmpStoreRecordUtil.createNbar64StatRecord(nbarDataTemplate, ifIndex, nbarData.index, nbarData.inByte, nbarData.inPollTime, nbarData.outByte, nbarData.outPollTime));
			} catch (final InvalidDataException ide) {
				LOGGER.error("", ide);
			}
		}
	}

	/**
	 * Called only after previousStats is set; reads the OID's value and uptime from both polls and
	 * passes them to getRate64 with 8 as the last argument.
	 */
	private float calculateBitrates(final Oid oid) {
		final StatObject current = stats.get(oid);
		final StatObject previous = previousStats.get(oid);
    	float bitrate = 0.0f;
        if (current != null && previous != null) {
        	final Long previousValue = (Long) previous.getValue();
        	final Long previousTime = (Long) previous.getUptime();
        	final Long currentValue = (Long) current.getValue();
        	final Long currentTime = (Long) current.getUptime();
        	try {
				bitrate = SnmpStoreCalcUtils.getRate64(currentValue, previousValue, currentTime, previousTime, 8);
			} catch (final ErrorWrapException  e) {
				LOGGER.warn("Potential counter wrap in nbar. speed is: " + speed + " on " + getDeviceHostName() + " " + interfaceName + " for error wrap condition: " + e);
				return -1;
			}
        }
		return bitrate;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	@Override
	public void createStartPoll(final Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
		final List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
		if (firstStartStop) {
			rootStructs.add(nbarPollStartStopTemplate);
			firstStartStop = false;
		}
		try {
			rootStructs.add(SnmpStoreRecordUtil.createNbarPollStartStopRecord(nbarPollStartStopTemplate, true));
		} catch (final InvalidDataException ide) {
			LOGGER.error("", ide);
		}
	}

	@Override
	public void createStopPoll(final Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
		final List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
		if (firstStartStop) {
			rootStructs.add(nbarPollStartStopTemplate);
			firstStartStop = false;
		}
		try {
			rootStructs.add(SnmpStoreRecordUtil.createNbarPollStartStopRecord(nbarPollStartStopTemplate, false));
		} catch (final InvalidDataException ide) {
			LOGGER.error("", ide);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NbarDataObject))
			return false;
		final NbarDataObject nbarObject = (NbarDataObject) obj;
		return Objects.equals(this.getIfIndex(), nbarObject.getIfIndex());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getIfIndex());
	}

	@Override
	public String toString() {
		return "NBAR ifindex: " + getIfIndex();
	}

	@Override
	public boolean needsRefreshing() {
		return false;
	}
	
	/**
	 * Per-protocol accumulator for one makeNodeFlowStructs call; fields stay null until the
	 * matching direction is read.
	 */
	private class NbarData {
		Integer index;
		Long inByte;
		Long inPollTime;
		Long outByte;
		Long outPollTime;
	}

	@Override
	public Type getType() {
		return Type.NBAR;
	}
}
