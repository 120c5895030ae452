/*
 * Gathers the column names and fixed values for analytics reports, with one nested class for each
 * kind of report. Several groups reuse the same column strings, such as device_serial_string and
 * anomaly_count. A change to a column name may therefore need to be made in more than one group.
 * AnomalyType converts each anomaly kind to the integer stored for it and back again. The time
 * bins are fixed per report: 5 minutes for flows, 1 hour for application bandwidth and network
 * delay anomalies, and 6 hours for SNMP bandwidth predictions.
 */
package com.melritix.lanet.commons.analytics;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;

import java.time.Duration;
import java.util.function.Function;
import java.util.stream.Stream;

public class AnalyticsReportingConstants {

    public static class FlowReports {

        /**
         * 5 * 60 * 1000 = 300,000 ms. The product is computed in int arithmetic, which is far from
         * overflow, and then widened to long.
         */
        public static final long BIN_DURATION_MILLIS = 5 * 60 * 1000; //5 minutes

        /**
         * A sentinel application value of -1. UNKNOWN_APPLICATION_NAME is the matching name
         * string.
         */
        public static final int UNKNOWN_APPLICATION_FLAG = -1;
        public static final String UNKNOWN_APPLICATION_NAME = "unknown";

        /**
         * Column names for flow report rows. SERIES_TIMESTAMP names the binned time column, not a
         * raw event time.
         */
        public static final String SERIES_TIMESTAMP = "binned_timestamp";
        public static final String RANK = "rank";
        public static final String SOURCE_IP_ADDRESS = "source_ip_address";
        public static final String DESTINATION_IP_ADDRESS = "destination_ip_address";
        public static final String APPLICATION = "application";
        public static final String DSCP = "dscp";
        public static final String TOTAL_FLOWS = "total_flows";
        public static final String TOTAL_BYTES = "total_bytes";
        public static final String TOTAL_PACKETS = "total_packets";
        public static final String AVERAGE_BPS = "average_bps";
        public static final String AVERAGE_PPS = "average_pps";
    }

    public static class TopAnomalies {
        public static final String TYPE_FIELD = "anomaly_type";
        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String APPLICATION_NAME_FIELD = "application_name";
        public static final String DIRECTION_FIELD = "direction";
        public static final String INTERFACE_INDEX_FIELD = "interface_index";
        /**
         * These are the two sort columns for a top-anomalies listing: one orders by time, the
         * other by anomaly count.
         */
        public static final String ORDER_BY_TIME_FIELD = "timestamp";
        public static final String ORDER_BY_VOLUME_FIELD = "anomaly_count";
    }

    public static class ApplicationBandwidthAnomalies {

        //Each bin duration is 1 hour
        public static final Duration BIN_DURATION = Duration.ofHours(1);

        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String APPLICATION_NAME_FIELD = "application";
        public static final String DIRECTION_FIELD = "direction";
        public static final String TIME_FIELD = "time";
        /**
         * The measured column is bit_rate. The average and peak columns are named after it.
         */
        public static final String VALUE_FIELD = "bit_rate";
        public static final String AVERAGE_VALUE_FIELD = "average_bit_rate";
        public static final String PEAK_VALUE_FIELD = "peak_bit_rate";

        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
    }

    /**
     * Each constant carries the integer stored for it. The values 0 to 2 must stay distinct so
     * that each value maps back to a single constant.
     */
    public enum AnomalyType {

        BASIC_UTILIZATION(0),
        AVC_NETWORK_DELAY(1),
        SNMP_BANDWIDTH_ANOMALY(2);

        /**
         * Built once from values() when the class loads, so fromTableValue is a map lookup instead
         * of a scan. For example, 2 maps to SNMP_BANDWIDTH_ANOMALY.
         */
        private static final ImmutableMap<Integer, AnomalyType> INDEXED_ENUMS =
                Stream.of(values()).collect(ImmutableCollectors.toImmutableMap(AnomalyType::getTableValue, Function.identity()));

        private final int tableValue;

        AnomalyType(int tableValue) {
            this.tableValue = tableValue;
        }

        public int getTableValue() {
            return tableValue;
        }

        /**
         * A value that no constant carries, such as 3, has no entry in the map.
         */
        public static AnomalyType fromTableValue(int value) {
            return INDEXED_ENUMS.get(value);
        }
    }

