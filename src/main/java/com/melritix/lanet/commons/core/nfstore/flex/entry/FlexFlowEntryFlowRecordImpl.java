/*
 * Presents one decoded flow-export record, held as a FlexDataRecord, as a NetFlowEntry whose typed
 * field values (addresses, ports, interfaces, counters, timing and quality metrics) are decoded
 * from the record on demand. Getters resolve each field through SnmpInfoElements against the
 * record's flow version, try fallback elements in a fixed order, and cache some results in fields.
 * Setters keep override values that win over the record and also write them into the record as
 * ghost values. When an options manager is set, the returned values get a mapper attached.
 * Equality and hashing follow one of three NFEqualsState modes fixed at construction.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDefaultShortValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFHttpHostValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFInterface;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMacAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetInterarrivalJitter;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFMedianetLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFSwitchedTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTcpFlags;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTime;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFTos;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds three kinds of per-entry state next to the wrapped record: override values written by the
 * set methods, lazily decoded values cached by getters, and bookkeeping such as the record count,
 * threshold set, filter match and the cached model hash.
 */
public class FlexFlowEntryFlowRecordImpl implements NetFlowEntry, Serializable {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Source of every decoded field; setReplacements and the set methods also write ghost values
	 * into this same record object, so those writes reach anyone else holding it.
	 */
	private final FlexDataRecord flexDataRecord;
	/**
	 * Read once from the record's template in the constructor; getId and getInfoElement use it to
	 * translate element constants into the ids this record actually carries.
	 */
	private final FlowVersion flowVersion;

	/**
	 * Null until either copied from a FlexDataEntry or generated on first call to getId().
	 */
	private UUID id;

	/**
	 * Cache filled by getDeviceSerial only when the conversion from the exporter id succeeds.
	 */
	private DeviceSerial deviceSerial;

	/**
	 * Only stored and returned; nothing in this class derives it from the record.
	 */
	private Long duration;
	/**
	 * Override values: while non-null, the matching getter returns them instead of decoding the
	 * record, and equality in MODEL mode sees them through getInputSnmp and getOutSnmp.
	 */
	private Long setPackets;
	private Long setOutBytes;
	private Integer setLastSwitched;
	private Short setTcpFlags;
	private Integer setInputSnmp;
	private Integer setOutputSnmp;

	/**
	 * Decoded-value caches filled on first successful lookup; a lookup that finds nothing leaves
	 * them null, so the next call decodes again.
	 */
	private FFMedianetLongValue packetLossCount = null;
	private FFMedianetInterarrivalJitter jitterMax = null;

	private FFMedianetLongValue networkDelay = null;
	private FFIpAddress srcIpAddress = null;
	private FFIpAddress dstIpAddress = null;
	private FFProtocol protocol;
	private FFPort srcPort;
	private FFPort dstPort;
	private FFSwitchedTime firstSwitch;
	private FFSwitchedTime lastSwitch;
	private FFHttpHostValue httpHostName;
	private FFHttpHostValue sslCommonName;

	/**
	 * Starts at 1 for the record this entry wraps; incFlowRecordCount raises it once per further
	 * record counted into this entry.
	 */
	private long flowRecordCount = 1L;
	/**
	 * Null and empty both mean no threshold was exceeded, as hasExceededThresholds treats them
	 * alike.
	 */
	private Set<InfoElementId> infoElementsExceedingThresholds;
	private ResolvedColorMappingDefinition filterMatchValue;
	/**
	 * Cache for modelHashCode; once set it is never recomputed for this instance.
	 */
	private Integer hashCode;
	/**
	 * Chooses which of the three equals/hashCode strategies this instance uses; fixed for the
	 * entry's lifetime.
	 */
	private final NFEqualsState equalsState;
	/**
	 * Optional; while null, no options mapper is attached to any returned value.
	 */
	private FlexFlowOptionsManager flexFlowOptionsManager;
	/**
	 * Used by getFieldValue to pick the mapping namespace; when null, getFieldValue attaches no
	 * mapper even if a manager is set.
	 */
	private FlowTechnologyType flowTechnologyType;

	/**
	 * Create a FlexEntry from a type unsafe DataRecord.
	 *
	 * @param dataRecord
	 *            The underlying datarecord.
	 */
	public FlexFlowEntryFlowRecordImpl(final DataRecord dataRecord) {
		// Wraps the raw record in a FlexDataRecordImpl and uses MODEL equality, so equals compares
		// decoded flow key fields rather than raw bytes.
		this(new FlexDataRecordImpl(dataRecord), NFEqualsState.MODEL);
	}

	/**
	 * Create a FlexEntry from a FlexDataRecord.
	 *
	 * @param dataRecord
	 *            The underlying datarecord.
	 */
	public FlexFlowEntryFlowRecordImpl(final FlexDataRecord dataRecord) {
		this(dataRecord, NFEqualsState.MODEL);
	}

	/**
	 * Returns the very same instance when the entry already is this type, so no new id or cache
	 * state is created; any other entry is wrapped via the FlexDataEntry constructor, which keeps
	 * its id.
	 */
	public static FlexFlowEntryFlowRecordImpl makeNetFlowEntry(final FlexDataEntry flexDataEntry) {
		if (flexDataEntry instanceof FlexFlowEntryFlowRecordImpl) {
			return (FlexFlowEntryFlowRecordImpl) flexDataEntry;
		}
		return new FlexFlowEntryFlowRecordImpl(flexDataEntry);
	}

	public FlexFlowEntryFlowRecordImpl(final FlexDataEntry flexDataEntry) {
		this(flexDataEntry.getFlexDataRecord(), NFEqualsState.MODEL);
		// Set after the delegated constructor, so setReplacements has already run by the time the
		// id is copied; a null id here is still replaced lazily by getId().
		this.id = flexDataEntry.getId();
	}

	/**
	 * Create a FlexEntry from a type unsafe DataRecord.
	 *
	 * @param dataRecord
	 *            The underlying datarecord.
	 * @param equalsState
	 *            The equalsState of the entry.
	 */
	public FlexFlowEntryFlowRecordImpl(final DataRecord dataRecord, final NFEqualsState equalsState) {
		this(new FlexDataRecordImpl(dataRecord), equalsState);
	}

