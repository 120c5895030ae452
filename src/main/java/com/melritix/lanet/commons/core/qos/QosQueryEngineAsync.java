/*
 * Declares an asynchronous query service over QoS and monitoring data. Every method returns void
 * and hands its result, or just its completion, to the AsyncCallback passed last. The methods fall
 * into listener add/remove pairs, report and status queries that carry a String request id, and
 * generateId and cancelRequest. Variants whose names end in Immediately take a LiveActionUser
 * first, and the others take none. Several queries also take per-serial TimeFilter maps and a map
 * from start/end millisecond pairs to device serials, the same shape that
 * QosQueryEngineUtils.reduceMapToOnlyNodeDevices returns.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetsStatisticsDto;
import com.melritix.lanet.commons.core.qos.report.InterfaceStatSortBy;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.IfIndexDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.UtilizationThresholdSettings;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;
import com.melritix.lanet.server.core.tech.qos.query.InterfaceStatDatasetType;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Results arrive only through the callback argument; the void return carries nothing back to the
 * caller.
 */
public interface QosQueryEngineAsync
{
    /**
     * Listener registrations come in add/remove pairs per listener type, and their Void callback
     * carries no value.
     */
    void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener, AsyncCallback<Void> callback);

    void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener, AsyncCallback<Void> callback);

    void addCpuUsageListener(QosCpuUsageListener listener, AsyncCallback<Void> callback);

    void removeCpuUsageListener(QosCpuUsageListener listener, AsyncCallback<Void> callback);

    void addMemoryUsageListener(QosMemoryUsageListener listener, AsyncCallback<Void> callback);

    void removeMemoryUsageListener(QosMemoryUsageListener listener, AsyncCallback<Void> callback);

    void addInterfaceDropsListener(QosInterfaceDropsListener listener, AsyncCallback<Void> callback);

    void removeInterfaceDropsListener(QosInterfaceDropsListener listener, AsyncCallback<Void> callback);

    void addNbarInfoListener(QosNbarInfoListener listener, AsyncCallback<Void> callback);

    void removeNbarInfoListener(QosNbarInfoListener listener, AsyncCallback<Void> callback);

    void addClassInfoListener(QosClassInfoListener listener, AsyncCallback<Void> callback);

    void removeClassInfoListener(QosClassInfoListener listener, AsyncCallback<Void> callback);

    /**
     * Unlike the other listener pairs, both dashboard pairs also take an Interval, such as a
     * QosQueryInterval constant, on add and on remove.
     */
    void addQosDashboardListener(QosDashboardListener listener, Interval interval, AsyncCallback<Void> callback);

    void removeQosDashboardListener(QosDashboardListener listener, Interval interval, AsyncCallback<Void> callback);

    void addHomeDashboardListener(HomeDashboardListener listener, Interval interval, AsyncCallback<Void> callback);

    void removeHomeDashboardListener(HomeDashboardListener listener, Interval interval, AsyncCallback<Void> callback);

    /**
     * Base report query: serials, direction, query type and the startMillis/endMillis range go in,
     * and the answer comes back as a QosQueryEvent.
     */
    void getReportDataQuery(String requestId, String name, String option, Set<DeviceSerial> deviceSerials, InterfaceDirection direction, QosQueryType queryType, long startMillis, long endMillis, int count, boolean flag, AsyncCallback<QosQueryEvent> callback);

    /**
     * Same as the previous overload, plus per-serial TimeFilter entries and a map from (start,
     * end) millisecond pairs to the serials tied to that range.
     */
    void getReportDataQuery(String requestId, String name, String option, Set<DeviceSerial> deviceSerials, InterfaceDirection direction, QosQueryType queryType, long startMillis, long endMillis, int count, boolean flag, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToSerials, AsyncCallback<QosQueryEvent> callback);

    /**
     * Takes the same arguments as the longer getReportDataQuery overload, with a LiveActionUser in
     * front.
     */
    void getReportDataQueryImmediately(LiveActionUser user, String requestId, String name, String option, Set<DeviceSerial> deviceSerials, InterfaceDirection direction, QosQueryType queryType, long startMillis, long endMillis, int count, boolean flag, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToSerials, AsyncCallback<QosQueryEvent> callback);

    /**
     * Takes interfaces per serial as Set<String> names alongside a second serial set, and a
     * Duration next to the time range.
     */
    void getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, Set<DeviceSerial> otherSerials, Map<DeviceSerial, Set<String>> interfacesBySerial, QosQueryType queryType, long startMillis, long endMillis, boolean flag, String option, Duration duration, Map<DeviceSerial, TimeFilter> timeFilters, AsyncCallback<QosQueryEvent> callback);

    /**
     * Delivers an InterfacesSummaryEvent rather than a QosQueryEvent, from the same serial,
     * second-serial and interface-name inputs as the availability query.
     */
    void getReportInterfaceSummaryImmediately(LiveActionUser user, String requestId, QosQueryType queryType, Set<DeviceSerial> deviceSerials, Set<DeviceSerial> otherSerials, Map<DeviceSerial, Set<String>> interfacesBySerial, long startMillis, long endMillis, String option, Map<DeviceSerial, TimeFilter> timeFilters, AsyncCallback<InterfacesSummaryEvent> callback);

    /**
     * Delivers a single SiteAvailabilityDto instead of event lists.
     */
    void getSiteAvailabilityDataImmediately(LiveActionUser user, String requestId, String name, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, Map<DeviceSerial, TimeFilter> timeFilters, AsyncCallback<SiteAvailabilityDto> callback);

    /**
     * Delivers a newly produced String through the callback.
     */
    void generateId(AsyncCallback<String> callback);

    /**
     * Takes a String request id, the same kind of id the query methods accept.
     */
    void cancelRequest(String requestId, AsyncCallback<Void> callback);

    /**
     * The site and alert queries from here on take serials and a time range, and some also take an
     * option string. Their results are a FlexDataEntry list, a pair of such a list with a
     * FlexFlowOptionsManager, or a Recordset.
     */
    void getSiteDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, String option, Map<DeviceSerial, TimeFilter> timeFilters, AsyncCallback<List<FlexDataEntry>> callback);

    void getSiteAlertDetailDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getSiteAlertDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getSiteCountByAlertTypeDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getDeviceCountByAlertTypeDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    /**
     * The two current monitor-model queries take no time range and deliver
     * NxDeviceStatusAggregation or NxSiteStatusAggregation lists.
     */
    void getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, AsyncCallback<List<NxDeviceStatusAggregation>> callback);

    void getCurrentMonitorModelSiteStatusImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, AsyncCallback<List<NxSiteStatusAggregation>> callback);

    /**
     * Delivers a Recordset, as do the utilization-by-site and by-interface alert queries below.
     */
    void getDeviceStatusDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Recordset> callback);

    void getInterfaceStatusDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, String option, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getAlertsByApplicationDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getAlertsUtilizationBySiteDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Recordset> callback);

    void getAlertsByDeviceDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    void getAlertsByInterfaceDataImmediately(LiveActionUser user, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Recordset> callback);

    /**
     * Keyed by a QosReportType instead of a name, and takes no user.
     */
    void getReportDeviceData(QosReportType reportType, String requestId, Set<DeviceSerial> deviceSerials, long startMillis, long endMillis, AsyncCallback<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> callback);

    /**
     * Burstable rate queries deliver plain FlexDataEntry lists;
     * QosQueryEngineUtils.createBurstableRateFlexData builds entries of this kind.
     */
    void getBurstableRateData(String requestId, long startMillis, long endMillis, String name, Set<DeviceSerial> deviceSerials, String option, boolean flag, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToSerials, AsyncCallback<List<FlexDataEntry>> callback);

    void getBurstableRateDataImmediately(LiveActionUser user, String requestId, long startMillis, long endMillis, String name, Set<DeviceSerial> deviceSerials, String option, boolean flag, Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToSerials, AsyncCallback<List<FlexDataEntry>> callback);

    /**
     * Selects interfaces through FlexFilterEntity filters instead of a name and serial set, and
     * takes no time-range-to-serials map.
     */
    void getBurstableRateData(String requestId, long startMillis, long endMillis, Collection<FlexFilterEntity> filters, String option, boolean flag, Map<DeviceSerial, TimeFilter> timeFilters, AsyncCallback<List<FlexDataEntry>> callback);

    /**
     * Interfaces come per serial as Map<Integer, String>, unlike the Set<String> used by the
     * availability and summary queries, and the statistics come back keyed by IfIndexDirectionId.
     */
    void getInterfaceDatasetStatistics(String requestId, Set<InterfaceStatDatasetType> datasetTypes, Set<AggregatedStatType> statTypes, InterfaceStatSortBy sortBy, int limit, Map<DeviceSerial, Map<Integer, String>> interfacesBySerial, long startMillis, long endMillis, boolean flag, ManualBinDuration binDuration, Integer binCount, Map<DeviceSerial, TimeFilter> timeFilters, UtilizationThresholdSettings thresholdSettings, AsyncCallback<InterfaceDatasetsStatisticsDto<IfIndexDirectionId>> callback);
}
