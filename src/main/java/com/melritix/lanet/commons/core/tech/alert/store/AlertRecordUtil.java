/*
 * Builds binary alert data records: each public static method takes a caller-supplied Template
 * plus alert values, fills a new DataRecordBuilder and returns the ImmutableByteBuffer that
 * build() produces. Every builder is paired with the same SNMP info-element map from
 * SnmpInfoElements, and each value is added under one element's id. The Java type given per field
 * varies (Byte, int, float, String, UnsignedInteger, UnsignedLong, ByteBuffer, DateTime), so an
 * edit must keep the type each element already receives. Where a direction, type string or
 * protocol is passed, it only picks which element receives the measured value. There are no fields
 * and no state across calls, so the methods can be called in any order.
 */
package com.melritix.lanet.commons.core.tech.alert.store;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;

/**
 * Only static factory methods; no instance state, so concurrent callers share nothing but the
 * element map returned by SnmpInfoElements and whatever Template they pass in. Each method
 * propagates InvalidDataException from the builder rather than catching it.
 */
public class AlertRecordUtil {

    /**
     * Device-down record with a single placeholder field and no measured values.
     */
    public static ImmutableByteBuffer createDeviceDownRecord(Template template) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // new Byte("1") parses the string into the byte value 1; it is the only value this record
        // carries.
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_DEVICE_DOWN_PLACEHOLDER.getId(), new Byte("1"));
        return recordBuilder.build();
    }

    /**
     * CPU alert: the int usage is wrapped in UnsignedInteger before being added under the
     * one-minute CPU element.
     */
    public static ImmutableByteBuffer createDeviceHighCpuRecord(Template template, int cpuUsage) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId(), new UnsignedInteger(cpuUsage));
        return recordBuilder.build();
    }

    /**
     * Memory alert: unlike the CPU record, the percentage is passed as a plain int (autoboxed to
     * Integer), not wrapped in UnsignedInteger.
     */
    public static ImmutableByteBuffer createDeviceHighMemoryRecord(Template template, int memoryUsage) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId(), memoryUsage);
        return recordBuilder.build();
    }

    /**
     * Interface-down record keyed only by ifIndex, wrapped as UnsignedInteger.
     */
    public static ImmutableByteBuffer createInterfaceDownRecord(Template template, int ifIndex) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        return recordBuilder.build();
    }

    /**
     * Interface drop-rate record: ifIndex and the float rate are always written, then the discard
     * count goes to the inbound or outbound discard element depending on direction.
     */
    public static ImmutableByteBuffer createQosInterfaceDropsRateRecord(Template template, int ifIndex, InterfaceDirection direction, float dropRate, float value) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_QOS_INTERFACE_DROP_RATE.getId(), dropRate);
        // Only INPUT selects the inbound element; OUTPUT, any other constant and null all fall to
        // the outbound branch, since == on a null reference simply yields false.
        if (direction == InterfaceDirection.INPUT) {
            // The (int) cast of a float truncates toward zero, so 12.9f becomes 12 and -0.5f
            // becomes 0; floats beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE, and
            // NaN becomes 0.
            recordBuilder.addFieldValue(SnmpInfoElements.IF_IN_DISCARDS.getId(), new UnsignedInteger((int) value));
        } else {
            recordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_DISCARDS.getId(), new UnsignedInteger((int) value));
        }
        return recordBuilder.build();
    }

    /**
     * Class-based QoS drop-rate record: writes the interface index, policy direction, the root,
     * parent, grandparent and class index pairs, and the float drop rate.
     */
    public static ImmutableByteBuffer createQosClassDropsRateRecord(Template template, int ifIndex, InterfaceDirection policyDirection, int rootPolicyIndex, int rootPolicyConfigIndex, int parentConfigIndex,
            int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx, int classConfigIndex,
            int classObjectIndex, float dropRate) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        // getUniqueId() is boxed and narrowed with byteValue(), which keeps only the low 8 bits: 3
        // stays 3, 200 becomes -56, 257 becomes 1. A null direction throws NullPointerException
        // here.
        recordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), new Integer(policyDirection.getUniqueId()).byteValue());
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        // Parameters arrive config-then-object for the parent, but the object index is added
        // first; the mapping is by element id, so each argument still lands on its own element.
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(classConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(classObjectIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropRate);
        return recordBuilder.build();
    }

    /**
     * Same fields and values as createQosClassDropsRateRecord, but rootPolicyConfigIndex sits
     * after parentParentConfIndx in the parameter list rather than after rootPolicyIndex, so
     * callers switching between the two methods must reorder their arguments.
     */
    public static ImmutableByteBuffer createQosClassDefaultDropsRateRecord(Template template, int ifIndex, InterfaceDirection policyDirection,
                                                                           int rootPolicyIndex, int parentConfigIndex,
                                                                           int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx,
                                                                           int rootPolicyConfigIndex,
                                                                           int classConfigIndex,
                                                                           int classObjectIndex,
                                                                           float dropRate) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), new Integer(policyDirection.getUniqueId()).byteValue());
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        // rootPolicyConfigIndex is written to the root config element even though it was passed
        // eighth.
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(classConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(classObjectIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropRate);
        return recordBuilder.build();
    }

    /**
     * Class-based QoS context record: the index fields match the drop-rate records, and the type
     * string decides which byte counter and which bit-rate element receive value and dropRate.
     */
    public static ImmutableByteBuffer createQosClassContextRecord(Template template, int ifIndex, InterfaceDirection interfaceDirection, int rootPolicyIndex,
                                                                  int rootPolicyConfigIndex, int parentConfigIndex,
                                                                  int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx,
                                                                  int classConfigIndex,
                                                                  int classObjectIndex,
                                                                  float dropRate, long value, String type) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        // Same low-8-bit narrowing as in the drop-rate records: a unique id of 2 is stored as byte
        // 2.
        recordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), new Integer(interfaceDirection.getUniqueId()).byteValue());
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfIndx));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(classConfigIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(classObjectIndex));
        // Switch on a String compares with equals, so matching is case-sensitive ("pre" matches
        // nothing) and a null type throws NullPointerException. An unmatched string adds no
        // counter or rate, and the record is built with the index fields alone.
        switch (type) {
            case "PRE":
                // The 32-bit cases cast the long to int, keeping only its low 32 bits: 4294967297L
                // becomes 1, and 3000000000L becomes the int -1294967296 before UnsignedInteger
                // wraps it.
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId(), new UnsignedInteger((int) value));
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE.getId(), dropRate);
                break;
            case "POST":
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE.getId(), new UnsignedInteger((int) value));
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE.getId(), dropRate);
                break;
            case "DROP":
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE.getId(), new UnsignedInteger((int) value));
                // In the DROP cases dropRate goes to the same drop bit-rate element used by the
                // drop-rate records.
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropRate);
                break;
            case "PRE64":
                // The 64-bit cases pass the whole long in UnsignedLong, so no narrowing happens;
                // they share their bit-rate elements with the matching 32-bit cases.
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(), new UnsignedLong(value));
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE.getId(), dropRate);
                break;
            case "POST64":
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(), new UnsignedLong(value));
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE.getId(), dropRate);
                break;
            case "DROP64":
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId(), new UnsignedLong(value));
                recordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropRate);
                break;
        }
        return recordBuilder.build();
    }

    /**
     * Application (NBAR) traffic record: interface index, direction, application id, rate and a
     * 64-bit byte count on the inbound or outbound element.
     */
    public static ImmutableByteBuffer createNbarRecord(Template template, int ifIndex, InterfaceDirection interfaceDirection, int appId, float dropRate, long value) throws InvalidDataException {
        // The application id is not passed as a number: a fixed 4-byte buffer is filled at offset
        // 0 with the int, using the buffer library's byte order, and that buffer is the field
        // value.
        ByteBuffer buff = new FixedByteBuffer(4);
        buff.putInt(0, appId);
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        // Here getUniqueId() is passed as a plain int, not narrowed to a byte as in the QoS
        // records. A null direction throws NullPointerException here, before the INPUT test below.
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_INTERFACE_DIRECTION.getId(), interfaceDirection.getUniqueId());
        recordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), buff);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_RATE.getId(), dropRate);
        // Only INPUT selects the inbound byte counter; every other direction uses the outbound
        // one.
        if (interfaceDirection == InterfaceDirection.INPUT) {
            recordBuilder.addFieldValue(SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES.getId(), new UnsignedLong(value));
        } else {
            recordBuilder.addFieldValue(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId(), new UnsignedLong(value));
        }
        return recordBuilder.build();
    }

    /**
     * Interface utilization record: index, the float rate under ALERT_RATE, and the full long
     * octet count as UnsignedLong on the inbound or outbound element.
     */
    public static ImmutableByteBuffer createInterfaceRecord(Template template, int ifIndex, InterfaceDirection interfaceDirection, float dropRate, long value) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_RATE.getId(), dropRate);
        // A null direction reaches this test without a prior dereference and goes to the outbound
        // branch.
        if (interfaceDirection == InterfaceDirection.INPUT) {
            recordBuilder.addFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS.getId(), new UnsignedLong(value));
        } else {
            recordBuilder.addFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS.getId(), new UnsignedLong(value));
        }
        return recordBuilder.build();
    }

    /**
     * Interface error record: the float rate shares ALERT_RATE with the utilization record, the
     * polling duration goes in as UnsignedLong, and the int error count as UnsignedInteger on the
     * inbound or outbound errors element.
     */
    public static ImmutableByteBuffer createInterfaceErrorRecord(Template template, int ifIndex, InterfaceDirection interfaceDirection, float errorRate, int value, long duration) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_RATE.getId(), errorRate);
        recordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_POLLING_DURATION.getId(), new UnsignedLong(duration));
        if (interfaceDirection == InterfaceDirection.INPUT) {
            recordBuilder.addFieldValue(SnmpInfoElements.IF_IN_ERRORS.getId(), new UnsignedInteger(value));
        } else {
            recordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_ERRORS.getId(), new UnsignedInteger(value));
        }
        return recordBuilder.build();
    }

    /**
     * IP SLA low-MOS record: test index, operation type and MOS score are all plain ints, plus the
     * target address string.
     */
    public static ImmutableByteBuffer createIpslaVoiceLowMosRecord(Template template, int testId, int mosScore, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS.getId(), mosScore);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * IP SLA high round-trip record: the latency arrives already wrapped as UnsignedInteger and is
     * added as given.
     */
    public static ImmutableByteBuffer createIpslaHighRttRecord(Template template, int testId, UnsignedInteger rttLatency, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), rttLatency);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * Voice jitter packet-loss record; TemporaryEnums resolves without an import, so it lives in
     * this package.
     */
    public static ImmutableByteBuffer createIpslaVoicejitterPacketLossRateRecord(Template template, int testId, TemporaryEnums.Direction alertDirection, UnsignedInteger voiceJitterPacketLossRate, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        // Only SD selects the SD loss element; DS, any other constant and null use the DS element.
        if(alertDirection == TemporaryEnums.Direction.SD){
            recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD.getId(),voiceJitterPacketLossRate);
        }else{
            recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS.getId(),voiceJitterPacketLossRate);
        }
        return recordBuilder.build();
    }

    /**
     * IP SLA error record: the error description string and an int sense value are written with
     * the test index, type and target address.
     */
    public static ImmutableByteBuffer createIpslaErrorRateRecord(Template template, int testId, String errorType, int testErrorRate, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION.getId(), errorType);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), testErrorRate);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * Writes the same five elements, in the same order, as createIpslaErrorRateRecord; any
     * difference between the two records comes only from the Template passed in.
     */
    public static ImmutableByteBuffer createIpslaVoiceErrorRateRecord(Template template, int testId, String errorType, int testErrorRate, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION.getId(), errorType);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), testErrorRate);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * Video one-way latency record: the UnsignedInteger value always goes to the SD average
     * element.
     */
    public static ImmutableByteBuffer createIpslaVoHighOneWayAvgLatencyRecord(Template template, int testId, UnsignedInteger videoLatency, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD.getId(), videoLatency);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * Video jitter record: the UnsignedInteger value goes to the outbound inter-arrival jitter
     * element.
     */
    public static ImmutableByteBuffer createIpslaVoIaJitterRecord(Template template, int testId, UnsignedInteger videoJitter, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        recordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT.getId(), videoJitter);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * Video packet-loss record: the direction's unique id is stored in ALERT_DIRECTION, while the
     * loss value is always added under the SD loss element whatever direction is passed.
     */
    public static ImmutableByteBuffer createIpslaVoPacketLossSdRateRecord(Template template, int testId, TemporaryEnums.Direction interfaceDirection, UnsignedInteger videoPacketLossRate, int type, String destAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), testId);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        // A null direction throws NullPointerException here, before the loss value is added.
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_DIRECTION.getId(), interfaceDirection.getUniqueId());
        recordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD.getId(), videoPacketLossRate);
        recordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        return recordBuilder.build();
    }

    /**
     * EIGRP peer record: peer state, address type and interface index go in as plain ints, and
     * hold time, smoothed RTT, retransmission timeout and queue count are wrapped as
     * UnsignedInteger; the up time is passed as a string, not a number.
     */
    public static ImmutableByteBuffer createEigrpRecord(Template template, int peerState, int addressType, String peerAddress, int peerIfIndex, int holdTime, String upTime, int smoothRtt, int retransmissionTimeOut, int packetsEnqueued) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_EIGRP_PEER_STATE.getId(), peerState);
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE.getId(), addressType);
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(), peerAddress);
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX.getId(), peerIfIndex);
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_HOLD_TIME.getId(), new UnsignedInteger(holdTime));
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_UP_TIME.getId(), upTime);
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_SMOOTH_ROUND_TRIP_TIME.getId(), new UnsignedInteger(smoothRtt));
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_RETRANSMISSION_TIME_OUT.getId(), new UnsignedInteger(retransmissionTimeOut));
        recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PACKETS_ENQUEUED.getId(), new UnsignedInteger(packetsEnqueued));
        return recordBuilder.build();
    }

    /**
     * OSPF neighbor record: the previous state is stored as the enum's getValue(), so a null
     * oldState throws NullPointerException, while the current state arrives as a raw int.
     */
    public static ImmutableByteBuffer createOspfRecord(Template template, OSPFNeighborState oldState, String neighborIpAddress, String neighborRouterId, int neighborState) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_OSPF_OLD_NEIGHBOR_STATE.getId(), oldState.getValue());
        recordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(), neighborIpAddress);
        recordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID.getId(), neighborRouterId);
        recordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId(), neighborState);
        return recordBuilder.build();
    }

    /**
     * IS-IS adjacency record: the former state comes from the enum's getValue() (null throws), the
     * hold timer and last-up time are wrapped as UnsignedInteger, and the other numeric fields go
     * in as plain ints.
     */
    public static ImmutableByteBuffer createIsisRecord(Template template, ISISNeighborState formerState, int isisAdjNbrSysType, int isisAdjState, int isisAdjHoldTimer, int isisISAdjLastUpTime, String isisISNeighSysId, int isisISAdjUsage, String isisISAdjNeighSNPAAddress, String isisIPAddress, int isisIPAddressType) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_ISIS_OLD_ADJACENCY_STATE.getId(), formerState.getValue());
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE.getId(), isisAdjNbrSysType);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_STATE.getId(), isisAdjState);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_HOLD_TIMER.getId(), new UnsignedInteger(isisAdjHoldTimer));
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME.getId(), new UnsignedInteger(isisISAdjLastUpTime));
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID.getId(), isisISNeighSysId);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_USAGE.getId(), isisISAdjUsage);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS.getId(), isisISAdjNeighSNPAAddress);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(), isisIPAddress);
        recordBuilder.addFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId(), isisIPAddressType);
        return recordBuilder.build();
    }

    /**
     * Polling-error record: the protocol's getId() and the error message string; a null protocol
     * throws NullPointerException.
     */
    public static ImmutableByteBuffer createAdjacencyPollingErrorRecord(Template template, TemporaryEnums.RoutingProtocolType routingProtocol, String errorMsg) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE.getId(), routingProtocol.getId());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_ERROR_MESSAGE.getId(), errorMsg);
        return recordBuilder.build();
    }

    /**
     * Spanning-tree topology change record carrying a single description string.
     */
    public static ImmutableByteBuffer createStpTopologyChangeRecord(Template template, String changeDescription) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_CHANGE_DESCRIPTION.getId(), changeDescription);
        return recordBuilder.build();
    }

    /**
     * MSI threshold record: all six values, including the threshold value, are stored as strings,
     * so no numeric parsing happens here.
     */
    public static ImmutableByteBuffer createMsiIpv4Record(Template template, String endpointAddress, String thresholdParameter, String thresholdType, String value, String variable, String id) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_DEVICE_ADDRESS.getId(), endpointAddress);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_PARAMETERS.getId(), thresholdParameter);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_TYPE.getId(), thresholdType);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_VALUE.getId(), value);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_VARIABLE.getId(), variable);
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_MSI_THRESHOLD_ID.getId(), id);
        return recordBuilder.build();
    }

    /**
     * Configuration timestamp record: each long is wrapped in a DateTime tagged as milliseconds,
     * so values in seconds would be read as a thousand times too early.
     */
    public static ImmutableByteBuffer createRunningConfigChangeRecord(Template template, long runningChange, long runningSaved, long startupChanged) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE.getId(), new DateTime(runningChange, DateTime.TimeUnit.MILLIS));
        recordBuilder.addFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_SAVED_DATE.getId(), new DateTime(runningSaved, DateTime.TimeUnit.MILLIS));
        recordBuilder.addFieldValue(SnmpInfoElements.DERIVED_STARTUP_LAST_CHANGED_DATE.getId(), new DateTime(startupChanged, DateTime.TimeUnit.MILLIS));
        return recordBuilder.build();
    }

    /**
     * Configuration-change record pairing the command text with the user name element.
     */
    public static ImmutableByteBuffer createConfigChangeRecord(Template template, String userName, String commands) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_COMMAND_CON.getId(), commands);
        recordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME.getId(), userName);
        return recordBuilder.build();
    }

    /**
     * Same command element as createConfigChangeRecord, but the name goes to the device user name
     * element instead.
     */
    public static ImmutableByteBuffer createMonitorOnlyCommandsRecord(Template template, String deviceUserName, String commands) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_COMMAND_CON.getId(), commands);
        recordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_USER_NAME.getId(), deviceUserName);
        return recordBuilder.build();
    }

    /**
     * Adjacency-drop record: the protocol id is always written, then the dropped neighbor address
     * goes to that protocol's own address element.
     */
    public static ImmutableByteBuffer createAdjacencyDropRecord(Template template, TemporaryEnums.RoutingProtocolType protocol, String droppedNeighborAddress) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // protocol.getId() is called before the switch, so a null protocol throws
        // NullPointerException here rather than at the switch.
        recordBuilder.addFieldValue(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE.getId(), protocol.getId());
        // Only EIGRP, ISIS and OSPF add an address; any other RoutingProtocolType constant yields
        // a record with the protocol type alone.
        switch (protocol) {
            case EIGRP:
                recordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(), droppedNeighborAddress);
                break;
            case ISIS:
                recordBuilder.addFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(), droppedNeighborAddress);
                break;
            case OSPF:
                recordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(), droppedNeighborAddress);
                break;
        }
        return recordBuilder.build();
    }

    /**
     * Application option record mapping an application id to its name; the id is taken as a ready
     * ByteBuffer, in the same form createNbarRecord builds from an int.
     */
    public static ImmutableByteBuffer createApplicationOptionRecord(Template template, String appName, ByteBuffer appId) throws InvalidDataException {
        DataRecordBuilder recordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        recordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), appId);
        recordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), appName);
        return recordBuilder.build();
    }

}
