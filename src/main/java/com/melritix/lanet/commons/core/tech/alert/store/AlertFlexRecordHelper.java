/*
 * Builds alert data records and the flow templates that describe them, so alerts can be stored
 * through the same record path as flow data. Each generate method for a fixed alert kind gets its
 * template from a static cache keyed by SnmpTemplateTypes, creating it once through
 * AlertTemplateUtil. It then encodes the values with AlertRecordUtil and interprets the bytes as a
 * DataRecord bound to the insertion path that AlertStoreSchemaManager resolves for the device or
 * exporter. The netflow helpers near the end share one rule: merge alert elements with identifier
 * elements, drop repeated ids and keep first-seen order, so that templates, builders and ordered
 * lists built from the same inputs agree.
 */
package com.melritix.lanet.commons.core.tech.alert.store;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementValueWrapper;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.routing.EIGRPNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.ISISNeighborState;
import com.melritix.lanet.commons.remote.dto.routing.OSPFNeighborState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every member is static, so the template cache is shared by all callers in the process and lives
 * as long as the class is loaded.
 */
public class AlertFlexRecordHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Template cache filled on demand. A key is added the first time its generate method runs and
     * is never replaced or removed afterwards, so later calls reuse the same Template object.
     */
    private static final Map<SnmpTemplateTypes, Template> templateMap = new HashMap<>();
    /**
     * Template id given to every cached alert template, whatever its alert kind. The templates are
     * told apart by their cache key, not by this id.
     */
    public static final int FAKE_TEMPLATE_ID = 4999;
    /**
     * Serial whose insertion path receives every record made by generateMsiRecord, whatever the
     * input values are.
     */
    public static final DeviceSerial MSI_DEVICE_SERIAL = new DeviceSerial("MSI_DEVICE");

    /**
     * Shows the pattern that each fixed-kind generator follows. It checks the cache, builds and
     * stores the template on a miss, encodes the record bytes against that template, and
     * interprets them with a record time of 0. A record time of 0 is passed here, whereas the
     * netflow and application-option builders pass System.currentTimeMillis(). On
     * InvalidDataException it logs and returns null, so callers must handle a null record.
     */
    public static DataRecord generateDeviceDownRecord(RouterMonitorModel routerModel) {
        Template template = templateMap.get(SnmpTemplateTypes.DEVICE_DOWN);
        // A null lookup means this kind has not been built yet. The template created next is
        // reused by every later call.
        if (template == null) {
            template = AlertTemplateUtil.createDeviceDownTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.DEVICE_DOWN, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createDeviceDownRecord(template);
            // The insertion path is resolved from the router's serial. The final argument is the
            // record time that the sequential builder calls dataRecordTime.
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(routerModel.getSerial()), 0);
        } catch (InvalidDataException e) {
            // The exception is swallowed after logging. The caller only sees the null return.
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Same cache-encode-interpret steps as the device-down record. Only ifIndex goes into the
     * record bytes, and the path comes from routerModel.getSerial().
     */
    public static DataRecord generateInterfaceDownRecord(RouterMonitorModel routerModel, String interfaceName, int ifIndex) {
        Template template = templateMap.get(SnmpTemplateTypes.INTERFACE_DOWN);
        if (template == null) {
            template = AlertTemplateUtil.createInterfaceDownTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.INTERFACE_DOWN, template);
        }

        try {
            // ifIndex is the only per-call value encoded. The template fixes the rest of the
            // layout.
            ImmutableByteBuffer buffer = AlertRecordUtil.createInterfaceDownRecord(template, ifIndex);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(routerModel.getSerial()), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Input and output drops use separate cache keys because the template is built for one
     * direction. Any direction other than OUTPUT, including null, selects the INPUT key.
     */
    public static DataRecord generateQosInterfaceDropsRateRecord(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection direction, float bitrate, float value) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.INTERFACE_DROPS_RATE_INPUT;
        // For example, OUTPUT selects INTERFACE_DROPS_RATE_OUTPUT, and a later OUTPUT call then
        // reuses the template built with OUTPUT.
        if (direction == InterfaceDirection.OUTPUT) {
            mapType = SnmpTemplateTypes.INTERFACE_DROPS_RATE_OUTPUT;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            template = AlertTemplateUtil.createQosInterfaceDropsRateTemplate(FAKE_TEMPLATE_ID, direction);
            templateMap.put(mapType, template);
        }

        try {
            // The direction is passed to the encoder as well, so the bytes written match the
            // direction the cached template was built for.
            ImmutableByteBuffer buffer = AlertRecordUtil.createQosInterfaceDropsRateRecord(template, ifIndex, direction, bitrate, value);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * One cache key serves every direction here. The direction is only written into the record
     * values, not into the template choice.
     */
    public static DataRecord generateQosClassDropsRateRecord(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection direction, int policyIndex,
            int policyConfigIndex, int classIndex, int classObjectIndex, float bitrate, int parentConfigIndex, int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx) {
        Template template = templateMap.get(SnmpTemplateTypes.QOS_CLASS_DROPS_RATE);
        if (template == null) {
            template = AlertTemplateUtil.createQosClassDropsRateTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.QOS_CLASS_DROPS_RATE, template);
        }

        try {
            // The encoder takes the parent and grandparent indexes before classIndex and
            // classObjectIndex, which is not the order this method declares them. Keep that order
            // if you edit the call.
            ImmutableByteBuffer buffer = AlertRecordUtil.createQosClassDropsRateRecord(template, ifIndex, direction, policyIndex, policyConfigIndex, parentConfigIndex, parentObjectIndex, parentParentObjIndx, parentParentConfIndx, classIndex, classObjectIndex, bitrate);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }

    }

    /**
     * Same argument order to the encoder as generateQosClassDropsRateRecord. Only ifIndex,
     * direction, the policy, parent and class indexes and bitrate reach the record bytes.
     */
    public static DataRecord generateQosClassDefaultDropsRateRecord(DeviceSerial deviceSerial, int ifIndex, String interfaceName, InterfaceDirection direction,
            String policyName, int policyIndex, int policyConfigIndex, String className, int classIndex, int classObjectIndex, float bitrate, String hostname,
            String ipAddress, int parentConfigIndex, int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx) {
        Template template = templateMap.get(SnmpTemplateTypes.QOS_CLASS_DEFAULT_DROPS_RATE);
        if (template == null) {
            template = AlertTemplateUtil.createQosClassDefaultDropsRateTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.QOS_CLASS_DEFAULT_DROPS_RATE, template);
        }

        try {
            // policyName, className, interfaceName, hostname and ipAddress are not passed to the
            // encoder, so they do not appear in the record.
            ImmutableByteBuffer buffer = AlertRecordUtil.createQosClassDefaultDropsRateRecord(template, ifIndex, direction, policyIndex, policyConfigIndex, parentConfigIndex, parentObjectIndex, parentParentObjIndx, parentParentConfIndx, classIndex, classObjectIndex, bitrate);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * cpuUsage is the only value encoded. The device is identified only through the insertion path
     * resolved from deviceSerial.
     */
    public static DataRecord generateHighCpuRecord(DeviceSerial deviceSerial, int cpuUsage, String hostname, String ipAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.HIGH_CPU);
        if (template == null) {
            template = AlertTemplateUtil.createDeviceHighCpuTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.HIGH_CPU, template);
        }

        try {
            // The encoder receives the template and cpuUsage. hostname and ipAddress are not part
            // of the call.
            ImmutableByteBuffer buffer = AlertRecordUtil.createDeviceHighCpuRecord(template, cpuUsage);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Mirrors generateHighCpuRecord but uses its own cache key and template, with memUsage as the
     * only encoded value.
     */
    public static DataRecord generateHighMemoryRecord(DeviceSerial deviceSerial, int memUsage, String hostname, String ipAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.HIGH_MEMORY);
        if (template == null) {
            template = AlertTemplateUtil.createDeviceHighMemoryTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.HIGH_MEMORY, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createDeviceHighMemoryRecord(template, memUsage);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The three long counters are encoded in the order runningChange, runningSaved,
     * startupChanged, matching the method's parameters.
     */
    public static DataRecord generateRunningConfigChangeRecord(DeviceSerial deviceSerial, long runningChange, long runningSaved, long startupChanged) {
        Template template = templateMap.get(SnmpTemplateTypes.RUNNING_CONFIG);
        if (template == null) {
            template = AlertTemplateUtil.createRunningConfigChangeTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.RUNNING_CONFIG, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createRunningConfigChangeRecord(template, runningChange, runningSaved, startupChanged);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Caches one template for every IP SLA high-RTT alert, whatever the operation id or type.
     */
    public static DataRecord generateIpslaHighRttRecord(DeviceSerial deviceSerial, int id, int rttLatency, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_HIGH_RTT);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaHighRttTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_HIGH_RTT, template);
        }

        try {
            // The latency int is wrapped in UnsignedInteger before encoding, so the encoder
            // receives an unsigned value object rather than a Java int.
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaHighRttRecord(template, id, new UnsignedInteger(rttLatency), type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The error type goes in as a string next to the numeric rate. Both are encoded along with the
     * operation id, type and destination address.
     */
    public static DataRecord generateIpslaErrorRateRecord(DeviceSerial deviceSerial, int id, String errorType, int errorRate, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_ERROR_RATE);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaErrorRateTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_ERROR_RATE, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaErrorRateRecord(template, id, errorType, errorRate, type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Same arguments as generateIpslaErrorRateRecord but with a separate cache key and template
     * for the voice variant.
     */
    public static DataRecord generateIpslaVoiceErrorRateRecord(DeviceSerial deviceSerial, int id, String errorType, int errorRate, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_VOICE_ERROR_RATE);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaVoiceErrorRateTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_VOICE_ERROR_RATE, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoiceErrorRateRecord(template, id, errorType, errorRate, type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The value is wrapped in UnsignedInteger before encoding, as in the high-RTT record.
     */
    public static DataRecord generateIpslaVoHighOneWayAvgLatencyRecord(DeviceSerial deviceSerial, int id, int value, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_VO_HIGH_ONE_WAY);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaVoHighOneWayAvgLatencyTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_VO_HIGH_ONE_WAY, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoHighOneWayAvgLatencyRecord(template, id, new UnsignedInteger(value), type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Same shape as the one-way latency record, with its own template and an
     * UnsignedInteger-wrapped value.
     */
    public static DataRecord generateIpslaVoIaJitterRecord(DeviceSerial deviceSerial, int id, int value, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_VO_IA_JITTER);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaVoIaJitterTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_VO_IA_JITTER, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoIaJitterRecord(template, id, new UnsignedInteger(value), type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * One cache key serves both directions. The direction is only passed to the encoder, unlike
     * generateIpslaJitterLossRecord, which keeps one template per direction.
     */
    public static DataRecord generateIpslaVoPacketLossSdRateRecord(DeviceSerial deviceSerial, int id, TemporaryEnums.Direction direction, int value, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_VO_PACKET_LOSS);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaVoPacketLossSdRateTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_VO_PACKET_LOSS, template);
        }

        try {
            // The encoder receives the direction and an UnsignedInteger-wrapped value. Only the
            // record bytes differ between SD and DS calls.
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoPacketLossSdRateRecord(template, id, direction, new UnsignedInteger(value), type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Keeps a template per direction because the template factory takes the direction as an
     * argument.
     */
    public static DataRecord generateIpslaJitterLossRecord(DeviceSerial deviceSerial, int id, TemporaryEnums.Direction alertDirection, int value, int type, String destAddress) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.IPSLA_JITTER_LOSS_SD;
        // Only DS selects the DS key. Any other direction, including null, uses the SD key.
        if (alertDirection == TemporaryEnums.Direction.DS) {
            mapType = SnmpTemplateTypes.IPSLA_JITTER_LOSS_DS;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            // The direction given on the first call for each key decides the template that later
            // calls with that key reuse.
            template = AlertTemplateUtil.createIpslaVoiceJitterPacketLossRateTemplate(FAKE_TEMPLATE_ID, alertDirection);
            templateMap.put(mapType, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoicejitterPacketLossRateRecord(template, id, alertDirection, new UnsignedInteger(value), type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * mosScore is passed as a plain int, unlike the latency and jitter values, which are wrapped
     * in UnsignedInteger.
     */
    public static DataRecord generateIpslaMosRecord(DeviceSerial deviceSerial, int id, int mosScore, int type, String destAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.IPSLA_MOS);
        if (template == null) {
            template = AlertTemplateUtil.createIpslaVoiceLowMosTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.IPSLA_MOS, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIpslaVoiceLowMosRecord(template, id, mosScore, type, destAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Encodes one EIGRP neighbor snapshot with state, peer address, timers and queue counts. It
     * shares a single cached template for all neighbors.
     */
    public static DataRecord generateEigrpRecord(DeviceSerial deviceSerial, EIGRPNeighborState state, int addressType, String peerAddress, int peerIfIndex, int holdTime, String upTime, int smoothRtt,
            int retransmissionTimeOut, int packetsEnqueued) {
        Template template = templateMap.get(SnmpTemplateTypes.EIGRP);
        if (template == null) {
            template = AlertTemplateUtil.createEigrpTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.EIGRP, template);
        }

        try {
            // The neighbor state is encoded through state.getValue(), so a null state fails with
            // NullPointerException before any record is built.
            ImmutableByteBuffer buffer = AlertRecordUtil.createEigrpRecord(template, state.getValue(), addressType, peerAddress, peerIfIndex, holdTime, upTime, smoothRtt, retransmissionTimeOut, packetsEnqueued);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Picks the cache key from the protocol because each protocol gets its own drop template built
     * by createAdjacencyDropTemplate.
     */
    public static DataRecord generateAdjacencyDropRecord(DeviceSerial deviceSerial, TemporaryEnums.RoutingProtocolType protocol, String droppedNeighborAddress) {
        SnmpTemplateTypes type = SnmpTemplateTypes.EIGRP_DROPPED;
        // Switching on a null protocol throws NullPointerException. EIGRP keeps the preset
        // EIGRP_DROPPED key.
        switch (protocol) {
        case EIGRP:
            break;

        case ISIS:
            type = SnmpTemplateTypes.ISIS_DROPPED;
            break;

        case OSPF:
            type = SnmpTemplateTypes.OSPF_DROPPED;
            break;

        // Any protocol constant other than EIGRP, ISIS or OSPF is rejected before the cache or the
        // encoder is touched.
        default:
            throw new IllegalArgumentException("Unknown type: " + protocol);
        }

        Template template = templateMap.get(type);
        if (template == null) {
            // The protocol is passed to both the template factory and the encoder, so the template
            // layout and the record bytes follow the same protocol.
            template = AlertTemplateUtil.createAdjacencyDropTemplate(FAKE_TEMPLATE_ID, protocol);
            templateMap.put(type, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createAdjacencyDropRecord(template, protocol, droppedNeighborAddress);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Forwards every IS-IS adjacency value to the encoder in the order declared here. The former
     * state is passed as the enum object, not through getValue().
     */
    public static DataRecord generateIsisRecord(DeviceSerial deviceSerial, ISISNeighborState formerState, int isisAdjNbrSysType, int isisAdjState, int isisAdjHoldTimer,
            int isisISAdjLastUpTime, String isisISNeighSysId, int isisISAdjUsage, String isisISAdjNeighSNPAAddress, String isisIPAddress, int isisIPAddressType) {
        Template template = templateMap.get(SnmpTemplateTypes.ISIS);
        if (template == null) {
            template = AlertTemplateUtil.createIsisTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.ISIS, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createIsisRecord(template, formerState, isisAdjNbrSysType, isisAdjState, isisAdjHoldTimer, isisISAdjLastUpTime, isisISNeighSysId,
                    isisISAdjUsage, isisISAdjNeighSNPAAddress, isisIPAddress, isisIPAddressType);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The previous state is passed as the enum object, while the current neighbor state arrives as
     * an int.
     */
    public static DataRecord generateOspfRecord(DeviceSerial deviceSerial, OSPFNeighborState oldState, String neighborIpAddress, String neighborRouterId, int neighborState) {
        Template template = templateMap.get(SnmpTemplateTypes.OSPF);
        if (template == null) {
            template = AlertTemplateUtil.createOspfTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.OSPF, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createOspfRecord(template, oldState, neighborIpAddress, neighborRouterId, neighborState);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Only the protocol and error message are encoded. hostname and ipAddress do not reach the
     * record.
     */
    public static DataRecord generateAdjacencyPollingErrorRecord(DeviceSerial deviceSerial, TemporaryEnums.RoutingProtocolType routingProtocol, String errorMessage, String hostname, String ipAddress) {
        Template template = templateMap.get(SnmpTemplateTypes.ADJACENCY_POLLING_ERROR);
        if (template == null) {
            template = AlertTemplateUtil.createAdjacencyPollingErrorTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.ADJACENCY_POLLING_ERROR, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createAdjacencyPollingErrorRecord(template, routingProtocol, errorMessage);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * A single free-text description is the only encoded value of a spanning-tree topology-change
     * alert.
     */
    public static DataRecord generateStpRecord(DeviceSerial deviceSerial, String description) {
        Template template = templateMap.get(SnmpTemplateTypes.STP);
        if (template == null) {
            template = AlertTemplateUtil.createStpTopologyChangeTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.STP, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createStpTopologyChangeRecord(template, description);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Interface rate alerts keep one template per direction. Any direction other than OUTPUT uses
     * the INPUT key.
     */
    public static DataRecord generateInterfaceRecord(DeviceSerial deviceSerial, String hostname, String ipAddress, int ifIndex, String interfaceName, InterfaceDirection dir,
            float rate, long value) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.INTERFACE_INPUT;
        if (dir == InterfaceDirection.OUTPUT) {
            mapType = SnmpTemplateTypes.INTERFACE_OUTPUT;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            template = AlertTemplateUtil.createInterfaceTemplate(FAKE_TEMPLATE_ID, dir);
            templateMap.put(mapType, template);
        }

        try {
            // rate is a float and value a long. The encoder also receives the direction, matching
            // the template chosen above.
            ImmutableByteBuffer buffer = AlertRecordUtil.createInterfaceRecord(template, ifIndex, dir, rate, value);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }
    
    /**
     * Interface error alerts also keep one template per direction. Here the value is an int and
     * the duration a long.
     */
    public static DataRecord generateInterfaceErrorRecord(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection dir,
            float rate, int value, long duration) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.INTERFACE_ERROR_INPUT;
        if (dir == InterfaceDirection.OUTPUT) {
            mapType = SnmpTemplateTypes.INTERFACE_ERROR_OUTPUT;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            template = AlertTemplateUtil.createInterfaceErrorTemplate(FAKE_TEMPLATE_ID, dir);
            templateMap.put(mapType, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createInterfaceErrorRecord(template, ifIndex, dir, rate, value, duration);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * NBAR alerts keep input and output templates apart. appId, bitrate and the long value are
     * encoded with the interface index.
     */
    public static DataRecord generateNbarRecord(DeviceSerial deviceSerial, String hostname, String ipAddress, int ifIndex, String interfaceName, InterfaceDirection dir, int appId,
            float bitrate, long value) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.NBAR_INPUT;
        if (dir == InterfaceDirection.OUTPUT) {
            mapType = SnmpTemplateTypes.NBAR_OUTPUT;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            template = AlertTemplateUtil.createNbarTemplate(FAKE_TEMPLATE_ID, dir);
            templateMap.put(mapType, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createNbarRecord(template, ifIndex, dir, appId, bitrate, value);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The type string decides both the cache key and the template layout. The same string is also
     * passed to the encoder, so the bytes match the counter variant.
     */
    public static DataRecord generateQosClassContextRecord(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection interfaceDirection, int rootPolicyIndex, int rootPolicyConfigIndex,
            int classConfigIndex, int classObjectIndex, float bitrate, long value, String type, int parentConfigIndex, int parentObjectIndex, int parentParentObjIndx, int parentParentConfIndx) {
        SnmpTemplateTypes mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_PRE;
        // A null type string throws NullPointerException at this switch. For example, "POST64"
        // selects QOS_CLASS_CONTEXT_POST64.
        switch (type) {
        case "PRE":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_PRE;
            break;

        case "POST":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_POST;
            break;

        case "DROP":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_DROP;
            break;

        case "PRE64":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_PRE64;
            break;

        case "POST64":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_POST64;
            break;

        case "DROP64":
            mapType = SnmpTemplateTypes.QOS_CLASS_CONTEXT_DROP64;
            break;

        // Any string not listed keeps the QOS_CLASS_CONTEXT_PRE key chosen before the switch.
        default:
            break;
        }

        Template template = templateMap.get(mapType);
        if (template == null) {
            // The template is built from the raw type string, not from the cache key.
            template = AlertTemplateUtil.createQosClassContextTemplate(FAKE_TEMPLATE_ID, type);
            templateMap.put(mapType, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createQosClassContextRecord(template, ifIndex, interfaceDirection, rootPolicyIndex, rootPolicyConfigIndex, parentConfigIndex,
                    parentObjectIndex, parentParentObjIndx, parentParentConfIndx, classConfigIndex, classObjectIndex, bitrate, value, type);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * All MSI records go to the insertion path of MSI_DEVICE_SERIAL, so nothing in the arguments
     * chooses where they are stored.
     */
    public static DataRecord generateMsiRecord(AlertDirection direction, String id, String ipAddress, String type, String variable, String parameters, String value) {
        Template template = templateMap.get(SnmpTemplateTypes.MSI);
        if (template == null) {
            template = AlertTemplateUtil.createMsiIpv4Template(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.MSI, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createMsiIpv4Record(template, ipAddress, parameters, type, value, variable, id);
            // The encoder takes its strings in the order ipAddress, parameters, type, value,
            // variable, id, which differs from this method's parameter order.
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(MSI_DEVICE_SERIAL), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * The username and change text are encoded. The storage path comes from
     * deviceId.getDeviceSerial().
     */
    public static DataRecord generateConfigChangeRecord(DeviceId deviceId, String username, String ipAddress, String change) {
        Template template = templateMap.get(SnmpTemplateTypes.CONFIG_CHANGED);
        if (template == null) {
            template = AlertTemplateUtil.createConfigChangeTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.CONFIG_CHANGED, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createConfigChangeRecord(template, username, change);
            // The path comes from the device id's serial rather than from a serial passed in
            // directly.
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceId.getDeviceSerial()), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device configuration change alert record for alert", e);
            return null;
        }
    }

    /**
     * Encodes the device username and the command text. The path comes from
     * deviceId.getDeviceSerial().
     */
    public static DataRecord generateMonitorOnlyCommandsRecord(DeviceId deviceId, String deviceUsername, String commands) {
        Template template = templateMap.get(SnmpTemplateTypes.MONITOR_ONLY_COMMANDS);
        if (template == null) {
            template = AlertTemplateUtil.createMonitorOnlyCommandsTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.MONITOR_ONLY_COMMANDS, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createMonitorOnlyCommandsRecord(template, deviceUsername, commands);
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceId.getDeviceSerial()), 0);
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create monitor only commands sent alert record for alert", e);
            return null;
        }
    }
    
    /**
     * Unlike the alert generators, this one resolves the insertion path from an exporter id and
     * stamps the record with the current time.
     */
    public static DataRecord generateApplicationOptionRecord(ExporterId exporterId, String appName, ByteBuffer appId) {
        Template template = templateMap.get(SnmpTemplateTypes.APPLICATION_OPTION);
        if (template == null) {
            template = AlertTemplateUtil.createAppliationOptionTemplate(FAKE_TEMPLATE_ID);
            templateMap.put(SnmpTemplateTypes.APPLICATION_OPTION, template);
        }

        try {
            ImmutableByteBuffer buffer = AlertRecordUtil.createApplicationOptionRecord(template, appName, appId);
            // Uses the ExporterId form of resolveInsertionPath and System.currentTimeMillis() as
            // the record time instead of 0.
            return DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(exporterId), System.currentTimeMillis());
        } catch (InvalidDataException e) {
            LOGGER.error("Unable to create device down alert record for alert", e);
            return null;
        }
    }

    /**
     * Generates an ordered netflow DataRecord using the input netflow record.
     * @param alertElements Base alert elements for the netflow record
     * @param identifierInfoElements Additional Identifier InfoElements, must already be read from the DataRecord
     */
    public static DataRecord generateNetflowDataRecord(Template template, DeviceSerial deviceSerial, FlowVersion flowVersion, DataRecord dr, List<InfoElementValueWrapper> alertElements, List<InfoElementValueWrapper> identifierInfoElements) throws InvalidDataException {
        //Constructing the data record
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap()); // To store the FLOW record field values

        // Fills the builder using the same de-duplication and options cut-off as
        // createNetflowTemplate. A template made by that method from the same lists and record
        // therefore covers exactly the ids added here.
        appendAlertFields(dataRecordBuilder, alertElements, identifierInfoElements, flowVersion, dr);
        ImmutableByteBuffer buffer = dataRecordBuilder.build();

        // The record time is the wall clock at build time, not a time taken from the source record
        // dr.
        DataRecord result = DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(deviceSerial), System.currentTimeMillis());

        return result;
    }
    
    /**
     * Convenience overload that stamps the record with the current time.
     */
    public static DataRecord generateNetflowDataRecordSequential(DataRecordBuilder drb, List<InfoElementValueWrapper> orderedInfoElements, ExporterId exporterId) throws InvalidDataException {
        return generateNetflowDataRecordSequential(drb, orderedInfoElements, exporterId, System.currentTimeMillis());
    }
    
    /**
     * Reuses a builder from createSequentialDataRecordBuilder. The values must follow that
     * builder's template order, as in the second list returned by
     * createOrderedInfoElementValueWrapperList.
     */
    public static DataRecord generateNetflowDataRecordSequential(DataRecordBuilder drb, List<InfoElementValueWrapper> orderedInfoElements, ExporterId exporterId, long dataRecordTime) throws InvalidDataException {
        // Clearing first drops values from any earlier record, so one builder can be reused for a
        // sequence of records.
        drb.clear();
        
        InfoElement<?> infoElement = null;
        Object value = null;
        
        for (InfoElementValueWrapper infoElementWrapper : orderedInfoElements) {
            infoElement = infoElementWrapper.getInfoElement();
            value = infoElementWrapper.getValue();
            
            // No de-duplication happens here. A list with a repeated id passes both values to the
            // builder, so the list should already be free of repeats.
            drb.addFieldValue(infoElement.getId(), value);
        }
        
        // The template is taken from the builder itself, so the interpreted record uses the layout
        // the builder was created with.
        Template template = drb.getTemplate();
        ImmutableByteBuffer buffer = drb.build();

        DataRecord result = DataRecord.interpret(template, buffer, AlertStoreSchemaManager.resolveInsertionPath(exporterId), dataRecordTime);

        return result;
    }
    
    /**
     * Appends the alert fields, then the identifier fields (none for options records), skipping any InfoElement id already added
     */
    private static void appendAlertFields(DataRecordBuilder dataRecordBuilder, List<InfoElementValueWrapper> infoElements, List<InfoElementValueWrapper> identifierInfoElements, FlowVersion flowVersion, DataRecord dr) throws InvalidDataException {
        // Tracks ids across both loops. An identifier element whose id already came from the alert
        // list is skipped. For example, alert ids [A, B, A] and identifier ids [B, C] add A, B, C
        // in that order.
        Set<InfoElementId> usedIds = new HashSet<>();
        Iterator<InfoElementValueWrapper> iterator = infoElements.iterator();
        
        InfoElement<?> infoElement = null;
        Object value = null;
        
        while (iterator.hasNext()) {
            InfoElementValueWrapper next = iterator.next();
            infoElement = next.getInfoElement();
            value = next.getValue();
            
            // Set.add returns false for an id already seen, so only the first value for each id is
            // written.
            if (usedIds.add(infoElement.getId())) {
                dataRecordBuilder.addFieldValue(infoElement.getId(), value);
            }
        }
        
        // Options templates contain only alert fields, matching createNetflowTemplate.
        if (dr.isOptionsRecord()) {
            return;
        }

        for (InfoElementValueWrapper infoElementWrapper : identifierInfoElements) {
            infoElement = infoElementWrapper.getInfoElement();
            value = infoElementWrapper.getValue();
            
            if (usedIds.add(infoElement.getId())) {
                dataRecordBuilder.addFieldValue(infoElement.getId(), value);
            }
        }
    }
    
    /**
     * Creates a netflow Template for the alert generation
     * String and ByteBuffer fields are added without a fixed length; identifier fields are left out for options records
     */
    public static Template createNetflowTemplate(int templateId, List<InfoElementValueWrapper> infoElements, List<InfoElementValueWrapper> identifierInfoElements, DataRecord dr) {
        // Field order is alert elements first, then identifiers, with each id kept at its first
        // occurrence. This matches appendAlertFields and createOrderedInfoElementValueWrapperList.
        Set<InfoElementId> usedIds = new HashSet<>();
        
        boolean isOptionsRecord = dr.isOptionsRecord();
        // Every template built here is IPFIX whatever the source record's version. The options
        // flag is copied from dr.
        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId, isOptionsRecord);
        Iterator<InfoElementValueWrapper> iterator = infoElements.iterator();
        
        InfoElement<?> infoElement = null;
        
        while (iterator.hasNext()) {
            InfoElementValueWrapper next = iterator.next();
            infoElement = next.getInfoElement();
            if (usedIds.add(infoElement.getId())) {
                // Fixed-type elements get their maximum length from the field data type. String
                // and ByteBuffer elements get a null length.
                if (!infoElement.getFieldDataType().getDataType().equals(String.class) && !infoElement.getFieldDataType().getDataType().equals(ByteBuffer.class)) {
                    builder.addField(infoElement.getId(), infoElement.getFieldDataType().getMaxLength());
                } else {
                    builder.addField(infoElement.getId(), null);
                }
            }
        }

        // Options templates end after the alert fields, matching the early return in
        // appendAlertFields.
        if (isOptionsRecord) {
            return builder.build();
        }

        for (InfoElementValueWrapper infoElementWrapper : identifierInfoElements) {
            infoElement = infoElementWrapper.getInfoElement();
            if (usedIds.add(infoElement.getId())) {
                if (!infoElement.getFieldDataType().getDataType().equals(String.class) && !infoElement.getFieldDataType().getDataType().equals(ByteBuffer.class)) {
                    builder.addField(infoElement.getId(), infoElement.getFieldDataType().getMaxLength());
                } else {
                    builder.addField(infoElement.getId(), null);
                }
            }
        }
        return builder.build();
    }

    /**
     * Creates an ordered list of InfoElements and their ids without duplicates
     * Identifier InfoElements are left out for options records
     */
    public static Pair<List<InfoElementId>, List<InfoElementValueWrapper>> createOrderedInfoElementValueWrapperList(List<InfoElementValueWrapper> infoElements, List<InfoElementValueWrapper> identifierInfoElements, boolean isOptionsRecord) {
        // Builds two parallel lists in step. Index i of the id list is the id of the wrapper at
        // index i, both in first-seen order.
        Set<InfoElementId> usedIds = new HashSet<>();
        List<InfoElementId> orderedInfoElementIds = new ArrayList<>();
        List<InfoElementValueWrapper> orderedInfoElements = new ArrayList<>();
        Iterator<InfoElementValueWrapper> iterator = infoElements.iterator();
        
        InfoElement<?> infoElement = null;
        
        while (iterator.hasNext()) {
            InfoElementValueWrapper next = iterator.next();
            infoElement = next.getInfoElement();
            if (usedIds.add(infoElement.getId())) {
                orderedInfoElementIds.add(infoElement.getId());
                orderedInfoElements.add(next);
            }
        }
        
        // For options records the identifier list is ignored entirely, even where it holds ids not
        // seen among the alert elements.
        if (isOptionsRecord) {
            return ImmutablePair.makePair(orderedInfoElementIds, orderedInfoElements);
        }

        for (InfoElementValueWrapper infoElementWrapper : identifierInfoElements) {
            infoElement = infoElementWrapper.getInfoElement();
            if (usedIds.add(infoElement.getId())) {
                orderedInfoElementIds.add(infoElement.getId());
                orderedInfoElements.add(infoElementWrapper);
            }
        }
        
        return ImmutablePair.makePair(orderedInfoElementIds, orderedInfoElements);
    }
    
    /**
     * Creates a netflow DataRecordBuilder for generating DataRecords
     * @param orderedList InfoElements in the order of the template fields
     */
    public static DataRecordBuilder createSequentialDataRecordBuilder(int templateId, List<InfoElementValueWrapper> orderedList, boolean isOptionsRecord) {
        // Expects the list to be in final field order. Repeated ids are skipped when building the
        // template, and the lengths follow the same String and ByteBuffer rule as
        // createNetflowTemplate.
        Set<InfoElementId> usedIds = new HashSet<>();
        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId, isOptionsRecord);
        
        InfoElement<?> infoElement = null;
        
        for (InfoElementValueWrapper next : orderedList) {
            infoElement = next.getInfoElement();
            if (usedIds.add(infoElement.getId())) {
                if (!infoElement.getFieldDataType().getDataType().equals(String.class) && !infoElement.getFieldDataType().getDataType().equals(ByteBuffer.class)) {
                    builder.addField(infoElement.getId(), infoElement.getFieldDataType().getMaxLength());
                } else {
                    builder.addField(infoElement.getId(), null);
                }
            }
        }

        Template template = builder.build();
        // The builder's element map comes from SnmpInfoElements.getInfoElementMap(template),
        // rather than the unfiltered map used by generateNetflowDataRecord.
        DataRecordBuilder drb = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template), true);
        
        return drb;
    }
    
    /**
     * Fetches the list of Identifier InfoElements specified in the DataRecord
     * The list of InfoElements can then be passed to readIdentifierInfoElements() which will return a list of InfoElementValueWrapper
     */
    public static void getIdentifierInfoElements(DataRecord dr, List<InfoElement<?>> identifierInfoElementsToRead, FlowVersion flowVersion) throws InvalidDataException {
        // Appends to the caller's list without clearing it, so calling twice with the same list
        // adds each identifier twice.
        for (InfoElementId nextNde : dr.getInfoElementIds()) {
            // Each field id of the record is first translated to its IPFIX id, because the element
            // map is looked up by IPFIX ids.
            InfoElementId nextIpFixInfoElement = SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, nextNde);
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(nextIpFixInfoElement);
            
            // Ids with no known IPFIX element, and elements whose semantics are not IDENTIFIER,
            // are skipped without error.
            if (infoElement == null || infoElement.getSemantics() != InfoElementSemantics.IDENTIFIER) {
                continue;
            }
            
            identifierInfoElementsToRead.add(infoElement);
        }
    }
    
    /**
     * Reads the given Identifier InfoElements from a DataRecord and adds their values to identifierInfoElementValues
     */
    public static void readIdentifierInfoElements(DataRecord dr, List<InfoElement<?>> infoElementsToRead, List<InfoElementValueWrapper> identifierInfoElementValues, FlowVersion flowVersion) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        // Appends one wrapper per element to read, in list order, so the output list grows by
        // exactly infoElementsToRead.size() on success.
        Iterator<InfoElement<?>> iterator = infoElementsToRead.iterator();
        InfoElement<?> infoElement = null;
        
        while (iterator.hasNext()) {
            infoElement = iterator.next();
            
            // The element is translated to the given flow version before reading, because the
            // record stores fields under that version's ids. A missing field raises this package's
            // NoSuchFieldException, which is written fully qualified to tell it apart from
            // java.lang.NoSuchFieldException.
            Object value = dr.readFieldValue(SnmpInfoElements.getInfoElement(flowVersion, infoElement));

            identifierInfoElementValues.add(new InfoElementValueWrapper(infoElement, value));
        }
    }
    
    /**
     * Cache keys for the template map. Direction- and variant-specific alerts have one constant
     * per template layout, so layouts built for different directions or counters are never cached
     * under the same key.
     */
    private enum SnmpTemplateTypes {
        DEVICE_DOWN, INTERFACE_DOWN, INTERFACE_DROPS_RATE_INPUT, INTERFACE_DROPS_RATE_OUTPUT,
        QOS_CLASS_DROPS_RATE, QOS_CLASS_DEFAULT_DROPS_RATE,
        HIGH_CPU, HIGH_MEMORY, RUNNING_CONFIG,
        IPSLA_HIGH_RTT, IPSLA_ERROR_RATE, IPSLA_VOICE_ERROR_RATE, IPSLA_VO_HIGH_ONE_WAY,
        IPSLA_VO_IA_JITTER, IPSLA_VO_PACKET_LOSS, IPSLA_JITTER_LOSS_SD, IPSLA_JITTER_LOSS_DS, IPSLA_MOS,
        EIGRP, ISIS, OSPF, EIGRP_DROPPED, ISIS_DROPPED, OSPF_DROPPED, ADJACENCY_POLLING_ERROR,
        STP,
        INTERFACE_INPUT, INTERFACE_OUTPUT,
        NBAR_INPUT, NBAR_OUTPUT,
        QOS_CLASS_CONTEXT_PRE, QOS_CLASS_CONTEXT_POST, QOS_CLASS_CONTEXT_DROP,
        MSI,
        CONFIG_CHANGED,
        MONITOR_ONLY_COMMANDS,
        APPLICATION_OPTION,
        QOS_CLASS_CONTEXT_PRE64, QOS_CLASS_CONTEXT_POST64, QOS_CLASS_CONTEXT_DROP64,
        INTERFACE_ERROR_INPUT, INTERFACE_ERROR_OUTPUT
    }
}
