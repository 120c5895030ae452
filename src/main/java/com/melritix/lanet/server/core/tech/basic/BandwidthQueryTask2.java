/*
 * Computes the latest input and output bandwidth for a chosen set of a device's interfaces from
 * stored SNMP records. getData takes a query time range, looks up the device's historical
 * interface info, and builds one pair of rate calculators for each requested interface, keyed by
 * ifIndex. It then streams the stored records through two processors in a fixed order, and each
 * record goes to the first processor that claims it. Interface stat records feed byte counters
 * into the calculators, and polling-start records clear the cached stats of every calculator. The
 * calculators are mutable state shared by both processors, so the order in which the query returns
 * records affects the rates, which are finally copied into a DeviceBandwidthDto keyed by interface
 * name.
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
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.RateCalculationError;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.data.SingleRecordTypeProcessor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BandwidthQueryTask2 {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
    
    /**
     * Every calculator gets this map through its LoggerConfig on the bandwidth logger, so each
     * rate error is logged at the level its kind is given here. Counter wraps and exceeded maximum
     * rates are warnings, while missing and first stats, which occur normally, are only traced.
     */
    private static final ImmutableMap<RateCalculationError, Level> RATE_CALCULATION_ERROR_LOG_LEVEL_MAP = CollectionUtils.toImmutableMap(
        new ImmutablePair<>(RateCalculationError.COUNTER_WRAP, Level.WARN),
        new ImmutablePair<>(RateCalculationError.MAX_RATE_EXCEEDED, Level.WARN),
        new ImmutablePair<>(RateCalculationError.TIME_DELTA_ZERO, Level.DEBUG),
        new ImmutablePair<>(RateCalculationError.NO_STAT, Level.TRACE),
        new ImmutablePair<>(RateCalculationError.FIRST_STAT, Level.TRACE)
    );
    
    private final DeviceSerial deviceSerial;
    /**
     * Only interfaces whose historical name is in this set get calculators. A requested name that
     * the device's interface info does not contain produces no entry in the result.
     */
    private final Set<String> interfaceNames;
    private final SdfConfigManager configManager;
    private final FlowStore snmpStore;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    
    /**
     * Query the bandwidth for a list of interfaces for a device.
     */
    public BandwidthQueryTask2(DeviceSerial deviceSerial,
                               Collection<String> interfaceNames,
                               SdfConfigManager configManager,
                               FlowStore snmpStore,
                               HistoricalDeviceInfoService historicalDeviceInfoService,
                               SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                               ServerToNodeSettingsService serverToNodeSettingsService)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceNames);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        
        this.deviceSerial = deviceSerial;
        // Copying into a HashSet drops duplicate names, gives fast contains checks in
        // createIfIndexToBwCalculatorsMap, and keeps later changes to the caller's collection from
        // affecting this task.
        this.interfaceNames = new HashSet<>(interfaceNames);
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }
    
    
    /**
     * Run a single bandwidth query and parsing run
     */
    public DeviceBandwidthDto getData() {
        LongRange queryTimeRange = LatestDataRecordQueryUtils.getQueryTimeRange(
            deviceSerial, configManager, snmpStore, 2
        );
        
        // The map for all devices is fetched and then narrowed to this device, which yields null
        // when the device has no interface info.
        ImmutableMap<DeviceSerial,ImmutableMap<Long,HistoricalInterfaceInfo>> allDevicesInterfaceInfoMap =
            historicalDeviceInfoService.getAllDeviceInterfaceIndexMap();
        
        ImmutableMap<Long,HistoricalInterfaceInfo> interfaceInfoMap = allDevicesInterfaceInfoMap.get(deviceSerial);
        
        final ImmutableMap<Integer, InterfaceBwCalculators> ifIndexToBwCalculatorsMap;
        
        // Without interface info no store query runs at all, and the returned DTO has no interface
        // entries.
        if (interfaceInfoMap != null) {
            // map interface index to calculators
            ifIndexToBwCalculatorsMap = createIfIndexToBwCalculatorsMap(interfaceInfoMap);
            
            // create single record type processors
            final SingleRecordTypeProcessor interfaceStatsDataRecordProcessor =
                new InterfaceStatsDataRecordProcessor(deviceSerial, ifIndexToBwCalculatorsMap);
            // Each record is offered to the processors in list order and stops at the first one
            // that returns true. Stat records carry IF_HC_IN_OCTETS and polling records carry
            // INTERFACE_POLL_START_STOP, and each processor claims only its own kind.
            final SingleRecordTypeProcessor pollStartStopDataRecordProcessor =
                new PollStartStopDataRecordProcessor(deviceSerial, ifIndexToBwCalculatorsMap);
            
            final List<SingleRecordTypeProcessor> dataRecordProcessors = CollectionUtils.toImmutableList(
                interfaceStatsDataRecordProcessor,
                pollStartStopDataRecordProcessor
            );
            
            // query database and process the records
            try (ResourceIterator<com.melritix.lanet.commons.core.tech.flow.data.DataRecord> iter =
                SnmpStoreQueryUtil.queryInterfaceStatStartStop(snmpStore, snmpStoreSchemaVersionManager,
                                                               Collections.singletonList(deviceSerial),
                                                               queryTimeRange.getStart(), queryTimeRange.getEnd())
            ) {
                // An empty result is only logged. The DTO still gets an entry for each matched
                // interface, with whatever values its untouched calculators report.
                if (!iter.hasNext()) {
                    LOGGER.info(() -> String.format(
                        "No bandwidth records for %s during %s",
                        deviceSerial.getSerialString(),
                        NFResources.getFormattedDateTimeRange(queryTimeRange.getStart(), queryTimeRange.getEnd())
                    ));
                }
                
                // Records that neither processor claims are skipped without logging.
                while (iter.hasNext()) {
                    com.melritix.lanet.commons.core.tech.flow.data.DataRecord dr = iter.next();
                    for (SingleRecordTypeProcessor dataRecordProcessor : dataRecordProcessors) {
                        boolean processed = dataRecordProcessor.processDataRecord(dr);
                        if (processed) {
                            break;
                        }
                    }
                }
            }
        } else {
            // An empty map makes createDeviceBandwidthDto return a DTO holding only the device
            // serial.
            ifIndexToBwCalculatorsMap = CollectionUtils.emptyImmutableMap();
        }
        
        // create DTO
        return createDeviceBandwidthDto(ifIndexToBwCalculatorsMap.values());
    }
    
    
    /**
     * Builds calculators only for the device's interfaces whose name was requested. For example,
     * an info entry with key 7L and name "eth0", with "eth0" in interfaceNames, gives key 7 mapped
     * to calculators that use that interface's recorded bandwidth as the speed for the
     * invalid-rate threshold.
     */
    private ImmutableMap<Integer,InterfaceBwCalculators> createIfIndexToBwCalculatorsMap(
        ImmutableMap<Long, HistoricalInterfaceInfo> interfaceInfoMap)
    {
        ValidationUtils.checkNull(interfaceInfoMap);
        
        ImmutableMapBuilder<Integer, InterfaceBwCalculators> ifIndexToBwCalculatorsMapBuilder = new ImmutableMapBuilder<>();
        
        // The multiplier is read once per call and shared by every interface's threshold settings.
        final Integer invalidIfSpeedMultiplier = serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier();
        
        for (Map.Entry<Long,HistoricalInterfaceInfo> entry : interfaceInfoMap.entrySet()) {
            HistoricalInterfaceInfo historicalInterfaceInfo = entry.getValue();
            String interfaceName = historicalInterfaceInfo.getInterfaceName();
            if (interfaceNames.contains(interfaceName)) {
                // The Long key is unboxed and narrowed to int so that it matches the int ifIndex
                // that InterfaceStatsDataRecordProcessor reads from each record.
                int ifIndex = (int) (long) entry.getKey();
                InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                
                InterfaceBwCalculators interfaceBwCalculators = new InterfaceBwCalculators(
                    interfaceId, historicalInterfaceInfo.getBandwidth(), invalidIfSpeedMultiplier
                );
                ifIndexToBwCalculatorsMapBuilder.put(ifIndex, interfaceBwCalculators);
            }
        }
        
        return ifIndexToBwCalculatorsMapBuilder.freeze();
    }
    
    
    /**
     * For each direction, the DTO gets the last valid rate, or zero, when the calculator says to
     * use its last valid rate, and null otherwise. For example, a valid input rate with an
     * unusable output gives the pair (rate, null) under the interface name.
     */
    private DeviceBandwidthDto createDeviceBandwidthDto(Collection<InterfaceBwCalculators> ifStatsCalculatorsCollection)
    {
        ValidationUtils.checkNull(ifStatsCalculatorsCollection);
        DeviceBandwidthDto deviceBandwidthDto = new DeviceBandwidthDto(deviceSerial);
        for (InterfaceBwCalculators interfaceStatsCalculators : ifStatsCalculatorsCollection) {
            LastValidKilobitsPerSecondCalculator inputBandwidthCalculator = interfaceStatsCalculators.getInputCalculator();
            Float inputBandwidth = (inputBandwidthCalculator.useLastValidRate() ?
                inputBandwidthCalculator.getLastValidRateOrZero() :
                null);
            LastValidKilobitsPerSecondCalculator outputBandwidthCalculator = interfaceStatsCalculators.getOutputCalculator();
            Float outputBandwidth = (outputBandwidthCalculator.useLastValidRate() ?
                outputBandwidthCalculator.getLastValidRateOrZero() :
                null);
            
            ImmutablePair<Float,Float> inputAndOutputBwPair = new ImmutablePair<>(inputBandwidth, outputBandwidth);
            deviceBandwidthDto.putBandwidth(interfaceStatsCalculators.getInterfaceName(), inputAndOutputBwPair);
        }
        
        return deviceBandwidthDto;
    }
    
    
    /**
     * Claims every record that has IF_HC_IN_OCTETS, including records for unrequested interfaces
     * and records that fail to parse, so none of them reach PollStartStopDataRecordProcessor.
     */
    private static class InterfaceStatsDataRecordProcessor implements SingleRecordTypeProcessor {
        private final DeviceSerial deviceSerial;
        private final ImmutableMap<Integer, InterfaceBwCalculators> ifIndexToBwCalculatorsMap;
        
        public InterfaceStatsDataRecordProcessor(DeviceSerial deviceSerial,
            ImmutableMap<Integer,InterfaceBwCalculators> ifIndexToBwCalculatorsMap)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(ifIndexToBwCalculatorsMap);
            
            this.deviceSerial = deviceSerial;
            this.ifIndexToBwCalculatorsMap = ifIndexToBwCalculatorsMap;
        }
        
        
        @Override
        public boolean processDataRecord(com.melritix.lanet.commons.core.tech.flow.data.DataRecord dataRecord) {
            ValidationUtils.checkNull(dataRecord);
            boolean recordProcessed = false;
            
            if (dataRecord.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) {
                recordProcessed = true;
                try {
                    // The interface index is read as an unsigned value and used directly as the
                    // key into the map built by createIfIndexToBwCalculatorsMap.
                    int ifIndex = dataRecord.readFieldValue(
                        SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
                    
                    InterfaceBwCalculators interfaceStatsCalculators = ifIndexToBwCalculatorsMap.get(ifIndex);
                    
                    // A record for an index with no calculators belongs to an interface that was
                    // not requested, so it is consumed without any effect.
                    if (interfaceStatsCalculators !=  null) {
                        // record time is in milliseconds here
                        long recordTime = dataRecord.getTimeMillis();
                        
                        long bytes = dataRecord.readFieldValue(
                            SnmpInfoElements.IF_HC_IN_OCTETS).longValue();
                        long sysUpTime = dataRecord.readFieldValue(
                            SnmpInfoElements.IF_IN_OCTETS_POLL_TIME).getTime();
                        interfaceStatsCalculators.getInputCalculator().addTimeStat(
                            new BytesMillisecondsStat(bytes, sysUpTime, recordTime)
                        );
                        
                        // The output fields are read only after the input stat has been added. If
                        // an output field fails to parse, the input calculator has already taken
                        // this record while the output calculator has not.
                        bytes = dataRecord.readFieldValue(
                            SnmpInfoElements.IF_HC_OUT_OCTETS).longValue();
                        sysUpTime = dataRecord.readFieldValue(
                            SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME).getTime();
                        interfaceStatsCalculators.getOutputCalculator().addTimeStat(
                            new BytesMillisecondsStat(bytes, sysUpTime, recordTime)
                        );
                    }
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    // A parse failure is logged and the record still counts as processed, so no
                    // other processor sees it.
                    LOGGER.warn(
                        "Exception when parsing interface bandwidth data record for "+deviceSerial.getSerialString(),
                        e
                    );
                }
            }
            
            return recordProcessed;
        }
    }
    
    
    /**
     * Handles polling start/stop records. When polling has started, it clears the cached stats of
     * every calculator for this device, so the next counter stat added to each calculator finds no
     * earlier stat cached.
     */
    private static class PollStartStopDataRecordProcessor implements SingleRecordTypeProcessor {
        private final DeviceSerial deviceSerial;
        private final ImmutableMap<Integer, InterfaceBwCalculators> ifIndexToBwCalculatorsMap;
        
        public PollStartStopDataRecordProcessor(DeviceSerial deviceSerial,
            ImmutableMap<Integer,InterfaceBwCalculators> ifIndexToBwCalculatorsMap)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(ifIndexToBwCalculatorsMap);
        
            this.deviceSerial = deviceSerial;
            this.ifIndexToBwCalculatorsMap = ifIndexToBwCalculatorsMap;
        }
        
        
        @Override
        public boolean processDataRecord(com.melritix.lanet.commons.core.tech.flow.data.DataRecord dataRecord) {
            ValidationUtils.checkNull(dataRecord);
            boolean recordProcessed = false;
            
            if (dataRecord.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId())) {
                recordProcessed = true;
                try {
                    Integer isPollingInt = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP);
                    // SnmpStoreCalcUtils decides from the stored integer whether polling started.
                    // A stop value leaves the calculators untouched, though the record is still
                    // consumed.
                    boolean isPolling = SnmpStoreCalcUtils.pollingStarted(isPollingInt);
                    
                    if (isPolling) {
                        // The clearing applies to all of the device's requested interfaces,
                        // because no interface index is read from this record.
                        for (InterfaceBwCalculators interfaceStatsCalculators : ifIndexToBwCalculatorsMap.values()) {
                            interfaceStatsCalculators.getInputCalculator().clearCachedStats();
                            interfaceStatsCalculators.getOutputCalculator().clearCachedStats();
                        }
                    }
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.warn(
                        "An exception occurred while reading the interface polling start/stop setting for "+deviceSerial.getSerialString(),
                        e
                    );
                }
            }
            
            return recordProcessed;
        }
    }
    
    
    /**
     * Holds the input and output calculators for one interface. Both share one threshold settings
     * object built from the interface speed and the multiplier, but each has its own calculator
     * and cached stats.
     */
    private static final class InterfaceBwCalculators {
        private final String interfaceName;
        private final LastValidKilobitsPerSecondCalculator inputCalculator;
        private final LastValidKilobitsPerSecondCalculator outputCalculator;
        
        
        public InterfaceBwCalculators(InterfaceId interfaceId, long ifSpeedBps, Integer invalidIfSpeedMultiplier) {
            ValidationUtils.checkNull(interfaceId);
            this.interfaceName = interfaceId.getInterfaceName();
            InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
                new InvalidIfSpeedThresholdSettings(ifSpeedBps, invalidIfSpeedMultiplier);
            // Each direction gets its own id string in its LoggerConfig, so that logged rate
            // errors can be told apart by direction.
            String idString = InvalidIfSpeedThresholdUtils.getIdString(
                interfaceId.getDeviceSerial(), interfaceName, InterfaceDirection.INPUT);
            LoggerConfig loggerConfig = new LoggerConfig(
                idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            inputCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(
                invalidIfSpeedThresholdSettings, loggerConfig);
            idString = InvalidIfSpeedThresholdUtils.getIdString(
                interfaceId.getDeviceSerial(), interfaceName, InterfaceDirection.OUTPUT);
            loggerConfig = new LoggerConfig(
                idString, BANDWIDTH_LOGGER, RATE_CALCULATION_ERROR_LOG_LEVEL_MAP);
            outputCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(
                invalidIfSpeedThresholdSettings, loggerConfig);
        }
        
        
        public String getInterfaceName() {
            return interfaceName;
        }
        
        
        public LastValidKilobitsPerSecondCalculator getInputCalculator() {
            return inputCalculator;
        }
        
        public LastValidKilobitsPerSecondCalculator getOutputCalculator() {
            return outputCalculator;
        }
    }
}
