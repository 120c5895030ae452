/*
 * Declares the contract through which clients get QoS data: an add and remove pair for each
 * listener kind that receives pushed results, and a set of request methods that return results
 * directly. Dashboard and home dashboard listeners are registered together with an Interval, and
 * their remove methods take one as well. The request methods come in two shapes: those keyed by a
 * session id, and those named Immediately, which take a LiveActionUser and, except for
 * getReportInterfaceSummaryImmediately, declare NoSuchUserException. generateId and cancelRequest
 * work with string request ids.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.Pair;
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
import com.melritix.lanet.commons.core.user.NoSuchUserException;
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
 * Defines an API for running and maintaining QoS network information queries. Clients
 * running these queries can expect that the data they receive conforms to a relatively
 * current definition of "realtime" designed to abstract the concept that NFSen QoS queries
 * or aggregates have already completed their processing, or are polling in the background.
 * The responsibility of the QoS query engine is to mediate interaction with QoS data and
 * deliver it to registered clients.
 */
public interface QosQueryEngine {

    /**
     * Registers a bandwidth listener; each add method in this interface has a remove counterpart
     * that takes the same listener type.
     */
    void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener);

    void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener);

    void addCpuUsageListener(QosCpuUsageListener listener);

    void removeCpuUsageListener(QosCpuUsageListener listener);

    /**
     * Memory usage listeners are called back through memoryUsageChanged with a QosQueryEvent.
     */
    void addMemoryUsageListener(QosMemoryUsageListener listener);

    void removeMemoryUsageListener(QosMemoryUsageListener listener);

    /**
     * Interface drops listeners are called back through interfaceDropsChanged with a
     * QosQueryEvent.
     */
    public void addInterfaceDropsListener(QosInterfaceDropsListener listener);

    public void removeInterfaceDropsListener(QosInterfaceDropsListener listener);

    /**
     * NBAR listeners receive nbarInfoChanged; getInboundData or getOutboundData on the event
     * carries the traffic, depending on which data arrived.
     */
    public void addNbarInfoListener(QosNbarInfoListener listener);

    public void removeNbarInfoListener(QosNbarInfoListener listener);

    public void addClassInfoListener(QosClassInfoListener listener);

    public void removeClassInfoListener(QosClassInfoListener listener);

    /**
     * Unlike the listener methods above, dashboard registration carries an Interval, so the
     * removal call must supply an interval too.
     */
    public void addQosDashboardListener(QosDashboardListener listener, Interval interval);

    public void removeQosDashboardListener(QosDashboardListener listener, Interval interval);

    /**
     * Home dashboard listeners follow the same pattern, with an Interval on both add and remove.
     */
    public void addHomeDashboardListener(HomeDashboardListener listener, Interval interval);

    public void removeHomeDashboardListener(HomeDashboardListener listener, Interval interval);

    /**
     * Session-keyed report query: devicesFilter and devicesFilterType are strings,
     * alarmsDevicesFilter is a set of serials, startTime, endTime and topN bound the result, and
     * useAllocatedBandwidth is a flag passed along with them.
     */
    QosQueryEvent getReportDataQuery(String sessionId, String devicesFilter, String devicesFilterType,
                                      Set<DeviceSerial> alarmsDevicesFilter, InterfaceDirection direction, QosQueryType queryType,
                                      long startTime, long endTime, int topN, boolean useAllocatedBandwidth);

    /**
     * The same query with two extra maps: committedTimes gives a TimeFilter for each device, and
     * committedRecords groups device serials under a pair of longs.
     */
    QosQueryEvent getReportDataQuery(String sessionId, String devicesFilter, String devicesFilterType,
                                     Set<DeviceSerial> alarmsDevicesFilter, InterfaceDirection direction, QosQueryType queryType,
                                     long startTime, long endTime, int topN, boolean useAllocatedBandwidth,
                                     Map<DeviceSerial, TimeFilter> committedTimes,
                                     Map<Pair<Long, Long>, Collection<DeviceSerial>> committedRecords);

    /**
     * Immediate form of the extended query; it identifies the caller by a LiveActionUser and a
     * module name instead of a session id, and declares NoSuchUserException.
     */
    QosQueryEvent getReportDataQueryImmediately(LiveActionUser user, String moduleName, String devicesFilter, String devicesFilterType,
                                     Set<DeviceSerial> alarmsDevicesFilter, InterfaceDirection direction, QosQueryType queryType,
                                     long startTime, long endTime, int topN, boolean useAllocatedBandwidth,
                                     Map<DeviceSerial, TimeFilter> committedTimes,
                                     Map<Pair<Long, Long>, Collection<DeviceSerial>> committedRecords) throws NoSuchUserException;

    /**
     * Availability report for a given set of devices, narrowed by per-device sets of interface
     * names, an interface search string and an alarm period given as a Duration, and returned as a
     * QosQueryEvent.
     */
    QosQueryEvent getReportDeviceInterfaceAvailabilityImmediately(LiveActionUser user, String reportName, Set<DeviceSerial> devices, Set<DeviceSerial> alarmsFilter,
            Map<DeviceSerial, Set<String>> interfaceInclusions, QosQueryType queryType, long startTime, long endTime,
            boolean useAllocatedBandwidth, String interfaceSearchFilter, Duration alarmPeriod, Map<DeviceSerial, TimeFilter> committedTimes)
            throws NoSuchUserException;

    /**
     * The site and device alert count methods return FlexDataEntry rows paired with a
     * FlexFlowOptionsManager, and they take a user, a module name, an alarm filter and a time
     * range.
     */
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser user, String moduleName,
                                                                                                    Set<DeviceSerial> alarmsDevicesFilter, long startTime, long endTime)
            throws NoSuchUserException;

    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser user, String moduleName,
                                                                                                      Set<DeviceSerial> alarmsDevicesFilter, long startTime, long endTime)
            throws NoSuchUserException;

    /**
     * The monitor model status methods take no time range and return lists of aggregations, one
     * method per device and one per site.
     */
    public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser user, String moduleName,
                                                                                         Set<DeviceSerial> alarmsDevicesFilter) throws NoSuchUserException;

    public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser user, String moduleName,
                                                                                      Set<DeviceSerial> alarmsDevicesFilter) throws NoSuchUserException;

    /**
     * Returns a Recordset instead of FlexDataEntry rows, as the utilization-by-site and
     * alerts-by-interface methods below also do.
     */
    Recordset getDeviceStatusDataImmediately(LiveActionUser user, String moduleName, Set<DeviceSerial> alarmsDevicesFilter,
                                              long startTime, long endTime)
            throws NoSuchUserException;

    /**
     * Of the methods that return a FlexDataEntry and options-manager pair, this is the only one
     * that also takes an optionsMapName.
     */
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getInterfaceStatusDataImmediately(LiveActionUser user,
                                                                                                String moduleName,
                                                                                                Set<DeviceSerial> alarmsDevicesFilter,
                                                                                                long startTime, long endTime,
                                                                                                String optionsMapName)
            throws NoSuchUserException;

    /**
     * Application alerts share the same user, module, alarm filter and time range parameters as
     * the device, site and site detail alert methods below.
     */
    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByApplicationDataImmediately(LiveActionUser user,
                                                                                                    String moduleName,
                                                                                                    Set<DeviceSerial> alarmsDevicesFilter,
                                                                                                    long startTime, long endTime)
            throws NoSuchUserException;

    /**
     * Utilization by site comes back as a Recordset rather than as a pair.
     */
    public Recordset getAlertsUtilizationBySiteDataImmediately(LiveActionUser user, String moduleName,
                                                               Set<DeviceSerial> alarmsDevicesFilter, long startTime, long endTime)
            throws NoSuchUserException;

    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsByDeviceDataImmediately(LiveActionUser user,
                                                                                               String moduleName,
                                                                                               Set<DeviceSerial> alarmsDevicesFilter,
                                                                                               long startTime, long endTime)
            throws NoSuchUserException;

    /**
     * Interface alerts also return a Recordset, with the same parameters as the site utilization
     * method.
     */
    public Recordset getAlertsByInterfaceDataImmediately(LiveActionUser user, String moduleName,
                                                          Set<DeviceSerial> alarmsDevicesFilter, long startTime, long endTime)
            throws NoSuchUserException;

    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDataImmediately(LiveActionUser user,
                                                                                         String moduleName,
                                                                                         Set<DeviceSerial> alarmsDevicesFilter,
                                                                                         long startTime, long endTime)
            throws NoSuchUserException;

    public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteAlertDetailDataImmediately(LiveActionUser user,
                                                                                                String moduleName,
                                                                                                Set<DeviceSerial> alarmsDevicesFilter,
                                                                                                long startTime, long endTime)
            throws NoSuchUserException;

    /**
     * Site data returns bare FlexDataEntry rows with no options manager, and adds committedTimes
     * alongside the options map name.
     */
    public List<FlexDataEntry> getSiteDataImmediately(LiveActionUser user,String moduleName,
                                                       Set<DeviceSerial> alarmsDevicesFilter,
                                                       long startTime, long endTime,
                                                       String optionsMapName,
                                                       Map<DeviceSerial, TimeFilter> committedTimes) throws NoSuchUserException;

    /**
     * Site availability takes a filter string plus a device set and returns a single
     * SiteAvailabilityDto instead of rows.
     */
    public SiteAvailabilityDto getSiteAvailabilityDataImmediately(LiveActionUser user, String moduleName,
                                                                  String filterString, Set<DeviceSerial> devicesFilter,
                                                                  long startTime, long endTime,
                                                                  Map<DeviceSerial, TimeFilter> committedTimes) throws NoSuchUserException;

    /**
     * Session-keyed device report whose content is selected by the QosReportType argument,
     * returning rows paired with their options manager.
     */
    Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getReportDeviceData(QosReportType reportType,
                                                                  String sessionId, Set<DeviceSerial> alarmsDevicesFilter,
                                                                  long startTime, long endTime);

    /**
     * Session-keyed burstable rate query that carries user and exchange ids, an alarm set, a flag
     * for including time filters, and both committed maps.
     */
    public List<FlexDataEntry> getBurstableRateData(String sessionId, long startTime, long endTime,
                                                    String userId, Set<DeviceSerial> alarmSet, String exchangeId,
                                                    boolean includeTimeFilters,
                                                    Map<DeviceSerial, TimeFilter> committedTimes,
                                                    Map<Pair<Long, Long>, Collection<DeviceSerial>> committedDataRecords);

    /**
     * Immediate burstable rate query with filter strings for devices and interfaces, a
     * limitResults flag and both committed maps.
     */
    public List<FlexDataEntry> getBurstableRateDataImmediately(LiveActionUser user, String moduleName,
                                                               long startTime, long endTime,
                                                               String devicesFilterType, Set<DeviceSerial> alarmsDevicesFilter,
                                                               String interfacesFilter, boolean limitResults,
                                                               Map<DeviceSerial, TimeFilter> committedTimes,
                                                               Map<Pair<Long, Long>, Collection<DeviceSerial>> committedRecords) throws NoSuchUserException;

    /**
     * Overload that filters by a collection of FlexFilterEntity objects instead of filter strings,
     * together with a web session id, a lastOutCollectorOnly flag and committedTimes.
     */
    List<FlexDataEntry> getBurstableRateData(String sessionId, long startTime, long endTime,
                                         Collection<FlexFilterEntity> filtersCollection,
                                         String webSessionId, boolean lastOutCollectorOnly,
                                         Map<DeviceSerial, TimeFilter> committedTimes);

    /**
     * Returns an InterfacesSummaryEvent; alarmsDevicesToAdd supplies a second set of serials and
     * interfacesToIgnore holds per-device sets of interface names. This is the one Immediately
     * method that declares no NoSuchUserException.
     */
    InterfacesSummaryEvent getReportInterfaceSummaryImmediately(LiveActionUser user, String moduleName,
                                                                 QosQueryType queryType, Set<DeviceSerial> alarmsDevicesFilter,
                                                                 Set<DeviceSerial> alarmsDevicesToAdd,
                                                                 Map<DeviceSerial, Set<String>> interfacesToIgnore,
                                                                 long startTime, long endTime,
                                                                 String interfaceSearchFilter,
                                                                 Map<DeviceSerial, TimeFilter> committedTimes);

    /**
     * Interface statistics over the chosen dataset and aggregate types, filtered by a per-device
     * map from interface index to name, sorted by InterfaceStatSortBy with desc and topN, and
     * binned by desiredBinSize with an Integer maxDataPoints; the result is keyed by
     * IfIndexDirectionId.
     */
    InterfaceDatasetsStatisticsDto<IfIndexDirectionId> getInterfaceDatasetStatistics(String moduleName, Set<InterfaceStatDatasetType> datasetTypeList, Set<AggregatedStatType> aggregatedStatTypeList,
                                                                                       InterfaceStatSortBy sortBy, int topN,
                                                                                       Map<DeviceSerial, Map<Integer, String>> filteredDeviceInterfaceList, long startTime, long endTime, boolean desc,
                                                                                       ManualBinDuration desiredBinSize, Integer maxDataPoints, Map<DeviceSerial, TimeFilter> committedTimes,
                                                                                       UtilizationThresholdSettings utilizationThresholdSettings);

    /**
     * Returns a String id; cancelRequest below takes a request id of the same type.
     */
    String generateId();

    void cancelRequest(String requestId);


}
