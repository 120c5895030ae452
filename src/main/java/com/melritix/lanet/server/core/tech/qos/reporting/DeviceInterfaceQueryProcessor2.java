/*
 * Turns a stream of SNMP interface poll records for one device into per-interface average and peak
 * rates for traffic in kilobits per second and for discards and errors in packets per second,
 * split by input and output direction. Callers feed records one at a time to processDataRecord,
 * then call handlePostProcessing once the stream ends, then read the filled DTO from getResult.
 * Each record is time-filtered and limited to selected interfaces, then routed to a lazily built
 * InterfaceRateDataAggregate for each enabled metric and direction. Each aggregate turns
 * successive counter samples into rates and keeps an average and a maximum of them. Poll start
 * markers reset the cached samples of every aggregate so that counters from before a restart are
 * not diffed against later ones.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.commons.functor.aggregate.FunctionAggregator;
import com.melritix.commons.functor.functions.Max;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosInterfaceErrorData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.LastValidRateCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.commons.util.data.TimeStat;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;
import com.melritix.lanet.server.core.tech.basic.LastValidPacketRateCalculator;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.AbstractQosDataProcessor;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryResultsDto;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds mutable per-run state in its maps and counters, so one instance serves a single query pass
 * and its methods should be called from one thread in the order described above.
 */
public class DeviceInterfaceQueryProcessor2 extends AbstractQosDataProcessor {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger BANDWIDTH_LOGGER = SDFLoggerUtil.getBandwidthLogger();
    /**
     * Filled only by handlePostProcessing; getResult hands out this same instance.
     */
    private final DeviceInterfaceQueryResultsDto results = new DeviceInterfaceQueryResultsDto();
    private final DeviceSerial serial;
    private final TimeFilter timeFilter;
    /**
     * Both direction flags are true when the query gives no direction. For example, null yields in
     * and out, INPUT yields in only, and OUTPUT yields out only.
     */
    private final boolean processInbound;
    private final boolean processOutbound;
    private final boolean processBandwidthData;
    private final boolean processDropsData;
    private final boolean processErrorData;
    /**
     * Counts every record passed in, including those that the time filter, the interface selection
     * or a read error later discard.
     */
    private long dataRecordCount = 0L;
    /**
     * Used only to label output rows. The kbps and pps calculators build their log labels from
     * historicalDeviceInfoService instead, so the two names can differ.
     */
    private final Map<Integer, String> indexMap;
    /**
     * Records whose interface index is not in this collection are ignored entirely and never
     * appear in the results.
     */
    private final Collection<Integer> selectedIfIndexes;

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Passed unchanged into InvalidIfSpeedThresholdSettings together with the interface speed, to
     * set the bound above which a kbps rate is dropped.
     */
    private final Integer invalidIfSpeedMultiplier;

    /**
     * These two are shared factories. Each per-interface aggregate gets its own average and
     * maximum from separate createAggregate calls.
     */
    private final AverageAggregator<Float> avgAggregator = new AverageAggregator<Float>(Float.class);
    private final FunctionAggregator<Float, Float> maxAggregator = new FunctionAggregator(new Max());

    /**
     * Drives the rows produced by handlePostProcessing. Because it is a HashSet, the output order
     * follows hash iteration, not interface index order.
     */
    private final Set<Integer> interfacesSeen = new HashSet<Integer>();
    /**
     * Each metric and direction has its own map keyed by interface index. An entry is created on
     * the first sample that reaches it and lives for the whole run.
     */
    private final Map<Integer, InterfaceRateDataAggregate<BytesMillisecondsStat>> inBandwidthAggregates = new HashMap<Integer, InterfaceRateDataAggregate<BytesMillisecondsStat>>();
    private final Map<Integer, InterfaceRateDataAggregate<BytesMillisecondsStat>> outBandwidthAggregates = new HashMap<Integer, InterfaceRateDataAggregate<BytesMillisecondsStat>>();

    private final Map<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>> inDropsAggregates = new HashMap<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>>();
    private final Map<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>> outDropsAggregates = new HashMap<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>>();

    private final Map<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>> inErrorAggregates = new HashMap<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>>();
    private final Map<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>> outErrorAggregates = new HashMap<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>>();

