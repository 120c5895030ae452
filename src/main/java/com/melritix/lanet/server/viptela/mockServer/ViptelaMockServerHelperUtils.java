/*
 * Serves mocked vManage API responses through WireMock response transformers.
 * VMSResponseTransformer pages app-route statistics. An initial request carrying endDate,
 * startDate, timeZone and count filters the list from the stub's "mockAppRouteStatsList" parameter
 * into a shared cache and returns the first page. Each later request sends back a scrollId that
 * encodes the range, page size and page number, so the next page is cut from that same cache.
 * SlaClassTransformer turns a deviceId query parameter into one SLA class record, and both
 * transformers build JSON bodies through constructResponse.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.extension.ResponseDefinitionTransformer;
import com.github.tomakehurst.wiremock.http.QueryParameter;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.melritix.lanet.server.viptela.ViptelaApiConnector;
import com.melritix.lanet.server.viptela.ViptelaConfiguration;
import com.melritix.lanet.server.viptela.ViptelaSlaClass;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceSlaClassModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockAppRouteStatsResponse;
import com.melritix.lanet.server.viptela.mockServer.models.MockPageInfo;
import com.melritix.lanet.server.viptela.mockServer.models.ViptelaApiDeviceSlaClassModelResponse;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains various utility methods that help support mocking the Viptela server.
 */
public class ViptelaMockServerHelperUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String END_DATE_QUERY_PARAM_KEY = "endDate";
    private static final String START_DATE_QUERY_PARAM_KEY = "startDate";
    private static final String COUNT_QUERY_PARAM_KEY = "count";
    private static final String TIME_ZONE_QUERY_PARAM_KEY = "timeZone";
    private static final String SCROLL_ID_QUERY_PARAM_KEY = "scrollId";
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Built once with exactly two fraction digits; formattedTime is its only user.
     */
    private static final NumberFormat NUMBER_FORMATTER = createTimeFormatter();
    /**
     * Shared by constructResponse to serialize every mocked response body.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Only static members and nested classes are used, so no instance is created.
     */
    private ViptelaMockServerHelperUtils() {
    }

    /**
     * Serializes responseObj to a JSON string and returns an unbuilt builder with a JSON
     * Content-Type, so callers still call build(); a serialization failure propagates, and both
     * transformers turn it into status 500.
     */
    public static ResponseDefinitionBuilder constructResponse(Object responseObj) throws JsonProcessingException {
        return WireMock.aResponse()
            .withHeader(CONTENT_TYPE_KEY, APPLICATION_JSON)
            .withBody(OBJECT_MAPPER.writeValueAsString(responseObj));
    }

    /**
     * Implements {@link ResponseDefinitionTransformer} to help mock
     * requests, pagination, and responses from the Viptela API.
     */
    public static class VMSResponseTransformer extends ResponseDefinitionTransformer {
        /**
         * Returned by getName; since applyGlobally is false, only stubs that name this transformer
         * are routed through it.
         */
        public static final String VMS_RESPONSE_TRANSFORMER_NAME = "VMSTransformer";
        /**
         * Delimiters of the scrollId built for the next page, for example
         * "startDate_1000;endDate_5000;count_100;scrollId_2"; transform reads its fields by
         * position, not by key.
         */
        private static final String QUERY_PARAM_VALUE_DELIM = "_";
        private static final String QUERY_PARAM_DELIM = ";";
        /**
         * Guards cache so that filling, slicing and clearing it happen for one request at a time.
         */
        private final Object lock = new Object();
        /**
         * Holds the filtered list for the query in progress; an empty cache means the next request
         * refilters, and it is cleared after the last page is served.
         */
        private List<ViptelaApiAppRouteStatisticsModel> cache = new ArrayList<>();

        @Override
        public ResponseDefinition transform(Request request,
                                            ResponseDefinition responseDefinition,
                                            FileSource files,
                                            Parameters parameters) {
            // Only stubs configured with 200 get the paging logic; any other status is returned
            // with no body.
            if (responseDefinition.getStatus() == 200) {
                QueryParameter endQuery = request.queryParameter(END_DATE_QUERY_PARAM_KEY);
                QueryParameter startQuery = request.queryParameter(START_DATE_QUERY_PARAM_KEY);
                QueryParameter timeZoneQuery = request.queryParameter(TIME_ZONE_QUERY_PARAM_KEY);
                QueryParameter countQuery = request.queryParameter(COUNT_QUERY_PARAM_KEY);
                QueryParameter scrollId = request.queryParameter(SCROLL_ID_QUERY_PARAM_KEY);
                // Unchecked cast of the stub's transformer parameter; on the scrollId path it is
                // read only when the cache is empty.
                List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStatsList =
                        (List<ViptelaApiAppRouteStatisticsModel>) parameters.get("mockAppRouteStatsList");
                // If the query params are present, then this is an initial query.
                // Otherwise, the request continues a previous query through its scrollId.
                if (isQueryParamsPresent(endQuery,
                        startQuery,
                        timeZoneQuery,
                        countQuery) && parameters.containsKey("mockAppRouteStatsList")) {
                    // The dates are local date-times with no offset, placed in the requested zone
                    // and converted to epoch milliseconds; a malformed value makes parse throw.
                    ZoneId zoneId = ZoneId.of(timeZoneQuery.firstValue());
                    long endTime = LocalDateTime.parse(endQuery.firstValue()).atZone(zoneId).toInstant().toEpochMilli();
                    long startTime = LocalDateTime.parse(startQuery.firstValue()).atZone(zoneId).toInstant().toEpochMilli();
                    int numStats = Integer.parseInt(countQuery.firstValue());
                    LOGGER.info("Requesting for BFD data from {} to {}", new Date(startTime), new Date(endTime));
                    // The first page starts at skip 0 with scroll number 0, so its scrollId
                    // carries page 1.
                    return executeQueryAndConstructResponse(mockAppRouteStatsList, startTime, endTime, 0, numStats, 0);
                } else if (scrollId.isPresent()) {
                    // For "startDate_1000;endDate_5000;count_100;scrollId_2" this reads start
                    // 1000, end 5000, page size 100 and page 2, taking the text after the first
                    // "_" of each field.
                    String[] queryParams = scrollId.firstValue().split(QUERY_PARAM_DELIM);
                    long startTime = Long.parseLong(queryParams[0].split(QUERY_PARAM_VALUE_DELIM)[1]);
                    long endTime = Long.parseLong(queryParams[1].split(QUERY_PARAM_VALUE_DELIM)[1]);
                    int count = Integer.parseInt(queryParams[2].split(QUERY_PARAM_VALUE_DELIM)[1]);
                    int scrollNum = Integer.parseInt(queryParams[3].split(QUERY_PARAM_VALUE_DELIM)[1]);
                    // With page 2 and count 100, skip is 200, meaning pages 0 and 1 were already
                    // served.
                    long skip = scrollNum * count;
                    return executeQueryAndConstructResponse(mockAppRouteStatsList, startTime, endTime, skip, count, scrollNum);
                } else {
                    // Neither a full initial query with the list parameter nor a scrollId was
                    // sent.
                    return WireMock.aResponse()
                        .withStatus(400)
                        .build();
                }
            }
            return WireMock.aResponse()
                .withStatus(responseDefinition.getStatus())
                .build();
        }

        /**
         * Fills the cache on a query's first page, slices out the requested page, builds the page
         * info with the next scrollId, and empties the cache once the running total reaches the
         * cache size.
         */
        private ResponseDefinition executeQueryAndConstructResponse(List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStatsList,
                final long startTime,
                final long endTime,
                long skip,
                long count,
                int scrollNum) {
            List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStats;
            boolean hasMoreData = true;
            synchronized (lock) {
                try {
                    if (cache.isEmpty()) {
                        LOGGER.info("Creating a vManage cache hit!");
                        // The range is exclusive at both ends, so a stat whose cycle time equals
                        // startTime or endTime is left out; list order is kept, which keeps skip
                        // and limit pages consistent.
                        cache = mockAppRouteStatsList.stream().filter((mockAppRouteStat) ->
                                mockAppRouteStat.getStatCycleTime() < endTime &&
                                        mockAppRouteStat.getStatCycleTime() > startTime).collect(Collectors.toList());
                        LOGGER.info("Cache created with {} records matching for range of {} to {}", cache.size(), new Date(startTime), new Date(endTime));
                        mockAppRouteStats = executeQuery(cache, skip, count);
                    } else {
                        mockAppRouteStats = executeQuery(cache, skip, count);
                    }
                    // With 250 cached records and count 100, pages 0, 1 and 2 give totals 100, 200
                    // and 250; only the last equals the size and ends the query. An empty cache
                    // gives 0 == 0, so the first page is also the last.
                    long runningTotal = skip + mockAppRouteStats.size();
                    // The cache is cleared once the last page has been served
                    if (runningTotal == cache.size()) {
                        hasMoreData = false;
                    }
                    // The fields are added in the order transform reads them by position, so this
                    // order and that parser must change together.
                    StringJoiner stringJoiner = new StringJoiner(QUERY_PARAM_DELIM);
                    stringJoiner.add(START_DATE_QUERY_PARAM_KEY + QUERY_PARAM_VALUE_DELIM + startTime);
                    stringJoiner.add(END_DATE_QUERY_PARAM_KEY + QUERY_PARAM_VALUE_DELIM + endTime);
                    stringJoiner.add(COUNT_QUERY_PARAM_KEY + QUERY_PARAM_VALUE_DELIM + count);
                    // Incrementing here makes the returned scrollId point at the page after this
                    // one.
                    ++scrollNum;
                    stringJoiner.add(SCROLL_ID_QUERY_PARAM_KEY + QUERY_PARAM_VALUE_DELIM + scrollNum);
                    // Passes the range as strings, the next scrollId, the more-data flag, records
                    // served so far and the cache size.
                    MockPageInfo mockPageInfo = new MockPageInfo(Long.toString(startTime),
                            Long.toString(endTime),
                            stringJoiner.toString(),
                            hasMoreData,
                            runningTotal,
                            cache.size());
                    try {
                        return ViptelaMockServerHelperUtils.constructResponse(
                                new MockAppRouteStatsResponse(mockAppRouteStats, mockPageInfo))
                                .build();
                    } catch (JsonProcessingException e) {
                        // A serialization failure gives 500, and the finally block still clears
                        // the cache if this was the last page.
                        return WireMock.aResponse()
                                .withStatus(500)
                                .build();
                    }
                } finally {
                    // The finally block runs after the return value is built, so the last page is
                    // serialized before the cache is emptied; executeQuery returns a new list, so
                    // clearing cache does not empty the page.
                    if (!hasMoreData) {
                        cache.clear();
                    }
                }
            }
        }

        /**
         * Skips then limits over the given list and collects into a new list; a skip past the end
         * yields an empty page.
         */
        private static List<ViptelaApiAppRouteStatisticsModel> executeQuery(List<ViptelaApiAppRouteStatisticsModel> mockAppRouteStatsList,
                long skip,
                long limit) {
            return mockAppRouteStatsList.stream().skip(skip)
                    .limit(limit).collect(Collectors.toList());
        }

        @Override
        public String getName() {
            return VMS_RESPONSE_TRANSFORMER_NAME;
        }

        @Override
        public boolean applyGlobally() {
            return false;
        }
    }

    /**
     * Answers SLA class lookups for one device from the map given as the stub's
     * deviceIdToSlaClassMap transformer parameter.
     */
    public static class SlaClassTransformer extends ResponseDefinitionTransformer {
        public final static String SLA_CLASS_TRANSFORMER_NAME = "slaClassTransformer";
        public final static String DEVICE_ID_TO_SLA_CLASS_MAP_PARAMETER = "deviceIdToSlaClassMap";

        @Override
        public ResponseDefinition transform(Request request,
                                            ResponseDefinition responseDefinition,
                                            FileSource files,
                                            Parameters parameters) {
            // Statuses other than 200 are returned unchanged together with the stub's body.
            if (responseDefinition.getStatus() == 200) {
                Map<String, ViptelaSlaClass> deviceIdToSlaClassMap =
                        (Map<String, ViptelaSlaClass>) parameters.get(DEVICE_ID_TO_SLA_CLASS_MAP_PARAMETER);
                QueryParameter deviceIdQueryParameter = request.queryParameter("deviceId");
                // A missing deviceId or an id not in the map falls through to the 400 response.
                if (deviceIdQueryParameter.isPresent()) {
                    String deviceId = deviceIdQueryParameter.firstValue();
                    ViptelaSlaClass slaClass = deviceIdToSlaClassMap.get(deviceId);
                    if (slaClass != null) {
                        ViptelaApiDeviceSlaClassModel viptelaApiDeviceSlaClassModel = new ViptelaApiDeviceSlaClassModel();
                        viptelaApiDeviceSlaClassModel.setClassName(slaClass.getClassName());
                        viptelaApiDeviceSlaClassModel.setDeviceSystemId(deviceId);
                        // The class index is kept as a string and parsed here, so a non-numeric
                        // index throws NumberFormatException.
                        viptelaApiDeviceSlaClassModel.setIndex(Integer.parseInt(slaClass.getClassIndex()));
                        viptelaApiDeviceSlaClassModel.setJitterThreshold(slaClass.getJitterThreshold());
                        viptelaApiDeviceSlaClassModel.setLatencyThreshold(slaClass.getLatencyThreshold());
                        viptelaApiDeviceSlaClassModel.setLossThreshold(slaClass.getLossPercentageThreshold());
                        try {
                            // The body wraps the single record in a one-element list.
                            return ViptelaMockServerHelperUtils.constructResponse(
                                    new ViptelaApiDeviceSlaClassModelResponse(Arrays.asList(viptelaApiDeviceSlaClassModel)))
                                    .build();
                        } catch (JsonProcessingException e) {
                            return WireMock.aResponse()
                                    .withStatus(500)
                                    .build();
                        }
                    }
                }
                return WireMock.aResponse()
                        .withStatus(400)
                        .build();
            }
            return WireMock.aResponse()
                    .withStatus(responseDefinition.getStatus())
                    .withBody(responseDefinition.getBody())
                    .build();
        }

        @Override
        public String getName() {
            return SLA_CLASS_TRANSFORMER_NAME;
        }

        @Override
        public boolean applyGlobally() {
            return false;
        }
    }

    /**
     * True only when all four parameters are present; if any is missing, transform tries the
     * scrollId branch instead.
     */
    private static boolean isQueryParamsPresent(QueryParameter endDate,
                                                QueryParameter startDate,
                                                QueryParameter timeZone,
                                                QueryParameter count) {
        return endDate.isPresent() && startDate.isPresent() && timeZone.isPresent() && count.isPresent();
    }

    /**
     * Calls run 100 times in a row; run catches and prints its own exceptions, so one failed call
     * does not end the loop.
     */
    public static void main(String[] args) {
        try {
            for (int i = 0; i < 100; i++) {
                run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the minimum and maximum fraction digits are 2, and the default locale's grouping
     * applies, so 1234.5 renders as "1,234.50" in an English locale.
     */
    private static NumberFormat createTimeFormatter() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat;
    }

    /**
     * Format {@code nanos} as fractional seconds, for example "25.42".
     *
     * @param nanos nanoseconds value to format
     * @return a string formatted in seconds
     */
    static String formattedTime(long nanos) {
        // toMillis truncates to whole milliseconds before dividing, so 25,423,900,000 ns becomes
        // 25423 ms, then 25.423, then "25.42".
        return NUMBER_FORMATTER.format(Duration.ofNanos(nanos).toMillis() / 1000.0);
    }

    /**
     * Requests BFD bulk data for a 300000 ms (five-minute) window that starts now and prints the
     * elapsed milliseconds and record count; any exception prints only its message.
     */
    private static void run() {
        try {
            ViptelaConfiguration viptelaConfiguration = new ViptelaConfiguration("203.0.113.10", "b", "c".toCharArray());
            ViptelaApiConnector connector = new ViptelaApiConnector(viptelaConfiguration, "Mock server", null);
            long startTime = System.currentTimeMillis();
            List<ViptelaApiAppRouteStatisticsModel> bfdBulk = connector.getBfdBulk(startTime, startTime + 300000L);
            long endtTime = System.currentTimeMillis();
            System.out.println("connector.getBfdBulk(): " + (endtTime-startTime) + " ms for: " + bfdBulk.size() + " records");
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
    }
}
