/*
 * Turns a stream of device poll records into an availability time series per site. The constructor
 * maps each device's time filter to its ExporterId, builds a SiteAvailabilityTrackerImpl from the
 * site membership, and seeds every non-empty site other than the unspecified site as up at
 * startTime. processDeviceRecord feeds each usable poll result to the tracker and appends a point
 * to that site's series only when the tracker reports a state change. endProcessing must run after
 * the last record to close each series at endTime, and createResultsDto then packages the series.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class processes a stream of device DataRecords and produces
 * availability statistics for each site.
 */
@NotThreadSafe
public class SiteAvailabilityQueryProcessor {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<String, AvailabilityStatsProcessor> siteToStatsProcessor = new HashMap<>();
    private final long startTime;
    private final long endTime;
    private final SiteAvailabilityTrackerImpl siteAvailabilityTracker;
    /**
     * Keyed by ExporterId because records expose their exporter id; devices with no filter entry
     * accept every record.
     */
    private final Map<ExporterId, TimeFilter> exporterIdTimeFilterMap;

    public SiteAvailabilityQueryProcessor(Map<String, Set<DeviceSerial>> siteToMemberDevicesMap,
                                          long startTime,
                                          long endTime,
                                          Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) {
        ValidationUtils.checkNull(siteToMemberDevicesMap);

        this.startTime = startTime;
        this.endTime = endTime;
        // Collectors.toMap throws IllegalStateException if two serials produce the same
        // ExporterId.
        this.exporterIdTimeFilterMap = deviceSerialTimeFilterMap == null ? Collections.emptyMap() :
                deviceSerialTimeFilterMap.entrySet()
                        .stream()
                        .collect(Collectors.toMap(deviceEntry -> ExporterId.fromDeviceSerial(deviceEntry.getKey()),
                                Map.Entry::getValue));

        this.siteAvailabilityTracker = new SiteAvailabilityTrackerImpl(siteToMemberDevicesMap);

        // Create a processor for every site except 'UNSPECIFIED_SITE' and sites in siteToMemberDevicesMap that don't
        // have any members.
        for (Map.Entry<String, Set<DeviceSerial>> entry : siteToMemberDevicesMap.entrySet()) {
            String siteName = entry.getKey();
            Set<DeviceSerial> serials = entry.getValue();
            if (!SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName) && !serials.isEmpty()) {
                siteToStatsProcessor.put(siteName, new AvailabilityStatsProcessor(0L));
            }
        }
        for (AvailabilityStatsProcessor siteProcessor : siteToStatsProcessor.values()) {
            // Every series starts as up at startTime, matching the assumption that a site is up
            // before any of its devices report.
            siteProcessor.addRecord(startTime, true);
        }
    }

    public void processDeviceRecord(DataRecord dr) {
        ValidationUtils.checkNull(dr);

        // Exit early if we can't recognize the device serial, or if it doesn't match the time filter
        final DeviceSerial deviceSerial;
        try {
            deviceSerial = dr.getExporterId().toDeviceSerial();

            final TimeFilter timeFilter = exporterIdTimeFilterMap.get(dr.getExporterId());
            if (timeFilter != null) {
                // Asks the filter about a one-millisecond span starting at the record's time;
                // records outside the device's filter are skipped entirely.
                if (!timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1)) {
                    return;
                }
            }

        } catch (InvalidDataException ignore) {
            // Records whose exporter id or time cannot be read are dropped silently rather than
            // failing the whole query.
            return;
        }

        // If there is no field indicating whether the device poll was successful or not, then there's nothing for us to do.
        final Boolean deviceWasUp = DataRecordExtractors.DEVICE_POLL_WAS_SUCCESSFUL.extract(dr);
        if (deviceWasUp == null) {
            return;
        }

        // If the site state changes as a result of this new piece of data, then update the stat processor.
        final Pair<String, SiteAvailabilityState> siteStateChange = siteAvailabilityTracker.acceptDeviceMeasurement(deviceSerial, deviceWasUp);
        if (siteStateChange != null) {
            boolean wasUp;
            switch (siteStateChange.getSecond()) {
                case UP:
                    wasUp = true;
                    break;
                case DOWN:
                    wasUp = false;
                    break;
                default:
                    // Should never get here, but just in case a new enum value comes out in the future...
                    LOGGER.error("Unrecognized site state," + siteStateChange.getSecond() + " ignoring...");
                    return;
            }
            // The point is stamped with the record's own time, so the series steps at the moment
            // the site changed state.
            siteToStatsProcessor.get(siteStateChange.getFirst()).addRecord(dr.getTimeMillis(), wasUp);
        }
    }

    public void endProcessing() {
        for (Map.Entry<String, AvailabilityStatsProcessor> entry : siteToStatsProcessor.entrySet()) {
            String siteName = entry.getKey();
            AvailabilityStatsProcessor processor = entry.getValue();

            // Three cases: null means the tracker does not know the site, false means no member
            // ever reported, and true means data arrived. The first two cases clear the seeded
            // series.
            Boolean siteHasData = siteAvailabilityTracker.hasSiteReceivedData(siteName);
            if (siteHasData == null) {
                LOGGER.error("Site name {} did not exist at end of processing. Ignoring ...", siteName);
                processor.clear();
            } else if (!siteHasData) {
                processor.clear();
            } else if (!processor.getSeries().isEmpty()) {

                DataPointDto<Number, Number> lastPoint = processor.getSeries().get(processor.getSeries().size() - 1);
                // A last value of 100 means up and 0 means down; repeating it at endTime carries
                // the final state to the end of the window. Any other last value gets no closing
                // point.
                if (lastPoint.getY().floatValue() == 100f) {
                    // site is up: "close out" the series at the end time
                    processor.addRecord(endTime, true);
                } else if (lastPoint.getY().floatValue() == 0f) {
                    // site is down so it should stay down
                    processor.addRecord(endTime, false);
                }
            }

            // Runs for every site, including cleared ones, after all points have been added.
            processor.endProcessing();
        }
    }

    public SiteAvailabilityDto createResultsDto() {
        // The frozen map holds each processor's series as returned by getSeries.
        final ImmutableMapBuilder<String, List<DataPointDto<Number, Number>>> siteToSeriesMapBuilder = new ImmutableMapBuilder<>();
        for (Map.Entry<String, AvailabilityStatsProcessor> entry : siteToStatsProcessor.entrySet()) {
            siteToSeriesMapBuilder.put(entry.getKey(), entry.getValue().getSeries());
        }
        final Map<String, List<DataPointDto<Number, Number>>> siteToSeriesMap = siteToSeriesMapBuilder.freeze();

        return new SiteAvailabilityDto(startTime, endTime, siteToSeriesMap);
    }

}