    /**
     * Same layout as the application bandwidth anomalies, but it measures network_delay and has no
     * direction column.
     */
    public static class NetworkDelayAnomalies {

        //Each bin duration is 1 hour
        public static final Duration BIN_DURATION = Duration.ofHours(1);

        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String APPLICATION_NAME_FIELD = "application";
        public static final String TIME_FIELD = "time";
        public static final String VALUE_FIELD = "network_delay";
        public static final String AVERAGE_VALUE_FIELD = "average_network_delay";
        public static final String PEAK_VALUE_FIELD = "peak_network_delay";

        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
    }

    /**
     * SNMP bandwidth anomalies are keyed by interface index instead of application, and this group
     * defines no bin duration.
     */
    public static class SnmpBandwidthAnomalies {
        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String INTERFACE_INDEX_FIELD = "interface_index";
        public static final String TIME_FIELD = "time";
        public static final String VALUE_FIELD = "bit_rate";
        public static final String AVERAGE_VALUE_FIELD = "average_bit_rate";
        public static final String PEAK_VALUE_FIELD = "peak_bit_rate";

        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
    }

    public static class AnomaliesByDevice {

        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String TIMESTAMP_FIELD = "timestamp";
        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
    }

    /**
     * Unlike the other anomaly groups, the time column here is max_timestamp, and the group also
     * has an interface index column.
     */
    public static class AnomaliesByDeviceAndApplication {
        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String APPLICATION_NAME_FIELD = "application_name";
        public static final String LATEST_TIMESTAMP_FIELD = "max_timestamp";
        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
        public static final String INTERFACE_INDEX_FIELD = "interface_index";
    }

    public static class AnomaliesByApplication {

        public static final String APPLICATION_NAME_FIELD = "application_name";
        public static final String TIMESTAMP_FIELD = "timestamp";
        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";
    }

    /**
     * Has the same sort columns as TopAnomalies, but no anomaly type or application column.
     */
    public static class TopPredictions {
        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String DIRECTION_FIELD = "direction";
        public static final String INTERFACE_INDEX_FIELD = "interface_index";
        public static final String ORDER_BY_TIME_FIELD = "timestamp";
        public static final String ORDER_BY_VOLUME_FIELD = "anomaly_count";
    }

    public static class SnmpBandwidthPredictions {
        public static final String TIMESTAMP_FIELD = "timestamp";
        public static final String DEVICE_SERIAL_STRING_FIELD = "device_serial_string";
        public static final String INTERFACE_INDEX_FIELD = "interface_index";
        public static final String VALUE_FIELD = "bit_rate";
        public static final String IS_ANOMALY_FIELD = "is_anomaly";

        public static final String DIRECTION_FIELD = "direction";
        public static final String AVERAGE_VALUE_FIELD = "average_bit_rate";
        public static final String PEAK_VALUE_FIELD = "peak_bit_rate";

        public static final String ANOMALY_COUNT_FIELD = "anomaly_count";

        public static final String PREDICTION_TIMESTAMP_FIELD = "prediction_timestamp";
        public static final String INTERFACE_CAPACITY_FIELD = "interface_capacity";
        public static final String INTERFACE_CAPACITY_THRESHOLD_FIELD = "interface_capacity_threshold";
        public static final String TREND_LINE_BETA_FIELD = "beta";
        public static final String TREND_LINE_ALPHA_FIELD = "alpha";
        public static final String TREND_LINE_MIN_TIMESTAMP_FIELD = "trend_min_timestamp";
        public static final String TREND_BIT_RATE_FIELD = "trend_bit_rate";
        /**
         * Duration.ofHours(6).toMillis() gives 21,600,000 ms. This equals the 6-hour bin that
         * AnalyticsReportingUtils chooses for ranges of 60 days or more.
         */
        public static final long AGGREGATION_BIN_SIZE_MILLIS = Duration.ofHours(6).toMillis();
        /**
         * 120 days in milliseconds: 120 × 86,400,000 = 10,368,000,000. This exceeds the int range,
         * so long is required.
         */
        public static final long FORECAST_WINDOW = Duration.ofDays(120).toMillis();
        /**
         * Stored as a fraction of 1, so 0.8 stands for 80 percent.
         */
        public static final double CAPACITY_THRESHOLD_PERCENTAGE = 0.8;
    }
}
