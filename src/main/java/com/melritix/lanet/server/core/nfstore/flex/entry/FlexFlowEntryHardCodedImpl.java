/*
 * Supplies a NetFlowEntry whose addresses, interfaces, counters and protocol come from fixed
 * four-byte arrays, and whose times come from the system clock at each call. Getters for those
 * fields wrap the arrays in new FF* value objects every time, while most other getters return
 * null, false or zero. Every setter, increment and merge discards its input, so the entry never
 * changes after construction and each instance reports the same key. The class is Serializable, so
 * the final arrays travel with a serialized instance.
 */
package com.melritix.lanet.server.core.nfstore.flex.entry;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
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
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public class FlexFlowEntryHardCodedImpl implements NetFlowEntry, Serializable {

	/**
	 * Fixed address bytes; each address getter wraps them in a new FFIpAddress per call, and no
	 * setter replaces them.
	 */
	private final byte[] sourceIpAddress = { 0x01, 0x01, 0x01, 0x01 };
	private final byte[] destinationIpAddress = { 0x02, 0x02, 0x02, 0x02 };
	private final byte[] nextHopIpAddress = { 0x03, 0x03, 0x03, 0x03 };

	/**
	 * Interface bytes feed both the FFInterface getters and the raw SNMP index getters at the end
	 * of the class.
	 */
	private final byte[] inputInterface = { 0x04, 0x04, 0x04, 0x04 };
	private final byte[] outputInterface = { 0x05, 0x05, 0x05, 0x05 };

	/**
	 * outPackets backs getPackets, while outBytes backs both getOutBytes and getSetOutBytes.
	 */
	private final byte[] outPackets = { 0x06, 0x06, 0x06, 0x06 };
	private final byte[] outBytes = { 0x07, 0x07, 0x07, 0x07 };

	private final byte[] firstSwitched = { 0x08, 0x08, 0x08, 0x08 };
	private final byte[] lastSwitched = { 0x09, 0x09, 0x09, 0x09 };

	/**
	 * Protocol bytes, used by getProtocol and as the middle part of uniqueString.
	 */
	private final byte[] protocol = { 99, 99, 99, 99 };

	/**
	 * The flow's key fields: source, destination, protocol and the two interfaces.
	 */
	@Override
	public String uniqueString() {
		// The arrays are constant, so every instance yields the same string and any two instances
		// share one key.
		return Arrays.toString(sourceIpAddress) + "|" + Arrays.toString(destinationIpAddress) + "|" + Arrays.toString(protocol)
				+ "|" + Arrays.toString(inputInterface) + "|" + Arrays.toString(outputInterface);
	}

	/**
	 * The template, record, band path, exporter and id getters return null, so callers must check
	 * before use.
	 */
	@Override
	public Collection<InfoElementId> getTemplate() {
		return null;
	}

	@Override
	public String getTemplateId() {
		return null;
	}

	@Override
	public DataRecord getDataRecord() {
		return null;
	}

	@Override
	public FlexDataRecord getFlexDataRecord() {
		return null;
	}

	@Override
	public BandPath<String, ExporterId> getBandPath() {
		return null;
	}

	@Override
	public ExporterId getExporterId() {
		return null;
	}

	@Override
	public UUID getId() {
		return null;
	}

	@Override
	public FFTime getEntryTime() {
		// Reads the clock on each call, so repeated calls can differ; no entry time is stored.
		return new FFTime(System.currentTimeMillis());
	}

	/**
	 * No duration is kept: getDuration returns null and setDuration discards its argument.
	 */
	@Override
	public Long getDuration() {
		return null;
	}

	@Override
	public void setDuration(Long duration) {

	}

	/**
	 * Wraps getFlowRecordCount, so it always holds 0; incFlowRecordCount leaves that count
	 * unchanged.
	 */
	public FFDefaultLongValue getFlowRecordCountValue() {
		return new FFDefaultLongValue(getFlowRecordCount());
	}

	@Override
	public long getFlowRecordCount() {
		return 0;
	}

	@Override
	public void incFlowRecordCount() {

	}

	@Override
	public FFIpAddress getSrcIPAddress() {
		return new FFIpAddress(sourceIpAddress);
	}

	@Override
	public FFIpAddress getDstIPAddress() {
		return new FFIpAddress(destinationIpAddress);
	}

	@Override
	public FFIpAddress getNextHopAddress() {
		return new FFIpAddress(nextHopIpAddress);
	}

	@Override
	public FFInterface getInputSnmp() {
		return new FFInterface(inputInterface);
	}

	/**
	 * Discards newValue, so getInputSnmp keeps wrapping inputInterface.
	 */
	@Override
	public void setInputSnmp(int newValue) {

	}

	@Override
	public FFInterface getOutSnmp() {
		return new FFInterface(outputInterface);
	}

	@Override
	public void setOutputSnmp(int newValue) {

	}

	/**
	 * No HTTP host or SSL common name is held, so both getters return null.
	 */
	@Override
	public FFHttpHostValue getHttpHostName() {
		return null;
	}

	@Override
	public FFHttpHostValue getSslCommonName() {
		return null;
	}

	@Override
	public FFDefaultLongValue getPackets() {
		return new FFDefaultLongValue(outPackets);
	}

	/**
	 * Reads the same outBytes array as getOutBytes, so the two always agree.
	 */
	@Override
	public FFDefaultLongValue getSetOutBytes() {
		return new FFDefaultLongValue(outBytes);
	}

	@Override
	public FFDefaultLongValue getOutBytes() {
		return new FFDefaultLongValue(outBytes);
	}

	/**
	 * setOutBytes and setPackets ignore their values, so both counters stay at their fixed bytes.
	 */
	@Override
	public void setOutBytes(long newValue) {
	}

	@Override
	public void setPackets(long newValue) {
	}

	@Override
	public FFSwitchedTime getFirstSwitched() {
		// Takes the current time and tags it with this entry and the FIRST_SWITCHED id, so the
		// value can be traced back to its field and owner.
		FFSwitchedTime time = new FFSwitchedTime(System.currentTimeMillis());
		time.setFlexDataEntry(this);
		time.setInfoElementId(SnmpInfoElements.FIRST_SWITCHED.getId());
		return time;
	}

	@Override
	public FFSwitchedTime getLastSwitched() {
		// A separate clock read, so the result is a time taken at this call, not one shared with
		// getFirstSwitched.
		FFSwitchedTime time = new FFSwitchedTime(System.currentTimeMillis());
		time.setFlexDataEntry(this);
		time.setInfoElementId(SnmpInfoElements.LAST_SWITCHED.getId());
		return time;
	}

	/**
	 * Discards the value; getLastSwitched always reads the clock instead.
	 */
	@Override
	public void setLastSwitch(int newValue) {
	}

	/*
	 * generic field value getters
	 */

	@Override
	public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(
			InfoElement<T> infoElement, FlexFlowFieldValue<V, E> emptyValue) {
		// Returns null whatever infoElement is given; emptyValue is not handed back as a fallback.
		return null;
	}

	/**
	 * Not an interface override; like the generic getter above, it returns null for any field name
	 * and mapper.
	 */
	public <T, E> FlexFlowFieldValue<T, E> getFieldValue(String fieldName,
			FlexFlowFieldValue<T, E> emptyValue,
			FlexFlowOptionsMapper flexFlowOptionsMapper) {
		return null;
	}

	@Override
	public long getTime() {
		// Current clock time; getSystemUpTime and getSystemTime below both delegate here, so each
		// call may give a new value.
		return System.currentTimeMillis();
	}

	@Override
	public Long getSystemUpTime() {
		return getTime();
	}

	@Override
	public Long getSystemTime() {
		return getTime();
	}

	@Override
	public FFPort getSrcPort() {
		return new FFPort(sourceIpAddress);
	}

	@Override
	public FFPort getDstPort() {
		return new FFPort(destinationIpAddress);
	}

	/**
	 * The MAC, TCP flag, AS and mask fields have no backing data and return null.
	 */
	@Override
	public FFMacAddress getDestinationMac() {
		return null;
	}

	@Override
	public FFMacAddress getSourceMac() {
		return null;
	}

	@Override
	public FFTcpFlags getTcpFlags() {
		return null;
	}

	@Override
	public FFProtocol getProtocol() {
		return new FFProtocol(protocol);
	}

	@Override
	public FFTos getTos() {
		return new FFTos(sourceIpAddress);
	}

	@Override
	public FFDefaultIntegerValue getSrcAs() {
		return null;
	}

	@Override
	public FFDefaultIntegerValue getDstAs() {
		return null;
	}

	@Override
	public FFDefaultShortValue getSrcMask() {
		return null;
	}

	@Override
	public FFDefaultShortValue getDstMask() {
		return null;
	}

	/**
	 * Flags are not merged, so getTcpFlags stays null.
	 */
	@Override
	public void mergeTcpFlags(Short tcpFlags) {
	}

	/**
	 * Always false; likewise the exceeding-set getter returns null and its setter discards its
	 * input.
	 */
	@Override
	public boolean hasExceededThresholds() {
		return false;
	}

	/**
	 * The filter match value is not kept, so getFilterMatchValue returns null.
	 */
	@Override
	public void setFilterMatchValue(
			ResolvedColorMappingDefinition filterMatchValue) {

	}

	@Override
	public ResolvedColorMappingDefinition getFilterMatchValue() {
		return null;
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		return null;
	}

    @Override
    public void setFlexFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {

    }

    /**
     * The technology type is dropped, so getFlowTechnologyType returns null.
     */
    @Override
    public void setFlowTechnologyType(FlowTechnologyType flowTechnologyType) {

    }

    @Override
    public FlowTechnologyType getFlowTechnologyType() {
        return null;
    }

    @Override
    public Set<InfoElementId> getInfoElementsExceedingThresholds() {
        return null;
    }

    @Override
    public void setInfoElementsExceedingThresholds(Set<InfoElementId> exceedingThresholdInfoElementIds) {

    }

    /**
     * The loss, delay, round-trip and jitter metrics have no backing data and return null.
     */
    @Override
    public FFMedianetLongValue getPacketLossCount() {
        return null;
    }

    @Override
    public FFMedianetLongValue getNetworkDelay() {
        return null;
    }

    @Override
    public FFMedianetLongValue getLossEventCount() {
		return null;
    }

    @Override
    public FFMedianetLongValue getRoundTripTime() {
        return null;
    }

    @Override
    public FFMedianetInterarrivalJitter getInterarrivalJitterMax() {
        return null;
    }

    @Override
    public FFMedianetInterarrivalJitter getInterarrivalJitterMin() {
        return null;
    }

    @Override
    public FFMedianetInterarrivalJitter getInterarrivalJitterMean() {
        return null;
    }

	/**
	 * Direction and RTP SSRC are not held and return null.
	 */
	@Override
	public FFDirection getDirection() {
		return null;
	}

	@Override
	public FFDefaultLongValue getRtpSsrc() {
		return null;
	}

	@Override
	public UnsignedInteger getInputSnmpRaw(
			InfoElement<UnsignedInteger> versionedInfoElement)
			throws InvalidDataException {
		// Converts the four interface bytes to an int with FFDataHelper and wraps it as unsigned;
		// versionedInfoElement is not consulted.
		return new UnsignedInteger(FFDataHelper.byteArrayToInt(inputInterface));
	}

	@Override
	public UnsignedInteger getOutputSnmpRaw(
			InfoElement<UnsignedInteger> versionedInfoElement)
			throws InvalidDataException {
		// Same conversion applied to outputInterface, whatever element is passed in.
		return new UnsignedInteger(FFDataHelper.byteArrayToInt(outputInterface));
	}
}
