package com.melritix.lanet.commons.analytics.sqream;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * These are plain strings naming tables and columns, and any rename must match the stored names
 * exactly. BasicCoreTuple reuses constant names with other values: OCTET_DELTA_COUNT_FIELD is
 * "octet_delta_count" here but "sum_octet_delta_count" there, so a static import from the wrong
 * class picks the wrong column. UPPER_*_ADDRESS_FIELD maps to the "_2" columns and LOWER_* to the
 * "_1" columns. UNKNOWN_APPLICATION_RESOLUTION_TYPE comes from a method call, so it is not a
 * compile-time constant and cannot be used as a switch case label. Its value is 0, taken from
 * UNKNOWN.
 */
public class SqreamTableConstants {

    /**
     * Basic flow permanent table
     */
    public static final String BASIC_FLOW_RAW_TABLE = "basic_flow_raw";

    /**
     * AVC flow permanent table
     */
    public static final String AVC_FLOW_RAW_TABLE = "avc_flow_raw";

    /**
     * Medianet flow permanent table
     */
    public static final String MEDIANET_FLOW_RAW_TABLE = "medianet_flow_raw";

    /**
     * Application device direction 5 minutes roll up table
     */
    public static final String APPLICATION_DATA_ROLL_UP_TABLE = "application_device_direction_5min";

    /**
     * Basic flow core tuples 5 minutes roll up table
     */
    public static final String BASIC_FLOW_CORE_TUPLE_5MIN_TABLE = "basic_core_tuple_5min";

    /**
     * AVC application device 5 minutes roll up table
     */
    public static final String AVC_APPLICATION_DATA_ROLL_UP_TABLE = "avc_application_device_5min";

    /**
     * Application roll up per day table
     */
    public static final String APPLICATION_FLOW_PER_DAY_ROLL_UP_TABLE = "application_device_per_day";

    /**
     * Top applications over a time span table
     */
    public static final String TOP_APPLICATION_TRACKING_TABLE = "application_tracking";

    /**
     * Tracked applications table
     */
    public static final String TRACKED_APPLICATION_TABLE = "tracked_applications";

    /**
     * Tracked application device direction 5 minutes roll up table
     */
    public static final String APPLICATION_DEVICE_DIRECTION_TRACKED_TABLE = "application_device_direction_5min_tracked";

    /**
     * SNMP bandwidth permanent table
     */
    public static final String SNMP_BANDWIDTH_TABLE = "snmp_bandwidth";

    /**
     * SNMP bandwidth roll up table
     */
    public static final String SNMP_BANDWIDTH_ROLL_UP_TABLE = "snmp_bandwidth_1hour";

    /**
     * SNMP bandwidth baselines table
     */
    public static final String SNMP_BANDWIDTH_BASELINES_TABLE = "snmp_bandwidth_baselines";

    /**
     * SNMP bandwidth anomalies table
     */
    public static final String SNMP_BANDWIDTH_ANOMALIES_TABLE = "snmp_bandwidth_anomalies";

    /**
     * SNMP bandwidth trends table
     */
    public static final String SNMP_BANDWIDTH_TRENDS_TABLE = "snmp_bandwidth_trends";

    /**
     * SNMP bandwidth prediction table
     */
    public static final String SNMP_BANDWIDTH_PREDICTION_TABLE = "snmp_bandwidth_predictions";

    /**
     * SNMP interface bandwidth capacities table
     */
    public static final String SNMP_INTERFACE_BANDWIDTH_CAPACITIES_TABLE = "snmp_bandwidth_interface_capacities";

    /**
     * SNMP bandwidth 6 hours 95th percentile table
     */
    public static final String SNMP_BANDWIDTH_AGGREGATED_PERCENTILE_TABLE = "snmp_bandwidth_6hour_95th_percentile";

    /**
     * SNMP interface bandwidth capacity anomalies table
     */
    public static final String SNMP_BANDWIDTH_CAPACITY_ANOMALIES_TABLE = "snmp_bandwidth_capacity_anomalies";

    /**
     * Tracked AVC application device network delays 5 minutes roll up table
     */
    public static final String AVC_APPLICATION_DEVICE_NETWORK_DELAY_TRACKED_TABLE = "avc_application_device_network_delay_5min_tracked";

    /**
     * Application device priorities table
     */
    public static final String APPLICATION_PRIORITY_TABLE = "application_device_priority";

    /**
     * Timestamp's name field
     */
    public static final String TIMESTAMP_FIELD = "timestamp";

    /**
     * Device's name field
     */
    public static final String DEVICE_ID_FIELD = "device_id";

    /**
     * Resolved application ID name field
     */
    public static final String RESOLVED_APPLICATION_ID_FIELD = "resolved_application_id";

    /**
     * Resolved application type name field
     */
    public static final String RESOLVED_APPLICATION_TYPE_ID_FIELD = "resolved_application_type_id";

    /**
     * Upper source IP address name field
     */
    public static final String UPPER_SOURCE_ADDRESS_FIELD = "source_ip_address_2";