    /**
     * timeFilter and invalidIfSpeedMultiplier are not null-checked. A null timeFilter disables
     * time filtering, as processDataRecord shows.
     */
    public DeviceInterfaceQueryProcessor2(DeviceSerial serial, DeviceInterfaceQueryProperties queryProperties, InterfaceOptionsManager interfaceOptionsManager, TimeFilter timeFilter, HistoricalDeviceInfoService historicalDeviceInfoService, Integer invalidIfSpeedMultiplier) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(queryProperties);
        ValidationUtils.checkNull(interfaceOptionsManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        this.serial = serial;
        this.timeFilter = timeFilter;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.invalidIfSpeedMultiplier = invalidIfSpeedMultiplier;
        this.indexMap = interfaceOptionsManager.getIfIndexToInterfaceNameMap();
        this.selectedIfIndexes = interfaceOptionsManager.getSelectedIfIndexes();

        InterfaceDirection direction = queryProperties.getDirection();
        // Direction and metric flags are fixed here and never change, so every map that a disabled
        // flag guards stays empty.
        this.processInbound = direction == null || direction == InterfaceDirection.INPUT;
        this.processOutbound = direction == null || direction == InterfaceDirection.OUTPUT;
        this.processBandwidthData = queryProperties.shouldProcessBandwidthData();
        this.processDropsData = queryProperties.shouldProcessDropsData();
        this.processErrorData = queryProperties.shouldProcessErrorData();
    }


    /**
     * Handles one record. A read failure of the interface index, caught below, abandons the whole
     * record. A read failure inside a metric helper only skips that metric, and the other metrics
     * from the same record still run.
     */
    public void processDataRecord(DataRecord dr) {
        ValidationUtils.checkNull(dr);
        // Counted before filtering, so the count reflects input size rather than accepted records.
        this.dataRecordCount++;

        // The record is offered to the filter as a one-millisecond span that starts at its own
        // timestamp.
        if ((this.timeFilter != null) && !this.timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1L)) {
            return;
        }

        try {
            // A poll start or stop record carries no counters. It is consumed here and never
            // reaches the interface handling below, whether or not polling started.
            if (dr.hasInfoElementId(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId())) {
                final Integer startStopPollValue = dr.readFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP);
                final boolean pollingStarted = SnmpStoreCalcUtils.pollingStarted(startStopPollValue);
                // Only a start clears state. A stop leaves the cached samples in place until the
                // next start.
                if (pollingStarted) {
                     //Clear previous time stamps of all the interfaces data collections so that when polling starts it doesn't calculate garbage bytes difference
                    for (InterfaceRateDataAggregate<BytesMillisecondsStat> inBandwidthAggregate : inBandwidthAggregates.values()) {
                        inBandwidthAggregate.clearLastValue();
                    }

                    for (InterfaceRateDataAggregate<BytesMillisecondsStat> outBandwidthAggregate : outBandwidthAggregates.values()) {
                        outBandwidthAggregate.clearLastValue();
                    }

                    for (InterfaceRateDataAggregate<PacketsMillisecondsStat> inDropsAggregate : inDropsAggregates.values()) {
                        inDropsAggregate.clearLastValue();
                    }

                    for (InterfaceRateDataAggregate<PacketsMillisecondsStat> outDropsAggregate : outDropsAggregates.values()) {
                        outDropsAggregate.clearLastValue();
                    }

                    for (InterfaceRateDataAggregate<PacketsMillisecondsStat> inErrorAggregate : inErrorAggregates.values()) {
                        inErrorAggregate.clearLastValue();
                    }

                    for (InterfaceRateDataAggregate<PacketsMillisecondsStat> outErrorAggregate : outErrorAggregates.values()) {
                        outErrorAggregate.clearLastValue();
                    }
                }
                // Returning here means a marker record never adds its interface to interfacesSeen.
                return;
            }

            // The unsigned index is converted to an int for use as the map key and for the
            // selection check.
            final int ifIndex = dr.readFieldValue(SnmpInfoElements.INTERFACE_INDEX).getUnsignedValue();
            // Relies on autoboxing to Integer for the contains check, so the selection collection
            // must hold Integer values.
            if (! this.selectedIfIndexes.contains(ifIndex)) {
                return;
            }

            // Every index added here is looked up in each enabled aggregate map by
            // handlePostProcessing, for each enabled direction. A missing aggregate for a seen
            // interface is reported as 0.
            this.interfacesSeen.add(ifIndex);

