/*
 * Adapts a SystemFlow plus an input and output interface index into a NetFlowEntry for one device.
 * The constructor first resolves the device's band path. It then encodes the two interface indexes
 * into a small IPFIX data record, which getDataRecord, getFlexDataRecord and getTemplate expose.
 * Addresses, ports and protocol are read from the wrapped SystemFlow on each call, and the
 * interface getters read the stored indexes rather than decoding the record. Most other accessors
 * return null, zero or false, and every setter leaves the entry unchanged, so its content is fixed
 * at construction.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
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
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowEntryFromMediatrace implements NetFlowEntry {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Identifies the device; it keys the band path lookup in the constructor and is returned by
     * getDeviceSerial.
     */
    private final DeviceSerial deviceSerial;
    /**
     * Resolved once from deviceSerial; getBandPath returns it and getExporterId reads its band.
     */
    private final BandPath<String, ExporterId> bandPath;
    private final SystemFlow systemFlow;
    /**
     * Kept as plain ints so the SNMP getters answer without decoding dataRecord.
     */
    private final int inputInterfaceIndex;
    private final int outputInterfaceIndex;
    /**
     * Holds the two encoded interface indexes, or null when building the record threw
     * InvalidDataException.
     */
    private final DataRecord dataRecord;

    public NetFlowEntryFromMediatrace(DeviceSerial deviceSerial, int inputInterfaceIndex, int outputInterfaceIndex, SystemFlow systemFlow) {
        this.deviceSerial = deviceSerial;
        this.systemFlow = systemFlow;
        this.inputInterfaceIndex = inputInterfaceIndex;
        this.outputInterfaceIndex = outputInterfaceIndex;
        // Resolved before the record is built because DataRecord.interpret below needs the band
        // path.
        this.bandPath = RawFlowStoreSchemaManager.resolveInsertionPath(this.deviceSerial);

        // Declares an IPFIX template with id 256 holding two fields of 4 bytes each, so each
        // interface index is encoded as a 4-byte value.
        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, 256);
        builder.addField(SnmpInfoElements.OUTPUT_SNMP.getId(), (Integer) 4);
        // The input interface index is stored under the INTERFACE_INDEX element; there is no
        // separate input element in this template.
        builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), (Integer) 4);
        Template template = builder.build();

        DataRecord dataRecord = null;
        try {
            // Values are added by element id, matching the two fields declared in the template,
            // and are resolved through the SNMP info element map.
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
            dataRecordBuilder.addFieldValue(SnmpInfoElements.OUTPUT_SNMP.getId(), new UnsignedInteger(this.outputInterfaceIndex));
            dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(this.inputInterfaceIndex));
            final ImmutableByteBuffer buffer = dataRecordBuilder.build();
            // Reads the freshly encoded buffer back through the same template, so the resulting
            // record carries the band path and exposes the two element ids.
            dataRecord = DataRecord.interpret(template, buffer, this.bandPath, 0);
        } catch (InvalidDataException e) {
            // The failure is only logged, so the constructor still completes and dataRecord stays
            // null.
            LOGGER.error("", e);
        }
        this.dataRecord = dataRecord;
    }

    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(InfoElement<T> infoElement, FlexFlowFieldValue<V, E> emptyValue) {
        return null;
    }

    @Override
    public DataRecord getDataRecord() {
        return this.dataRecord;
    }

    @Override
    public FlexDataRecord getFlexDataRecord() {
        // Creates a new wrapper around the same record on every call.
        return new FlexDataRecordImpl(this.dataRecord);
    }

    @Override
    public BandPath<String, ExporterId> getBandPath() {
        return bandPath;
    }

    @Override
    public ExporterId getExporterId() {
        // The exporter id is the band part of the path resolved from the device serial.
        return bandPath.getBand();
    }

    @Override
    public Collection<InfoElementId> getTemplate() {
        // Lists the element ids of the constructed record, here the output and interface index
        // elements; this needs the record to have been built in the constructor.
        return this.dataRecord.getInfoElementIds();
    }

    @Override
    public String getTemplateId() {
        return null;
    }

    @Override
    public long getTime() {
        return 0;
    }

    public FFDefaultLongValue getFlowRecordCountValue() {
        // Wraps getFlowRecordCount, which this entry answers with 0, so the returned value holds
        // 0.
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
    public Long getSystemUpTime() {
        return 0l;
    }

    @Override
    public Long getSystemTime() {
        return 0l;
    }

    @Override
    public FFTime getEntryTime() {
        return null;
    }

    @Override
    public FFIpAddress getDstIPAddress() {
        // Reads the IPv4 form of the SystemFlow's destination address on each call; the chain
        // expects that bean to hold an IPv4 address.
        return new FFIpAddress(systemFlow.getDestinationIpAddressBean().getIpAddress().getIpv4Address().getValue());
    }

    @Override
    public FFIpAddress getSrcIPAddress() {
        // Same IPv4 read as getDstIPAddress, applied to the source address bean.
        return new FFIpAddress(systemFlow.getSourceIpAddressBean().getIpAddress().getIpv4Address().getValue());
    }

    @Override
    public FFIpAddress getNextHopAddress() {
        return null;
    }

    @Override
    public FFInterface getInputSnmp() {
        // Answers from the constructor argument rather than by decoding dataRecord.
        return new FFInterface(this.inputInterfaceIndex);
    }

    @Override
    public FFInterface getOutSnmp() {
        return new FFInterface(this.outputInterfaceIndex);
    }

    /**
     * Leaves the entry unchanged; the interface indexes are final and only the constructor sets
     * them.
     */
    @Override
    public void setInputSnmp(int newValue) {

    }

    @Override
    public void setOutputSnmp(int newValue) {

    }

    @Override
    public UnsignedInteger getInputSnmpRaw(InfoElement<UnsignedInteger> versionedInfoElement) throws InvalidDataException {
        // The info element argument is not consulted; the stored index is simply wrapped as an
        // UnsignedInteger.
        return new UnsignedInteger(this.inputInterfaceIndex);
    }

    @Override
    public UnsignedInteger getOutputSnmpRaw(InfoElement<UnsignedInteger> versionedInfoElement) throws InvalidDataException {
        return new UnsignedInteger(this.outputInterfaceIndex);
    }

    @Override
    public void setOutBytes(long newValue) {

    }

    @Override
    public FFDefaultLongValue getSetOutBytes() {
        return null;
    }

    @Override
    public FFDefaultLongValue getOutBytes() {
        return null;
    }

    @Override
    public void setPackets(long newValue) {

    }

    @Override
    public FFDefaultLongValue getPackets() {
        return null;
    }

    @Override
    public FFSwitchedTime getFirstSwitched() {
        return null;
    }

    @Override
    public void setLastSwitch(int newValue) {

    }

    @Override
    public FFSwitchedTime getLastSwitched() {
        return null;
    }

    @Override
    public FFPort getSrcPort() {
        // Ports and protocol come straight from the wrapped SystemFlow on each call, so they
        // follow that object's current values.
        return new FFPort(this.systemFlow.getSrcPort());
    }

    @Override
    public FFPort getDstPort() {
        return new FFPort(this.systemFlow.getDestPort());
    }

    @Override
    public FFMacAddress getDestinationMac() {
        return null;
    }

    @Override
    public FFMacAddress getSourceMac() {
        return null;
    }

    @Override
    public void mergeTcpFlags(Short tcpFlags) {

    }

    @Override
    public FFTcpFlags getTcpFlags() {
        return null;
    }

    @Override
    public FFProtocol getProtocol() {
        return new FFProtocol(this.systemFlow.getProtocolIndex());
    }

    @Override
    public FFTos getTos() {
        return null;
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

    @Override
    public FFDirection getDirection() {
        return null;
    }

    @Override
    public FFDefaultLongValue getRtpSsrc() {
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

    @Override
    public FFHttpHostValue getHttpHostName() {
        return null;
    }

    @Override
    public FFHttpHostValue getSslCommonName() {
        return null;
    }

    @Override
    public Long getDuration() {
        return null;
    }

    @Override
    public void setDuration(Long duration) {

    }

    @Override
    public String uniqueString() {
        return null;
    }

    /**
     * Answers false, and getInfoElementsExceedingThresholds answers null, so this entry is not
     * reported as exceeding thresholds.
     */
    @Override
    public boolean hasExceededThresholds() {
        return false;
    }

    @Override
    public void setFilterMatchValue(ResolvedColorMappingDefinition filterMatchValue) {

    }

    @Override
    public ResolvedColorMappingDefinition getFilterMatchValue() {
        return null;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return this.deviceSerial;
    }

    @Override
    public void setFlexFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {

    }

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

    @Override
    public FFMedianetLongValue getPacketLossCount() {
        return null;
    }

    @Override
    public FFMedianetLongValue getNetworkDelay() {
        return null;
    }
}
