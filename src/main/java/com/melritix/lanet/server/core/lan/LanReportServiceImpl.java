/*
 * Runs LAN traffic reports, as bandwidth rates or drop deltas, over a set of devices by sending
 * one request through the node distribution service, merging the per-node sample maps, binning the
 * samples into time intervals and ranking interfaces by mean or total. queryLanData narrows the
 * devices to those the calling user may view, registers the query in runningQueries under its
 * query id, then takes the single-device or the multi-device path; both paths share
 * mergeQueryResults, convertLanReportQueryResultsMapToDtos and the average, total and top-N
 * helpers. Cancellation goes through the shared runningQueries and canceledQueries collections:
 * stopQuery drops a running entry and cancels its node request, and the merge and conversion loops
 * return empty results once the entry is gone. A stop that arrives before registration is stashed,
 * checked twice by queryLanData and retried on a background executor.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.DeviceLanDto;
import com.melritix.lanet.commons.core.lan.ILanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportDatum;
import com.melritix.lanet.commons.core.lan.LanReportDto;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.ErrorWrapException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.server.core.tech.nodedistro.ExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State shared across concurrent calls lives in the two concurrent collections below; the presence
 * of a query id in runningQueries is the single signal every later stage uses to decide whether to
 * keep working.
 */
public class LanReportServiceImpl implements LanReportService {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Returned by the conversion step in place of partial results as soon as it sees that its
     * query id has left runningQueries.
     */
    private static final DtoResults EMPTY_DTO_RESULTS = new DtoResults(Collections.<LanReportDto>emptyList(), Collections.<LanReportDto>emptyList());

    /**
     * Each query holds this between acquire and release, so close can wait for queries already
     * under way.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
    /**
     * Query id to the node request id and request that cancelRequest needs. Written by
     * queryLanData and removed by queryLanData's finally block or by stopQuery, often from
     * different threads.
     */
    private final Map<String, Pair<UUID, NodeRequest>> runningQueries = new ConcurrentHashMap<>();
    /**
     * Ids whose stop arrived while no running entry existed. queryLanData and the background check
     * both consume entries with remove, so a stashed id cancels at most one query.
     */
    private final Set<String> canceledQueries = new ConcurrentHashSet<>();
    /**
     * Runs the re-check tasks scheduled by checkForCanceledQueries; each task scans the whole
     * stash, so any later task also covers ids added for earlier ones.
     */
    private final SerialExecutor queuedCanceledQueriesExecutor;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final UserAccountManager userAccountManager;