	/**
	 * Create a FlexEntry from a FlexDataRecord.
	 *
	 * @param flexDataRecord
	 *            The underlying datarecord.
	 * @param equalsState
	 *            The equalsState of the entry.
	 */
	public FlexFlowEntryFlowRecordImpl(final FlexDataRecord flexDataRecord, final NFEqualsState equalsState) {
		// Order matters: flowVersion must be assigned before setReplacements, which chooses its
		// info elements from it.
		this.flexDataRecord = flexDataRecord;
		this.flowVersion = flexDataRecord.getTemplate().getFlowVersion();
		this.equalsState = equalsState;
		this.setReplacements();
	}

	/**
	 * Runs once per construction and may rewrite the one-way delay in the shared record; any
	 * exception is logged and swallowed so construction always completes.
	 */
	private void setReplacements() {
		try {
			// Replace a negative one-way delay with half of the average network delay, if present
			final InfoElement<UnsignedInteger> oneWayDelayInfoElement;
			final InfoElement<UnsignedInteger> networkDelayInfoElement;
			// IPFIX records use the constants directly; every other flow version looks up the
			// NetFlow v9 form of the same two elements.
			if (this.flowVersion == FlowVersion.IPFIX) {
				oneWayDelayInfoElement = SnmpInfoElements.ONE_WAY_DELAY;
				networkDelayInfoElement = SnmpInfoElements.NETWORK_DELAY_AVG;
			} else {
				oneWayDelayInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,
						SnmpInfoElements.ONE_WAY_DELAY);
				networkDelayInfoElement = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9,
						SnmpInfoElements.NETWORK_DELAY_AVG);
			}
			UnsignedInteger delay = this.flexDataRecord.readFieldValueOrNull(oneWayDelayInfoElement);
			if (delay != null) {
				// Only when the one-way delay field is present and reads below zero is it
				// replaced; a missing field, or a missing average network delay, leaves the record
				// untouched.
				if (delay.getUnsignedValue() < 0) {
					delay = this.flexDataRecord.readFieldValueOrNull(networkDelayInfoElement);
					if (delay != null) {
						// Halves the average network delay and rounds half up, e.g. an average of
						// 7 gives 7 / 2.0 = 3.5, which Math.round turns into 4, stored as the new
						// one-way delay.
						delay = new UnsignedInteger((int) Math.round(delay.longValue() / 2.0));
						this.flexDataRecord.setGhostValue(oneWayDelayInfoElement, delay);
					}
				}
			}
		} catch (final Exception e) {
			LOGGER.error("unable to replace pfr oneway delay with network delay, " + e.getMessage(), e);
		}
	}

	@Override
	public String getTemplateId() {
		// Joins source id and template id with a dash, e.g. source 5 and template 256 give
		// "5-256".
		return this.flexDataRecord.getSourceId() + "-" + this.flexDataRecord.getTemplateId();
	}

	@Override
	public DataRecord getDataRecord() {
		// The cast assumes the record was built as a FlexDataRecordImpl; any other FlexDataRecord
		// implementation makes this throw ClassCastException.
		return ((FlexDataRecordImpl) this.flexDataRecord).getDataRecord();
	}

	@Override
	public FlexDataRecord getFlexDataRecord() {
		return this.flexDataRecord;
	}

	@Override
	public BandPath<String, ExporterId> getBandPath() {
		return this.flexDataRecord.getBandPath();
	}

	@Override
	public ExporterId getExporterId() {
		return this.flexDataRecord.getExporterId();
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		// Successful conversions are cached; a failed one returns null without caching, so each
		// later call retries the conversion.
		if (this.deviceSerial != null) {
			return this.deviceSerial;
		}
		try {
			this.deviceSerial = this.flexDataRecord.getExporterId().toDeviceSerial();
		} catch (final Exception e) {
			return null;
		}
		return this.deviceSerial;
	}

	@Override
	public Collection<InfoElementId> getTemplate() {
		return this.flexDataRecord.getInfoElementIds();
	}

	public void printTemplate() {
		LOGGER.info("template: " + this.flexDataRecord.getTemplate());
	}

	@Override
	public UUID getId() {
		// Double-checked under the instance lock so that concurrent first callers share one random
		// UUID.
		if (this.id == null) {
			synchronized (this) {
				if (this.id == null) {
					this.id = UUID.randomUUID();
				}
			}
		}
		return this.id;
	}

	@Override
	public long getTime() {
		return this.flexDataRecord.getTimeMillis();
	}

	@Override
	public long getFlowRecordCount() {
		return this.flowRecordCount;
	}

	@Override
	public FFDefaultLongValue getFlowRecordCountValue() {
		// Builds a new wrapper on every call, so later increments are not seen by previously
		// returned values.
		return new FFDefaultLongValue(this.flowRecordCount);
	}

	@Override
	public void incFlowRecordCount() {
		this.flowRecordCount++;
	}

	@Override
	public Long getSystemUpTime() {
		return this.flexDataRecord.getSystemUptimeMillis();
	}

	@Override
	public Long getSystemTime() {
		return this.flexDataRecord.getSystemTimeMillis();
	}

	@Override
	public FFTime getEntryTime() {
		// Wraps the record's export time in milliseconds; getFieldValue also returns this for the
		// LIVEACTION_TIME element when the record lacks that field.
		return new FFTime(this.getTime());
	}

	/**
	 * Translates an element constant into the id used by this record's flow version, so presence
	 * checks match what the template declares.
	 */
	private InfoElementId getId(final InfoElement<?> infoElement) {
		return SnmpInfoElements.getInfoElementId(this.flowVersion, infoElement.getId());
	}

	/**
	 * Same translation as getId but returns the typed element, needed by readFieldValue and
	 * getFieldValue.
	 */
	private <T> InfoElement<T> getInfoElement(final InfoElement<T> infoElement) {
		return SnmpInfoElements.getInfoElement(this.flowVersion, infoElement.getId());
	}

	@Override
	public FFIpAddress getSrcIPAddress() {
		// Chooses the source address element first, then decodes it; the chosen id is needed even
		// on a cache hit because the mapper is looked up by it.
		InfoElementId ipInfoElement = null;
		Byte version = null;
		// The version element is taken from SnmpInfoElements for IPFIX and from SnmpInfoElementsV9
		// otherwise, rather than through getId.
		final InfoElement<UnsignedByte> ipProtocolVersion = (this.flowVersion == FlowVersion.IPFIX) ? SnmpInfoElements.IP_PROTOCOL_VERSION
				: SnmpInfoElementsV9.IP_PROTOCOL_VERSION;
		if (this.flexDataRecord.hasInfoElementId(ipProtocolVersion.getId())) {
			try {
				// If reading fails, version stays null and the code falls through to the
				// order-based search below instead of aborting.
				version = this.flexDataRecord.readFieldValue(ipProtocolVersion).byteValue();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("invalid data", e);
			}
		}
		if (version != null) {
			// With a known version only the matching family is tried, e.g. version byte 6 with an
			// IPv6 source field selects IPV6_SRC_ADDR; version 4 without an IPv4 field selects
			// nothing and does not fall back to the AVC client address.
			if (version.byteValue() == 4
					&& this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV4_SRC_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV4_SRC_ADDR.getId();
			} else if (version.byteValue() == 6
					&& this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV6_SRC_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV6_SRC_ADDR.getId();
			}
		} else {
			// Without a version, the search order is IPv4, then IPv6, then the AVC IPv4 client
			// address.
			if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV4_SRC_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV4_SRC_ADDR.getId();
			} else if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV6_SRC_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV6_SRC_ADDR.getId();
			} else if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS))) {
				ipInfoElement = SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId();
			}
		}
		// On a cache hit the mapper is fetched again on every call, so a manager set after the
		// first decode still takes effect.
		if (this.srcIpAddress != null) {
			if (this.flexFlowOptionsManager != null) {
				this.srcIpAddress.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), ipInfoElement));
			}
			return this.srcIpAddress;
		} else {
			final byte[] ipData;
			try {
				if (SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV4_SRC_ADDR));
					// IPv4 copies exactly 4 bytes from offset 0, while the other two branches copy
					// the whole field length.
					ipData = new byte[4];
					byteBuffer.get(0, ipData);
				} else if (SnmpInfoElements.IPV6_SRC_ADDR.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV6_SRC_ADDR));
					ipData = new byte[byteBuffer.length()];
					byteBuffer.get(0, ipData);
				} else if (SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord
							.getFieldData(this.getId(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS));
					ipData = new byte[byteBuffer.length()];
					byteBuffer.get(0, ipData);
				} else {
					// Returning null here does not cache anything, so each later call repeats the
					// element search.
					return null;
				}
			} catch (final NoSuchFieldException nsfe) {
				throw new RuntimeException("unexpected exception", nsfe);
			}
			this.srcIpAddress = new FFIpAddress(ipData);
			if (this.flexFlowOptionsManager != null) {
				this.srcIpAddress.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), ipInfoElement));
			}
			return this.srcIpAddress;
		}
	}

	@Override
	public FFIpAddress getDstIPAddress() {
		// Same selection and caching as getSrcIPAddress, using destination elements and the AVC
		// server address; here the version element goes through getId and getInfoElement.
		InfoElementId ipInfoElement = null;
		Byte version = null;
		if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IP_PROTOCOL_VERSION))) {
			try {
				version = this.flexDataRecord
						.readFieldValue(this.getInfoElement(SnmpInfoElements.IP_PROTOCOL_VERSION)).byteValue();
			} catch (InvalidDataException | NoSuchFieldException e) {
				LOGGER.error("invalid data", e);
			}
		}
		if (version != null) {
			if (version.byteValue() == 4
					&& this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV4_DST_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV4_DST_ADDR.getId();
			} else if (version.byteValue() == 6
					&& this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV6_DST_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV6_DST_ADDR.getId();
			}
		} else {
			if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV4_DST_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV4_DST_ADDR.getId();
			} else if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV6_DST_ADDR))) {
				ipInfoElement = SnmpInfoElements.IPV6_DST_ADDR.getId();
			} else if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS))) {
				ipInfoElement = SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId();
			}
		}
		if (this.dstIpAddress != null) {
			if (this.flexFlowOptionsManager != null) {
				this.dstIpAddress.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), ipInfoElement));
			}
			return this.dstIpAddress;
		} else {
			final byte[] ipData;
			try {
				if (SnmpInfoElements.IPV4_DST_ADDR.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV4_DST_ADDR));
					ipData = new byte[4];
					byteBuffer.get(0, ipData);
				} else if (SnmpInfoElements.IPV6_DST_ADDR.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV6_DST_ADDR));
					ipData = new byte[byteBuffer.length()];
					byteBuffer.get(0, ipData);
				} else if (SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId().equals(ipInfoElement)) {
					final ByteBuffer byteBuffer = this.flexDataRecord
							.getFieldData(this.getId(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS));
					ipData = new byte[byteBuffer.length()];
					byteBuffer.get(0, ipData);
				} else {
					return null;
				}
			} catch (final NoSuchFieldException nsfe) {
				throw new RuntimeException("unexpected exception", nsfe);
			}
			this.dstIpAddress = new FFIpAddress(ipData);
			if (this.flexFlowOptionsManager != null) {
				this.dstIpAddress.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), ipInfoElement));
			}
			return this.dstIpAddress;
		}
	}

	@Override
	public FFIpAddress getNextHopAddress() {
		// Not cached: each call re-reads the record, trying the IPv4 next hop (exactly 4 bytes)
		// before the IPv6 one (full field length); null when neither exists.
		try {
			final byte[] ipData;
			if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV4_NEXT_HOP))) {
				final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV4_NEXT_HOP));
				ipData = new byte[4];
				byteBuffer.get(0, ipData);
			} else if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.IPV6_NEXT_HOP))) {
				final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(this.getId(SnmpInfoElements.IPV6_NEXT_HOP));
				ipData = new byte[byteBuffer.length()];
				byteBuffer.get(0, ipData);
			} else {
				return null;
			}
			return new FFIpAddress(ipData);
		} catch (final NoSuchFieldException nsfe) {
			throw new RuntimeException("unexpected exception", nsfe);
		}
	}

	@Override
	public FFHttpHostValue getHttpHostName() {
		// Extracted from the underlying DataRecord; a found value is cached, while a missing one
		// returns null and is looked up again next time.
		if (this.httpHostName != null) {
			return this.httpHostName;
		}
		final ByteBuffer httpHostNameBytes = DataRecordExtractors.HTTP_HOST.extract(this.flexDataRecord.getDataRecord());
		if (httpHostNameBytes == null) {
			return null;
		}
		this.httpHostName = new FFHttpHostValue(httpHostNameBytes.toByteArray());
		return this.httpHostName;
	}

	@Override
	public FFHttpHostValue getSslCommonName() {
		if (this.sslCommonName != null) {
			return this.sslCommonName;
		}
		final ByteBuffer sslCommonNameBytes = DataRecordExtractors.SSL_COMMON_NAME
				.extract(this.flexDataRecord.getDataRecord());
		if (sslCommonNameBytes == null) {
			return null;
		}
		this.sslCommonName = new FFHttpHostValue(sslCommonNameBytes.toByteArray());
		return this.sslCommonName;
	}

	@Override
	public FFInterface getInputSnmp() {
		// An override set by setInputSnmp wins; a fresh FFInterface is built on every call, since
		// this getter caches nothing.
		if (this.setInputSnmp != null) {
			final FFInterface ffInt = new FFInterface(this.setInputSnmp.intValue());
			if (this.flexFlowOptionsManager != null) {
				ffInt.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId()));
			}
			return ffInt;
		}
		// Reads the raw bytes of the interface index for this flow version; null when the record
		// has no such field.
		InfoElementId infoElementId = this.getId(SnmpInfoElements.INTERFACE_INDEX);
		ByteBuffer byteBuffer;
		final byte[] fieldData;
		byteBuffer = this.flexDataRecord.getFieldDataOrNull(infoElementId);
		if (byteBuffer == null) {
			return null;
		}
		fieldData = new byte[byteBuffer.length()];
		byteBuffer.get(0, fieldData);
		// The mapper is keyed by the unversioned INTERFACE_INDEX id under the ALL technology type,
		// the same key as in the override branch above.
		final FFInterface ffInt = new FFInterface(fieldData);
		if (this.flexFlowOptionsManager != null) {
			ffInt.setFlexFlowOptionsMapper(this.flexFlowOptionsManager.getMapping(
					FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId()));
		}
		return ffInt;
	}

	@Override
	public void setInputSnmp(final int newValue) {
		// Stores the override locally and also writes it into the record as a ghost value, using
		// the flow version taken from the record's template.
		this.setInputSnmp = Integer.valueOf(newValue);
		this.flexDataRecord.setGhostValue(
				SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(),
						SnmpInfoElements.INTERFACE_INDEX), new UnsignedInteger(newValue));
	}

	@Override
	public FFInterface getOutSnmp() {
		// Same pattern as getInputSnmp, for the output interface field and its override from
		// setOutputSnmp.
		if (this.setOutputSnmp != null) {
			final FFInterface ffInt = new FFInterface(this.setOutputSnmp.intValue());
			if (this.flexFlowOptionsManager != null) {
				ffInt.setFlexFlowOptionsMapper(this.flexFlowOptionsManager
						.getMapping(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));
			}
			return ffInt;
		}
		InfoElementId infoElementId = this.getId(SnmpInfoElements.OUTPUT_SNMP);
		ByteBuffer byteBuffer;
		final byte[] fieldData;
		byteBuffer = this.flexDataRecord.getFieldDataOrNull(infoElementId);
		if (byteBuffer == null) {
			return null;
		}
		fieldData = new byte[byteBuffer.length()];
		byteBuffer.get(0, fieldData);
		final FFInterface ffInt = new FFInterface(fieldData);
		if (this.flexFlowOptionsManager != null) {
			ffInt.setFlexFlowOptionsMapper(this.flexFlowOptionsManager.getMapping(
					FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId()));
		}
		return ffInt;
	}

	@Override
	public void setOutputSnmp(final int newValue) {
		this.setOutputSnmp = Integer.valueOf(newValue);
		this.flexDataRecord.setGhostValue(
				SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(),
						SnmpInfoElements.OUTPUT_SNMP), new UnsignedInteger(newValue));
	}

	@Override
	public UnsignedInteger getInputSnmpRaw(final InfoElement<UnsignedInteger> versionedInfoElement)
			throws InvalidDataException, NoSuchFieldException {
		// The override wins regardless of which element the caller passes; only without one is the
		// given versioned element read, and its checked exceptions pass through to the caller.
		if (this.setInputSnmp != null) {
			return new UnsignedInteger(this.setInputSnmp);
		} else {
			return this.flexDataRecord.readFieldValue(versionedInfoElement);
		}
	}

	@Override
	public UnsignedInteger getOutputSnmpRaw(final InfoElement<UnsignedInteger> versionedInfoElement)
			throws InvalidDataException, NoSuchFieldException {
		if (this.setOutputSnmp != null) {
			return new UnsignedInteger(this.setOutputSnmp);
		} else {
			return this.flexDataRecord.readFieldValue(versionedInfoElement);
		}
	}

	@Override
	public void setPackets(final long newValue) {
		// Kept as an override and written into the record under OUT_PKTS, while getFieldValue also
		// answers IN_PKTS requests with this override.
		this.setPackets = Long.valueOf(newValue);
		this.flexDataRecord.setGhostValue(SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(),
				SnmpInfoElements.OUT_PKTS), new UnsignedLong(newValue));
	}

	@Override
	public FFDefaultLongValue getPackets() {
		// Reads OUT_PKTS, falling back to IN_PKTS; with neither field the result is a value built
		// from an empty byte array, never null.
		if (this.setPackets != null) {
			return new FFDefaultLongValue(this.setPackets.longValue());
		} else {
			ByteBuffer byteBuffer;
			final byte[] fieldData;
			byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.OUT_PKTS));
			if (byteBuffer == null) {
				byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.IN_PKTS));
				if (byteBuffer == null) {
					return new FFDefaultLongValue(new byte[] {});
				}
			}
			fieldData = new byte[byteBuffer.length()];
			byteBuffer.get(0, fieldData);
			return new FFDefaultLongValue(fieldData);
		}
	}

	@Override
	public void setOutBytes(final long newValue) {
		// Kept as an override and written into the record under OUT_BYTES; getFieldValue answers
		// IN_BYTES requests with it as well.
		this.setOutBytes = Long.valueOf(newValue);
		this.flexDataRecord.setGhostValue(
				SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(),
						SnmpInfoElements.OUT_BYTES), new UnsignedLong(newValue));
	}

	@Override
	public FFDefaultLongValue getSetOutBytes() {
		// Returns only the override, never the record's own byte count; null when setOutBytes was
		// not called.
		if (this.setOutBytes != null) {
			return new FFDefaultLongValue(this.setOutBytes.longValue());
		} else {
			return null;
		}
	}

	@Override
	public FFDefaultLongValue getOutBytes() {
		// Without an override, tries OUT_BYTES, IN_BYTES and IN_PERMANENT_BYTES in that order;
		// with none of them the result wraps an empty byte array rather than null.
		if (this.setOutBytes != null) {
			return new FFDefaultLongValue(this.setOutBytes.longValue());
		} else {
			ByteBuffer byteBuffer;
			final byte[] fieldData;
			byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.OUT_BYTES));
			if (byteBuffer == null) {
				byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.IN_BYTES));
				if (byteBuffer == null) {
					byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.IN_PERMANENT_BYTES));
					if (byteBuffer == null) {
						return new FFDefaultLongValue(new byte[] {});
					}
				}
			}
			fieldData = new byte[byteBuffer.length()];
			byteBuffer.get(0, fieldData);
			return new FFDefaultLongValue(fieldData);
		}
	}

	@Override
	public FFSwitchedTime getFirstSwitched() {
		// Tries FIRST_SWITCHED, then NF_F_FLOW_CREATE_TIME_MSEC, then FLOW_START_SECONDS; only a
		// value read from the record is cached.
		if (this.firstSwitch == null) {
			ByteBuffer byteBuffer;
			final byte[] fieldData;

			byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.FIRST_SWITCHED));
			if (byteBuffer == null) {
				byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.NF_F_FLOW_CREATE_TIME_MSEC));
				if (byteBuffer == null) {
					byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.FLOW_START_SECONDS));
					if (byteBuffer == null) {
						// With no start-time field, the record's export time is used and not
						// cached, so each call builds a new value.
						return new FFSwitchedTime(this.getTime());
					}
				}
			}
			fieldData = new byte[byteBuffer.length()];
			byteBuffer.get(0, fieldData);
			this.firstSwitch = new FFSwitchedTime(fieldData);
		}
		return this.firstSwitch;
	}

	@Override
	public void setLastSwitch(final int newValue) {
		// Stored as an override and written into the record as a ghost LAST_SWITCHED value;
		// getLastSwitched prefers it even over an already cached lastSwitch.
		this.setLastSwitched = Integer.valueOf(newValue);
		this.flexDataRecord
				.setGhostValue(
						SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(),
								SnmpInfoElements.LAST_SWITCHED), new UnsignedInteger(newValue));
	}

	@Override
	public FFSwitchedTime getLastSwitched() {
		// Precedence is override, then cache, then the record's LAST_SWITCHED,
		// NF_F_FLOW_END_TIME_MSEC and FLOW_END_SECONDS in turn, and finally the export time, which
		// is not cached.
		if (this.setLastSwitched != null) {
			return new FFSwitchedTime(this.setLastSwitched.intValue());
		} else if (this.lastSwitch != null) {
			return this.lastSwitch;
		} else {
			ByteBuffer byteBuffer;
			final byte[] fieldData;
			byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.LAST_SWITCHED));
			if (byteBuffer == null) {
				byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.NF_F_FLOW_END_TIME_MSEC));
				if (byteBuffer == null) {
					byteBuffer = this.flexDataRecord.getFieldDataOrNull(this.getId(SnmpInfoElements.FLOW_END_SECONDS));
					if (byteBuffer == null) {
						return new FFSwitchedTime(this.getTime());
					}
				}
			}
			fieldData = new byte[byteBuffer.length()];
			byteBuffer.get(0, fieldData);
			this.lastSwitch = new FFSwitchedTime(fieldData);
			return this.lastSwitch;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(final InfoElement<T> infoElement,
			final FlexFlowFieldValue<V, E> emptyValue) {
		// With no element the caller's prototype builds an empty value; otherwise the caller's
		// emptyValue only serves as a factory via newInstance.
		if (infoElement == null) {
			final FlexFlowFieldValue<V, E> emptyInstance = emptyValue.newInstance(new byte[] {});
			return emptyInstance;
		}

		InfoElement<T> versionedIE = infoElement;
		// IPFIX-typed elements are translated to this record's flow version so their ids match the
		// template; elements of other types are used as given.
		if (InfoElementType.IPFIX.equals(versionedIE.getInfoElementType())) {
			versionedIE = SnmpInfoElements.getInfoElement(this.flexDataRecord.getTemplate().getFlowVersion(), infoElement);
		}

		// Host and SSL common name are served by their dedicated getters, which decode with
		// extractors instead of raw field bytes.
		if (this.getId(SnmpInfoElements.AVC_HOST).equals(versionedIE.getId())) {
			return (FlexFlowFieldValue<V, E>) this.getHttpHostName();
		} else if (this.getId(SnmpInfoElements.SSL_COMMON_NAME).equals(versionedIE.getId())) {
			return (FlexFlowFieldValue<V, E>) this.getSslCommonName();
		} else if (!this.flexDataRecord.hasInfoElementId(versionedIE.getId())) {
			final InfoElement<T> asrInfoElement = (InfoElement<T>) (InfoElement<?>) this.getInfoElement(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR);
			if (this.flexDataRecord.hasInfoElementId(this.getId(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS_ASR))
					&& this.getId(SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS).equals(versionedIE.getId())) {
				versionedIE = asrInfoElement;
			} else if (this.getId(SnmpInfoElements.LIVEACTION_TIME).equals(versionedIE.getId())) {
				return (FlexFlowFieldValue<V, E>) this.getEntryTime();
			} else if (this.getId(SnmpInfoElements.LIVEACTION_RECORD_COUNT).equals(versionedIE.getId())) {
				return (FlexFlowFieldValue<V, E>) this.getFlowRecordCountValue();
			} else {
				return null;
			}
		}
		// Byte and packet requests return the overrides from setOutBytes and setPackets when set,
		// so aggregated counts win over the record's bytes.
		if (this.getId(SnmpInfoElements.IN_BYTES).equals(versionedIE.getId()) && this.setOutBytes != null) {
			return (FlexFlowFieldValue<V, E>) new FFDefaultLongValue(this.setOutBytes.longValue());
		} else if (this.getId(SnmpInfoElements.IN_PKTS).equals(versionedIE.getId()) && this.setPackets != null) {
			return (FlexFlowFieldValue<V, E>) new FFDefaultLongValue(this.setPackets.longValue());
		} else if (this.getId(SnmpInfoElements.ONE_WAY_DELAY).equals(versionedIE.getId())) {
			try {
				final UnsignedInteger onewayDelay = this.flexDataRecord
						.readFieldValueOrNull(this.getInfoElement(SnmpInfoElements.ONE_WAY_DELAY));
				final FlexFlowFieldValue<V, E> newInstance = emptyValue
						.newInstance(FFDataHelper.intToByteArray(onewayDelay.intValue()));
				return newInstance;
			} catch (final InvalidDataException e) {
				LOGGER.error("", e);
			}
		}
		final byte[] fieldData;
		final FlexFlowFieldValue<V, E> newInstance;
		try {
			// The field's presence was checked above, so NoSuchFieldException here is treated as
			// unexpected and rethrown unchecked.
			final ByteBuffer byteBuffer = this.flexDataRecord.getFieldData(versionedIE.getId());
			fieldData = new byte[byteBuffer.length()];
			byteBuffer.get(0, fieldData);
			newInstance = emptyValue.newInstance(fieldData);
		} catch (final NoSuchFieldException nsfe) {
			throw new RuntimeException("unexpected exception", nsfe);
		}
		// Mapped values get a mapper only when both manager and technology type are set; the
		// lookup uses the caller's original element id, not the versioned one.
		if (newInstance instanceof FlexFlowFieldMappedValue) {
			if (this.flexFlowOptionsManager != null && this.flowTechnologyType != null) {
				final FlexFlowOptionsMapper mapper = this.flexFlowOptionsManager.getMapping(
						this.flowTechnologyType.getDisplayName(), infoElement.getId());
				((FlexFlowFieldMappedValue) newInstance).setFlexFlowOptionsMapper(mapper);
			}
		}
		return newInstance;
	}

	@Override
	public FFPort getSrcPort() {
		// Decoded through the source port extractor; an absent port is cached as port 0, so it
		// never returns null.
		if (this.srcPort != null) {
			return this.srcPort;
		}
		final UnsignedShort sourcePort = DataRecordExtractors.SOURCE_PORT.extract(this.flexDataRecord.getDataRecord());
		// The unsigned 16-bit port is passed in through toSigned when FFPort is built.
		this.srcPort = (sourcePort != null) ? new FFPort(sourcePort.toSigned()) : new FFPort(0);
		return this.srcPort;
	}

	@Override
	public FFPort getDstPort() {
		if (this.dstPort != null) {
			return this.dstPort;
		}
		final UnsignedShort destinationPort = DataRecordExtractors.DEST_PORT.extract(this.flexDataRecord.getDataRecord());
		this.dstPort = (destinationPort != null) ? new FFPort(destinationPort.toSigned()) : new FFPort(0);
		return this.dstPort;
	}

	@Override
	public FFMacAddress getDestinationMac() {
		// Tries the ingress destination MAC before the egress one; with neither present an empty
		// MAC value is returned, not null.
		InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.IN_DST_MAC);
		if (this.flexDataRecord.hasInfoElementId(infoElement.getId())) {
			return (FFMacAddress) this.getFieldValue(infoElement, new FFMacAddress(new byte[] {}));
		} else {
			infoElement = this.getInfoElement(SnmpInfoElements.OUT_DST_MAC);
			if (this.flexDataRecord.hasInfoElementId(infoElement.getId())) {
				return (FFMacAddress) this.getFieldValue(infoElement, new FFMacAddress(new byte[] {}));
			}
		}
		return new FFMacAddress(new byte[] {});
	}

	@Override
	public FFMacAddress getSourceMac() {
		// Same lookup order as getDestinationMac, using the ingress and egress source MAC
		// elements.
		InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.IN_SRC_MAC);
		if (this.flexDataRecord.hasInfoElementId(infoElement.getId())) {
			return (FFMacAddress) this.getFieldValue(infoElement, new FFMacAddress(new byte[] {}));
		} else {
			infoElement = this.getInfoElement(SnmpInfoElements.OUT_SRC_MAC);
			if (this.flexDataRecord.hasInfoElementId(infoElement.getId())) {
				return (FFMacAddress) this.getFieldValue(infoElement, new FFMacAddress(new byte[] {}));
			}
		}
		return new FFMacAddress(new byte[] {});
	}

	@Override
	public void mergeTcpFlags(final Short tcpFlags) {
		// Combines flags with bitwise OR, e.g. 0x02 merged with 0x10 gives 0x12; a null argument
		// leaves the current value unchanged.
		if (this.setTcpFlags != null && tcpFlags != null) {
			this.setTcpFlags = (short) (this.setTcpFlags.shortValue() | tcpFlags.shortValue());
		} else if (this.setTcpFlags == null && tcpFlags != null) {
			this.setTcpFlags = tcpFlags;
		}
	}

	@Override
	public FFTcpFlags getTcpFlags() {
		// Merged flags fully replace the record's TCP flags; unlike the other setters, merging
		// writes no ghost value into the record.
		if (this.setTcpFlags != null) {
			return new FFTcpFlags(this.setTcpFlags.shortValue());
		} else {
			final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.TCP_FLAGS);
			return (FFTcpFlags) this.getFieldValue(infoElement, new FFTcpFlags(new byte[] {}));
		}
	}

	@Override
	public FFProtocol getProtocol() {
		// Cached only when getFieldValue returns a value; a null result is looked up again on the
		// next call.
		if (this.protocol != null) {
			return this.protocol;
		}
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.PROTOCOL);
		this.protocol = (FFProtocol) this.getFieldValue(infoElement, new FFProtocol(new byte[] {}));
		return this.protocol;
	}

	@Override
	public FFTos getTos() {
		// The type-of-service byte comes from NetFlowEntryBusinessLogic; null there yields null
		// here, and nothing is cached.
		final Byte tosByte = NetFlowEntryBusinessLogic.getTos(this.flexDataRecord);
		if (tosByte != null) {
			return new FFTos(tosByte.byteValue());
		}
		return null;
	}

	@Override
	public FFDefaultIntegerValue getSrcAs() {
		// Like the other simple getters below, resolves the versioned element and lets
		// getFieldValue decode it with an empty prototype, so the result is null when the record
		// lacks the field.
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.SRC_AS);
		return (FFDefaultIntegerValue) this.getFieldValue(infoElement, new FFDefaultIntegerValue(new byte[] {}));
	}

	@Override
	public FFDefaultIntegerValue getDstAs() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.DST_AS);
		return (FFDefaultIntegerValue) this.getFieldValue(infoElement, new FFDefaultIntegerValue(new byte[] {}));
	}

	@Override
	public FFDefaultShortValue getSrcMask() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.SRC_MASK);
		return (FFDefaultShortValue) this.getFieldValue(infoElement, new FFDefaultShortValue(new byte[] {}));
	}

	@Override
	public FFDefaultShortValue getDstMask() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.DST_MASK);
		return (FFDefaultShortValue) this.getFieldValue(infoElement, new FFDefaultShortValue(new byte[] {}));
	}

	@Override
	public FFDirection getDirection() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.DIRECTION);
		return (FFDirection) this.getFieldValue(infoElement, new FFDirection(new byte[] {}));
	}

	@Override
	public FFDefaultLongValue getRtpSsrc() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.RTP_SSRC);
		return (FFDefaultLongValue) this.getFieldValue(infoElement, new FFDefaultLongValue(new byte[] {}));
	}

	@Override
	public FFMedianetLongValue getLossEventCount() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.LOSS_EVENT_COUNT);
		return (FFMedianetLongValue) this.getFieldValue(infoElement, new FFMedianetLongValue(new byte[] {}));
	}

	@Override
	public FFMedianetLongValue getRoundTripTime() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.ROUND_TRIP_TIME);
		return (FFMedianetLongValue) this.getFieldValue(infoElement, new FFMedianetLongValue(new byte[] {}));
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMax() {
		// Returns the jitterMax field when non-null; otherwise decodes the maximum jitter element
		// through getFieldValue without storing the result.
		if (this.jitterMax != null) {
			return this.jitterMax;
		}
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MAX);
		return (FFMedianetInterarrivalJitter) this.getFieldValue(infoElement,
				new FFMedianetInterarrivalJitter(new byte[] {}));
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMin() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MIN);
		return (FFMedianetInterarrivalJitter) this.getFieldValue(infoElement,
				new FFMedianetInterarrivalJitter(new byte[] {}));
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMean() {
		final InfoElement<?> infoElement = this.getInfoElement(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
		return (FFMedianetInterarrivalJitter) this.getFieldValue(infoElement,
				new FFMedianetInterarrivalJitter(new byte[] {}));
	}

	@Override
	public FFMedianetLongValue getPacketLossCount() {
		// Computed by NetFlowEntryBusinessLogic and cached only when it finds a value; null
		// results are recomputed on the next call.
		if (this.packetLossCount != null) {
			return this.packetLossCount;
		}
		final UnsignedInteger packetLoss = NetFlowEntryBusinessLogic.getPacketLossCount(this.flexDataRecord);
		if (packetLoss != null) {
			this.packetLossCount = new FFMedianetLongValue(packetLoss.getUnsignedValue());
			return this.packetLossCount;
		}
		return null;
	}

	@Override
	public FFMedianetLongValue getNetworkDelay() {
		if (this.networkDelay != null) {
			return this.networkDelay;
		}
		// Uses the extractor for the calculated average network delay; a found value is cached,
		// while null is returned uncached.
		final Long networkDelay = DataRecordExtractors.AVC_ART_AVG_NETWORK_DELAY_CALCULATED_LONG
				.extract(this.flexDataRecord.getDataRecord());
		if (networkDelay != null) {
			this.networkDelay = new FFMedianetLongValue(networkDelay.longValue());
			return this.networkDelay;
		}
		return null;
	}

	@Override
	public Long getDuration() {
		return this.duration;
	}

	@Override
	public void setDuration(final Long duration) {
		this.duration = duration;
	}

	@Override
	public String uniqueString() {
		return null;
	}

	@Override
	public boolean hasExceededThresholds() {
		// Null and an empty set both count as no exceeded thresholds.
		return this.infoElementsExceedingThresholds != null && !this.infoElementsExceedingThresholds.isEmpty();
	}

	@Override
	public Set<InfoElementId> getInfoElementsExceedingThresholds() {
		return this.infoElementsExceedingThresholds;
	}

	@Override
	public void setInfoElementsExceedingThresholds(
			final Set<InfoElementId> exceedingThresholdInfoElementIds) {
		this.infoElementsExceedingThresholds = exceedingThresholdInfoElementIds;
	}

	@Override
	public void setFilterMatchValue(final ResolvedColorMappingDefinition filterMatchValue) {
		this.filterMatchValue = filterMatchValue;
	}

	@Override
	public ResolvedColorMappingDefinition getFilterMatchValue() {
		return this.filterMatchValue;
	}

	@Override
	public int hashCode() {
		// Raw mode XORs the template hash, the buffer hash, the low 32 bits of the export time and
		// the uptime hash, which is 0 when the uptime is null; the exporter id is not included.
		if (this.equalsState == NFEqualsState.RAW_WIHTOUT_EXPORTER) {
			return this.flexDataRecord.getTemplate().hashCode() ^ this.flexDataRecord.getBuffer().hashCode()
					^ ((int) this.flexDataRecord.getTimeMillis()) ^ Objects.hashCode(this.flexDataRecord.getSystemUptimeMillis());
		} else if (this.equalsState == NFEqualsState.DATARECORD) {
			// DATARECORD mode defers entirely to the wrapped record's own hashCode, matching the
			// DATARECORD branch of equals.
			return this.flexDataRecord.hashCode();
		} else return this.modelHashCode();
	}

	public int modelHashCode() {
		// The first result is cached, so setInputSnmp, setOutputSnmp or other setters called
		// afterwards do not change the hash of this entry.
		if (this.hashCode != null) {
			return this.hashCode.intValue();
		}
		// Standard 31-multiplier fold over the flow key fields; a field whose getter returns null
		// is skipped entirely rather than folded in as 0.
		final int prime = 31;
		int result = 1;
		// Calling these getters also fills the address, port and protocol caches as a side effect.
		if (this.getProtocol() != null) {
			result = prime * result + this.getProtocol().hashCode();
		}
		if (this.getSrcIPAddress() != null) {
			result = prime * result + this.getSrcIPAddress().hashCode();
		}
		if (this.getDstIPAddress() != null) {
			result = prime * result + this.getDstIPAddress().hashCode();
		}
		if (this.getSrcPort() != null) {
			result = prime * result + this.getSrcPort().hashCode();
		}
		if (this.getDstPort() != null) {
			result = prime * result + this.getDstPort().hashCode();
		}
		if (this.getInputSnmp() != null) {
			result = prime * result + this.getInputSnmp().hashCode();
		}
		if (this.getOutSnmp() != null) {
			result = prime * result + this.getOutSnmp().hashCode();
		}
		if (this.getTos() != null) {
			result = prime * result + this.getTos().hashCode();
		}
		if (this.getFirstSwitched() != null) {
			result = prime * result + this.getFirstSwitched().hashCode();
		}
		if (this.getRtpSsrc() != null) {
			result = prime * result + this.getRtpSsrc().hashCode();
		}
		if (this.getDirection() != null) {
			result = prime * result + this.getDirection().hashCode();
		}
		// Stored before returning so later calls skip all the decoding above.
		this.hashCode = Integer.valueOf(result);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// The mode of this instance alone decides the comparison; the other entry's equalsState is
		// not consulted.
		if (this.equalsState == NFEqualsState.RAW_WIHTOUT_EXPORTER) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (this.getClass() != obj.getClass()) {
				return false;
			}
			final FlexFlowEntryFlowRecordImpl other = (FlexFlowEntryFlowRecordImpl) obj;
			// Compares template, buffer contents, export time and uptime, with null uptimes equal
			// to each other, matching the fields hashed in RAW_WIHTOUT_EXPORTER mode.
			return this.flexDataRecord.getTemplate().equals(other.getFlexDataRecord().getTemplate())
					&& ((Object) this.flexDataRecord.getBuffer()).equals(other.getFlexDataRecord().getBuffer())
					&& this.flexDataRecord.getTimeMillis() == other.getFlexDataRecord().getTimeMillis()
					&& Objects.equals(this.flexDataRecord.getSystemUptimeMillis(), other.getFlexDataRecord().getSystemUptimeMillis());
		} else if (this.equalsState == NFEqualsState.DATARECORD) {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (this.getClass() != obj.getClass()) {
				return false;
			}
			FlexFlowEntryFlowRecordImpl other = (FlexFlowEntryFlowRecordImpl) obj;
			// Equal exactly when the wrapped records are equal by their own equals.
			return this.flexDataRecord.equals(other.getFlexDataRecord());
		} else return this.modelEquals(obj);
	}

	/**
	 * Compares the same eleven getter results that modelHashCode folds in, so entries equal here
	 * also share a model hash.
	 */
	public boolean modelEquals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		}
		final FlexFlowEntryFlowRecordImpl other = (FlexFlowEntryFlowRecordImpl) obj;
		// Uses Objects.equals so two entries that both lack a field, for example no destination
		// address, still compare equal on it.
		if (!Objects.equals(this.getDstIPAddress(), other.getDstIPAddress())) {
			return false;
		} else if (!Objects.equals(this.getDstPort(), other.getDstPort())) {
			return false;
		} else if (!Objects.equals(this.getInputSnmp(), other.getInputSnmp())) {
			return false;
		} else if (!Objects.equals(this.getOutSnmp(), other.getOutSnmp())) {
			return false;
		} else if (!Objects.equals(this.getProtocol(), other.getProtocol())) {
			return false;
		} else if (!Objects.equals(this.getSrcIPAddress(), other.getSrcIPAddress())) {
			return false;
		} else if (!Objects.equals(this.getSrcPort(), other.getSrcPort())) {
			return false;
		} else if (!Objects.equals(this.getTos(), other.getTos())) {
			return false;
		} else if (!Objects.equals(this.getFirstSwitched(), other.getFirstSwitched())) {
			return false;
		} else if (!Objects.equals(this.getRtpSsrc(), other.getRtpSsrc())) {
			return false;
		} else if (!Objects.equals(this.getDirection(), other.getDirection())) {
			return false;
		}
		return true;
	}

	@Override
	public void setFlexFlowOptionsManager(final FlexFlowOptionsManager flexFlowOptionsManager) {
		// Affects only values returned after this call; address getters also refresh the mapper on
		// cached values.
		this.flexFlowOptionsManager = flexFlowOptionsManager;
	}

	@Override
	public void setFlowTechnologyType(final FlowTechnologyType flowTechnologyType) {
		// Also required by getFieldValue's mapper lookup, which is skipped while this is null.
		this.flowTechnologyType = flowTechnologyType;
	}

	@Override
	public FlowTechnologyType getFlowTechnologyType() {
		return this.flowTechnologyType;
	}

	@Override
	public String toString() {
		// Prints only stored and cached fields plus the export time, so it triggers no decoding;
		// values not yet decoded or set show as "null".
		return this.getClass().getSimpleName() + "[flowVersion=" + ((this.flowVersion != null) ? this.flowVersion : "null") + ", id=" + ((this.id != null) ? this.id.toString() : "null") + ", time="
				+ this.getTime() + ", deviceSerial=" + ((this.deviceSerial != null) ? this.deviceSerial.getSerialString() : "null")
				+ ", duration=" + ((this.duration != null) ? this.duration : "null") + ", setPackets=" + ((this.setPackets != null) ? this.setPackets : "null")
				+ ", setOutBytes=" + ((this.setOutBytes != null) ? this.setOutBytes : "null") + ", setLastSwitched="
				+ ((this.setLastSwitched != null) ? this.setLastSwitched : "null") + ", setTcpFlags=" + ((this.setTcpFlags != null) ? this.setTcpFlags : "null")
				+ ", setInputSnmp=" + ((this.setInputSnmp != null) ? this.setInputSnmp : "null") + ", setOutputSnmp="
				+ ((this.setOutputSnmp != null) ? this.setOutputSnmp : "null") + ", srcIpAddress=" + ((this.srcIpAddress != null) ? this.srcIpAddress : "null")
				+ ", dstIpAddress=" + ((this.dstIpAddress != null) ? this.dstIpAddress : "null") + ", protocol=" + ((this.protocol != null) ? this.protocol : "null")
				+ ", srcPort=" + ((this.srcPort != null) ? this.srcPort : "null") + ", dstPort=" + ((this.dstPort != null) ? this.dstPort : "null")
				+ ", firstSwitch=" + ((this.firstSwitch != null) ? this.firstSwitch : "null") + ", lastSwitch="
				+ ((this.lastSwitch != null) ? this.lastSwitch : "null") + ", flowRecordCount=" + this.flowRecordCount + ", infoElementsExceedingThresholds="
				+ ((this.infoElementsExceedingThresholds != null) ? this.infoElementsExceedingThresholds : "null") + ", flowTechnologyType="
				+ ((this.flowTechnologyType != null) ? this.flowTechnologyType : "null") + "]";
	}

}
