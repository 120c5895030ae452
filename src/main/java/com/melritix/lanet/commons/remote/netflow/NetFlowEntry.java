/*
 * Defines the contract for one flow record on top of FlexDataEntry. Most fields are read as FF
 * wrapper values rather than primitives, while the record count, interface indexes, bytes,
 * packets, last-switched time, duration and TCP flags can be changed in place. Threshold results,
 * color mapping, options manager and technology type are attached through setters. Raw interface
 * indexes have their own readers that take an InfoElement argument and can throw.
 */
package com.melritix.lanet.commons.remote.netflow;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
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
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Set;
import java.util.UUID;

public interface NetFlowEntry extends FlexDataEntry {

    /**
     * Fields in an interface are implicitly public static final, so these act as shared constants
     * for every implementation.
     */
    String SWITCHED_TIME_DURATION = "SWITCHED_TIME_DURATION";
    /**
     * 2147483647 equals Integer.MAX_VALUE, the largest int value, so this index is above every
     * other positive int index; it is paired with LOCAL_INTERFACE_NAME.
     */
    int LOCAL_INTERFACE_INDEX = 2147483647;
    String LOCAL_INTERFACE_NAME = "Local";
    /**
     * Pairs index 0 with the name below, in the same way the constants above pair the top int
     * value with their name.
     */
    int NULL_INTERFACE_INDEX = 0;
    String NULL_INTERFACE_NAME = "Null0";

    // Attributes

    @Override
    UUID getId();

    /**
     * The count can be read both as a primitive here and as a wrapper below, and
     * incFlowRecordCount changes it in place.
     */
    long getFlowRecordCount();

    FFDefaultLongValue getFlowRecordCountValue();

    void incFlowRecordCount();

    /**
     * These return boxed Long values, unlike most getters here, so the type allows null as a
     * result.
     */
    Long getSystemUpTime();

    Long getSystemTime();

    FFTime getEntryTime();

    FFIpAddress getDstIPAddress();

    FFIpAddress getSrcIPAddress();

    FFIpAddress getNextHopAddress();

    FFInterface getInputSnmp();

    FFInterface getOutSnmp();

    /**
     * The setters take a plain int index while the getters above return FFInterface wrappers, so
     * written and read types differ.
     */
    void setInputSnmp(int index);

    void setOutputSnmp(int index);

    /**
     * Returns the unsigned index rather than the FFInterface wrapper. NoSuchFieldException is
     * fully qualified because java.lang.NoSuchFieldException is imported implicitly and would
     * otherwise be used.
     */
    UnsignedInteger getInputSnmpRaw(InfoElement<UnsignedInteger> exporterHints) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;

    UnsignedInteger getOutputSnmpRaw(InfoElement<UnsignedInteger> exporterHints) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;

    void setOutBytes(long bytes);

    FFDefaultLongValue getOutBytes();

    FFDefaultLongValue getSetOutBytes();

    void setPackets(long packets);

    FFDefaultLongValue getPackets();

    FFSwitchedTime getFirstSwitched();

    /**
     * Takes an int while getLastSwitched returns an FFSwitchedTime; first-switched time has no
     * setter in this interface.
     */
    void setLastSwitch(int lastSwitch);

    FFSwitchedTime getLastSwitched();

    FFPort getSrcPort();

    FFPort getDstPort();

    FFMacAddress getDestinationMac();

    FFMacAddress getSourceMac();

    /**
     * Takes a boxed Short, so the type allows null; how flags combine is left to each
     * implementation.
     */
    void mergeTcpFlags(Short tcpFlags);

    FFTcpFlags getTcpFlags();

    FFProtocol getProtocol();

    FFTos getTos();

    FFDefaultIntegerValue getSrcAs();

    FFDefaultIntegerValue getDstAs();

    FFDefaultShortValue getSrcMask();

    FFDefaultShortValue getDstMask();

    FFDirection getDirection();

    FFDefaultLongValue getRtpSsrc();

    FFMedianetLongValue getLossEventCount();

    FFMedianetLongValue getRoundTripTime();

    FFMedianetInterarrivalJitter getInterarrivalJitterMax();

    FFMedianetInterarrivalJitter getInterarrivalJitterMin();

    FFMedianetInterarrivalJitter getInterarrivalJitterMean();

    FFMedianetLongValue getPacketLossCount();

    FFMedianetLongValue getNetworkDelay();

    FFHttpHostValue getHttpHostName();

    FFHttpHostValue getSslCommonName();

    /**
     * Duration is boxed on both the getter and the setter, so null can be stored and read back.
     */
    Long getDuration();

    void setDuration(Long duration);

    String uniqueString();

    /**
     * The boolean and the id set are separate methods, so an implementation must keep the two
     * consistent.
     */
    boolean hasExceededThresholds();

    Set<InfoElementId> getInfoElementsExceedingThresholds();

    void setInfoElementsExceedingThresholds(Set<InfoElementId> infoElementIds);

    void setFilterMatchValue(ResolvedColorMappingDefinition resolvedColorMapping);

    /**
     * This has a setter but no matching getter in this interface.
     */
    void setFlexFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager);

    void setFlowTechnologyType(FlowTechnologyType type);

    FlowTechnologyType getFlowTechnologyType();

    ResolvedColorMappingDefinition getFilterMatchValue();

}
