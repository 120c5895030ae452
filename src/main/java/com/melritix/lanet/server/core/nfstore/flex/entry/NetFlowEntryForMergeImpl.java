/*
 * Wraps a NetFlowEntry so that it can act as a hash-map key when entries are merged. Apart from a
 * null check in setFilterMatchValue and the added getFlowRecordCountValue, every interface method
 * forwards straight to the wrapped entry. Two wrappers are equal when nine fields match: protocol,
 * source and destination addresses, source and destination ports, input and output interfaces,
 * type of service and direction. The hash over those same fields is computed once and then cached.
 * Those fields must therefore stay fixed while a wrapper sits in a hash-based collection.
 */
package com.melritix.lanet.server.core.nfstore.flex.entry;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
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
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * This is a wrapper for {@link NetFlowEntry}, adding a {@link #hashCode()} and {@link #equals(Object)} method to be used as a map key.
 */
public class NetFlowEntryForMergeImpl implements NetFlowEntry, Serializable {

	/**
	 * The wrapped entry. Every getter, including the nine that equals and hashCode use, reads
	 * through it, so any change made to it directly is seen by this wrapper.
	 */
	private NetFlowEntry entry;

	/**
	 * Caches the hash. It stays null until the first hashCode call. A boxed Integer lets null mean
	 * "not computed yet" apart from any real hash, including 0. The field is not transient, so a
	 * computed value is serialized with the wrapper.
	 */
	private Integer hashCode;

	/**
	 * The entry must be non-null. It is stored without a check, and every forwarding method
	 * dereferences it.
	 */
	public NetFlowEntryForMergeImpl(NetFlowEntry entry) {
		this.entry = entry;
	}

	/**
	 * Returns the wrapped instance itself. Changes made through the returned object show up in
	 * this wrapper's getters and equals.
	 */
	public NetFlowEntry getEntry() {
		return entry;
	}

	@Override
	public int hashCode() {
		// Once the cache is set, later changes to key fields are not reflected in the hash.
		if (hashCode != null) {
			return hashCode;
		}
		// This uses the usual multiply-by-31 fold, but a null field is skipped rather than mixed
		// in as 0. For example, with only protocol p and source address s present, the result is
		// (31 * 1 + p) * 31 + s.
		final int prime = 31;
		int result = 1;
		if (getProtocol() != null) result = prime * result + getProtocol().hashCode();
		if (getSrcIPAddress() != null) result = prime * result + getSrcIPAddress().hashCode();
		if (getDstIPAddress() != null) result = prime * result + getDstIPAddress().hashCode();
		if (getSrcPort() != null) result = prime * result + getSrcPort().hashCode();
		if (getDstPort() != null) result = prime * result + getDstPort().hashCode();
		if (getInputSnmp() != null) result = prime * result + getInputSnmp().hashCode();
		if (getOutSnmp() != null) result = prime * result + getOutSnmp().hashCode();
		if (getTos() != null) result = prime * result + getTos().hashCode();
		if (getDirection() != null) result = prime * result + getDirection().hashCode();
		// The result is cached and never recomputed. Calling setInputSnmp or setOutputSnmp after a
		// map has hashed this wrapper changes equals but not the stored hash.
		hashCode = result;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals an instance of
		// this class, even when all nine fields match.
		if (getClass() != obj.getClass())
			return false;
		NetFlowEntryForMergeImpl other = (NetFlowEntryForMergeImpl) obj;
		// Objects.equals counts two nulls as equal. hashCode skips null fields, so two wrappers
		// that are equal with nulls in the same places also hash alike.
		if (!Objects.equals(getDstIPAddress(), other.getDstIPAddress())) {
			return false;
		}
		if (!Objects.equals(getDstPort(), other.getDstPort())) {
			return false;
		}
		if (!Objects.equals(getInputSnmp(), other.getInputSnmp())) {
			return false;
		}
		if (!Objects.equals(getOutSnmp(), other.getOutSnmp())) {
			return false;
		}
		if (!Objects.equals(getProtocol(), other.getProtocol())) {
			return false;
		}
		if (!Objects.equals(getSrcIPAddress(), other.getSrcIPAddress())) {
			return false;
		}
		if (!Objects.equals(getSrcPort(), other.getSrcPort())) {
			return false;
		}
		if (!Objects.equals(getTos(), other.getTos())) {
			return false;
		}
		// This checks the same nine fields as hashCode. Adding a field to one method without the
		// other would let equal objects hash differently.
		if (!Objects.equals(getDirection(), other.getDirection())) {
			return false;
		}
		return true;
	}

	@Override
	public UUID getId() {
		return entry.getId();
	}

	@Override
	public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(InfoElement<T> infoElement, FlexFlowFieldValue<V, E> emptyValue) {
		return entry.getFieldValue(infoElement, emptyValue);
	}

	@Override
	public DataRecord getDataRecord() {
		return entry.getDataRecord();
	}

	@Override
	public FlexDataRecord getFlexDataRecord() {
		return entry.getFlexDataRecord();
	}

	@Override
	public BandPath<String, ExporterId> getBandPath() {
		return entry.getBandPath();
	}

	@Override
	public ExporterId getExporterId() {
		return entry.getExporterId();
	}

	@Override
	public long getTime() {
		return entry.getTime();
	}

	@Override
	public Long getSystemUpTime() {
		return entry.getSystemUpTime();
	}

	@Override
	public Long getSystemTime() {
		return entry.getSystemTime();
	}

	@Override
	public FFTime getEntryTime() {
		return entry.getEntryTime();
	}

	/**
	 * Builds a new FFDefaultLongValue from the forwarded count on every call. It is not an
	 * interface override, so it can be reached only through this class.
	 */
	public FFDefaultLongValue getFlowRecordCountValue() {
		return new FFDefaultLongValue(getFlowRecordCount());
	}

	@Override
	public long getFlowRecordCount() {
		return entry.getFlowRecordCount();
	}

	/**
	 * The counter lives in the wrapped entry and is not a key field, so incrementing it changes
	 * neither equality nor the hash.
	 */
	@Override
	public void incFlowRecordCount() {
		entry.incFlowRecordCount();
	}

	@Override
	public FFIpAddress getDstIPAddress() {
		return entry.getDstIPAddress();
	}

	@Override
	public FFIpAddress getSrcIPAddress() {
		return entry.getSrcIPAddress();
	}

	@Override
	public FFIpAddress getNextHopAddress() {
		return entry.getNextHopAddress();
	}

	@Override
	public FFInterface getInputSnmp() {
		return entry.getInputSnmp();
	}

	@Override
	public FFInterface getOutSnmp() {
		return entry.getOutSnmp();
	}

	/**
	 * The input interface is a key field. Changing it while this wrapper is a map key leaves the
	 * wrapper filed under the hash it had before.
	 */
	@Override
	public void setInputSnmp(int newValue) {
		entry.setInputSnmp(newValue);
	}

	/**
	 * The output interface is a key field too, so the same caution as for setInputSnmp applies
	 * here.
	 */
	@Override
	public void setOutputSnmp(int newValue) {
		entry.setOutputSnmp(newValue);
	}

	@Override
	public UnsignedInteger getInputSnmpRaw(InfoElement<UnsignedInteger> versionedInfoElement) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
		return entry.getInputSnmpRaw(versionedInfoElement);
	}

	@Override
	public UnsignedInteger getOutputSnmpRaw(InfoElement<UnsignedInteger> versionedInfoElement) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
		return entry.getOutputSnmpRaw(versionedInfoElement);
	}

	/**
	 * Byte counts are not part of equality, so they can be updated while the wrapper is a key.
	 */
	@Override
	public void setOutBytes(long newValue) {
		entry.setOutBytes(newValue);
	}

	@Override
	public FFDefaultLongValue getSetOutBytes() {
		return entry.getSetOutBytes();
	}

	@Override
	public FFDefaultLongValue getOutBytes() {
		return entry.getOutBytes();
	}

	@Override
	public void setPackets(long newValue) {
		entry.setPackets(newValue);
	}

	@Override
	public FFDefaultLongValue getPackets() {
		return entry.getPackets();
	}

	@Override
	public FFSwitchedTime getFirstSwitched() {
		return entry.getFirstSwitched();
	}

	@Override
	public void setLastSwitch(int newValue) {
		entry.setLastSwitch(newValue);
	}

	@Override
	public FFSwitchedTime getLastSwitched() {
		return entry.getLastSwitched();
	}

	@Override
	public FFPort getSrcPort() {
		return entry.getSrcPort();
	}

	@Override
	public FFPort getDstPort() {
		return entry.getDstPort();
	}

	@Override
	public FFMacAddress getDestinationMac() {
		return entry.getDestinationMac();
	}

	@Override
	public FFMacAddress getSourceMac() {
		return entry.getSourceMac();
	}

	/**
	 * How the flags are combined is decided by the wrapped entry. TCP flags play no part in
	 * equality.
	 */
	@Override
	public void mergeTcpFlags(Short tcpFlags) {
		entry.mergeTcpFlags(tcpFlags);
	}

	@Override
	public FFTcpFlags getTcpFlags() {
		return entry.getTcpFlags();
	}

	@Override
	public FFProtocol getProtocol() {
		return entry.getProtocol();
	}

	@Override
	public FFTos getTos() {
		return entry.getTos();
	}

	@Override
	public FFDefaultIntegerValue getSrcAs() {
		return entry.getSrcAs();
	}

	@Override
	public FFDefaultIntegerValue getDstAs() {
		return entry.getDstAs();
	}

	@Override
	public FFDefaultShortValue getSrcMask() {
		return entry.getSrcMask();
	}

	@Override
	public FFDefaultShortValue getDstMask() {
		return entry.getDstMask();
	}

	@Override
	public FFDirection getDirection() {
		return entry.getDirection();
	}

	@Override
	public FFDefaultLongValue getRtpSsrc() {
		return entry.getRtpSsrc();
	}

	@Override
	public FFMedianetLongValue getLossEventCount() {
		return entry.getLossEventCount();
	}

	@Override
	public FFMedianetLongValue getRoundTripTime() {
		return entry.getRoundTripTime();
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMax() {
		return entry.getInterarrivalJitterMax();
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMin() {
		return entry.getInterarrivalJitterMin();
	}

	@Override
	public FFMedianetInterarrivalJitter getInterarrivalJitterMean() {
		return entry.getInterarrivalJitterMean();
	}

	@Override
	public FFHttpHostValue getHttpHostName() {
		return entry.getHttpHostName();
	}

	@Override
	public FFHttpHostValue getSslCommonName() {
		return entry.getSslCommonName();
	}

	@Override
	public Long getDuration() {
		return entry.getDuration();
	}

	@Override
	public void setDuration(Long duration) {
		entry.setDuration(duration);
	}

	/**
	 * Forwarded unchanged. Equality in this class ignores this string and depends only on the nine
	 * key fields.
	 */
	@Override
	public String uniqueString() {
		return entry.uniqueString();
	}

	@Override
	public Collection<InfoElementId> getTemplate() {
		return entry.getTemplate();
	}

	@Override
	public String getTemplateId() {
		return entry.getTemplateId();
	}

	@Override
	public boolean hasExceededThresholds() {
		return entry.hasExceededThresholds();
	}

	@Override
	public void setFilterMatchValue(ResolvedColorMappingDefinition resolvedColor) {
		// Unlike the other setters, this one rejects null before reaching the wrapped entry,
		// throwing IllegalArgumentException.
		if (resolvedColor == null) {
			throw new IllegalArgumentException("filterMatchValue is null");
		}
		entry.setFilterMatchValue(resolvedColor);
	}

	@Override
	public ResolvedColorMappingDefinition getFilterMatchValue() {
		return entry.getFilterMatchValue();
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		return entry.getDeviceSerial();
	}

	@Override
	public void setFlexFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
		entry.setFlexFlowOptionsManager(flexFlowOptionsManager);
	}

	@Override
	public void setFlowTechnologyType(FlowTechnologyType flowTechnologyType) {
		entry.setFlowTechnologyType(flowTechnologyType);
	}

	@Override
	public FlowTechnologyType getFlowTechnologyType() {
		return entry.getFlowTechnologyType();
	}

	@Override
	public Set<InfoElementId> getInfoElementsExceedingThresholds() {
		return entry.getInfoElementsExceedingThresholds();
	}

	@Override
	public void setInfoElementsExceedingThresholds(Set<InfoElementId> exceedingThresholdInfoElementIds) {
		entry.setInfoElementsExceedingThresholds(exceedingThresholdInfoElementIds);
	}

	@Override
	public FFMedianetLongValue getPacketLossCount() {
		return entry.getPacketLossCount();
	}

	@Override
	public FFMedianetLongValue getNetworkDelay() {
		return entry.getNetworkDelay();
	}

}