            // bit rate
            if (dr.hasInfoElementId(SnmpInfoElements.IF_HC_IN_OCTETS.getId())) { // IF_HC_IN_OCTETS not always exist
                // Input
                if (this.processBandwidthData) {
                    // Only the presence of the 64-bit input counter is tested, yet the output side
                    // also reads the 64-bit output counter. If that field is absent, the helper
                    // logs the read error and skips output bandwidth for this record.
                    if (this.processInbound) {
                        processBytesDataRecordElement(dr, SnmpInfoElements.IF_HC_IN_OCTETS, SnmpInfoElements.IF_IN_OCTETS_POLL_TIME, ifIndex, InterfaceDirection.INPUT, this.inBandwidthAggregates);
                    }
                    // Output
                    if (this.processOutbound) {
                        processBytesDataRecordElement(dr, SnmpInfoElements.IF_HC_OUT_OCTETS, SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME, ifIndex, InterfaceDirection.OUTPUT, this.outBandwidthAggregates);
                    }
                }

            } else if (dr.hasInfoElementId(SnmpInfoElements.IF_IN_OCTETS.getId())) {
                // Falls back to the 32-bit counters only when no 64-bit input counter is present.
                // If neither counter is present, no bandwidth sample is taken for this record,
                // although the interface is still marked as seen.
                if (this.processBandwidthData) {
                    // Input
                    if (this.processInbound) {
                        processBytesDataRecordElement(dr, SnmpInfoElements.IF_IN_OCTETS, SnmpInfoElements.IF_IN_OCTETS_POLL_TIME, ifIndex, InterfaceDirection.INPUT, this.inBandwidthAggregates);
                    }
                    // Output
                    if (this.processOutbound) {
                        processBytesDataRecordElement(dr, SnmpInfoElements.IF_OUT_OCTETS, SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME, ifIndex, InterfaceDirection.OUTPUT, this.outBandwidthAggregates);
                    }
                }
            }

            // Drops
            if (this.processDropsData) {
                // Input
                if (this.processInbound) {
                    // Drops and errors are read whenever enabled, regardless of which octet
                    // counters the record carries. A record lacking these fields produces a logged
                    // read error per metric.
                    processPacketsDataRecordElement("Drops", dr, SnmpInfoElements.IF_IN_DISCARDS, SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME, ifIndex, InterfaceDirection.INPUT, this.inDropsAggregates);
                }

                // Output
                if (this.processOutbound) {
                    processPacketsDataRecordElement("Drops", dr, SnmpInfoElements.IF_OUT_DISCARDS, SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME, ifIndex, InterfaceDirection.OUTPUT, this.outDropsAggregates);
                }
            }