    /**
     * Each dependency is checked with ValidationUtils.checkNull before it is stored; the executor
     * thread is named after this class.
     */
    public LanReportServiceImpl(HistoricalDeviceInfoService historicalDeviceInfoService, ServerNodeDistributionService serverNodeDistributionService, UserAccountManager userAccountManager) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverNodeDistributionService);
        ValidationUtils.checkNull(userAccountManager);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.userAccountManager = userAccountManager;
        this.queuedCanceledQueriesExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Queued Canceled Queries Checker");
    }

    /**
     * Returns an error event instead of throwing for everything after the shutdown gate:
     * cancellation, missing access and failures from the node results all become a LanReportEvent
     * carrying the exception.
     */
    @Override
    public ILanReportEvent<?> queryLanData(LanReportRequest request) {
        // This throw happens before the try, so no release is made for a failed acquire; every
        // acquire that succeeds is matched by the release in finally.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("The server is shutting down.");
        }

        try {
            // Check if it was canceled before starting
            if (canceledQueries.remove(request.getQueryId())) {
                // The message "Canceled" is what the catch block matches to skip error logging;
                // the finally block still removes the entry and releases the gate.
                throw new Exception("Canceled");
            }

            // Working copy, so retainAll and clear below never change the caller's request.
            Set<DeviceSerial> requestDeviceSerials = new HashSet<>(request.getDeviceSerials());
            /**
             * Server has admin thread with empty session, which means it will access all devices data,
             * for user request thread, it will consult UserDeviceAccess for user access validation
             */
            try {
                SessionId sessionIdOrNull = CurrentSession.getSessionIdOrNull();
                String usernameOrNull = CurrentSession.getUsernameOrNull();
                UserDeviceAccess userDeviceAccess = null;

                /**
                 * For admin thread, it will get AdminAccount for all device access
                 */
                if (sessionIdOrNull == null && usernameOrNull == null) {
                    userDeviceAccess = UserAccountManagerUtil.getAdminAccount(userAccountManager);
                } else {
                    // Any thread with a session or a username is checked through the account
                    // manager, which may throw NoSuchUserException, handled below.
                    userDeviceAccess = userAccountManager.getUserDeviceAccess(usernameOrNull);
                }

                if (userDeviceAccess == null) {
                    // Returned before the query is registered; the finally block still runs, and
                    // its remove finds nothing.
                    return new LanReportEvent("LanReportServiceImpl", new UserDeviceAccessException("No authenticated user"));
                }

                // restrict the request to the devices the user may view
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();
                    // a single requested device must itself be authorized
                    if (requestDeviceSerials.size() == 1) {
                        DeviceSerial deviceSerial = requestDeviceSerials.iterator().next();
                        if (!viewDevices.contains(deviceSerial)) {
                            return new LanReportEvent("LanReportServiceImpl", new UserDeviceAccessException("Selected device is not authorized for viewing"));
                        }
                    } else {
                        // remove unauthorized devices from request
                        requestDeviceSerials.retainAll(viewDevices);
                        LOGGER.info("userDeviceAccess removing unauthorized devices, remaining devices: " + requestDeviceSerials.size());
                    }
                }
            } catch (NoSuchUserException e) {
                // An unknown user is not rejected; the query goes on with no devices and takes the
                // multi-device path, which yields empty lists.
                requestDeviceSerials.clear();
                LOGGER.error("", e);
            }

            // Rebuilt request with the filtered device list; every other field is taken from the
            // incoming request.
            LanReportRequest lanReportRequest = new LanReportRequest(request.getQueryId(), request.getGroupName(), request.getReportType(),
                    new ArrayList<>(requestDeviceSerials), request.getDirection(), request.getStartDate(), request.getEndDate());

            // Registration must come before the second cancel check: a stop arriving after the put
            // finds this pair and cancels directly, and one arriving before it was stashed and is
            // caught just below.
            UUID requestId = serverNodeDistributionService.generateRequestId();
            Pair<UUID, NodeRequest> requestPair = ImmutablePair.makePair(requestId, lanReportRequest);
            runningQueries.put(lanReportRequest.getQueryId(), requestPair);
            logDebugMessage(() -> "queryLanData() invoked with queryId=" + lanReportRequest.getQueryId() + " and requestId=" + requestId.toString() + ": " + lanReportRequest);

            // Check again before starting
            if (canceledQueries.remove(lanReportRequest.getQueryId())) {
                throw new Exception("Canceled");
            }

            // Exactly one device yields a per-device event; zero or several yield a system event.
            if (lanReportRequest.getDeviceSerials().size() == 1) {
                return queryDeviceLanData(requestId, lanReportRequest);
            } else {
                return querySystemLanData2(requestId, lanReportRequest);
            }
        } catch (Exception ex) {
            // Exceptions rethrown from node results by the two query paths are logged here; only
            // the cancellation marker is quiet.
            if (!"Canceled".equals(ex.getMessage())) {
                LOGGER.error(ex.getMessage(), ex);
            }
            return new LanReportEvent("LanReportServiceImpl", ex);
        } finally {
            // Dropping the entry ends the query's visibility to stopQuery; a later stop for this
            // id is stashed instead.
            runningQueries.remove(request.getQueryId());
            shutdown.release();
        }
    }

    /**
     * Sorts in place and returns the same list, highest value first, ties broken by serial string
     * in descending order. Values 9 (serial B), 9 (serial A) and 5 come out as B, A, then the 5.
     * Float.compare ranks NaN above every number, so NaN values sort first.
     */
    private static List<DeviceLanDto> sortDtos(List<DeviceLanDto> dtos) {
        Collections.sort(dtos, new Comparator<DeviceLanDto>() {
            @Override
            public int compare(DeviceLanDto dto0, DeviceLanDto dto1) {
                int result = Float.compare(dto1.getValue(), dto0.getValue());
                if(result == 0) {
                    return dto1.getDeviceSerial().getSerialString().compareTo(dto0.getDeviceSerial().getSerialString());
                }
                return result;
            }
        });

        return dtos;
    }

    /**
     * Fills topNData with the report dtos of the first ten sorted entries that match one by device
     * serial and interface index, keeping sorted order. Each entry takes the first matching dto;
     * an entry with no match is skipped and not counted toward the ten.
     */
    private static void getTopNData(List<LanReportDto> topNData, List<LanReportDto> reportDtos, List<DeviceLanDto> sortedAverages) {
        ValidationUtils.checkNull(topNData);
        ValidationUtils.checkNull(reportDtos);
        ValidationUtils.checkNull(sortedAverages);

        int counter = 0;
        for (DeviceLanDto deviceLanDto : sortedAverages) {
            if (counter >= 10) {
                break;
            }

            for (LanReportDto dto : reportDtos) {
                if (dto.getDeviceSerial().equals(deviceLanDto.getDeviceSerial()) &&
                        dto.getInterfaceIndex().equals(deviceLanDto.getInterfaceIndex())) {
                    topNData.add(dto);
                    ++counter;
                    break;
                }
            }
        }
    }

    /**
     * Builds a new TreeSet ordered by value descending, then by key string descending. Because a
     * TreeSet treats entries that compare as zero as duplicates, two entries with equal values and
     * equal key strings keep only the first added.
     */
    public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        ValidationUtils.checkNull(map);

        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> entry0, Map.Entry<K, V> entry1) {
                int result = entry1.getValue().compareTo(entry0.getValue());
                if (result == 0) {
                    return entry1.getKey().toString().compareTo(entry0.getKey().toString());
                }
                return result;
            }
        });

        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Appends one mean per report dto to each list in report order, so position i of both lists
     * describes the same interface as reportDtos position i.
     */
    private static void calculateAverages(List<DeviceLanDto> averagesIn, List<DeviceLanDto> averagesOut, List<LanReportDto> reportDtos) {
        ValidationUtils.checkNull(averagesIn);
        ValidationUtils.checkNull(averagesOut);
        ValidationUtils.checkNull(reportDtos);

        for (LanReportDto dto : reportDtos) {
            calculateAverage(dto, dto.getDataIn(), averagesIn);
            calculateAverage(dto, dto.getDataOut(), averagesOut);
        }
    }

    /**
     * Arithmetic mean of the datum values, labelled with the dto's serial, interface index and
     * name; values 2, 4 and 9 give 5. An empty list gives 0 rather than dividing by zero.
     */
    private static void calculateAverage(LanReportDto dto, List<LanReportDatum> datas, List<DeviceLanDto> averages) {
        float average = 0F;
        float count = 0F;

        for (LanReportDatum datum : datas) {
            average += datum.getValue();
            ++count;
        }

        DeviceSerial serial = dto.getDeviceSerial();
        String ifIndex = dto.getInterfaceIndex();
        String ifName = dto.getInterfaceName();

        average = count > 0F ? average / count : 0F;

        averages.add(new DeviceLanDto(new ImmutableTriple<>(serial, ifIndex, ifName), average));
    }

    /**
     * Appends one sum per report dto to each list in report order, matching the positions of
     * calculateAverages.
     */
    private static void calculateTotals(List<DeviceLanDto> totalsIn, List<DeviceLanDto> totalsOut, List<LanReportDto> reportDtos) {
        ValidationUtils.checkNull(totalsIn);
        ValidationUtils.checkNull(totalsOut);
        ValidationUtils.checkNull(reportDtos);

        for (LanReportDto dto : reportDtos) {
            calculateTotal(dto, dto.getDataIn(), totalsIn);
            calculateTotal(dto, dto.getDataOut(), totalsOut);
        }
    }

    /**
     * Plain sum of the datum values with the dto's serial, index and name; an empty list gives 0.
     */
    private static void calculateTotal(LanReportDto dto, List<LanReportDatum> datas, List<DeviceLanDto> averages) {
        float total = 0F;

        for (LanReportDatum datum : datas) {
            total += datum.getValue();
        }

        DeviceSerial serial = dto.getDeviceSerial();
        String ifIndex = dto.getInterfaceIndex();
        String ifName = dto.getInterfaceName();

        averages.add(new DeviceLanDto(new ImmutableTriple<>(serial, ifIndex, ifName), total));
    }

    /**
     * Groups values by time stamp so points from different interfaces at the same bin end can be
     * summed. Interface 1 at time 100 with 3 and interface 2 at time 100 with 4 give 100 mapped to
     * [3, 4].
     */
    private static void populateTotalsMap(Map<Long, List<Float>> totalsMap, List<LanReportDatum> datas) {
        ValidationUtils.checkNull(totalsMap);
        ValidationUtils.checkNull(datas);
        for (LanReportDatum datum : datas) {
            List<Float> totals = totalsMap.get(datum.getDate());
            if (totals == null) {
                totals = new ArrayList<>();
                totalsMap.put(datum.getDate(), totals);
            }
            totals.add(datum.getValue());
        }
    }

    /**
     * One datum per time stamp holding the sum of its values, so 100 mapped to [3, 4] becomes
     * (100, 7). The maps passed in are TreeMaps, so the result is in ascending time order; an
     * empty map gives an empty list.
     */
    private static ImmutableList<LanReportDatum> addTotals(Map<Long, List<Float>> totalsMap) {
        ValidationUtils.checkNull(totalsMap);
        List<LanReportDatum> datas = new ArrayList<>();
        for (Map.Entry<Long, List<Float>> entry : totalsMap.entrySet()) {
            float total = 0f;
            for (float value : entry.getValue()) {
                total += value;
            }
            datas.add(new LanReportDatum(entry.getKey(), total, false));   // Handling of 64bit bit not currently correct
        }
        return CollectionUtils.toImmutableList(datas);
    }

    /**
     * After shutdown begins, queryLanData refuses new queries; waiting happens only on the branch
     * where shutdown() returns true.
     */
    public void close() {
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
        }
    }

    @Override
    public String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Couples the per-interface dtos with the per-device "Total" dtos produced by one conversion
     * run.
     */
    private static class DtoResults {
        private final List<LanReportDto> reportDtos;
        private final List<LanReportDto> totalDtos;

        public DtoResults(List<LanReportDto> reportDtos, List<LanReportDto> totalDtos) {
            this.reportDtos = CollectionUtils.toImmutableList(reportDtos);
            this.totalDtos = CollectionUtils.toImmutableList(totalDtos);
        }

        public List<LanReportDto> getReportDtos() {
            return reportDtos;
        }

        public List<LanReportDto> getTotalDtos() {
            return totalDtos;
        }
    }

    /**
     * Retries stashed cancellations. Ids whose query is now running are stopped and removed. The
     * rest are checked once more after one second, then stopped if running and dropped either way.
     */
    private void checkForCanceledQueries() {
        // Runs on the executor thread, not the thread that called stopQuery.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // First, stop those that match running queries, and note those that don't.
                Set<String> waitingQueries = new HashSet<>();
                Iterator<String> iterator = canceledQueries.iterator();
                while (iterator.hasNext()) {
                    String canceledQuery = iterator.next();
                    Pair<UUID, NodeRequest> pair = runningQueries.get(canceledQuery);
                    if (pair != null) {
                        // Removed from the stash before stopQuery so that stopQuery, finding the
                        // running pair, cancels instead of stashing. If the query finishes between
                        // the lookup and this call, stopQuery stashes the id again and schedules
                        // another check.
                        iterator.remove();
                        stopQuery(canceledQuery);
                    } else {
                        waitingQueries.add(canceledQuery);
                    }
                }

                // Ids not yet matched get one more check after a short sleep, then are dropped.
                if (!waitingQueries.isEmpty()) {
                    ThreadUtils.sleepUninterruptibly(1000L);
                    // The one-second sleep occupies the executor thread.
                    for (String canceledQuery : waitingQueries) {
                        // remove returns false when queryLanData already consumed the id in its
                        // own checks, so nothing is stopped twice. An id that is still not running
                        // is dropped here, and a query that starts later with it is not canceled.
                        if (canceledQueries.remove(canceledQuery) && runningQueries.containsKey(canceledQuery)) {
                            stopQuery(canceledQuery);
                        }
                    }
                }
            }
        };

        // Scheduled once for every stash made by stopQuery.
        queuedCanceledQueriesExecutor.execute(runnable);
    }

    /**
     * Removing the entry is what makes the conversion loops return empty results and the query
     * paths blank their events; cancelRequest additionally tells the node distribution service to
     * stop the node request.
     */
    public void stopQuery(String queryId) {
        ValidationUtils.checkNull(queryId);

        Pair<UUID, NodeRequest> requestPair = runningQueries.remove(queryId);
        if (requestPair != null) {
            logDebugMessage(() -> "stopQuery() invoked with queryId=" + queryId + " and requestId=" + requestPair.getFirst().toString());
            serverNodeDistributionService.cancelRequest(requestPair.getFirst(), requestPair.getSecond());
        } else {
            // It is possible that the query call is in pre-invocation. So store the queryId until it checks.
            canceledQueries.add(queryId);
            // The stash alone covers a query about to register; the background check covers one
            // that registered after the lookup above but before its second check.
            checkForCanceledQueries();
            logDebugMessage(() -> "stopQuery() invoked with queryId=" + queryId + " but was not executed because the task was not found to be running. QueryId is stashed as cancelled.");
        }
    }

    // Statistics debug logging is disabled
    private void logStatDebugMessage(Supplier<String> message) {
    }

    // Debug logging is disabled
    private void logDebugMessage(Supplier<String> message) {
    }

    /**
     * For each requested device, in request order, walks its interfaces and their samples in time
     * order. Raw counter pairs become drop deltas (DROPS) or bit rates (BANDWIDTH), accumulated
     * per time bin when bins exist, or emitted per sample when they don't. Produces one dto per
     * interface and one "Total" dto per device that sums its interfaces' points by time stamp.
     * Every level re-checks runningQueries and gives up with empty results once the query is gone.
     */
    private DtoResults convertLanReportQueryResultsMapToDtos(LanReportRequest request,
                                                             Map<DeviceSerial,
                                                              Map<Integer, Map<Long,
                                                               ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap) {

        String queryId = request.getQueryId();
        List<LanReportDto> reportDtos = new ArrayList<>();
        List<LanReportDto> totalDtos = new ArrayList<>();

        // Window bounds in epoch milliseconds, used only to compute the bins.
        long start = request.getStartDate().getTime();
        long end = request.getEndDate().getTime();

        // Loop through devices and their interface index data map
        for (DeviceSerial deviceSerial : request.getDeviceSerials()) {
            logStatDebugMessage(() -> "start deviceSerial=" + deviceSerial.getSerialString() + " iteration");
            if (!runningQueries.containsKey(queryId)) {
                return EMPTY_DTO_RESULTS;
            }

            Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> ifIndexTimeDataMap = devicesInterfaceDataMap.get(deviceSerial);
            // A device absent from the merged data is handled like a device without interfaces.
            if (ifIndexTimeDataMap == null) {
                ifIndexTimeDataMap = Collections.emptyMap();
            }

            // TreeMaps keep the device totals in ascending time order for addTotals.
            Map<Long, List<Float>> inTotalsMap = new TreeMap<>();
            Map<Long, List<Float>> outTotalsMap = new TreeMap<>();

            // Get interfaces
            Map<Integer, String> indexMap = SnmpStoreCalcUtils.getInterfaceOptions(historicalDeviceInfoService, null, deviceSerial, true).getIfIndexToInterfaceNameMap();

            // Both totals maps are still empty here, so such a device gets a "Total" dto with
            // empty in and out lists.
            if (ifIndexTimeDataMap.isEmpty()) {
                // Add total data for device
                totalDtos.add(new LanReportDto(deviceSerial, "Total", "Total", addTotals(inTotalsMap), addTotals(outTotalsMap)));
            } else {
                // Looping through interfaces data
                for (Map.Entry<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> ifIndexEntry : ifIndexTimeDataMap.entrySet()) {
                    if (!runningQueries.containsKey(queryId)) {
                        return EMPTY_DTO_RESULTS;
                    }

                    Integer ifIndex = ifIndexEntry.getKey();
                    logStatDebugMessage(() -> "start deviceSerial=" + deviceSerial.getSerialString() + ", ifIndex=" + ifIndex + " iteration");

                    Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>> timeToIfDataMap = ifIndexEntry.getValue();

                    // Null when the index has no known name; the dto then gets an empty name.
                    String interfaceName = indexMap.get(ifIndex);
                    List<LanReportDatum> inPoints = new ArrayList<>();
                    List<LanReportDatum> outPoints = new ArrayList<>();
                    LanReportDatum lastInDatum = null;
                    LanReportDatum lastOutDatum = null;
                    // Bin boundaries for the report window; only each pair's second value, the bin
                    // end, is used below.
                    List<Pair<Long, Long>> intervalPairs = QosBinUtils.getIntervalPairs(start, end);
                    // With no bins the iterator is empty, so bin flushing never happens and each
                    // sample adds its own point in the switch further down.
                    boolean noBin = intervalPairs.isEmpty();

                    Iterator<Pair<Long, Long>> binIntervalIterator = intervalPairs.iterator();
                    float inTotal = 0f;
                    float outTotal = 0f;
                    int counter = 0;
                    // Starting at 0 makes the first sample (any time at or after 0) advance into
                    // the first bin at once.
                    long intervalEndTime = 0;

                    // The merged time maps are TreeMaps, so samples arrive in ascending time
                    // order, which the bin walk depends on.
                    for (Map.Entry<Long, ImmutablePair<LanReportDatum, LanReportDatum>> timeEntry : timeToIfDataMap.entrySet()) {
                        if (!runningQueries.containsKey(queryId)) {
                            return EMPTY_DTO_RESULTS;
                        }

                        Long time = timeEntry.getKey();
                        if (binIntervalIterator.hasNext()) {
                            if (time >= intervalEndTime) {
                                // The flushed point carries the end time of the bin just advanced
                                // to. With bin ends 60, 120 and 180 and samples at 10, 30 and 150:
                                // sample 10 advances to end 60 and adds zero points at 60; sample
                                // 150 advances to end 120, flushes what samples 10 and 30
                                // accumulated at 120, and the gap loop adds a point at 180.
                                Pair<Long, Long> binIntervalPair = binIntervalIterator.next();
                                intervalEndTime = binIntervalPair.getSecond();
                                LanReportDatum inPoint = null;
                                LanReportDatum outPoint = null;

                                if (counter > 0) {
                                    int counterFinal = counter;
                                    float inTotalFinal = inTotal;
                                    float outTotalFinal = outTotal;
                                    // DROPS uses the bin's summed deltas and BANDWIDTH divides the
                                    // summed rates by the bin's sample count; any other report
                                    // type leaves both points null.
                                    switch (request.getReportType()) {
                                        case DROPS:
                                            inPoint = new LanReportDatum(intervalEndTime, inTotal, false);  // Handling of 64bit bit not currently correct
                                            outPoint = new LanReportDatum(intervalEndTime, outTotal, false);    // Handling of 64bit bit not currently correct
                                            logStatDebugMessage(() -> "counter=" + counterFinal + ", inTotal=" + inTotalFinal + ", outTotal=" + outTotalFinal);
                                            break;
                                        case BANDWIDTH:
                                            float inRate = inTotal / counter;
                                            inPoint = new LanReportDatum(intervalEndTime, inRate, false);   // Handling of 64bit bit not currently correct
                                            float outRate = outTotal / counter;
                                            outPoint = new LanReportDatum(intervalEndTime, outRate, false); // Handling of 64bit bit not currently correct
                                            logStatDebugMessage(() -> "counter=" + counterFinal + ", inTotal=" + inTotalFinal + ", outTotal=" + outTotalFinal +
                                                    ", inRate=" + inRate + ", outRate=" + outRate);
                                            break;
                                    }
                                } else {
                                    // Add in and out points for this interval with starting time and 0 as the value
                                    inPoint = new LanReportDatum(intervalEndTime, 0f, false);   // Handling of 64bit bit not currently correct

                                    // The same zero datum goes into both lists.
                                    outPoint = inPoint;
                                    int counterFinal = counter;
                                    logStatDebugMessage(() -> "counter=" + counterFinal + ", inTotal=0" + ", outTotal=0");
                                }

                                // False only for report types without a case above, which add
                                // nothing.
                                if (inPoint != null && outPoint != null) {
                                    inPoints.add(inPoint);
                                    outPoints.add(outPoint);
                                }

                                // fill in the blank in between intervals
                                while (intervalEndTime < time) {
                                    intervalEndTime = binIntervalIterator.next().getSecond();
                                    // If last in and out data value is 0, add the last in and out vaule as the interval data point
                                    // It's because its value is repeated over time (not changing)
                                    if (lastInDatum != null && lastInDatum.getValue() == 0) {
                                        inPoints.add(new LanReportDatum(intervalEndTime, lastInDatum.getValue(), lastInDatum.is64bit()));
                                        outPoints.add(new LanReportDatum(intervalEndTime, lastInDatum.getValue(), lastInDatum.is64bit()));
                                    }
                                    else {
                                        if (inPoint != null && outPoint != null) {
                                            inPoints.add(new LanReportDatum(intervalEndTime, inPoint.getValue(), inPoint.is64bit()));
                                            outPoints.add(new LanReportDatum(intervalEndTime, outPoint.getValue(), outPoint.is64bit()));
                                        }
                                    }
                                }

                                // Reset vars
                                inTotal = 0f;
                                outTotal = 0f;
                                counter = 0;
                            }
                        }

                        ImmutablePair<LanReportDatum, LanReportDatum> inputOutputPair = timeEntry.getValue();

                        if (!runningQueries.containsKey(queryId)) {
                            return EMPTY_DTO_RESULTS;
                        }

                        LanReportDatum in = inputOutputPair.getFirst();
                        LanReportDatum out = inputOutputPair.getSecond();

                        switch (request.getReportType()) {
                            case DROPS:
                                // A delta needs a previous sample, and both values must be
                                // nonzero; otherwise the sample counts as no data and, without
                                // bins, is recorded as 0. A previous value of 40 and a current
                                // value of 55 give a delta of 15. The time difference is only
                                // logged.
                                if (lastInDatum != null && in.getValue() != 0f && lastInDatum.getValue() != 0f) {
                                    long timeDiff = in.getDate() - lastInDatum.getDate();
                                    float inDelta = in.getValue() - lastInDatum.getValue();
                                    logStatDebugMessage(() -> "timeDiff=" + timeDiff + ", inDelta=" + inDelta);

                                    if (noBin) {
                                        inPoints.add(new LanReportDatum(time, inDelta, false));  // Handling of 64bit bit not currently correct
                                    }

                                    inTotal += inDelta;
                                } else if (noBin) {
                                    inPoints.add(new LanReportDatum(time, 0f, false));     // Handling of 64bit bit not currently correct
                                }

                                if (lastOutDatum != null && out.getValue() != 0f && lastOutDatum.getValue() != 0f) {
                                    long timeDiff = out.getDate() - lastOutDatum.getDate();
                                    float outDelta = out.getValue() - lastOutDatum.getValue();
                                    logStatDebugMessage(() -> "timeDiff=" + timeDiff + ", outDelta=" + outDelta);

                                    if (noBin) {
                                        outPoints.add(new LanReportDatum(time, outDelta, false));  // Handling of 64bit bit not currently correct
                                    }

                                    outTotal += outDelta;
                                } else if (noBin){
                                    outPoints.add(new LanReportDatum(time, 0f, false));    // Handling of 64bit bit not currently correct
                                }
                                break;

                            case BANDWIDTH:
                                try {
                                    if (lastInDatum != null) {
                                        long timeDiff = in.getDate() - lastInDatum.getDate();
                                        // The stored float value is cast to long for the rate
                                        // helpers, dropping any fractional part.
                                        long inValue = (long)in.getValue();

                                        boolean skip = false;
                                        float inBitRate;

                                        // A one-unit time step with a zero counter yields a zero
                                        // rate without calling the helpers.
                                        if (timeDiff == 1 && inValue == 0) {
                                            inBitRate = 0f;
                                        } else {
                                            if (!lastInDatum.is64bit() && !in.is64bit()) {
                                                inBitRate = SnmpStoreCalcUtils.getRate32(
                                                        inValue, (long) lastInDatum.getValue(),
                                                        in.getDate(), lastInDatum.getDate(),
                                                        8);
                                            } else if (lastInDatum.is64bit() && in.is64bit()) {
                                                inBitRate = SnmpStoreCalcUtils.getRate64(
                                                        inValue, (long) lastInDatum.getValue(),
                                                        in.getDate(), lastInDatum.getDate(),
                                                        8);
                                            } else {
                                                // Samples whose 32-bit and 64-bit flags differ add
                                                // nothing to the total, but, like every DROPS or
                                                // BANDWIDTH sample, still raise the counter and
                                                // become the previous sample below.
                                                inBitRate = 0f;
                                                skip = true;
                                            }
                                        }

                                        if (!skip) {
                                            if (noBin) {
                                                inPoints.add(new LanReportDatum(time, inBitRate, in.is64bit()));
                                            }

                                            logStatDebugMessage(() -> "timeDiff=" + timeDiff + ", inBitRate=" + inBitRate);
                                            inTotal += inBitRate;
                                        }
                                    }
                                } catch (ErrorWrapException e) {
                                    // Ignore and wait for the next time
                                }

                                try {
                                    if (lastOutDatum != null) {
                                        long timeDiff = out.getDate() - lastOutDatum.getDate();
                                        long outValue = (long)out.getValue();

                                        boolean skip = false;
                                        float outBitRate;
                                        // Same rules as the in direction: zero rate on a one-unit
                                        // step with a zero counter, and a skip when the 32-bit and
                                        // 64-bit flags differ.
                                        if (timeDiff == 1 && outValue == 0) {
                                            outBitRate = 0f;
                                        } else {
                                            if (!lastOutDatum.is64bit() && !out.is64bit()) {
                                                outBitRate = SnmpStoreCalcUtils.getRate32(
                                                        outValue, (long) lastOutDatum.getValue(),
                                                        in.getDate(), lastInDatum.getDate(),
                                                        8);
                                            } else if (lastOutDatum.is64bit() && out.is64bit()) {
                                                outBitRate = SnmpStoreCalcUtils.getRate64(
                                                        outValue, (long) lastOutDatum.getValue(),
                                                        in.getDate(), lastInDatum.getDate(),
                                                        8);
                                            } else {
                                                outBitRate = 0f;
                                                skip = true;
                                            }
                                        }

                                        if (!skip) {
                                            if (noBin) {
                                                outPoints.add(new LanReportDatum(time, outBitRate, out.is64bit()));
                                            }

                                            logStatDebugMessage(() -> "timeDiff=" + timeDiff + ", outBitRate=" + outBitRate);
                                            outTotal += outBitRate;
                                        }
                                    }
                                } catch (ErrorWrapException e) {
                                    // Ignore and wait for the next time
                                }
                                break;

                            default:
                                // Any other report type skips the counter and the previous-sample
                                // update, so its samples never contribute.
                                continue;
                        }

                        // The counter counts samples, including those that produced no rate, and
                        // is the BANDWIDTH divisor at the next flush.
                        ++counter;
                        lastInDatum = in;
                        lastOutDatum = out;
                    }
                    // This interface's finished points are merged by time stamp into the device
                    // totals.
                    populateTotalsMap(inTotalsMap, inPoints);
                    logStatDebugMessage(() -> "inTotalsMap=" + inTotalsMap);
                    populateTotalsMap(outTotalsMap, outPoints);
                    logStatDebugMessage(() -> "outTotalsMap=" + outTotalsMap);

                    if (interfaceName == null) {
                        // The interface index is stored as a decimal string; these strings are
                        // what getTopNData matches on.
                        reportDtos.add(new LanReportDto(deviceSerial, "" + ifIndex, "", CollectionUtils.toImmutableList(inPoints),
                                CollectionUtils.toImmutableList(outPoints)));
                    } else {
                        reportDtos.add(new LanReportDto(deviceSerial, "" + ifIndex, interfaceName,
                                CollectionUtils.toImmutableList(inPoints), CollectionUtils.toImmutableList(outPoints)));
                    }
                    logStatDebugMessage(() -> "end deviceSerial=" + deviceSerial.getSerialString() + ", ifIndex=" + ifIndex + " iteration");
                }

                // Add total data for device
                totalDtos.add(new LanReportDto(deviceSerial, "Total", "Total", addTotals(inTotalsMap), addTotals(outTotalsMap)));
            }
            logStatDebugMessage(() -> "end deviceSerial=" + deviceSerial.getSerialString() + " iteration");
        }
        // Reached only when the query stayed registered through every check.
        return new DtoResults(reportDtos, totalDtos);
    }

    /**
     * Combines the per-node maps into device, then interface, then time. The LinkedHashMap keeps
     * the order in which devices are first seen, and the TreeMaps sort interfaces and time stamps.
     * When two nodes report the same time stamp for one interface, the later node's pair replaces
     * the earlier one. Null or empty input and a canceled query give an empty map.
     */
    private Map<DeviceSerial, Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> mergeQueryResults(
            String queryId, Collection<NodeResult> queryResults) {

        if (queryResults == null || queryResults.isEmpty() || !runningQueries.containsKey(queryId)) {
            return Collections.emptyMap();
        }

        Map<DeviceSerial, Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap = new LinkedHashMap<>();

        for (NodeResult nodeResult : queryResults) {
            if (!runningQueries.containsKey(queryId)) {
                return Collections.emptyMap();
            }

            // Node failures are skipped here; failure results that come first are handled earlier
            // by the two query paths.
            if (nodeResult instanceof NodeExceptionNodeResult) {
                continue;
            }

            // Every result that is not a NodeExceptionNodeResult must be this type, or the cast
            // throws ClassCastException.
            LanReportQueryTask.LanReportQueryResult queryResult = (LanReportQueryTask.LanReportQueryResult) nodeResult;
            if (queryResult.isThrowableResult()) {
                continue;
            }

            ImmutableMap<DeviceSerial, ImmutableMap<Integer,
                    ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> nodeDevicesInterfaceDataMap = queryResult.getDevicesInterfaceDataMap();
            for (Map.Entry<DeviceSerial, ImmutableMap<Integer,
                        ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> deviceEntry : nodeDevicesInterfaceDataMap.entrySet()) {
                if (!runningQueries.containsKey(queryId)) {
                    return Collections.emptyMap();
                }

                DeviceSerial deviceSerial = deviceEntry.getKey();
                ImmutableMap<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> nodeIfIndexTimeDataMap = deviceEntry.getValue();

                Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> ifIndexTimeDataMap = devicesInterfaceDataMap.get(deviceSerial);
                if (ifIndexTimeDataMap == null) {
                    ifIndexTimeDataMap = new TreeMap<>();
                    devicesInterfaceDataMap.put(deviceSerial, ifIndexTimeDataMap);
                }

                for (Map.Entry<Integer, ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>>> ifIndexEntry : nodeIfIndexTimeDataMap.entrySet()) {
                    if (!runningQueries.containsKey(queryId)) {
                        return Collections.emptyMap();
                    }

                    Integer ifIndex = ifIndexEntry.getKey();
                    ImmutableMap<Long, ImmutablePair<LanReportDatum, LanReportDatum>> nodeTimeIfDataMap = ifIndexEntry.getValue();

                    Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>> timeIfDataMap = ifIndexTimeDataMap.get(ifIndex);
                    if (timeIfDataMap == null) {
                        timeIfDataMap = new TreeMap<>();
                        ifIndexTimeDataMap.put(ifIndex, timeIfDataMap);
                    }

                    // Per-node maps are copied into the merged TreeMap rather than kept, so the
                    // result can be extended by later nodes.
                    timeIfDataMap.putAll(nodeTimeIfDataMap);
                }
            }
        }

        return devicesInterfaceDataMap;
    }

    /**
     * Builds the per-device event: interfaces ranked by mean, or by total for DROPS, plus that
     * device's total, means and totals for both directions.
     */
    private LanReportEvent queryDeviceLanData(UUID requestId, LanReportRequest request) throws Exception {
        DeviceSerial deviceSerial = request.getDeviceSerials().get(0);
        Collection<NodeResult> queryResults = serverNodeDistributionService.process(requestId, request);

        // Only the first result is checked; its exception propagates to queryLanData, which logs
        // it and wraps it in an error event.
        if (!queryResults.isEmpty() && queryResults.iterator().next() instanceof ExceptionNodeResult) {
            ExceptionNodeResult exceptionNodeResult = (ExceptionNodeResult) queryResults.iterator().next();
            throw exceptionNodeResult.getException();
        }

        String queryId = request.getQueryId();

        Map<DeviceSerial, Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap =
                mergeQueryResults(queryId, queryResults);

        DtoResults dtoResults = convertLanReportQueryResultsMapToDtos(request, devicesInterfaceDataMap);
        List<LanReportDto> reportDtos = dtoResults.getReportDtos();
        List<LanReportDto> totalDtos = dtoResults.getTotalDtos();

        List<DeviceLanDto> averagesIn = new ArrayList<>();
        List<DeviceLanDto> averagesOut = new ArrayList<>();

        calculateAverages(averagesIn, averagesOut, reportDtos);

        List<DeviceLanDto> totalsIn = new ArrayList<>();
        List<DeviceLanDto> totalsOut = new ArrayList<>();
        calculateTotals(totalsIn, totalsOut, reportDtos);

        // Get top 10 data
        List<LanReportDto> topNDataIn = new ArrayList<>();
        List<LanReportDto> topNDataOut = new ArrayList<>();
        // DROPS ranks interfaces by summed deltas; any other type ranks by mean value.
        if (request.getReportType() == LanReportType.DROPS) {
            getTopNData(topNDataIn, reportDtos, sortDtos(totalsIn));
            getTopNData(topNDataOut, reportDtos, sortDtos(totalsOut));
        } else {
            getTopNData(topNDataIn, reportDtos, sortDtos(averagesIn));
            getTopNData(topNDataOut, reportDtos, sortDtos(averagesOut));
        }

        // Built in reportDtos order, so positions line up with the averages and totals lists.
        List <String> interfaceIndices = new ArrayList<>();
        List<ImmutablePair<String, String>> interfaceNames = new ArrayList<>();
        for (LanReportDto dto: reportDtos) {
            interfaceIndices.add(dto.getInterfaceIndex());
            interfaceNames.add(ImmutablePair.makePair(dto.getInterfaceIndex(), dto.getInterfaceName()));
        }

        // No totals are produced when the query was canceled during conversion
        LanReportDto totalDto = totalDtos.isEmpty() ? null : totalDtos.get(0);

        // A cancel during or after conversion empties every list and replaces the total with an
        // empty dto, while the device, direction and dates are still returned.
        if (!runningQueries.containsKey(queryId)) {
            interfaceIndices = Collections.emptyList();
            interfaceNames = Collections.emptyList();
            topNDataIn = Collections.emptyList();
            topNDataOut = Collections.emptyList();
            totalDto = new LanReportDto(deviceSerial, "", "", CollectionUtils.toImmutableList(Collections.emptySet()),
                    CollectionUtils.toImmutableList(Collections.emptySet()));
            averagesIn = Collections.emptyList();
            averagesOut = Collections.emptyList();
            totalsIn = Collections.emptyList();
            totalsOut = Collections.emptyList();
        }

        return new LanReportEvent("LanReportServiceImpl", deviceSerial, request.getDirection(),
                interfaceIndices, interfaceNames, request.getStartDate(), request.getEndDate(),
                topNDataIn, topNDataOut, totalDto, averagesIn, averagesOut, totalsIn, totalsOut);
    }

    /**
     * Same pipeline as queryDeviceLanData, but interfaces are keyed by device and index, and the
     * event carries every device's total rather than one.
     */
    private SystemLanReportEvent querySystemLanData2(UUID requestId, LanReportRequest request) throws Exception {
        Collection<NodeResult> queryResults = serverNodeDistributionService.process(requestId, request);

        // As in the single-device path, only the first result's exception is rethrown.
        if (!queryResults.isEmpty() && queryResults.iterator().next() instanceof ExceptionNodeResult) {
            ExceptionNodeResult exceptionNodeResult = (ExceptionNodeResult) queryResults.iterator().next();
            throw exceptionNodeResult.getException();
        }

        String queryId = request.getQueryId();

        Map<DeviceSerial, Map<Integer, Map<Long, ImmutablePair<LanReportDatum, LanReportDatum>>>> devicesInterfaceDataMap =
                mergeQueryResults(queryId, queryResults);

        DtoResults dtoResults = convertLanReportQueryResultsMapToDtos(request, devicesInterfaceDataMap);
        List<LanReportDto> reportDtos = dtoResults.getReportDtos();
        List<LanReportDto> totalDtos = dtoResults.getTotalDtos();

        List<DeviceLanDto> averagesIn = new ArrayList<>();
        List<DeviceLanDto> averagesOut = new ArrayList<>();

        calculateAverages(averagesIn, averagesOut, reportDtos);

        List<DeviceLanDto> totalsIn = new ArrayList<>();
        List<DeviceLanDto> totalsOut = new ArrayList<>();
        calculateTotals(totalsIn, totalsOut, reportDtos);

        // Get top 10 data
        List<LanReportDto> topNDataIn = new ArrayList<>();
        List<LanReportDto> topNDataOut = new ArrayList<>();
        if (request.getReportType() == LanReportType.DROPS) {
            getTopNData(topNDataIn, reportDtos, sortDtos(totalsIn));
            getTopNData(topNDataOut, reportDtos, sortDtos(totalsOut));
        } else {
            getTopNData(topNDataIn, reportDtos, sortDtos(averagesIn));
            getTopNData(topNDataOut, reportDtos, sortDtos(averagesOut));
        }

        List<ImmutablePair<DeviceSerial, String>> interfaceIndices = new ArrayList<>();
        List<ImmutableTriple<DeviceSerial, String, String>> interfaceNames = new ArrayList<>();

        for (LanReportDto dto: reportDtos) {
            interfaceIndices.add(ImmutablePair.makePair(dto.getDeviceSerial(), dto.getInterfaceIndex()));
            interfaceNames.add(ImmutableTriple.makeTriple(dto.getDeviceSerial(), dto.getInterfaceIndex(), dto.getInterfaceName()));
        }

        // A cancel seen at this point empties every list, including the per-device totals.
        if (!runningQueries.containsKey(queryId)) {
            interfaceIndices = Collections.emptyList();
            interfaceNames = Collections.emptyList();
            topNDataIn = Collections.emptyList();
            topNDataOut = Collections.emptyList();
            totalDtos = Collections.emptyList();
            averagesIn = Collections.emptyList();
            averagesOut = Collections.emptyList();
            totalsIn = Collections.emptyList();
            totalsOut = Collections.emptyList();
        }

        return new SystemLanReportEvent("LanReportServiceImpl",
                request.getDirection(), interfaceIndices, interfaceNames,
                request.getStartDate(), request.getEndDate(), topNDataIn, topNDataOut,
                totalDtos, averagesIn, averagesOut, totalsIn, totalsOut);
    }
}
