package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Filters for the insights reports: time range in epoch millis, optional flex search, the maximum
 * number of reports, and the sort order ("ASC" or "DESC") by time and by volume.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsInsightsReportsRequest {

    private long startTimeMillis;
    private long endTimeMillis;
    private String flexSearch;
    private int limit;
    private Order order;

    public AnalyticsInsightsReportsRequest() {
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Sort direction by time and by insight volume.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Order {
        private String time;
        private String volume;

        public Order() {
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getVolume() {
            return volume;
        }

        public void setVolume(String volume) {
            this.volume = volume;
        }
    }
}