            // Errors
            if (this.processErrorData) {
                // Input
                if (this.processInbound) {
                    processPacketsDataRecordElement("Errors", dr, SnmpInfoElements.IF_IN_ERRORS, SnmpInfoElements.IF_IN_ERRORS_POLL_TIME, ifIndex, InterfaceDirection.INPUT, this.inErrorAggregates);
                }

                // Output
                if (this.processOutbound) {
                    processPacketsDataRecordElement("Errors", dr, SnmpInfoElements.IF_OUT_ERRORS, SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME, ifIndex, InterfaceDirection.OUTPUT, this.outErrorAggregates);
                }
            }

        } catch (InvalidDataException | NoSuchFieldException e) {
            // Logged with an empty message, and the record is otherwise dropped. No partial state
            // is rolled back, so metrics already processed for this record keep their samples.
            LOGGER.error("", e);
        }
    }

    /**
     * Reads one octet counter and its poll time, wraps them with the record time into a
     * BytesMillisecondsStat, and feeds the aggregate for this interface and direction, creating it
     * if needed.
     */
    private void processBytesDataRecordElement(DataRecord dr, InfoElement<? extends Number> infoElement, InfoElement<DateTime> timeElement, int ifIndex, InterfaceDirection direction, Map<Integer, InterfaceRateDataAggregate<BytesMillisecondsStat>> dataAggregates) {
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(timeElement);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(dataAggregates);

        try {
            // The poll time comes from the counter's own time field, separate from the record time
            // read below. Both are stored in the stat.
            final long pollTime = dr.readFieldValue(timeElement).getTime();
            final Number bytesNumber = dr.readFieldValue(infoElement);
            final long bytes;
            // A 32-bit counter arrives as UnsignedInteger and is widened with toSigned. A 64-bit
            // counter arrives as UnsignedLong and is taken through longValue.
            if (bytesNumber instanceof UnsignedInteger) {
                bytes = ((UnsignedInteger) bytesNumber).toSigned();
            } else if(bytesNumber instanceof UnsignedLong) {
                bytes = bytesNumber.longValue();
            } else {
                // Any other Number subtype is logged and skipped, so no aggregate is created or
                // updated for it.
                LOGGER.error("Unhandled dataElement type: " + bytesNumber.getClass().getName());
                return;
            }
            final long recordTime = dr.getTimeMillis();
            final BytesMillisecondsStat bytesMillisecondsStat = new BytesMillisecondsStat(bytes, pollTime, recordTime);
            // The map passed in decides the direction, so the caller must pair the INPUT or OUTPUT
            // argument with the matching in or out map.
            InterfaceRateDataAggregate<BytesMillisecondsStat> dataAggregate = dataAggregates.get(ifIndex);
            if (dataAggregate == null) {
                //create data aggregate on demand with invalid speed dropping calculator, that throws away bytes difference that is greater than maximum capacity of the interface
                dataAggregate = createKbpsDataAggregate(ifIndex, direction);
                dataAggregates.put(ifIndex, dataAggregate);
            }
            // Whether this sample yields a rate is decided inside the aggregate's calculator, so a
            // single sample may leave the average and peak unchanged.
            dataAggregate.aggregate(bytesMillisecondsStat);
        } catch (InvalidDataException | NoSuchFieldException e) {
            // A failed read affects only this metric and direction for this record. The caller
            // continues with the remaining metrics.
            LOGGER.error(e);
        }
    }

    /**
     * Mirrors the bytes helper for discard and error counters. The differences are that it builds
     * a PacketsMillisecondsStat and a packet rate calculator, and that typeString is carried into
     * the log label.
     */
    private void processPacketsDataRecordElement(String typeString, DataRecord dr, InfoElement<? extends Number> infoElement, InfoElement<DateTime> timeElement, int ifIndex, InterfaceDirection direction, Map<Integer, InterfaceRateDataAggregate<PacketsMillisecondsStat>> dataAggregates) {
        ValidationUtils.checkNull(typeString);
        ValidationUtils.checkNull(dr);
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(timeElement);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(dataAggregates);

        try {
            final long pollTime = dr.readFieldValue(timeElement).getTime();
            final Number packetsNumber = dr.readFieldValue(infoElement);
            final long packets;
            if (packetsNumber instanceof UnsignedInteger) {
                packets = ((UnsignedInteger) packetsNumber).toSigned();
            } else if(packetsNumber instanceof UnsignedLong) {
                packets = packetsNumber.longValue();
            } else {
                LOGGER.error("Unhandled dataElement type: " + packetsNumber.getClass().getName());
                return;
            }
            final long recordTime = dr.getTimeMillis();
            // The packet count, poll time and record time are wrapped together so the calculator
            // can derive a packets-per-second rate between successive samples.
            final PacketsMillisecondsStat packetsMillisecondsStat = new PacketsMillisecondsStat(packets, pollTime, recordTime);
            InterfaceRateDataAggregate<PacketsMillisecondsStat> dataAggregate = dataAggregates.get(ifIndex);
            if (dataAggregate == null) {
                //create data aggregate on demand
                dataAggregate = createPpsDataAggregate(typeString, ifIndex, direction);
                dataAggregates.put(ifIndex, dataAggregate);
            }
            dataAggregate.aggregate(packetsMillisecondsStat);
        } catch (InvalidDataException | NoSuchFieldException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Returns the count of every record passed in so far, not only the records that were used.
     */
    public long getDataRecordCount() {
        return this.dataRecordCount;
    }

    /**
     * Builds one row per seen interface for each enabled metric and replaces the DTO's three
     * lists. If no interface was seen, or a metric is disabled, that metric's list is set empty.
     * Calling it again rebuilds from the current state.
     */
    public void handlePostProcessing() {
        List<QosInterfaceBandwidthData> interfaceBandwidthData = new ArrayList<QosInterfaceBandwidthData>();
        List<QosInterfaceDropsData> interfaceDropsData = new ArrayList<QosInterfaceDropsData>();
        List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<QosInterfaceErrorData>();

        // Every seen interface gets a row for each enabled metric, even when it never produced a
        // sample for that metric. In that case its rates are reported as 0.
        for (final Integer ifIndex : this.interfacesSeen) {
            String interfaceName = this.indexMap.get(ifIndex);
            // An interface missing from the name map is labelled with its index as text, for
            // example 7 becomes "7".
            if (interfaceName == null) {
                interfaceName = ifIndex + "";
            }

            // Bandwidth
            if (this.processBandwidthData) {
                // A disabled direction keeps its fields at 0 rather than omitting them.
                float inRate = 0;
                float inPeak = 0;
                float outRate = 0;
                float outPeak = 0;

                if (this.processInbound) {
                    inRate = avgRateOrZero(inBandwidthAggregates.get(ifIndex));
                    inPeak = peakRateOrZero(inBandwidthAggregates.get(ifIndex));
                }

                if (this.processOutbound) {
                    outRate = avgRateOrZero(outBandwidthAggregates.get(ifIndex));
                    outPeak =  peakRateOrZero(outBandwidthAggregates.get(ifIndex));
                }

                // The inbound and outbound figures sit in one row. For example, with direction
                // INPUT, outRate and outPeak stay 0.
                QosInterfaceBandwidthData data = new QosInterfaceBandwidthData(this.serial, ifIndex, interfaceName, inRate, inPeak, outRate, outPeak);
                interfaceBandwidthData.add(data);
            }

            // Drops
            if (this.processDropsData) {
                // Drops rows carry averages only. The peak is still kept inside each drops
                // aggregate but is not read here.
                float inRate = 0;
                float outRate = 0;

                if (this.processInbound) {
                    inRate = avgRateOrZero(inDropsAggregates.get(ifIndex));
                }

                if (this.processOutbound) {
                    outRate = avgRateOrZero(outDropsAggregates.get(ifIndex));
                }

                // The interface name here comes from indexMap, not from the historical device info
                // used for log labels.
                QosInterfaceDropsData data = new QosInterfaceDropsData(this.serial, ifIndex, interfaceName, inRate, outRate);
                interfaceDropsData.add(data);
            }

            // Errors
            if (this.processErrorData) {
                // Error rows carry both average and peak per direction, matching the bandwidth
                // rows.
                float inRate = 0;
                float inPeak = 0;
                float outRate = 0;
                float outPeak = 0;

                if (this.processInbound) {
                    inRate = avgRateOrZero(inErrorAggregates.get(ifIndex));
                    inPeak = peakRateOrZero(inErrorAggregates.get(ifIndex));
                }

                if (this.processOutbound) {
                    outRate = avgRateOrZero(outErrorAggregates.get(ifIndex));
                    outPeak = peakRateOrZero(outErrorAggregates.get(ifIndex));
                }

                QosInterfaceErrorData data =  new QosInterfaceErrorData(this.serial, ifIndex, interfaceName, inRate, inPeak, outRate, outPeak);
                interfaceErrorData.add(data);
            }
        }

        // The results are replaced wholesale, so the DTO always reflects the latest call.
        this.results.setInterfaceBandwidthData(interfaceBandwidthData);
        this.results.setInterfaceDropsData(interfaceDropsData);
        this.results.setInterfaceErrorData(interfaceErrorData);
    }

    /**
     * A null aggregate means no sample ever reached this interface and direction, and it yields 0.
     * Otherwise the result goes through the inherited ensureAggregate and ensureFloat helpers.
     */
    private float avgRateOrZero(InterfaceRateDataAggregate<?> dataAggregate) {
        return dataAggregate == null ? 0 : ensureFloat(ensureAggregate(dataAggregate.getAvgAggregator()).getAggregate());
    }

    /**
     * Same null handling as avgRateOrZero, but reads the maximum instead of the average.
     */
    private float peakRateOrZero(InterfaceRateDataAggregate<?> dataAggregate) {
        return dataAggregate == null ? 0 : ensureFloat(ensureAggregate(dataAggregate.getPeakAggregator()).getAggregate());
    }

    /**
     * Returns the same DTO instance every time. Its lists are set only by handlePostProcessing.
     */
    public DeviceInterfaceQueryResultsDto getResult() {
        return this.results;
    }

    /**
     * Builds the bandwidth aggregate for one interface and direction. Its kbps calculator is
     * configured from the interface speed recorded in historicalDeviceInfoService, scaled by
     * invalidIfSpeedMultiplier, and it logs to the bandwidth logger under a label built from
     * serial, interface name and direction.
     */
    private InterfaceRateDataAggregate<BytesMillisecondsStat> createKbpsDataAggregate(int ifIndex, InterfaceDirection direction) {
        ValidationUtils.checkNull(direction);
        final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(serial, ifIndex);
        // The speed may be null when it is not known. That null is passed on into the threshold
        // settings unchanged.
        final Long ifSpeedBps = InvalidIfSpeedThresholdUtils.getIfSpeedOrNull(interfaceIndexId, historicalDeviceInfoService);
        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = new InvalidIfSpeedThresholdSettings(ifSpeedBps, invalidIfSpeedMultiplier);
        // Resolves the label through the historical service, falling back to the index string,
        // which is independent of indexMap.
        final String interfaceName = InvalidIfSpeedThresholdUtils.getInterfaceNameOrIfIndexString(interfaceIndexId, this.historicalDeviceInfoService);
        final InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
        final String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId);
        final LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
        final LastValidKilobitsPerSecondCalculator kilobitsPerSecondCalculator = InvalidIfSpeedThresholdUtils.getLastInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings, loggerConfig);
        // A fresh average and a fresh maximum, one each, are paired with the calculator.
        return new InterfaceRateDataAggregate<BytesMillisecondsStat>(avgAggregator.createAggregate(), maxAggregator.createAggregate(), kilobitsPerSecondCalculator);
    }

    /**
     * Builds the drops or errors aggregate for one interface and direction. typeString is included
     * in the log label so that drops and errors for the same interface and direction log under
     * distinct ids.
     */
    private InterfaceRateDataAggregate<PacketsMillisecondsStat> createPpsDataAggregate(String typeString, int ifIndex, InterfaceDirection direction) {
        ValidationUtils.checkNull(typeString);
        ValidationUtils.checkNull(direction);

        // create data aggregate on demand
        final String interfaceName = InvalidIfSpeedThresholdUtils.getInterfaceNameOrIfIndexString(serial, ifIndex, this.historicalDeviceInfoService);
        final InterfaceDirectionId interfaceDirectionId = new InterfaceDirectionId(serial, interfaceName, direction);
        // The two-argument getIdString adds typeString to the id, unlike the bandwidth label.
        final String idString = InvalidIfSpeedThresholdUtils.getIdString(interfaceDirectionId, typeString);
        final LoggerConfig loggerConfig = new LoggerConfig(idString, BANDWIDTH_LOGGER);
        // Uses a plain packet rate calculator that takes only the logger config, with no
        // speed-based threshold.
        final LastValidRateCalculator<PacketsMillisecondsStat> packetsPerSecondCalculator = new LastValidPacketRateCalculator(loggerConfig);
        return new InterfaceRateDataAggregate<PacketsMillisecondsStat>(avgAggregator.createAggregate(), maxAggregator.createAggregate(), packetsPerSecondCalculator);
    }

    /**
     * Couples one rate calculator with an average and a peak over the rates it accepts. The
     * calculator keeps the previous sample, and the two aggregates receive identical values.
     */
    private static class InterfaceRateDataAggregate<T extends TimeStat> {
        private final Aggregate<Float, Float> avgAggregator;
        private final Aggregate<Float, Float> peakAggregator;
        /**
         * Owns the cached previous sample. Clearing it resets rate derivation without touching the
         * average or peak already gathered.
         */
        private final LastValidRateCalculator<T> rateCalculator;


        public InterfaceRateDataAggregate(Aggregate<Float, Float> avgAggregator, Aggregate<Float, Float> peakAggregator, LastValidRateCalculator<T> rateCalculator) {
            ValidationUtils.checkNull(avgAggregator);
            ValidationUtils.checkNull(peakAggregator);
            ValidationUtils.checkNull(rateCalculator);
            this.avgAggregator = avgAggregator;
            this.peakAggregator = peakAggregator;
            this.rateCalculator = rateCalculator;
        }

        public Aggregate<Float, Float> getAvgAggregator() {
            return avgAggregator;
        }

        public Aggregate<Float, Float> getPeakAggregator() {
            return peakAggregator;
        }

        /**
         * Every sample updates the calculator. A rate is taken only when useLastValidRate is true,
         * so the average counts accepted rates only, and rejected samples add nothing to either
         * side.
         */
        public void aggregate(T currentTimeStat) {
            ValidationUtils.checkNull(currentTimeStat);
            rateCalculator.addTimeStat(currentTimeStat);
            // The same rate is added to both aggregates, so the peak can never be below any
            // accepted value counted in the average.
            if (rateCalculator.useLastValidRate()) {
                final float rate = rateCalculator.getLastValidRateOrZero();
                this.avgAggregator.addElement(rate);
                this.peakAggregator.addElement(rate);
            }
        }

        /**
         * Called on every aggregate when polling starts. It drops the cached samples so the next
         * sample is not compared with a counter from before the restart.
         */
        public void clearLastValue() {
            rateCalculator.clearCachedStats();
        }

    }
}
