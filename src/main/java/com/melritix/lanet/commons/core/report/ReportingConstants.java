package com.melritix.lanet.commons.core.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

/**
 * Durations are long milliseconds, e.g. ONE_DAY = 86,400,000. Every product after ONE_MIN has a
 * long operand, so it is computed in long; ONE_YEAR = 31,536,000,000 would overflow an int.
 * ONE_YEAR and THIRTY_DAYS are fixed spans that ignore leap days and calendar month lengths.
 */
public final class ReportingConstants {

    // 1 minute
    public static final long ONE_MIN = 60 * 1000;

    // 15 minutes
    public static final long FIFTEEN_MINS = 15 * ONE_MIN;

    // 1 hour
    public static final long ONE_HOUR = 60 * ONE_MIN;

    // 6 hours
    public static final long SIX_HOURS = 6 * ONE_HOUR;

    // 1 day
    public static final long ONE_DAY = 24 * ONE_HOUR;

    // 2 days
    public static final long TWO_DAYS = 2 * ONE_DAY;

    // 1 week
    public static final long ONE_WEEK = 7 * ONE_DAY;

    // 30 days
    public static final long THIRTY_DAYS = 30 * ONE_DAY;

    // 90 days
    public static final long NINETY_DAYS = 90 * ONE_DAY;

    // 365 days
    public static final long ONE_YEAR = 365 * ONE_DAY;

    // The default maximum number of results to return
    public static final int DEFAULT_MAX_RESULTS = 1000;

    // All Interfaces combo box value
    public static final String ALL_INTERFACES = "All Interfaces";

    // All Devices combo box value
    public static final String ALL_DEVICES = "All Devices";

    // All SLA Classes combo box value
    public static final String ALL_SLA_CLASSES_VALUE = "All SLA Classes";

    // All Service Providers combo box value
    public static final String ALL_SERVICE_PROVIDERS_VALUE = "All Service Providers";

    // All exporter devices value.
    public static final DeviceSerial ALL_DEVICES_SERIAL = new DeviceSerial("ALL_DEVICES_SERIAL");

    // All exporter devices value.
    public static final ExporterId ALL_DEVICES_EXPORTER_ID = ExporterId.fromDeviceSerial(ALL_DEVICES_SERIAL);

    /**
     * Pairs the root path with ALL_DEVICES_EXPORTER_ID. It must stay below that field, because
     * static fields initialize in text order and an earlier position would read null.
     */
    public static final BandPath<String, ExporterId> ALL_DEVICES_BAND_PATH = new BandPath<>(Path.<String>root(), ALL_DEVICES_EXPORTER_ID);

    /**
     * A device serial used as a marker value, like ALL_DEVICES_SERIAL. No exporter id or band path
     * is built from it here.
     */
    public static final DeviceSerial ALL_WAN_DEVICES = new DeviceSerial("ALL_WAN_DEVICES");

    // Default/Invalid exporter device value.
    public static final DeviceSerial EMPTY_DEVICE_SERIAL = new DeviceSerial("");

    // Empty exporter device value.
    public static final ExporterId EMPTY_EXPORTER_ID = ExporterId.fromDeviceSerial(EMPTY_DEVICE_SERIAL);

    // Empty exporter device bandPath.
    public static final BandPath<String, ExporterId> EMPTY_BAND_PATH = new BandPath<>(Path.<String>root(), EMPTY_EXPORTER_ID);

    // The Inbound and Outbound direction string (pre 7.3)
    public static final String INBOUND_OUTBOUND_DIRECTION_PRE7_3 = "Inbound and Outbound";

    // The Inbound and Outbound Combined direction string
    public static final String INBOUND_OUTBOUND_DIRECTION = "Inbound and Outbound Combined";

    // The Inbound direction string
    public static final String INBOUND_DIRECTION = "Inbound";

    // The Outbound direction string
    public static final String OUTBOUND_DIRECTION = "Outbound";

    // The Time Series string
    public static final String TIME_SERIES = "Time Series";

    // The Aggregation string
    public static final String AGGREGATION = "Aggregation";

    // The Inbound direction string
    public static final String INBOUND = "Inbound";

    // The Outbound direction string
    public static final String OUTBOUND = "Outbound";

    // The Combined direction string
    public static final String INBOUND_OUTBOUND_COMBINED = "Inbound and Outbound Combined";

    // The Separated direction string
    public static final String INBOUND_OUTBOUND_SEPARATED = "Inbound and Outbound Separated";

    // Top n ports/hosts analysis sorted
    public static final String TOP_ANALYSIS_SORTED = "Byte Sorted";

    // Top n ports/hosts analysis unique
    public static final String TOP_ANALYSIS_UNIQUE = "Time Sorted - Unique Flows";

    // Top n ports/hosts analysis raw
    public static final String TOP_ANALYSIS_RAW = "Time Sorted - Raw Flows";


    // The Custom Report Device not found title
    public static final String CUSTOM_REPORT_DEVICE_NOT_FOUND_TITLE = "Custom Report Device Cannot Be Found";

    // The Custom Report Device not found message
    public static final String CUSTOM_REPORT_DEVICE_NOT_FOUND_MSG = "The device selected for this custom report cannot be found. " +
            "Either the node containing data for this device has not connected to the " +
            "server or the data for this device has been completely purged. " +
            "\"All Devices\" will be selected instead. To permanently save this " +
            "setting, resave the custom report.";

    public static final String ALL_SYSTEM_TEST = "All System Tests";

    public static final String ALL_TEST_TYPE = "All Test Types";

    /**
     * The only two presentation mode parameter values, "STANDARD" and "EXECUTIVE".
     */
    public static final ImmutableSet<String> PRESENTATION_MODE_PARAMETER_VALUES = CollectionUtils.toImmutableSet(new String[]{"STANDARD", "EXECUTIVE"});

    public static final String BIT_RATE_UNITS_STRING = "bps";

    public static final String PERCENTAGE_UNITS_STRING = "%";

    public static final String MILLISECOND_UNIT_STRING = "ms";

    public static final String PACKETS_UNIT_STRING = "packets";
}
