/*
 * Builds a per-interface snapshot of LAN bandwidth and packet-drop rates for one device from SNMP
 * records read out of a flow store. getData streams interface-stat and poll start/stop records for
 * a time range and offers each record to two processors in a fixed order. Both processors share
 * one map from interface index to a set of rate calculators. The stats processor creates entries
 * on first sight and feeds them counter samples, and the poll processor clears their cached byte
 * samples. When the stream ends, each interface's last valid rates and operational flag are packed
 * into a DTO keyed by interface name.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.BandwidthAndDropsDto;
import com.melritix.lanet.commons.remote.dto.DeviceLanBandwidthDto;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.data.SingleRecordTypeProcessor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanBandwidthQueryTask2
{
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();

    /**
     * Shared by every LoggerConfig built below, so all calculators log the same error kinds at the
     * same level: counter wraps and exceeded maximum rates at WARN, a zero time delta at DEBUG,
     * and a missing or first sample only at TRACE.
     */
    private static final ImmutableMap<RateCalculationError, Level> RATE_CALCULATION_ERROR_LOG_LEVEL_MAP =
            CollectionUtils.toImmutableMap(
                    new ImmutablePair<>(RateCalculationError.COUNTER_WRAP, Level.WARN),
                    new ImmutablePair<>(RateCalculationError.MAX_RATE_EXCEEDED, Level.WARN),
                    new ImmutablePair<>(RateCalculationError.TIME_DELTA_ZERO, Level.DEBUG),
                    new ImmutablePair<>(RateCalculationError.NO_STAT, Level.TRACE),
                    new ImmutablePair<>(RateCalculationError.FIRST_STAT, Level.TRACE));

    private final DeviceSerial deviceSerial;
    /**
     * May be null, unlike the other dependencies. A null value makes the stats processor skip
     * every interface-stat record, so getData then returns no interfaces.
     */
    private final InterfaceConfiguration ifConfig;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    public LanBandwidthQueryTask2(DeviceSerial deviceSerial,
                                  InterfaceConfiguration ifConfig,
                                  SdfConfigManager configManager,
                                  FlowStore snmpStore,
                                  HistoricalDeviceInfoService historicalDeviceInfoService,
                                  SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                  ServerToNodeSettingsService serverToNodeSettingsService)
    {
        // Every dependency except ifConfig is checked for null here, so a null one fails at
        // construction rather than part-way through getData.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.deviceSerial = deviceSerial;
        this.ifConfig = ifConfig;
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    /**
     * Builds the result in three steps: it works out the query window, runs every record in that
     * window through the two processors, and then turns the calculators they filled into a DTO. A
     * device with no interface info, or with no records, yields a DTO whose map has no entries.
     */
    public DeviceLanBandwidthDto getData()
    {
        // The window comes from LatestDataRecordQueryUtils, and both its start and end are passed
        // on unchanged to the store query below.
        LongRange queryTimeRange = LatestDataRecordQueryUtils
                .getQueryTimeRange(deviceSerial, configManager, snmpStore, 2);

        // Get the interface information for the devices and create the map containing interface index to InterfaceStatsCalculators
        InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(deviceSerial);
        // Fresh for each call and shared by reference with both processors, so every calculator
        // state lives only for the duration of this one getData call.
        Map<Integer,InterfaceStatsCalculators> ifIndexToIfStatsCalculatorsMap = new HashMap<>();

        // Note: if there was no interface information for a device we won't process any Data Records, since we have no interfaces to apply them to.
        if(interfaceInfoMap != null)
        {
            // Create the Data Record Processors and pass the map we created above that should be populated by processing interface data records.
            SingleRecordTypeProcessor interfaceStatsDataRecordProcessor = new InterfaceStatsDataRecordProcessor(deviceSerial,
                                                                                                                ifConfig,
                                                                                                                serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier(),
                                                                                                                historicalDeviceInfoService,
                                                                                                                ifIndexToIfStatsCalculatorsMap);
            // Placed second in the list below, so it only sees records that the stats processor
            // did not claim.
            SingleRecordTypeProcessor pollStartStopDataRecordProcessor = new PollStartStopDataRecordProcessor(deviceSerial,
                                                                                                              ifIndexToIfStatsCalculatorsMap);
            // The order matters. Each record with IF_HC_IN_OCTETS is claimed by the stats
            // processor before the poll start/stop processor is asked, and a record that neither
            // claims is skipped.
            List<SingleRecordTypeProcessor> dataRecordProcessors = CollectionUtils
                    .toImmutableList(interfaceStatsDataRecordProcessor,
                                     pollStartStopDataRecordProcessor);

            // try-with-resources closes the store iterator even if a processor throws. The query
            // is limited to this one device.
            try(ResourceIterator<DataRecord> iter =
                    SnmpStoreQueryUtil.queryInterfaceStatStartStop(snmpStore,
                                                                   snmpStoreSchemaVersionManager,
                                                                   Collections.singletonList(deviceSerial),
                                                                   queryTimeRange.getStart(),
                                                                   queryTimeRange.getEnd()))
            {
                // Only logs the empty case. The loop below then does nothing, and an empty DTO is
                // returned.
                if(!iter.hasNext())
                {
                    LOGGER.info(() -> String.format("No bandwidth records for %s during %s",
                                                    deviceSerial.getSerialString(),
                                                    NFResources.getFormattedDateTimeRange(queryTimeRange
                                                                                                  .getStart(),
                                                                                          queryTimeRange
                                                                                                  .getEnd())));

                }

                while(iter.hasNext())
                {
                    DataRecord dr = iter.next();
                    // Stop as soon as a data record type processor reports the data record as processed, so the record isn't parsed by every processor.
                    for(SingleRecordTypeProcessor dataRecordProcessor :
                            dataRecordProcessors)
                    {
                        // Records are handled one at a time in store order, so a poll-start record
                        // clears the byte samples cached up to that point, and stats read after it
                        // begin a fresh sequence.
                        boolean processed = dataRecordProcessor.processDataRecord(dr);
                        if(processed)
                        {
                            break;
                        }
                    }
                }
            }
        }

        // Populate device LAN bandwidth info from interface map
        return createDeviceLanBandwidthDto(ifIndexToIfStatsCalculatorsMap.values());
    }

    /**
     * Reads the current state of each calculator set. A direction whose calculator reports
     * useLastValidRate() as false is sent as null rather than zero, so a missing rate can be told
     * apart from an idle interface.
     */
    private DeviceLanBandwidthDto createDeviceLanBandwidthDto(Collection<InterfaceStatsCalculators> ifStatsCalculatorsCollection)
    {
        ValidationUtils.checkNull(ifStatsCalculatorsCollection);

        ImmutableMapBuilder<String, BandwidthAndDropsDto> ifNameBandwidthMap = new ImmutableMapBuilder<>();
        for(InterfaceStatsCalculators ifStatsCalculators : ifStatsCalculatorsCollection)
        {
            LastValidKilobitsPerSecondCalculator inputBandwidthCalculator = ifStatsCalculators.getInputBwCalculator();
            LastValidKilobitsPerSecondCalculator outputBandwidthCalculator = ifStatsCalculators.getOutputBwCalculator();
            LastValidPacketRateCalculator inputDropsRateCalculator = ifStatsCalculators.getInputDropsRateCalculator();
            LastValidPacketRateCalculator outputDropsRateCalculator = ifStatsCalculators.getOutputDropsRateCalculator();

            // For example, if the input bandwidth calculator has a valid last rate of 1250.0 kbps,
            // that value is sent. If it never produced a usable rate, inputBandwidth stays null.
            Float inputBandwidth =
                    inputBandwidthCalculator.useLastValidRate() ? inputBandwidthCalculator.getLastValidRateOrZero() : null;
            Float outputBandwidth =
                    outputBandwidthCalculator.useLastValidRate() ? outputBandwidthCalculator.getLastValidRateOrZero() : null;
            Float inputDropsRate =
                    inputDropsRateCalculator.useLastValidRate() ? inputDropsRateCalculator.getLastValidRateOrZero() : null;
            Float outputDropsRate =
                    outputDropsRateCalculator.useLastValidRate() ? outputDropsRateCalculator.getLastValidRateOrZero() : null;
            boolean isOperational = ifStatsCalculators.isOperational();

            // The constructor takes output values before input ones, so the argument order here is
            // deliberate and must match it.
            BandwidthAndDropsDto bandwidthAndDropsDto = new BandwidthAndDropsDto(outputBandwidth,
                                                                                 inputBandwidth,
                                                                                 outputDropsRate,
                                                                                 inputDropsRate,
                                                                                 isOperational);
            // The key is the interface name captured when the calculators were created, not the
            // interface index used by the processors.
            ifNameBandwidthMap.put(ifStatsCalculators.getInterfaceName(), bandwidthAndDropsDto);
        }

        // Freezing the builder turns the collected entries into the immutable map held by the
        // returned DTO.
        return new DeviceLanBandwidthDto(deviceSerial, ifNameBandwidthMap.freeze());
    }

    /**
     * Class to process Interface Statistics Data Records and update the InterfaceStatsCalculators in the Map passed in when the InterfaceStatsDataRecordProcessor was created.
     */
    private static class InterfaceStatsDataRecordProcessor implements SingleRecordTypeProcessor
    {
        private final DeviceSerial deviceSerial;
        private final InterfaceConfiguration ifConfig;
        /**
         * Passed through unchanged to every InterfaceStatsCalculators created, where it becomes
         * part of the threshold settings for the bandwidth calculators.
         */
        private final Integer invalidIfSpeedMultiplier;
        private final HistoricalDeviceInfoService historicalDeviceInfoService;
        /**
         * The same map instance that getData and the poll start/stop processor use. This processor
         * is the only one that adds entries to it.
         */
        private final Map<Integer, InterfaceStatsCalculators> ifIndexToIfStatsCalculatorsMap;

        public InterfaceStatsDataRecordProcessor(DeviceSerial deviceSerial,
                                                 InterfaceConfiguration ifConfig,
                                                 Integer invalidIfSpeedMultiplier,
                                                 HistoricalDeviceInfoService historicalDeviceInfoService,
                                                 Map<Integer, InterfaceStatsCalculators> ifIndexToIfStatsCalculatorsMap)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(historicalDeviceInfoService);
            ValidationUtils.checkNull(ifIndexToIfStatsCalculatorsMap);

            this.deviceSerial = deviceSerial;
            this.ifConfig = ifConfig;
            this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
            this.historicalDeviceInfoService = historicalDeviceInfoService;
            this.ifIndexToIfStatsCalculatorsMap = ifIndexToIfStatsCalculatorsMap;
        }

        /**
         * Claims any record that carries IF_HC_IN_OCTETS and returns true for it, even when
         * ifConfig is null or reading a field fails. Such records are therefore never offered to
         * the poll start/stop processor. Records without that field return false.
         */
        @Override
        public boolean processDataRecord(DataRecord dataRecord)
        {
            ValidationUtils.checkNull(dataRecord);

            // Read the interface stats out of the data record
            // Check for new poll by looking for IF_HC_IN_OCTETS
            if(dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId()))
            {
                // With no interface configuration, the record is consumed without updating any
                // calculator.
                if(ifConfig != null)
                {
                    // Determine if the interface is an Access Port or a Trunk Port based on the Data Record's LAN port type value
                    try
                    {
                        // The stored value is used as an ordinal into LanPortType. For example, a
                        // value of 1 selects values()[1]. Any value at or beyond the number of
                        // constants becomes null, and that interface is then ignored.
                        int ifType = (int) dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE);
                        HistoricalInterfaceInfo.LanPortType lanPortType = ifType < HistoricalInterfaceInfo.LanPortType.values().length ? HistoricalInterfaceInfo.LanPortType.values()[ifType] :
                                                  null;
                        // Read as unsigned so that the index matches the integer key used in the
                        // shared map.
                        int ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();

                        // check if an access port or a trunk port
                        if(lanPortType == HistoricalInterfaceInfo.LanPortType.ACCESS_PORT || lanPortType == HistoricalInterfaceInfo.LanPortType.TRUNK_PORT)
                        {
                            // Get the calculators for the interface, or create them if they have not yet been created
                            InterfaceStatsCalculators interfaceStatsCalculators =
                                    ifIndexToIfStatsCalculatorsMap.computeIfAbsent(ifIndex,
                                                                                   interfaceIndex -> {
                                                                                       // Runs only the first time an index is seen. If no
                                                                                       // historical info exists, the mapping returns null,
                                                                                       // so Java's computeIfAbsent stores nothing and the
                                                                                       // lookup is retried on the next record for that
                                                                                       // index.
                                                                                       HistoricalInterfaceInfo interfaceInfo =
                                                                                               historicalDeviceInfoService
                                                                                                       .getHistoricalInterfaceInfo(
                                                                                                               deviceSerial,
                                                                                                               interfaceIndex);
                                                                                       // The interface's bandwidth from historical info
                                                                                       // becomes the interface speed for the invalid-speed
                                                                                       // threshold checks in the bandwidth calculators.
                                                                                       return interfaceInfo !=
                                                                                              null ?
                                                                                              new InterfaceStatsCalculators(
                                                                                                      new InterfaceId(
                                                                                                              deviceSerial,
                                                                                                              interfaceInfo
                                                                                                                      .getInterfaceName()),
                                                                                                      interfaceInfo
                                                                                                              .getBandwidth(),
                                                                                                      invalidIfSpeedMultiplier) :
                                                                                              null;
                                                                                   });

                            // Check if interface information is for a valid interface
                            if(interfaceStatsCalculators != null)
                            {
                                // This record timestamp is stored with every sample from this
                                // record, next to the device-side poll time of each counter.
                                long recordTime = dataRecord.getTimeMillis();

                                int operationalStatus = (int) dataRecord.readFieldValue(SnmpInfoElements.IF_OPER_STATUS);
                                int administrativeStatus = (int) dataRecord
                                        .readFieldValue(SnmpInfoElements.IF_ADMIN_STATUS);

                                // The interface counts as operational only when both the
                                // operational and the administrative status equal 1, the SNMP up
                                // value. The latest record processed overwrites any earlier value.
                                boolean isOperational = operationalStatus == 1 && administrativeStatus == 1;
                                interfaceStatsCalculators.setOperational(isOperational);

                                // Read the input bandwidth stats and add them to the calculator to compute the bandwidth
                                long bytes = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS)
                                        .longValue();
                                // Each counter has its own poll time field, so input and output
                                // octets and discards may be sampled at slightly different device
                                // times. Each sample pairs its counter with its own poll time.
                                long sysUpTime = ((DateTime) dataRecord
                                        .readFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME)).getTime();
                                // The calculator derives a rate from consecutive samples. A single
                                // sample for an interface gives it nothing to compare against yet.
                                interfaceStatsCalculators.getInputBwCalculator()
                                        .addTimeStat(new BytesMillisecondsStat(bytes, sysUpTime, recordTime));

                                // Read the input drop stats and add them to the calculator to compute the rate
                                long packets =
                                        dataRecord.readFieldValue(SnmpInfoElements.IF_IN_DISCARDS)
                                                .longValue();
                                sysUpTime = dataRecord.readFieldValue(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME)
                                        .getTime();
                                // Discards go to a packet-rate calculator, which has no
                                // interface-speed threshold, unlike the bandwidth calculators.
                                interfaceStatsCalculators.getInputDropsRateCalculator()
                                        .addTimeStat(new PacketsMillisecondsStat(packets, sysUpTime, recordTime));


                                // Read the output bandwidth stats and add them to the calculator to compute the rate
                                bytes = dataRecord.readFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS)
                                        .longValue();
                                sysUpTime = ((DateTime) dataRecord
                                        .readFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME)).getTime();
                                // Same pattern as the input side: octet count, its own poll time,
                                // and the shared record time.
                                interfaceStatsCalculators.getOutputBwCalculator()
                                        .addTimeStat(new BytesMillisecondsStat(bytes, sysUpTime, recordTime));

                                // Read the output drop stats and add them to the calculator to compute the rate
                                packets =
                                        dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_DISCARDS)
                                                .longValue();
                                sysUpTime = dataRecord.readFieldValue(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME)
                                        .getTime();
                                interfaceStatsCalculators.getOutputDropsRateCalculator()
                                        .addTimeStat(new PacketsMillisecondsStat(packets, sysUpTime, recordTime));
                            }
                        }
                    }
                    catch(InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e)
                    {
                        //Note: Exception shouldn't happen, so log it instead of throwing
                        LOGGER.warn("Exception when parsing interface bandwidth data record for " +
                                    deviceSerial.getSerialString(),
                                    e);
                    }
                }
                // Returning true here stops the loop in getData from offering this record to the
                // poll start/stop processor.
                return true;
            }

            // Any record without IF_HC_IN_OCTETS, including poll start/stop records, falls through
            // here so the next processor can inspect it.
            return false;
        }
    }

    /**
     * Class to process Poll Start and Poll Stop Data Records and clear the bytes cached by the InputBwCalculator and OutputBwCalculator
     */
    private static class PollStartStopDataRecordProcessor implements SingleRecordTypeProcessor
    {
        private final DeviceSerial deviceSerial;
        private final Map<Integer, InterfaceStatsCalculators> ifIndexToIfStatsCalculatorsMap;

        public PollStartStopDataRecordProcessor(DeviceSerial deviceSerial,
                                                Map<Integer, InterfaceStatsCalculators> ifIndexToIfStatsCalculatorsMap)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(ifIndexToIfStatsCalculatorsMap);

            this.deviceSerial = deviceSerial;
            this.ifIndexToIfStatsCalculatorsMap = ifIndexToIfStatsCalculatorsMap;
        }

        /**
         * Claims records that carry INTERFACE_POLL_START_STOP. When SnmpStoreCalcUtils reports
         * that polling started, it clears the cached samples of the calculators that exist so far.
         * Interfaces first seen after this record start with empty calculators anyway.
         */
        @Override
        public boolean processDataRecord(DataRecord dataRecord)
        {
            ValidationUtils.checkNull(dataRecord);

            // Check if the Data Record is a Poll Start Stop data record
            if(dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId()))
            {
                try
                {
                    // if a new polling period started then clear the cached bytes
                    Integer isPollingInt = dataRecord
                            .readFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP);
                    // The raw field value is interpreted only by SnmpStoreCalcUtils. A stop, or
                    // any value that does not report a start, leaves every calculator untouched.
                    boolean isPolling = SnmpStoreCalcUtils.pollingStarted(isPollingInt);

                    if(isPolling)
                    {
                        // if a new polling period started, then clear cached byte values.
                        for(InterfaceStatsCalculators interfaceStatsCalculators : ifIndexToIfStatsCalculatorsMap
                                .values())
                        {
                            // Only the two bandwidth calculators are cleared. The drops-rate
                            // calculators and the operational flag keep their state across a poll
                            // start.
                            interfaceStatsCalculators.getInputBwCalculator().clearCachedStats();
                            interfaceStatsCalculators.getOutputBwCalculator().clearCachedStats();
                        }
                    }
                }
                catch(InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e)
                {
                    //Note: Exception shouldn't happen, so log it instead of throwing
                    LOGGER.warn("An exception occurred while reading the interface polling start/stop setting for " +
                                deviceSerial.getSerialString(),
                                e);
                }

                // Returned even when the field could not be read, so the record counts as handled
                // and is not processed further.
                return true;
            }
            // Records carrying neither expected field reach here and are skipped by getData.
            return false;
        }
    }

    /**
     * Holds the bandwidth and drops rate calculators of one interface. Bandwidth is computed in kilobits per second, the same units as the interface speed.
     */
    private static final class InterfaceStatsCalculators
    {
        private final String interfaceName;
        /**
         * Starts false and changes only when a stats record for this interface is processed, so
         * the reported flag reflects the last such record.
         */
        private boolean isOperational = false;
        private final LastValidKilobitsPerSecondCalculator inputBwCalculator;
        private final LastValidPacketRateCalculator inputDropsRateCalculator;

        private final LastValidKilobitsPerSecondCalculator outputBwCalculator;
        private final LastValidPacketRateCalculator outputDropsRateCalculator;

        /**
         * Builds four calculators, one bandwidth and one drops-rate per direction, each with its
         * own log id. The two bandwidth calculators share one threshold settings object built from
         * ifSpeed and the multiplier, and either of those may be null.
         */
        public InterfaceStatsCalculators(InterfaceId interfaceId, Long ifSpeed, Integer invalidIfSpeedMultiplier)
        {
            ValidationUtils.checkNull(interfaceId);

            interfaceName = interfaceId.getInterfaceName();

            // Create Calculators for the current interface
            InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
                    new InvalidIfSpeedThresholdSettings(ifSpeed,
                                                        invalidIfSpeedMultiplier);

            // Create Input Bandwidth Calculator
            String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceId.getDeviceSerial(),
                                                                       interfaceName,
                                                                       InterfaceDirection.INPUT);
            // The id string combines the device serial, the interface name and the direction, so
            // log lines from different interfaces and directions can be told apart.
            LoggerConfig loggerConfig = new LoggerConfig(idString,
                                                         BANDWIDTH_LOGGER,
                                                         RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);

            // The returned calculator uses the threshold settings to judge rates against the
            // interface speed, which is why only the bandwidth calculators take them.
            inputBwCalculator = InvalidIfSpeedThresholdUtils
                    .getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings,
                                                              loggerConfig);

            // Create Input Drops Rate Calculator
            idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceId.getDeviceSerial(),
                                                                interfaceName,
                                                                InterfaceDirection.INPUT,
                                                                "Drops Rate");
            loggerConfig = new LoggerConfig(idString,
                                            BANDWIDTH_LOGGER,
                                            RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            // The extra "Drops Rate" label in its id keeps the drops log lines separate from the
            // bandwidth lines for the same interface and direction.
            inputDropsRateCalculator = new LastValidPacketRateCalculator(loggerConfig);

            // Create Output Bandwidth Calculator
            idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceId.getDeviceSerial(),
                                                                interfaceName,
                                                                InterfaceDirection.OUTPUT);
            loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);

            // Built with the same settings object as the input calculator, so both directions of
            // an interface are checked against the same speed.
            outputBwCalculator = InvalidIfSpeedThresholdUtils
                    .getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings,
                                                              loggerConfig);

            // Create Output Drops Rate Calculator
            idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceId.getDeviceSerial(),
                                                                interfaceName,
                                                                InterfaceDirection.OUTPUT,
                                                                "Drops Rate");

            loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            // This is the last calculator set up. Every getter below returns one of these four
            // final instances, never a copy.
            outputDropsRateCalculator = new LastValidPacketRateCalculator(loggerConfig);
        }

        public String getInterfaceName()
        {
            return interfaceName;
        }

        public boolean isOperational()
        {
            return isOperational;
        }

        /**
         * Called for every processed stats record. The last call wins, and nothing resets the flag
         * on a poll start.
         */
        public void setOperational(boolean operational)
        {
            isOperational = operational;
        }

        public LastValidKilobitsPerSecondCalculator getInputBwCalculator()
        {
            return inputBwCalculator;
        }

        public LastValidPacketRateCalculator getInputDropsRateCalculator()
        {
            return inputDropsRateCalculator;
        }

        public LastValidKilobitsPerSecondCalculator getOutputBwCalculator()
        {
            return outputBwCalculator;
        }

        public LastValidPacketRateCalculator getOutputDropsRateCalculator()
        {
            return outputDropsRateCalculator;
        }
    }
}