    /**
     * Lower source IP address name field
     */
    public static final String LOWER_SOURCE_ADDRESS_FIELD = "source_ip_address_1";

    /**
     * Upper destination IP address name field
     */
    public static final String UPPER_DESTINATION_ADDRESS_FIELD = "destination_ip_address_2";

    /**
     * Lower destination IP address name field
     */
    public static final String LOWER_DESTINATION_ADDRESS_FIELD = "destination_ip_address_1";

    /**
     * Ingress interface field
     */
    public static final String INGRESS_INTERFACE_FIELD = "ingress_interface";

    /**
     * Egress interface field
     */
    public static final String EGRESS_INTERFACE_FIELD = "egress_interface";

    /**
     * Source port name field
     */
    public static final String SOURCE_PORT_FIELD = "source_transport_port";

    /**
     * Destination port name field
     */
    public static final String DESTINATION_PORT_FIELD = "destination_transport_port";

    /**
     * Direction name field.
     */
    public static final String FLOW_DIRECTION_FIELD = "flow_direction";

    /**
     * Protocol name field.
     */
    public static final String PROTOCOL_FIELD = "protocol_identifier";

    /**
     * Dscp field name.
     */
    public static final String DSCP_FIELD = "dscp";

    /**
     * Octet delta count name field.
     */
    public static final String OCTET_DELTA_COUNT_FIELD = "octet_delta_count";

    /**
     * Packet delta count name field.
     */
    public static final String PACKET_DELTA_COUNT_FIELD = "packet_delta_count";

    /**
     * Duration name field.
     */
    public static final String DURATION_MS_FIELD = "duration";

    /**
     * TTL name field
     */
    public static final String TTL_FIELD = "ttl";

    /**
     * Server port name field
     */
    public static final String SERVER_TRANSPORT_PORT_FIELD = "server_transport_port";

    /**
     * VRF id field
     */
    public static final String INGRESS_VRFID_FIELD = "ingress_vrfid";

    /**
     * biflow direction field
     */
    public static final String BIFLOW_DIRECTION_FIELD = "biflow_direction";

    /**
     * New connection delta counts name field.
     */
    public static final String NEW_CONNECTION_DELTA_COUNT_FIELD = "new_connection_delta_count";

    /**
     * Sum of response times name field
     */
    public static final String ART_RESPONSE_TIME_SUM_FIELD = "art_response_time_sum";

    /**
     * Number of responses name field
     */
    public static final String ART_COUNT_RESPONSES_FIELD = "art_count_responses";

    /**
     * Number of late responses name field
     */
    public static final String ART_COUNT_LATE_RESPONSES_FIELD = "art_count_late_responses";

    /**
     * Number of re-transmissions name field
     */
    public static final String ART_COUNT_RETRANSMISSIONS_FIELD = "art_count_retransmissions";

    /**
     * Sum of server response times name field
     */
    public static final String ART_SERVER_RESPONSE_TIME_SUM_FIELD = "art_server_response_time_sum";

    /**
     * Sum of total response times name field
     */
    public static final String ART_TOTAL_RESPONSE_TIME_SUM_FIELD = "art_total_response_time_sum";

    /**
     * Sum of long-lived flows client network times name field
     */
    public static final String ART_LONG_LIVED_CLIENT_NETWORK_TIME_SUM_FIELD = "art_long_lived_client_network_time_sum";

    /**
     * Number of samples in long-lived flows client network times name field
     */
    public static final String ART_LONG_LIVED_CLIENT_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_client_network_time_num_samples";

    /**
     * Sum of long-lived flows server network times name field
     */
    public static final String ART_LONG_LIVED_SERVER_NETWORK_TIME_SUM_FIELD = "art_long_lived_server_network_time_sum";

    /**
     * Number of samples in long-lived flows server network times name field
     */
    public static final String ART_LONG_LIVED_SERVER_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_server_network_time_num_samples";

    /**
     * Sum of long-lived flows network times name field
     */
    public static final String ART_LONG_LIVED_NETWORK_TIME_SUM_FIELD = "art_long_lived_network_time_sum";

    /**
     * Number of samples in long-lived flows network times name field
     */
    public static final String ART_LONG_LIVED_NETWORK_TIME_NUM_SAMPLES_FIELD = "art_long_lived_network_time_num_samples";

    /**
     * SSRC name field
     */
    public static final String SSRC_FIELD = "ssrc";

    /**
     * Packet expected counts name field.
     */
    public static final String PACKET_EXPECTED_COUNT_FIELD = "packet_expected_count";

    /**
     * Packet lost counts name field.
     */
    public static final String PACKET_LOST_COUNT_FIELD = "packet_lost_count";

    /**
     * Fraction lost packet counts name field.
     */
    public static final String FRACTION_LOST_FIELD = "fraction_lost";

    /**
     * Interarrival jitter mean name field
     */
    public static final String INTERARRIVAL_JITTER_MEAN_FIELD = "interarrival_jitter_mean";

    /**
     * Interarrival jitter max name field
     */
    public static final String INTERARRIVAL_JITTER_MAX_FIELD = "interarrival_jitter_max";

