/*
 * String constants naming the attributes of a resolved display filter that alerts reference. Each
 * value is the constant's name without the ATTRIBUTE_ prefix, in lower camel case;
 * ATTRIBUTE_DEVICE_FILTER becomes "deviceFilter". Every value here is distinct.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence;

/**
 * Attribute names of the resolved display filter criteria referenced by alerts.
 */
public class AlertingResolvedDisplayFilterConstants
{
    public static final String ATTRIBUTE_DEVICE_FILTER = "deviceFilter";
    public static final String ATTRIBUTE_PROTOCOL_APP_DEFINITION = "protocolAppDefinition";
    /**
     * The IP filter and the next-hop filter are each recorded by an IP version attribute.
     */
    public static final String ATTRIBUTE_IP_FILTER_IP_VERSION = "ipFilterIpVersion";
    public static final String ATTRIBUTE_FLOW_SIZE_FILTER_MIN = "flowSizeFilterMin";
    /**
     * The flow size filter is stored as a separate lower and upper bound.
     */
    public static final String ATTRIBUTE_FLOW_SIZE_FILTER_MAX = "flowSizeFilterMax";
    /**
     * An interface filter needs two attributes together, the device name and the interface index.
     */
    public static final String ATTRIBUTE_INTERFACE_FILTER_DEVICE_NAME = "interfaceFilterDeviceName";
    public static final String ATTRIBUTE_INTERFACE_FILTER_INDEX = "interfaceFilterIndex";
    public static final String ATTRIBUTE_NEXT_HOP_FILTER_IP_VERSION = "nextHopFilterIpVersion";
    public static final String ATTRIBUTE_NBAR_APPLICATION_FILTER_STRING = "nbarApplicationFilterString";
    public static final String ATTRIBUTE_SSRC_FILTER_STRING = "ssrcFilterString";
    /**
     * Each quality metric from here to the mean media bit rate has a threshold attribute paired
     * with a match type attribute. The metrics are packet loss count, loss event count, jitter
     * mean, max and min, round-trip time, and mean media bit rate.
     */
    public static final String ATTRIBUTE_PACKET_LOSS_COUNT_THRESHOLD = "packetLossCountThreshold";
    public static final String ATTRIBUTE_PACKET_LOSS_COUNT_MATCH_TYPE = "packetLossCountMatchType";
    public static final String ATTRIBUTE_LOSS_EVENT_COUNT_THRESHOLD = "lossEventCountThreshold";
    public static final String ATTRIBUTE_LOSS_EVENT_COUNT_MATCH_TYPE = "lossEventCountMatchType";
    public static final String ATTRIBUTE_JITTER_MEAN_THRESHOLD = "jitterMeanThreshold";
    public static final String ATTRIBUTE_JITTER_MEAN_MATCH_TYPE = "jitterMeanMatchType";
    public static final String ATTRIBUTE_JITTER_MAX_THRESHOLD = "jitterMaxThreshold";
    public static final String ATTRIBUTE_JITTER_MAX_MATCH_TYPE = "jitterMaxMatchType";
    public static final String ATTRIBUTE_JITTER_MIN_THRESHOLD = "jitterMinThreshold";
    public static final String ATTRIBUTE_JITTER_MIN_MATCH_TYPE = "jitterMinMatchType";
    public static final String ATTRIBUTE_ROUND_TRIP_TIME_THRESHOLD = "roundTripTimeThreshold";
    public static final String ATTRIBUTE_ROUND_TRIP_TIME_MATCH_TYPE = "roundTripTimeMatchType";
    public static final String ATTRIBUTE_MEAN_MEDIA_BIT_RATE_THRESHOLD = "meanMediaBitRateThreshold";
    public static final String ATTRIBUTE_MEAN_MEDIA_BIT_RATE_MATCH_TYPE = "meanMediaBitRateMatchType";
    /**
     * The switched time filter has a matching mode plus start and end bounds for both the first
     * and the last switched time.
     */
    public static final String ATTRIBUTE_SWITCHED_TIME_MATCHING = "switchedTimeMatching";
    public static final String ATTRIBUTE_FIRST_SWITCHED_TIME_START = "firstSwitchedTimeStart";
    public static final String ATTRIBUTE_FIRST_SWITCHED_TIME_END = "firstSwitchedTimeEnd";
    public static final String ATTRIBUTE_LAST_SWITCHED_TIME_START = "lastSwitchedTimeStart";
    public static final String ATTRIBUTE_LAST_SWITCHED_TIME_END = "lastSwitchedTimeEnd";
    public static final String ATTRIBUTE_DATA_DIRECTION_MATCH_TYPE = "dataDirectionMatchType";
}
