/*
 * Shared base for IP SLA time-series report jobs, giving subclasses per-record parsing hooks and a
 * final fill-and-sort step. Subclasses parse each data record into a time-series item through the
 * data, video or voice hooks and record poll start and stop moments with processPollStartAndStop.
 * Once an item is complete they call fillAndSortTimeSeriesData. That call inserts a date-only
 * point for each recorded start or stop into every non-empty series the item's type uses and
 * re-sorts those series by date. The static comparator is shared by all instances and orders
 * points by date alone.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting.query;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTimeSeriesPoint;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTimeSeriesItem;
import com.melritix.lanet.server.core.tech.ipsla.query.IpslaDataRecordTimeSeriesItemParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class IpslaTimeSeriesJobSnmp<R extends IpslaReportResult> extends IpslaReportJobSnmp<R> {

    /**
     * Compares only getDate, so points with equal dates compare as 0; Collections.sort is stable,
     * so such points keep their insertion order.
     */
    private static Comparator<IpslaTimeSeriesPoint> comparator = new Comparator<IpslaTimeSeriesPoint>() {

        @Override
        public int compare(IpslaTimeSeriesPoint left, IpslaTimeSeriesPoint right) {
            return left.getDate().compareTo(right.getDate());
        }
    };

    /**
     * These three hooks delegate to the parser for data, video and voice tests respectively; being
     * protected and non-final, subclasses may override them.
     */
    protected void processDataAppTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
            throws InvalidDataException, NoSuchFieldException {

        IpslaDataRecordTimeSeriesItemParser.parseDataAppTimeSeries(dr, timeSeriesItem);
    }

    protected void processVideoTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
            throws InvalidDataException, NoSuchFieldException {

        IpslaDataRecordTimeSeriesItemParser.parseVideoTimeSeries(dr, timeSeriesItem);
    }

    protected void processVoiceTimeSeries(DataRecord dr, IpslaTimeSeriesItem timeSeriesItem)
            throws InvalidDataException, NoSuchFieldException {

        IpslaDataRecordTimeSeriesItemParser.parseVoiceTimeSeries(dr, timeSeriesItem);
    }

    protected void processPollStartAndStop(
            DataRecord dr, Map<Date, Boolean> pollStartStopMap)
                    throws InvalidDataException, NoSuchFieldException {

        Integer start = dr
                .readFieldValue(SnmpInfoElements.POLL_IPSLA_STAT_START);
        long time = dr.getTimeMillis();

        // A start value of 0 marks polling as stopped; any other value marks it as started.
        boolean pollingStopped = start == 0;
        // Shifts the marker one millisecond off the record time, after it for a stop and before it
        // for a start, so it sorts just after or just before any point dated at the record's own
        // time. Example: a record at 1000 ms with start 0 gives a stop marker at 1001; with start
        // 1 it gives a start marker at 999.
        long startStopTimeValue = pollingStopped ? time + 1 : time - 1;

        // The map is keyed by date, so two records that shift to the same millisecond keep only
        // the flag from the later call.
        pollStartStopMap.put(new Date(startStopTimeValue), pollingStopped);
    }

    protected void fillAndSortTimeSeriesData(
            IpslaTimeSeriesItem timeSeriesItem,
            Map<Date, Boolean> pollStartStopMap) {

        // JITTER re-sorts seven series (both directions of latency, jitter and loss, plus MOS),
        // VIDEO re-sorts the three SD series, and every other type re-sorts only the SD latency
        // series.
        IpSla.Type type = timeSeriesItem.getType();

        switch (type) {
        case JITTER:
            Collection<IpslaTimeSeriesPoint> sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLatencySDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLatencyDSTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLatencyDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getJitterSDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setJitterSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getJitterDSTimeSeries(), pollStartStopMap);

            timeSeriesItem.setJitterDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLossSDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLossSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLossDSTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLossDSTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getMosTimeSeries(), pollStartStopMap);

            timeSeriesItem.setMosTimeSeries(sorted);

            break;

        case VIDEO:
            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLatencySDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getJitterSDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setJitterSDTimeSeries(sorted);

            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLossSDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLossSDTimeSeries(sorted);

            break;

        default:
            sorted = fillAndSortTimeSeriesData(
                    timeSeriesItem.getLatencySDTimeSeries(), pollStartStopMap);

            timeSeriesItem.setLatencySDTimeSeries(sorted);

            break;
        }
    }

    /**
     * Adds one date-only point per recorded start or stop date, but only when the series already
     * has points, so an empty series stays empty instead of holding markers alone. The given
     * collection is changed in place before being copied into a new list that is sorted and
     * returned for the setter. Example: points at 500 and 2000 with markers at 999 and 1001 give
     * 500, 999, 1001, 2000.
     */
    private Collection<IpslaTimeSeriesPoint>
            fillAndSortTimeSeriesData(Collection<IpslaTimeSeriesPoint> tsItems,
                                      Map<Date, Boolean> pollStartStopMap) {

        if (!tsItems.isEmpty()) {
            for (Date date : pollStartStopMap.keySet()) {
                // The Boolean start or stop flag is not read here; both kinds of marker become the
                // same kind of date-only point.
                tsItems.add(new IpslaTimeSeriesPoint(date));
            }
        }

        List<IpslaTimeSeriesPoint> sortedCollection =
                new ArrayList<IpslaTimeSeriesPoint>(tsItems);

        Collections.sort(sortedCollection, comparator);

        return sortedCollection;
    }

}