    /**
     * Timestamp interval name field
     */
    public static final String TIMESTAMP_INTERVAL_FIELD = "timestamp_interval";

    /**
     * Interface field
     */
    public static final String INTERFACE_FIELD = "interface_index";

    /**
     * The SQream table that stored the pre-computed thresholds for upload & download trends.
     */
    public static final String APPLICATION_DEVICE_DIRECTION_THRESHOLDS_TABLE = "application_device_direction_thresholds";

    /**
     * The SQream table that stored the pre-computed thresholds for AVC network delay trends.
     */
    public static final String AVC_APPLICATION_DEVICE_NETWORK_DELAY_THRESHOLDS_TABLE = "avc_application_device_network_delay_thresholds";

    /**
     * Threshold name field
     */
    public static final String DIRECT_THRESHOLD_FIELD = "direct_threshold";

    /**
     * Experience threshold name field
     */
    public static final String DIRECT_EXP_THRESHOLD_FIELD = "direct_exp_threshold";

    /**
     * Cloud threshold name field
     */
    public static final String CLOUD_THRESHOLD_FIELD = "cloud_threshold";

    /**
     * Cloud experience threshold name field
     */
    public static final String CLOUD_EXP_THRESHOLD_FIELD = "cloud_exp_threshold";

    /**
     * The SQream table that stored the pre-computed download & upload anomalies.
     */
    public static final String APPLICATION_DEVICE_DIRECTION_ANOMALIES_TABLE = "application_device_direction_anomalies";

    /**
     * The SQream table that stored the pre-computed AVC network delay anomalies.
     */
    public static final String AVC_APPLICATION_DEVICE_NETWORK_DELAY_ANOMALIES_TABLE = "avc_application_device_network_delay_anomalies";

    /**
     * Direct anomaly detection name field
     */
    public static final String IS_DIRECT_ANOMALY_FIELD = "is_direct_anomaly";

    /**
     * Direct experience anomaly detection name field
     */
    public static final String IS_DIRECT_EXP_ANOMALY_FIELD = "is_direct_exp_anomaly";

    /**
     * Cloud anomaly detection name field
     */
    public static final String IS_CLOUD_ANOMALY_FIELD = "is_cloud_anomaly";

    /**
     * Cloud experience anomaly detection name field
     */
    public static final String IS_CLOUD_EXP_ANOMALY_FIELD = "is_cloud_exp_anomaly";

    /**
     * Resolved application type ID for unknown ranking value.
     *
     * @see ResolvedApplicationType
     */
    public static final byte UNKNOWN_APPLICATION_RESOLUTION_TYPE = ResolvedApplicationType.UNKNOWN.getSqreamValue();

    /**
     * Default application name for unknown ranking value.
     **/
    public static final String UNKNOWN_APPLICATION_NAME = "unknown";

    /**
     * SqreamTable constants, related to basic core tuple tables.
     */
    public static class BasicCoreTuple {

        /**
         * Sum of octet delta counts name field.
         */
        public static final String OCTET_DELTA_COUNT_FIELD = "sum_octet_delta_count";

        /**
         * Sum of packet delta counts name field.
         */
        public static final String PACKET_DELTA_COUNT_FIELD = "sum_packet_delta_count";

        /**
         * Total flows field name
         */
        public static final String TOTAL_FLOWS_FIELD = "total_flows";

    }

    /**
     * Resolved application type enum
     */
    public enum ResolvedApplicationType {
        /**
         * Each byte must differ from the others because BYTE_MAP is keyed by it. Changing a byte
         * changes which constant fromByteOrNull returns for that value, e.g. 3 currently decodes
         * to IANA.
         */
        UNKNOWN((byte) 0,"Unknown"), CUSTOM_APPLICATION((byte) 1, "Custom Application"), NBAR_ID((byte) 2, "NBAR"), IANA((byte) 3, "IANA");

        private final byte sqreamValue;
        private final String label;

        ResolvedApplicationType(final byte sqreamValue, final String label) {
            // A constant with an empty label fails during enum initialization, which leaves the
            // whole enum unusable.
            ValidationUtils.checkEmptyString(label);
            this.sqreamValue = sqreamValue;
            this.label = label;
        }

        public byte getSqreamValue() {
            return sqreamValue;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Enum static fields are initialized after all constants exist, so values() is complete
         * here. The constructor could not fill this map itself, because enum constructors cannot
         * reach static fields.
         */
        private static ImmutableMap<Byte, ResolvedApplicationType> BYTE_MAP = Stream.of(values())
                .collect(ImmutableCollectors.toImmutableMap(ResolvedApplicationType::getSqreamValue, Function.identity()));

        /**
         * A byte with no constant, such as 4 or -1, returns null instead of throwing, so callers
         * must handle null. The byte is boxed to match the Byte keys.
         */
        public static ResolvedApplicationType fromByteOrNull(final byte sqreamValue) {
            return BYTE_MAP.get(sqreamValue);
        }
    }
}
