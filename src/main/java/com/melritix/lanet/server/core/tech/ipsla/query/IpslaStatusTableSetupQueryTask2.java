package com.melritix.lanet.server.core.tech.ipsla.query;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaIcmpJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.server.core.tech.basic.LatestDataRecordQueryUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A task used to obtain all the IP SLA data that is needed to populate the internal table that keeps track
 * of the various IP SLA test parameters in the health dashboard status page.
 */
public class IpslaStatusTableSetupQueryTask2 implements Callable<IpslaDeviceDto> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Used only to format the query range for the debug log.
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final DeviceSerial deviceSerial;
    private final String deviceName;
    private final IpSla.Type ipslaType;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final ConfigModel configModel;

    /**
     * Creates an instance of <code>IpslaStatusTableSetupQueryTask2</code>.
     *
     * @param deviceSerial   the device serial number of the device in the global network visibility.
     * @param deviceName     the name of the device.
     * @param configManager  the configuration manager.
     * @param snmpStore      the SNMP store.
     * @param configModel    the network visibility backing configuration model.
     */
    public IpslaStatusTableSetupQueryTask2(
            DeviceSerial deviceSerial,
            String deviceName,
            SdfConfigManager configManager,
            FlowStore snmpStore,
            ConfigModel configModel) {
        // A null type means every test type is processed.
        this(deviceSerial, deviceName, null, configManager, snmpStore, configModel);
    }

    /**
     * Creates an instance of <code>IpslaStatusTableSetupQueryTask2</code>.
     *
     * @param deviceSerial   the device serial number of the device in the global network visibility.
     * @param deviceName     the name of the device.
     * @param ipslaType      the IP SLA test type to process. Or <code>null</code> to process all types.
     * @param configManager  the configuration manager.
     * @param snmpStore      the SNMP store.
     * @param configModel    the network visibility backing configuration model.
     */
    public IpslaStatusTableSetupQueryTask2(
            DeviceSerial deviceSerial,
            String deviceName,
            IpSla.Type ipslaType,
            SdfConfigManager configManager,
            FlowStore snmpStore,
            ConfigModel configModel) {
        // deviceSerial, deviceName, configManager and snmpStore are required. ipslaType and
        // configModel may be null, and a null configModel turns off the schedule, group and source
        // lookups.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpStore);

        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.ipslaType = ipslaType;
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.configModel = configModel;
    }

    /**
     * Retrieves a map of all the IP SLA information for ID uniqueness and tag determination.
     *
     * @param devices         the list of devices in the sub-network to query.
     * @param queryTimeRange  the query time range.
     * @return  a map mapping the ID string to the IP SLA information for ID uniqueness and tag determination.
     */
    private Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> getIdToIpslaInfoPairMap(
            List<DeviceSerial> devices,
            LongRange queryTimeRange
    ) {
        Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap = new HashMap<>();
        // Options are read only at the end of the query range, not across the whole range.
        try (
                ResourceIterator<DataRecord> deviceIpslaOptionsIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore,
                        devices,
                        queryTimeRange.getEnd())) {
            while (deviceIpslaOptionsIterator.hasNext()) {
                DataRecord optionsRecord = deviceIpslaOptionsIterator.next();

                Integer typeIndex = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
                IpSla.Type type = IpSlaConstants.getTypeByInt(typeIndex);
                Integer id = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
                String idString = id.toString();

                // The tag defaults to an empty string when the field is absent. Surrounding
                // whitespace is trimmed, so "  core  " becomes "core".
                String tag = "";
                if (optionsRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG.getId())) {
                    tag = optionsRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG);
                    tag = tag.trim();
                }

                IpslaInfoPair ipslaInfoPair = new IpslaInfoPair(idString, type, tag);
                ImmutablePair<String, IpSla.Type> key = ImmutablePair.makePair(idString, type);
                // The key combines index and type, so the same index reported under two types
                // keeps two entries. When a key repeats, the last record read wins.
                idToIpslaInfoPairMap.put(key, ipslaInfoPair);
            }
        } catch (InvalidDataException | NoSuchFieldException e) {
            // An exception on any record ends the loop, because the catch sits outside it. The
            // entries collected so far are still returned, so tests not yet read fall back to an
            // empty tag.
            LOGGER.error("", e);
        }
        return idToIpslaInfoPairMap;
    }

    /**
     * This method will extract the IP SLA test's tag using the supplied ID string and type.
     *
     * @param idString the ID string.
     * @param type the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return the test's tag; or an empty string if it does not have one.
     */
    private String getTag(
            String idString,
            IpSla.Type type,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) {
        ImmutablePair<String, IpSla.Type> key = ImmutablePair.makePair(idString, type);
        IpslaInfoPair ipslaInfoPair = idToIpslaInfoPairMap.get(key);
        // Returns an empty string, never null, for a test with no options entry, so tags set from
        // here are never null.
        return ipslaInfoPair != null ? ipslaInfoPair.getTag() : "";
    }

    /**
     * This method will determine if the given test is scheduled.
     *
     * @param testDto  the data transfer object holding the data that will be sent to the client.
     */
    private void setScheduled(IpslaTestDto testDto) {
        // Without a config model, the scheduled and active flags are left exactly as they were.
        if (configModel != null) {
            String ipslaId = testDto.getId();
            testDto.setIsScheduled(false);
            
            // A test counts as scheduled only when it reports zero attempts and has either its own
            // schedule or a group schedule that is running. The attempts value is compared as a
            // float, so 0.0 matches. A null attempts value leaves the test unscheduled.
            if (testDto.getAttempts() != null && testDto.getAttempts().floatValue() == 0) {
                if (configModel.hasIpSlaSchedule(ipslaId)) {
                    testDto.setIsScheduled(true);
                } else if (configModel.hasIpSlaGroupScheduleWithIpsla(ipslaId)) {
                    IpSlaGroupSchedule groupSchedule = configModel.getIpSlaGroupScheduleWithIpSla(ipslaId);
                    if (groupSchedule.isRunning()) {
                        testDto.setIsScheduled(true);
                    }
                }
            }

            // An operational test is always active and never scheduled, whatever the checks above
            // found. Any other status, including null, marks it inactive.
            if (testDto.getOpertationalStatus() != null && testDto.getOpertationalStatus()) {
                testDto.setActive(true);
                testDto.setIsScheduled(false);
            } else {
                testDto.setActive(false);
            }
        }
    }

    /**
     * This method will determine if the given test belongs to a group.
     *
     * @param testDto  the data transfer object holding the data that will be sent to the client.
     */
    private void setGroupId(IpslaTestDto testDto) {
        if (configModel != null) {
            String idString = testDto.getId();

            // The group ID is set only when the test belongs to a group schedule. Otherwise it
            // keeps the value the DTO was constructed with.
            if (configModel.hasIpSlaGroupScheduleWithIpsla(idString)) {
                IpSlaGroupSchedule groupSchedule = configModel.getIpSlaGroupScheduleWithIpSla(idString);
                testDto.setGroupId(groupSchedule.getId());
            }
        }
    }
    
    /**
     * This method will fetch and set the test source address into the test DTO.
     *
     * @param testDto the data transfer object (DTO) holding the data that will be sent to the client.
     */
    private void setSourceAddress(IpslaTestDto testDto) {
        if (configModel != null) {
            String idString = testDto.getId();
            // The source address comes from configuration, not from the record. It stays unset
            // when there is no config model or no matching IpSla.
            if (configModel.hasIpSla(idString)) {
                IpSla ipSla = configModel.getIpSla(idString);
                String sourceAddressString = ipSla.getSourceAddress();
                testDto.setSourceOrUrl(sourceAddressString);
            }
        }
    }    

    /**
     * This method computes the test's rate and returns the result. The rate is equal to the value divided by the
     * number of attempts.
     *
     * @param value  examples: average RTT, average jitter, etc.
     * @param denominator the number of attempts
     * @return the computed rate
     */
    private Float getRate(Number value, Number denominator) {
        // Returns 0 instead of dividing when the count is null or zero, so a test with no samples
        // shows 0 rather than NaN or Infinity. For example, a sum of 1500 over 3 attempts gives
        // 500.0. value must be non-null whenever the denominator is non-zero.
        if (denominator == null || denominator.floatValue() == 0) {
            return 0.0f;
        }
        return value.floatValue() / denominator.floatValue();
    }

    /**
     * This method computes the test's latency and returns the result. The latency is equal to the ONE-WAY SUM FOR
     * DIRECTION value divided by the number of attempts.
     *
     * @param value  the ONE-WAY {@code SUM FOR ONE DIRECTION}
     * @param denominator the test's number of attempts
     * @return the computed latency
     */
    private Float getLatency(Number value, Number denominator) {
        // Identical to getRate. For example, a one-way sum of 120 ms over 4 samples gives 30.0 ms,
        // and a count of 0 gives 0.
        return getRate(value, denominator);
    }

    /**
     * This method computes the test's jitter and returns the result. The jitter is equal to the {@code AVG JITTER}
     * divided by the number of attempts.
     *
     * @param value the {@code AVG JITTER}
     * @param denominator the test's number of attempts
     * @return the computed jitter
     */
    private Float getJitter(Number value, Number denominator) {
        // Identical to getRate. For example, 90 over 3 gives 30.0.
        return getRate(value, denominator);
    }    

    /**
     * This method will populate the IPSLA test DTO attributes based on the specified data records for the latest
     * data fields that are common for all IPSLA test types.
     *
     * @param dataRecord the data record holding the latest data for the test.
     * @param testDto   the data transfer object that holds the IP SLA test's information.
     */
    private void populateCommonLatestTestAttributes(DataRecord dataRecord, IpslaTestDto testDto) throws InvalidDataException, NoSuchFieldException {
        // The following statement is just a test to determine if a record has latest records, it is not the
        // definitive test, but rather, just an optimized test to determine if latest records are worth processing.
        if (dataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId())) {
            Integer operationalState = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE);
            // Only state 6 counts as operational. Every other value makes the test inactive for
            // this record.
            boolean isOperational = operationalState == 6;
            testDto.setOpertationalStatus(isOperational);
            // Here the active flag simply mirrors the operational state, replacing the value
            // setScheduled set at creation.
            boolean isActive = isOperational;
            testDto.setActive(isActive);

            String idString = testDto.getId();
            String targetAddress = IpslaDataRecordHealthItemParser.extractDestinationAddress(dataRecord);
            testDto.setDestinationOrUrl(targetAddress);

            // This data object obviously has IpslaHealthItems...
            Integer attempts = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS);
            // Attempts is read whenever the operational state is present. The two fields are
            // expected to arrive together.
            testDto.setAttempts(attempts.floatValue());


            // The error code is read only for active tests, so an inactive test keeps its previous
            // error value. A null sense value maps to IpslaErrorCode.None.
            if (testDto.isActive()) {
                Integer errorCode = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE);
                testDto.setError(errorCode == null ? IpslaErrorCode.None : IpslaErrorCode.getTypeByErrorCode(errorCode));
            }
        }
    }

    /**
     * This method will populate the IPSLA test DTO attributes based on the specified data records for the average
     * data fields that are common for all IPSLA test types.
     *
     * @param dataRecord the data record holding the average data for the test.
     * @param testDto   the data transfer object that holds the IP SLA test's information.
     */
    private void populateCommonAvgTestAttributes(DataRecord dataRecord, IpslaTestDto testDto) throws InvalidDataException, NoSuchFieldException {
        // The following statement is just a test to determine if a record has average records, it is not the
        // definitive test, but rather, just an optimized test to determine if average records are worth processing.
        if (dataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS.getId())) {
            // Completions is the marker for this whole group. Every field below is unboxed with
            // floatValue without further checks, so each must be present and non-null when
            // completions is.
            Integer successes = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS);
            testDto.setSuccesses(successes.floatValue());

            Integer busies = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES);
            testDto.setBusies(busies.floatValue());

            Integer drops = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS);
            testDto.setDrops(drops.floatValue());

            Integer noConnections = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS);
            testDto.setNoConnections(noConnections.floatValue());

            Integer disconnects = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS);
            testDto.setDisconnects(disconnects.floatValue());

            Integer sequenceErrors = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS);
            testDto.setSequenceErrors(sequenceErrors.floatValue());

            Integer timeOuts = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS);
            testDto.setTimeOuts(timeOuts.floatValue());

            Integer verifyErrors = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS);
            testDto.setVerifyErrors(verifyErrors.floatValue());
        }
    }

    /**
     * This method will create an instance of an <code>IpslaJitterTestDto</code> that has the ID and tag fields
     * populated.
     *
     * @param idString          the ID string.
     * @param ipslaType         the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return an instance of <code>IpslaJitterTestDto</code> with the ID and tag populated.
     */
    private IpslaJitterTestDto createJitterDto(
            String idString,
            IpSla.Type ipslaType,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) {
        IpslaJitterTestDto jitterDto = new IpslaJitterTestDto(deviceSerial, idString);
        jitterDto.setDeviceName(deviceName);

        String tag = getTag(idString, ipslaType, idToIpslaInfoPairMap);
        jitterDto.setTag(tag);
        // This runs right after construction, before any record field has been copied into the
        // DTO, so the attempts and operational status it checks are those the new DTO starts with.
        // The active flag it sets is overwritten by populateCommonLatestTestAttributes whenever a
        // record carries the operational state.
        setScheduled(jitterDto);
        setGroupId(jitterDto);
        setSourceAddress(jitterDto);

        return jitterDto;
    }

    /**
     * This method will populate the IPSLA jitter test DTO attributes based on the specified data record for the
     * latest data fields.
     *
     * @param latestDataRecord the data record holding the latest data for the test.
     * @param jitterDto        the IP SLA jitter test DTO that holds the IP SLA test's information.
     */
    private void populateJitterDtoWithLatestStats(
            DataRecord latestDataRecord,
            IpslaJitterTestDto jitterDto
    ) throws InvalidDataException, NoSuchFieldException {
        // Test the existence of the one-way sample count field as a representative field to determine if the data
        // record has these fields.
        // NOTE: If these fields exist, they all exist.
        if (latestDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_JITTER_NUM_OW.getId())) {
            // Is the device in sync with the NTP server?
            Integer ntpState = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_NTP_STATE);
            // Only NTP state 1 is treated as in sync. Every other value sets false.
            boolean inSync = ntpState == 1;
            jitterDto.setInSync(inSync);

            // Latency of SRC to DEST in milliseconds.
            UnsignedInteger jitterOwSumSd = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD);
            // The same one-way sample count divides the sums of both directions. For example, sums
            // of 200 and 160 over 8 samples give 25.0 and 20.0 ms.
            UnsignedInteger jitterNumRtt = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_NUM_OW);
            Float latencySd = getLatency(jitterOwSumSd, jitterNumRtt);
            jitterDto.setLatencySrcDest(latencySd);

            // Latency of DEST to SRC in milliseconds.
            UnsignedInteger jitterOwSumDs = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_DS);
            Float latencyDs = getLatency(jitterOwSumDs, jitterNumRtt);
            jitterDto.setLatencyDestSrc(latencyDs);

            // Jitter of SRC to DEST in milliseconds.
            UnsignedInteger latestAvgJitterSd = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_SD);
            // Average jitter is stored exactly as read. It is not divided by the sample count the
            // way the latency sums are.
            jitterDto.setJitterSrcDest(latestAvgJitterSd.floatValue());

            // Jitter of DEST to SRC in milliseconds.
            UnsignedInteger latestAvgJitterDs = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_DS);
            jitterDto.setJitterDestSrc(latestAvgJitterDs.floatValue());

            // Packet loss per given time period from SRC to DEST.
            UnsignedInteger packetLossSdUint = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD);
            jitterDto.setPacketLossSrcDest(packetLossSdUint.floatValue());

            // Packet loss per given time period from DEST to SRC.
            UnsignedInteger packetLossDsUint = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS);
            jitterDto.setPacketLossDestSrc(packetLossDsUint.floatValue());

            // Jitter MOS (Mean Opinion Score).
            Integer mos = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS);
            jitterDto.setMos(mos.floatValue());
        }
    }

    /**
     * This method will populate the IPSLA jitter test DTO attributes based on the specified data record for the
     * average data fields.
     *
     * @param avgDataRecord the data record holding the average data for the test.
     * @param jitterDto     the IP SLA jitter test DTO that holds the IP SLA test's information.
     */
    private void populateJitterDtoWithAvgStats(
            DataRecord avgDataRecord,
            IpslaJitterTestDto jitterDto
    ) throws InvalidDataException, NoSuchFieldException {
        // Test the existence of the one-way sample count field as a representative field to determine if the data
        // record has these fields.
        // NOTE: If these fields exist, they all exist.
        if (avgDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_JITTER_STATS_NUM_OW.getId())) {

            // Numbers of attempts for the jitter statistics.
            UnsignedInteger jitterNumRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_NUM_OW);

            // Latency of SRC to DEST in milliseconds.
            UnsignedInteger latencySdMin = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_SD_NEW);
            // Minimum and maximum are stored as read. Only the average is derived, as the sum
            // divided by the one-way sample count, and it is 0 when that count is 0.
            jitterDto.setLatencySrcDestMin(latencySdMin.floatValue());

            UnsignedInteger jitterOwSumSd = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_SD);
            Float latencySdAvg = getLatency(jitterOwSumSd, jitterNumRtt);
            jitterDto.setLatencySrcDestAvg(latencySdAvg);

            UnsignedInteger jitterSdMax = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_SD_NEW);
            jitterDto.setLatencySrcDestMax(jitterSdMax.floatValue());

            // Latency of DEST to SRC in milliseconds.
            UnsignedInteger latencyDsMin = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_DS_NEW);
            jitterDto.setLatencyDestSrcMin(latencyDsMin.floatValue());

            UnsignedInteger jitterOwSumDs = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_DS);
            Float latencyDsAvg = getLatency(jitterOwSumDs, jitterNumRtt);
            jitterDto.setLatencyDestSrcAvg(latencyDsAvg);

            UnsignedInteger jitterDsMax = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_DS_NEW);
            jitterDto.setLatencyDestSrcMax(jitterDsMax.floatValue());

            // Jitter of SRC to DEST in milliseconds.
            UnsignedInteger jitterSdAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_SD);
            jitterDto.setJitterSrcDestAvg(jitterSdAvg.floatValue());

            // Jitter of DEST to SRC in milliseconds.
            UnsignedInteger jitterDsAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_DS);
            jitterDto.setJitterDestSrcAvg(jitterDsAvg.floatValue());

            // Packet loss per given time period from SRC to DEST.
            UnsignedInteger jitterPacketLossSdAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_SD);
            jitterDto.setPacketLossSrcDestAvg(jitterPacketLossSdAvg.floatValue());

            // Packet loss per given time period from DEST to SRC.
            UnsignedInteger jitterPacketLossDsAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_DS);
            jitterDto.setPacketLossDestSrcAvg(jitterPacketLossDsAvg.floatValue());

            // Jitter MOS (Mean Opinion Score).
            Integer jitterMosMin = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_MIN_OF_MOS);
            jitterDto.setMosMin(jitterMosMin.floatValue());

            Integer jitterMosMax = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_MAX_OF_MOS);
            jitterDto.setMosMax(jitterMosMax.floatValue());
        }
    }

    /**
     * This method will create an instance of an <code>IpslaIcmpJitterTestDto</code> that has the ID and tag fields
     * populated.
     *
     * @param idString          the ID string.
     * @param ipslaType         the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return an instance of <code>IpslaIcmpJitterTestDto</code> with the ID and tag populated.
     */
    private IpslaIcmpJitterTestDto createIcmpJitterDto(String idString, IpSla.Type ipslaType, Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap) {
        // Unlike the other create methods, this one rejects null arguments before building the
        // DTO.
        ValidationUtils.checkNull(idString);
        ValidationUtils.checkNull(ipslaType);
        ValidationUtils.checkNull(idToIpslaInfoPairMap);
        IpslaIcmpJitterTestDto icmpJitterDto = new IpslaIcmpJitterTestDto(deviceSerial, idString);
        icmpJitterDto.setDeviceName(deviceName);

        String tag = getTag(idString, ipslaType, idToIpslaInfoPairMap);
        icmpJitterDto.setTag(tag);
        setScheduled(icmpJitterDto);
        setGroupId(icmpJitterDto);
        setSourceAddress(icmpJitterDto);
        
        return icmpJitterDto;
    }

    /**
     * This method will populate the IP SLA Internet Control Message Protocol (ICMP) jitter test DTO attributes based
     * on the specified data record for the latest data fields.
     *
     * @param latestDataRecord  the data record holding the latest data for the test.
     * @param icmpJitterDto     the IP SLA ICMP jitter test DTO that holds the IP SLA test's information.
     */
    private void populateIcmpJitterDtoWithLatestStats(DataRecord latestDataRecord, IpslaIcmpJitterTestDto icmpJitterDto) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(latestDataRecord);
        ValidationUtils.checkNull(icmpJitterDto);
        // Test the existence of the NumRtt field as a representative field to determine if the data record has these
        // fields.
        // NOTE: If these fields exist, they all exist.
        if (latestDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_NUM_OW.getId())) {

            // Latency of SRC to DEST in milliseconds.
            UnsignedInteger jitterOwSumSd = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_SD);
            UnsignedInteger jitterNumRtt = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_NUM_OW);
            // The source-to-destination and destination-to-source sums share this count. For
            // example, 300 over 10 gives 30.0.
            Float latencySd = getLatency(jitterOwSumSd, jitterNumRtt);
            icmpJitterDto.setLatencySrcDest(latencySd);

            // Latency of DEST to SRC in milliseconds.
            UnsignedInteger jitterOwSumDs = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_DS);
            Float latencyDs = getLatency(jitterOwSumDs, jitterNumRtt);
            icmpJitterDto.setLatencyDestSrc(latencyDs);

            // Jitter of SRC to DEST in milliseconds.
            UnsignedInteger latestAvgJitterSd = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_SDJ);
            icmpJitterDto.setJitterSrcDest(latestAvgJitterSd.floatValue());

            // Jitter of DEST to SRC in milliseconds.
            UnsignedInteger latestAvgJitterDs = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_DSJ);
            icmpJitterDto.setJitterDestSrc(latestAvgJitterDs.floatValue());

            // Packet loss per given time period.
            UnsignedInteger packetLossUint = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_PKT_LOSS);
            icmpJitterDto.setPacketLoss(packetLossUint.floatValue());
        }
    }

    /**
     * This method will populate the IP SLA Internet Control Message Protocol (ICMP) jitter test DTO attributes based
     * on the specified data record for the data fields.
     *
     * @param avgDataRecord     the data record holding the average data for the test.
     * @param icmpJitterDto     the IP SLA ICMP jitter test DTO that holds the IP SLA test's information.
     */
    private void populateIcmpJitterDtoWithAvgStats(DataRecord avgDataRecord, IpslaIcmpJitterTestDto icmpJitterDto)
            throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(avgDataRecord);
        ValidationUtils.checkNull(icmpJitterDto);

        // Test the existence of the one-way sample count field as a representative field to determine if the data
        // record has these fields.
        // NOTE: If these fields exist, they all exist.
        if (avgDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_NUM_OWS.getId())) {
            // Both average latencies below divide their sums by this sample count.
            UnsignedInteger jitterNumRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_NUM_OWS);

            // Latency of SRC to DEST in milliseconds.
            UnsignedInteger latencySdMin = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_SD);
            icmpJitterDto.setLatencySrcDestMin(latencySdMin.floatValue());

            UnsignedInteger jitterOwSumSd = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_SDS);
            Float latencySdAvg = getLatency(jitterOwSumSd, jitterNumRtt);
            icmpJitterDto.setLatencySrcDestAvg(latencySdAvg);

            UnsignedInteger jitterSdMax = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_SD);
            icmpJitterDto.setLatencySrcDestMax(jitterSdMax.floatValue());

            // Latency of DEST to SRC in milliseconds.
            UnsignedInteger latencyDsMin = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_DS);
            icmpJitterDto.setLatencyDestSrcMin(latencyDsMin.floatValue());

            UnsignedInteger jitterOwSumDs = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_DSS);
            Float latencyDsAvg = getLatency(jitterOwSumDs, jitterNumRtt);
            icmpJitterDto.setLatencyDestSrcAvg(latencyDsAvg);

            UnsignedInteger jitterDsMax = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_DS);
            icmpJitterDto.setLatencyDestSrcMax(jitterDsMax.floatValue());

            // Jitter of SRC to DEST in milliseconds.
            UnsignedInteger jitterSdAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JSD);
            icmpJitterDto.setJitterSrcDestAvg(jitterSdAvg.floatValue());

            // Jitter of DEST to SRC in milliseconds.
            UnsignedInteger jitterDsAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JDS);
            icmpJitterDto.setJitterDestSrcAvg(jitterDsAvg.floatValue());

            // Packet loss per given time period.
            UnsignedInteger jitterPacketLossAvg = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_PKT_LOSSES);
            icmpJitterDto.setPacketLossAvg(jitterPacketLossAvg.floatValue());
        }
    }

    /**
     * This method will create an instance of an <code>IpslaVideoTestDto</code> that has the ID and tag fields
     * populated.
     *
     * @param idString          the ID string.
     * @param ipslaType         the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return an instance of <code>IpslaVideoTestDto</code> with the ID and tag populated.
     */
    private IpslaVideoTestDto createVideoDto(
            String idString,
            IpSla.Type ipslaType,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) {
        IpslaVideoTestDto videoDto = new IpslaVideoTestDto(deviceSerial, idString);
        videoDto.setDeviceName(deviceName);

        String tag = getTag(idString, ipslaType, idToIpslaInfoPairMap);
        videoDto.setTag(tag);
        setScheduled(videoDto);
        setGroupId(videoDto);
        setSourceAddress(videoDto);
        
        return videoDto;
    }

    /**
     * This method will populate the IPSLA video test DTO attributes based on the specified data record for the latest
     * data fields.
     *
     * @param latestDataRecord the data record holding the latest data for the test.
     * @param videoDto         the IP SLA video test DTO that holds the IP SLA test's information.
     */
    private void populateVideoDtoWithLatestStats(
            DataRecord latestDataRecord,
            IpslaVideoTestDto videoDto
    ) throws InvalidDataException, NoSuchFieldException {
        // Test the existence of the inSync field as a representative field to determine if the data record has these
        // fields.
        // NOTE: If these fields exist, they all exist.
        if (latestDataRecord.hasInfoElementId(SnmpInfoElements.IPSLA_LATEST_VIDEO_NTP_STATE.getId())) {
            // Is the device in sync with the NTP server?
            Integer ntpState = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_NTP_STATE);
            boolean inSync = ntpState == 1;
            videoDto.setInSync(inSync);

            // One-way latency in milliseconds.
            UnsignedInteger videoOwAvgSd = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD);
            // The video record already holds averaged values, so nothing is divided here.
            videoDto.setOnewayLatency(videoOwAvgSd.floatValue());

            // Jitter (interarrival jitter).
            UnsignedInteger iaJitter = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT);
            videoDto.setInterArrivalJitter(iaJitter.floatValue());

            // Packet loss.
            UnsignedInteger packetLossSd = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD);
            videoDto.setPacketLossSrcDest(packetLossSd.floatValue());

            // IP packet delay variation jitter (IPDV).
            UnsignedInteger ipdvJitter = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IPDV_AVG_JITTER_SDJ);
            videoDto.setIpdvJitter(ipdvJitter.floatValue());

            // Number of late arrival packets.
            UnsignedInteger packetLateArrival = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LATE_ARRIVAL);
            videoDto.setPacketArrivedAfterTo(packetLateArrival.floatValue());

            // Number of packets out of sequence (or number of sequence errors).
            UnsignedInteger packetOutOfSequence = latestDataRecord.readFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_OUT_SEQ);
            videoDto.setPacketOutOfSequence(packetOutOfSequence.floatValue());
        }
    }

    /**
     * This method will populate the IPSLA video test DTO attributes based on the specified data record for the
     * average data fields.
     *
     * @param avgDataRecord the data record holding the average data for the test.
     * @param videoDto      the IP SLA video test DTO that holds the IP SLA test's information.
     */
    private void populateVideoDtoWithAvgStats(
            DataRecord avgDataRecord,
            IpslaVideoTestDto videoDto
    ) throws InvalidDataException {
        // No video average attributes to populate.
    }

    /**
     * This method will create an instance of an <code>IpslaHttpTestDto</code> that has the ID and tag fields
     * populated.
     * @param idString          the ID string.
     * @param ipslaType         the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return an instance of <code>IpslaHttpTestDto</code> with the ID and tag populated.
     */
    private IpslaHttpTestDto createHttpDto(
            String idString,
            IpSla.Type ipslaType,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) {
        IpslaHttpTestDto httpDto = new IpslaHttpTestDto(deviceSerial, idString);
        httpDto.setDeviceName(deviceName);

        String tag = getTag(idString, ipslaType, idToIpslaInfoPairMap);
        httpDto.setTag(tag);
        setScheduled(httpDto);
        setGroupId(httpDto);
        setSourceAddress(httpDto);
        
        return httpDto;
    }

    /**
     * This method will populate the IPSLA HyperText Transfer Protocol (HTTP) test DTO attributes based on the
     * specified data record for the latest data fields.
     *
     * @param latestDataRecord  the data record holding the latest data for the test.
     * @param httpDto           the IP SLA HTTP test DTO that holds the IP SLA test's information.
     */
    private void populateHttpDtoWithLatestStats(DataRecord latestDataRecord, IpslaHttpTestDto httpDto) throws InvalidDataException, NoSuchFieldException {
        // Test the existence of the dnsRtt field as a representative field to determine if the data record has
        // these fields.
        // NOTE: If these fields exist, they all exist.
        if (latestDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_HTTP_DNS_RTT.getId())) {
            // Domain Name System (DNS) round-trip time (RTT).
            UnsignedInteger dnsRtt = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_DNS_RTT);
            httpDto.setDnsRtt(dnsRtt.floatValue());

            // Transmission Control Protocol (TCP) round-trip time (RTT).
            UnsignedInteger tcpConnectRtt = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_TCP_CONNECT_RTT);
            httpDto.setTcpConnectRtt(tcpConnectRtt.floatValue());

            // HTTP transaction round-trip time (RTT).
            UnsignedInteger transactionRtt = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_TRANSACTION_RTT);
            httpDto.setTransactionRtt(transactionRtt.floatValue());
        }
    }

    /**
     * This method will populate the IPSLA HyperText Transfer Protocol (HTTP) test DTO attributes based on the
     * specified data record for the average data fields.
     *
     * @param avgDataRecord the data record holding the average data for the test.
     * @param httpDto       the IP SLA HTTP test DTO that holds the IP SLA test's information.
     */
    private void populateHttpDtoWithAvgStats(
            DataRecord avgDataRecord,
            IpslaHttpTestDto httpDto
    ) throws InvalidDataException, NoSuchFieldException {
        // Test the existence of the completions field as a representative field to determine if the data record has
        // these fields.
        // NOTE: If these fields exist, they all exist.
        if (avgDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_HTTP_STATS_COMPLETIONS.getId())) {
            // Minimum round-trip time (RTT).
            UnsignedInteger minRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MIN);
            httpDto.setMinLatency(minRtt.floatValue());

            // Average round-trip time (RTT).
            UnsignedInteger avgRttSum = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_SUM);
            // Completions is both the presence marker for this group and the divisor for all four
            // averaged sums. For example, an RTT sum of 900 over 3 completions gives an average of
            // 300.0. Zero completions makes every average 0.
            UnsignedInteger numRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_COMPLETIONS);
            Float avgLatency = getLatency(avgRttSum, numRtt);
            httpDto.setAvgLatency(avgLatency);

            // Maximum round-trip time (RTT).
            UnsignedInteger maxRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MAX);
            httpDto.setMaxLatency(maxRtt.floatValue());

            // Domain Name System (DNS) round-trip time (RTT).
            UnsignedInteger dnsRttSum = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_RTT_SUM);
            Float dnsLatency = getLatency(dnsRttSum, numRtt);
            httpDto.setDnsLatency(dnsLatency);

            // Transmission Control Protocol (TCP) round-trip time (RTT).
            UnsignedInteger tcpConnectRttSum = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_RTT_SUM);
            Float tcpConnectLatency = getLatency(tcpConnectRttSum, numRtt);
            httpDto.setTcpConnectLatency(tcpConnectLatency);

            // HTTP transaction round-trip time (RTT).
            UnsignedInteger transactionRttSum = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_RTT_SUM);
            Float transactionLatency = getLatency(transactionRttSum, numRtt);
            httpDto.setTransactionLatency(transactionLatency);

            // Number of Domain Name System (DNS) timeouts.
            UnsignedInteger dnsTimeout = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_SERVER_TIMEOUT);
            httpDto.setDnsTimeout(dnsTimeout.floatValue());

            // Number of Transmission Control Protocol (TCP) connection timeouts.
            UnsignedInteger tcpConnectTimeout = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_TIMEOUT);
            httpDto.setTcpConnectTimeout(tcpConnectTimeout.floatValue());

            // Number of HTTP transaction timeouts.
            UnsignedInteger transactionTimeout = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_TIMEOUT);
            httpDto.setTransactionTimeout(transactionTimeout.floatValue());

            // Number of Domain Name System (DNS) errors.
            UnsignedInteger dnsErrors = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_QUERY_ERROR);
            httpDto.setDnsErrors(dnsErrors.floatValue());

            // Number of HyperText Transfer Protocol (HTTP) errors.
            UnsignedInteger httpErrors = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_HTTP_ERROR);
            httpDto.setHttpErrors(httpErrors.floatValue());
        }
    }

    /**
     * This method will create an instance of an <code>IpslaBasicTestDto</code> that has the ID and tag fields
     * populated.
     *
     * @param idString          the ID string.
     * @param ipslaType         the IP SLA type for the supplied ID String.
     * @param idToIpslaInfoPairMap The map which maps an Id String with its IpslaInfPair.
     * @return an instance of <code>IpslaBasicTestDto</code> with the ID and tag populated.
     */
    private IpslaBasicTestDto createBasicDto(
            String idString,
            IpSla.Type ipslaType,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) {
        IpslaBasicTestDto basicDto = new IpslaBasicTestDto(deviceSerial, idString, ipslaType);
        basicDto.setDeviceName(deviceName);
        
        String tag = getTag(idString, ipslaType, idToIpslaInfoPairMap);
        basicDto.setTag(tag);
        setScheduled(basicDto);
        setGroupId(basicDto);
        setSourceAddress(basicDto);
        
        return basicDto;
    }

    /**
     * This method will populate the basic IP SLA test DTO attributes based on the specified data record for the latest
     * data fields.
     *
     * @param latestDataRecord  the data record holding the latest data for the test.
     * @param basicDto          the basic IP SLA test DTO that holds the IP SLA test's information.
     */
    private void populateBasicDtoWithLatestStats(DataRecord latestDataRecord, IpslaBasicTestDto basicDto) throws InvalidDataException, NoSuchFieldException {
        // A record without the completion time leaves the RTT unset.
        if (latestDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId())) {
            UnsignedInteger rttCompletionTime = latestDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME);
            basicDto.setRtt(rttCompletionTime.floatValue());
        }
    }

    /**
     * This method will populate the basic IP SLA test DTO attributes based on the specified data record for the
     * average data fields.
     *
     * @param avgDataRecord the data record holding the average data for the test.
     * @param basicDto      the basic IP SLA test DTO that holds the IP SLA test's information.
     */
    private void populateBasicDtoWithAvgStats(
            DataRecord avgDataRecord,
            IpslaBasicTestDto basicDto
    ) throws InvalidDataException, NoSuchFieldException {
        if (avgDataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN.getId())) {
            Integer minRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN);
            basicDto.setMinRtt(minRtt.floatValue());

            UnsignedInteger sumCompletionTime = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME);
            // Completions is read as a signed Integer while the sum is unsigned. getRate accepts
            // both through Number. For example, 450 over 9 gives 50.0.
            Integer numRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS);
            Float avgRtt = getRate(sumCompletionTime, numRtt);
            basicDto.setAvgRtt(avgRtt);

            Integer maxRtt = avgDataRecord.readFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX);
            basicDto.setMaxRtt(maxRtt.floatValue());
        }
    }

    /**
     * Turns one record of the newest timestamp into DTO state. The first record seen for an index
     * creates the DTO, and its type chooses the DTO class. Every later record with the same index
     * updates that DTO. InvalidDataException and NoSuchFieldException are not caught here, so they
     * leave call().
     */
    private void processIpslaTestDataRecord(
            DataRecord dataRecord,
            Map<String, IpslaTestDto> testIdStringsToDtosMap,
            Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap
    ) throws InvalidDataException, NoSuchFieldException {
        Integer id = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
        String idString = id.toString();

        Integer typeIndex = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
        IpSla.Type type = IpSlaConstants.getTypeByInt(typeIndex);

        // A null ipslaType keeps every type. When it is set, records of other types are skipped
        // before any DTO is made, so a filtered task never lists other types.
        if (ipslaType != null && type != ipslaType) {
            // Skip over this test record. It is not of interest.
            return;
        }

        // First, have we encountered this test previously? If not, we will need to create the DTO.
        IpslaTestDto testDto = testIdStringsToDtosMap.get(idString);
        // This map is keyed by the index string alone, unlike idToIpslaInfoPairMap, which is keyed
        // by index and type. The casts in the second switch depend on every record for one index
        // reporting the same type as the record that created the DTO.
        if (testDto == null) {
            // NOTE: Create the DTO with its type. This will allow us to process the data record faster by
            //       bypassing the underlying type tests.
            switch (type) {
                case JITTER:
                    testDto = createJitterDto(idString, type, idToIpslaInfoPairMap);
                    break;
                case ICMP_JITTER:
                    testDto = createIcmpJitterDto(idString, type, idToIpslaInfoPairMap);
                    break;
                case VIDEO:
                    testDto = createVideoDto(idString, type, idToIpslaInfoPairMap);
                    break;
                case HTTP:
                    testDto = createHttpDto(idString, type, idToIpslaInfoPairMap);
                    break;
                default:
                    testDto = createBasicDto(idString, type, idToIpslaInfoPairMap);
                    break;
            }
            // This may look out of order, but this is necessary because the helper methods take an IpslaTestDto
            // instance.
            testIdStringsToDtosMap.put(idString, testDto);
        }

        // Finally, populate the latest data.
        populateCommonLatestTestAttributes(dataRecord, testDto);

        // Now we'll populate test specific latest data fields.
        if (testDto.isActive()) {
            // Average data is common for all IPSLA test types.
            populateCommonAvgTestAttributes(dataRecord, testDto);

            // Only active tests reach this point. An inactive test keeps just its ID, tag,
            // schedule, group, source and latest common attributes. The cases mirror the creation
            // switch above, so each cast matches the class built there, and every type not named
            // falls to IpslaBasicTestDto.
            switch (type) {
                // First, the jitter type tests.
                case JITTER: {
                    populateJitterDtoWithLatestStats(dataRecord,  (IpslaJitterTestDto)testDto);
                    populateJitterDtoWithAvgStats(dataRecord,  (IpslaJitterTestDto)testDto);
                    break;
                }
                case ICMP_JITTER: {
                    populateIcmpJitterDtoWithLatestStats(dataRecord,  (IpslaIcmpJitterTestDto)testDto);
                    populateIcmpJitterDtoWithAvgStats(dataRecord,  (IpslaIcmpJitterTestDto)testDto);
                    break;
                }
                // Then, the unique types.
                case VIDEO: {
                    populateVideoDtoWithLatestStats(dataRecord,  (IpslaVideoTestDto)testDto);
                    populateVideoDtoWithAvgStats(dataRecord,  (IpslaVideoTestDto)testDto);
                    break;
                }
                case HTTP: {
                    populateHttpDtoWithLatestStats(dataRecord,  (IpslaHttpTestDto)testDto);
                    populateHttpDtoWithAvgStats(dataRecord,  (IpslaHttpTestDto)testDto);
                    break;
                }
                // Otherwise, any supported test type supported by default.
                default: {
                    populateBasicDtoWithLatestStats(dataRecord,  (IpslaBasicTestDto)testDto);
                    populateBasicDtoWithAvgStats(dataRecord, (IpslaBasicTestDto)testDto);
                    break;
                }
            }
        }
    }

    /**
     * This method is used to extract the latest records from the data record that has a parent call back insert time
     * matching the first time key in the map.
     *
     * @param dataRecord     the data record to process.
     * @param insertTimeToDataRecordsMap  the map which maps an insert time to a pair of data record lists
     * @param errorsMap      the map collecting the poll error messages by timestamp
     * @param pollStartStopMap  the map collecting the poll start and stop states by timestamp
     */
    private void extractLatestRecords(
            DataRecord dataRecord,
            TreeMap<Long, Pair<List<DataRecord>, List<DataRecord>>> insertTimeToDataRecordsMap,
            Map<Long, String> errorsMap,
            Map<Long, Boolean> pollStartStopMap
    ) throws InvalidDataException, NoSuchFieldException {
        long timestamp = dataRecord.getTimeMillis();
        // Records from any other exporter are skipped entirely, including their errors and poll
        // markers.
        DeviceSerial serial = dataRecord.getExporterId().toDeviceSerial();
        // Verify the data record devices.
        if (deviceSerial.equals(serial)) {
            // The order of these checks matters. A record with the poll start field is handled
            // only as a start/stop marker. A record with either poll error field is only recorded
            // as an error, even if it also has an admin index. Only records that reach the last
            // branch can become test data.
            if (dataRecord.hasInfoElementId(SnmpInfoElements.POLL_IPSLA_STAT_START.getId())) {
                // Start/stop records are handed off here and never reach the data map.
                IpslaDataRecordTimeSeriesItemParser.processPollStartAndStop(dataRecord, pollStartStopMap);
            }
            // Test for errors.
            else if (dataRecord.hasInfoElementId(SnmpInfoElements.IPSLA_POLL_ERROR.getId())) {
                String errorMessage;
                if (dataRecord.hasInfoElementId(SnmpInfoElements.IPSLA_POLL_ERROR_MSG.getId())) {
                    // The prefix keeps the source of the message, IP SLA poll or device poll,
                    // visible in errorsMap.
                    errorMessage = "IP SLA: " + dataRecord.readFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR_MSG);
                } else {
                    Integer pollErrorInt = dataRecord.readFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR);
                    errorMessage = "IP SLA Error Code: " + pollErrorInt.toString();
                }
                // One message is kept per timestamp. A later error record with the same timestamp
                // overwrites the earlier message.
                errorsMap.put(timestamp, errorMessage);
            } else if (dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR.getId())) {
                String errorMessage;
                if (dataRecord.hasInfoElementId(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId())) {
                    errorMessage = "Device: " + dataRecord.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG);
                } else {
                    Integer pollErrorInt = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR);
                    errorMessage = "Device Error Code: " + pollErrorInt.toString();
                }
                errorsMap.put(timestamp, errorMessage);
            }
            // Test to make sure it is relevant data.
            else if (dataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId())) {
                // Start by getting the first entry in the map.
                if (!insertTimeToDataRecordsMap.isEmpty()) {
                    Map.Entry<Long, Pair<List<DataRecord>, List<DataRecord>>> firstEntry = insertTimeToDataRecordsMap.firstEntry();
                    // existingTimestamp is unboxed when it is compared with the primitive
                    // timestamp below, so the comparisons are by value, not by reference. The map
                    // never holds more than one entry. An equal timestamp appends to that entry, a
                    // newer one replaces it, and an older one is dropped.
                    Long existingTimestamp = firstEntry.getKey();
                    // If the timestamp is relative to parentCallbackInsertTime of first entry, updates the IP SLA records
                    // list.
                    if (timestamp == existingTimestamp) {
                        Pair<List<DataRecord>, List<DataRecord>> value = firstEntry.getValue();
                        // An equal timestamp joins the current batch. addDataRecordToPair places
                        // it in the first or second list.
                        addDataRecordToPair(dataRecord, value);
                    } else if (timestamp > existingTimestamp) {
                        // Found a newer timestamp, so we remove the previous timestamps from the map and
                        // extract latest records...
                        insertTimeToDataRecordsMap.clear();

                        // The records gathered for the older timestamp are discarded here, even
                        // when they covered tests that are absent at the newer timestamp. For
                        // example, admin-index records arriving at 1000, 1000, 2000 and 1500 leave
                        // only the record at 2000.
                        Pair<List<DataRecord>, List<DataRecord>> value = new MutablePair<>(new ArrayList(), new ArrayList());
                        addDataRecordToPair(dataRecord, value);
                        insertTimeToDataRecordsMap.put(timestamp, value);
                    }
                    // Otherwise ignore this data record processing it would be a waste of time since the data
                    // belongs to an older timestamp than the one we have in the map.
                } else {
                    // This is the first time that we are in this method.
                    Pair<List<DataRecord>, List<DataRecord>> value = new MutablePair<>(new ArrayList(), new ArrayList());
                    // The first admin-index record for this device starts the batch, whatever its
                    // timestamp.
                    addDataRecordToPair(dataRecord, value);
                    insertTimeToDataRecordsMap.put(timestamp, value);
                }
            }
        }
    }

    /**
     * Splits the records of one timestamp into two lists. Records that carry the operational state
     * go into the first list and all others into the second. call() processes the first list
     * before the second. This order matters because processIpslaTestDataRecord fills statistics
     * only for a DTO that is already active, and only a record with the operational state can
     * change that flag.
     */
    private void addDataRecordToPair(
            DataRecord dataRecord,
            Pair<List<DataRecord>, List<DataRecord>> pair
    ) {
        // Test the existence of the operational state field as a representative field to determine if the
        // data record has latest values.
        if (dataRecord.hasInfoElementId(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId())) {
            pair.getFirst().add(dataRecord);
        } else {
            // Records without latest values are kept separately so that they are processed after the latest ones.
            pair.getSecond().add(dataRecord);
        }
    }

    /**
     * Groups the DTOs by the type each DTO reports, not by the type of any record. EnumMap keeps
     * the keys in enum order. A type with no tests gets no entry.
     */
    private Map<IpSla.Type, List<IpslaTestDto>> organizeTestsByType(Map<String, IpslaTestDto> testIdStringsToDtosMap) {
        Map<IpSla.Type, List<IpslaTestDto>> ipslaTestTypesToDtosMap = new EnumMap<>(IpSla.Type.class);

        for (IpslaTestDto testDto : testIdStringsToDtosMap.values()) {
            // A DTO whose reported type differs from the creation type would be grouped under the
            // reported type.
            IpSla.Type type = testDto.getTestType();
            List<IpslaTestDto> typeDtos = ipslaTestTypesToDtosMap.get(type);
            if (typeDtos == null) {
                typeDtos = new ArrayList<>();
                ipslaTestTypesToDtosMap.put(type, typeDtos);
            }
            typeDtos.add(testDto);
        }

        return ipslaTestTypesToDtosMap;
    }

    /**
     * The unchecked cast is correct only when T is the DTO class created for that type in
     * processIpslaTestDataRecord. A mismatch is not detected here. It surfaces as a
     * ClassCastException when the caller reads an element.
     */
    @SuppressWarnings("unchecked")
    private <T extends IpslaTestDto> List<T> extractTestDtosFromMap(IpSla.Type type, Map<IpSla.Type, List<IpslaTestDto>> ipslaTestTypesToDtosMap) {
        List<T> testDtos = (List<T>)ipslaTestTypesToDtosMap.get(type);
        if (testDtos == null) {
            // An absent type yields an immutable empty list, so the device DTO never receives a
            // null list.
            testDtos = Collections.emptyList();
        }
        return testDtos;
    }

    /**
     * Builds the device result from the grouped DTOs. Each type listed below receives its list, or
     * an empty one. Tests of any type not listed are created and grouped but never reach the
     * device DTO.
     */
    private IpslaDeviceDto createDeviceDto(Map<IpSla.Type, List<IpslaTestDto>> ipslaTestTypesToDtosMap) {
        IpslaDeviceDto deviceDto = new IpslaDeviceDto(deviceSerial);
        deviceDto.setDeviceName(deviceName);

        // Set the test DTOs into their associated type lists.
        {
            List<IpslaJitterTestDto> jitterTests = extractTestDtosFromMap(IpSla.Type.JITTER, ipslaTestTypesToDtosMap);
            deviceDto.setJitterTests(jitterTests);
        }
        {
            List<IpslaIcmpJitterTestDto> icmpJitterTests = extractTestDtosFromMap(IpSla.Type.ICMP_JITTER, ipslaTestTypesToDtosMap);
            deviceDto.setIcmpJitterTests(icmpJitterTests);
        }
        {
            List<IpslaVideoTestDto> videoTests = extractTestDtosFromMap(IpSla.Type.VIDEO, ipslaTestTypesToDtosMap);
            deviceDto.setVideoTests(videoTests);
        }
        {
            List<IpslaHttpTestDto> httpTests = extractTestDtosFromMap(IpSla.Type.HTTP, ipslaTestTypesToDtosMap);
            deviceDto.setHttpTests(httpTests);
        }
        {
            // From here on, every type uses IpslaBasicTestDto, matching the default branch of the
            // creation switch.
            List<IpslaBasicTestDto> dhcpTests = extractTestDtosFromMap(IpSla.Type.DHCP, ipslaTestTypesToDtosMap);
            deviceDto.setDhcpTests(dhcpTests);
        }
        {
            List<IpslaBasicTestDto> dnsTests = extractTestDtosFromMap(IpSla.Type.DNS, ipslaTestTypesToDtosMap);
            deviceDto.setDnsTests(dnsTests);
        }
        {
            List<IpslaBasicTestDto> ftpTests = extractTestDtosFromMap(IpSla.Type.FTP, ipslaTestTypesToDtosMap);
            deviceDto.setFtpTests(ftpTests);
        }
        {
            List<IpslaBasicTestDto> icmpEchoTests = extractTestDtosFromMap(IpSla.Type.ECHO, ipslaTestTypesToDtosMap);
            deviceDto.setIcmpEchoTests(icmpEchoTests);
        }
        {
            List<IpslaBasicTestDto> udpEchoTests = extractTestDtosFromMap(IpSla.Type.UDP_ECHO, ipslaTestTypesToDtosMap);
            deviceDto.setUdpEchoTests(udpEchoTests);
        }
        {
            List<IpslaBasicTestDto> pathEchoTests = extractTestDtosFromMap(IpSla.Type.PATH_ECHO, ipslaTestTypesToDtosMap);
            deviceDto.setPathEchoTests(pathEchoTests);
        }
        {
            List<IpslaBasicTestDto> pathJitterTests = extractTestDtosFromMap(IpSla.Type.PATH_JITTER, ipslaTestTypesToDtosMap);
            deviceDto.setPathJitterTests(pathJitterTests);
        }

        return deviceDto;
    }

    /**
     * @return the device DTO holding all of the IP SLA tests.
     */
    @Override
    public IpslaDeviceDto call() throws Exception {
        if (DEBUG_LOGGING) {
            LOGGER.info("Processing IP SLA status table setup task for device '" + deviceName + "'.");
        }

        long benchStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        // Map the IP SLA test DTOs by their local identifier.
        Map<String, IpslaTestDto> testIdStringsToDtosMap = new HashMap<>();

        // The data query spans this whole range, while getIdToIpslaInfoPairMap reads options only
        // at its end.
        LongRange queryTimeRange = LatestDataRecordQueryUtils.getQueryTimeRange(deviceSerial, configManager, snmpStore);

        // Both queries are limited to this one device. extractLatestRecords still compares each
        // record's exporter with deviceSerial.
        List<DeviceSerial> devices = Collections.singletonList(deviceSerial);
        // Tags are looked up by index and type together. A test whose options were not found at
        // the end of the range gets an empty tag.
        Map<ImmutablePair<String, IpSla.Type>, IpslaInfoPair> idToIpslaInfoPairMap = getIdToIpslaInfoPairMap(devices, queryTimeRange);

        // The concept is to make sure the IP SLA health status summary page displays only latest data matching a specific insert time.
        // Filter records in a way to have only latest records.
        // This map maps the parent insert time (the call back time) to a pair of data record lists.
        Map<Long, String> errorsMap = new TreeMap<>();
        // Filled by extractLatestRecords from poll start/stop records. Being a TreeMap, it keeps
        // its entries in timestamp order.
        Map<Long, Boolean> pollStartStopMap = new TreeMap<>();
        // A TreeMap, so firstEntry returns the lowest key. Because extractLatestRecords keeps at
        // most one key, that key is the newest timestamp.
        TreeMap<Long, Pair<List<DataRecord>, List<DataRecord>>> insertTimeToDataRecordsMap = new TreeMap<>();

        if (DEBUG_LOGGING) {
            LOGGER.info("Querying device IP SLA time range '" + timeIntervalFormat.format(queryTimeRange) + "'.");
        }

        int totalRecordsProcessed = 0;
        // The iterator is closed even when handling a record throws, and the exception still
        // leaves call().
        try (
                ResourceIterator<DataRecord> deviceIpslaDataIterator = SnmpStoreQueryUtil.queryDeviceIpslaData(
                        snmpStore,
                        devices,
                        queryTimeRange.getStart(),
                        queryTimeRange.getEnd())) {
            while (deviceIpslaDataIterator.hasNext()) {
                // Load the data record and prepare to iterate.
                DataRecord dataRecord = deviceIpslaDataIterator.next();

                // Extract the latest records containing the most recent timestamp from the map.
                // The most recent data record timestamp is determined by comparing the data record's parent insert time.
                extractLatestRecords(dataRecord, insertTimeToDataRecordsMap, errorsMap, pollStartStopMap);

                // Counts every record read, including those from other devices, error records and
                // records dropped for an older timestamp.
                totalRecordsProcessed++;
            }
        }

        if (DEBUG_LOGGING) {
            LOGGER.info("First phase, completed processing of '" + totalRecordsProcessed + "' IP SLA data records for device '" + deviceName + "'.");
        }


        // The map holds at most the newest timestamp, so firstEntry is that timestamp's records.
        // When no record carried an admin index, the device DTO is returned with every test list
        // empty.
        if (!insertTimeToDataRecordsMap.isEmpty()) {
            Map.Entry<Long, Pair<List<DataRecord>, List<DataRecord>>> firstEntry = insertTimeToDataRecordsMap.firstEntry();
            Pair<List<DataRecord>, List<DataRecord>> dataRecords = firstEntry.getValue();
            // Process the records with latest values first, then the remaining ones.
            for (DataRecord dataRecord : dataRecords.getFirst()) {
                processIpslaTestDataRecord(dataRecord, testIdStringsToDtosMap, idToIpslaInfoPairMap);
            }
            // These records carry no operational state, so populateCommonLatestTestAttributes does
            // nothing for them. They add statistics only to tests that an earlier record already
            // marked active. A test seen for the first time here gets its DTO, but its active flag
            // stays at whatever creation left it.
            for (DataRecord dataRecord : dataRecords.getSecond()) {
                processIpslaTestDataRecord(dataRecord, testIdStringsToDtosMap, idToIpslaInfoPairMap);
            }
        }

        if (DEBUG_LOGGING) {
            LOGGER.info("Second phase, finished processing IP SLA data records for device '" + deviceName + "'.");
        }

        Map<IpSla.Type, List<IpslaTestDto>> ipslaTestTypesToDtosMap = organizeTestsByType(testIdStringsToDtosMap);
        IpslaDeviceDto deviceDto = createDeviceDto(ipslaTestTypesToDtosMap);

        if (DEBUG_LOGGING) {
            LOGGER.info("Finished processing the IP SLA status setup task for device '" + deviceName + "'.");
        }
        return deviceDto;
    }
}
