package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds CSV text from aggregation results in three layouts: formatted summary tables, unformatted
 * summary tables with key columns, and timeseries rows with one value column.
 */
public class AggregationDataCsvUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a CSV file for a given collection of results, listing totals or averages rather than timeseries data.
     * <p>
     * Each result is written as its name (if it has one), followed by a header line of field labels (with units where present) and
     * one row per data set of the summary data. Formatters are applied to the field values, first by info element ID and then, as a
     * fallback, by info element type; device serials and exporter IDs are translated to device names when the services are given.
     * A null result is written as "No data". All fields are escaped for CSV, including column names and row cells. Lines are
     * separated with the platform line separator.
     *
     * @param results
     *            a list of result information.
     * @param historicalDeviceInfoService
     *            service class used to fetch historical device data
     * @param sdfConfigManager
     *            config manager for SDF devices
     * @return a string representation of the CSV file.
     */
    public static String createAggregationCsvFile(List<AggregationResultsResource> results, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager sdfConfigManager) {
        // The list itself must not be null, but entries may be; a null entry becomes a "No data"
        // block.
        ValidationUtils.checkNull(results);
        List<String> csvResults = new ArrayList<>();
        // Built once per call and shared by every result, so the device-name lookups are
        // registered only once.
        AggregationResultsResourceCsvFormatters formatters = createAggregationResultsResourceToCsvFormatters(historicalDeviceInfoService, sdfConfigManager);
        for (AggregationResultsResource result : results) {
            csvResults.add(result == null ? "No data" : createAggregationCsvFile(result, formatters));
        }

        // Every table block already ends with a line separator, so joining adds one more and
        // leaves a blank line between tables. A "No data" block has no trailing separator.
        return String.join(System.lineSeparator(), csvResults);
    }

    private static AggregationResultsResourceCsvFormatters createAggregationResultsResourceToCsvFormatters(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager sdfConfigManager) {
        AggregationResultsResourceCsvFormatters.Builder builder = new AggregationResultsResourceCsvFormatters.Builder();
        // formats numbers with up to two digits after the decimal, other values as their string form
        builder.addDataTypeStringFormatter(InfoElementType.IPFIX.name().toLowerCase(), value -> {
            if (value instanceof Number) {
                return formatNumber((Number) value);
            } else {
                return value == null ? "" : value.toString();
            }
        });
        // Each typed lambda casts its argument, so every value of a field whose type is "double"
        // must be a Double (likewise Long for "long", Float for "float"). Any other class throws
        // ClassCastException when the formatter is applied.
        builder.addDataTypeStringFormatter("double", (Double value) -> value == null ? "" : formatNumber(value));
        builder.addDataTypeStringFormatter("long", (Long value) -> value == null ? "" : formatNumber(value));
        builder.addDataTypeStringFormatter("float", (Float value) -> value == null ? "" : formatNumber(value));

        // formatters to translate device serials or exporter IDs to device names
        if (historicalDeviceInfoService != null && sdfConfigManager != null) {
            // These are registered only when both services are present. Without them, serials and
            // exporter IDs are written as raw strings.
            builder.addDataTypeStringFormatter("DeviceSerial", (String serial) -> serial == null ? "" : getDeviceNameForSerialString(serial, historicalDeviceInfoService, sdfConfigManager));
            // Formatters keyed by info element ID take precedence over those keyed by type,
            // because the lookup below tries the ID first.
            builder.addInfoElementStringFormatter(SnmpInfoElements.DEVICE_SERIAL.getId(), (String serial) -> serial == null ? "" : getDeviceNameForSerialString(serial, historicalDeviceInfoService, sdfConfigManager));
            builder.addInfoElementStringFormatter(SnmpInfoElements.EXPORTER_ID.getId(), (String serial) -> serial == null ? "" : getDeviceNameForSerialString(serial, historicalDeviceInfoService, sdfConfigManager));
        }

        return builder.build();
    }

    // formats numbers with the default locale pattern, up to two digits after the decimal.
    private static String formatNumber(final Number number) {
        // Callers handle null themselves and write an empty cell, so null never reaches this
        // point.
        ValidationUtils.checkNull(number);

        // A new DecimalFormat is created per call because instances are not thread-safe. It uses
        // the default locale, so 1234.567 gives "1,234.57" in an English locale (later quoted by
        // escapeCsv because of the comma), and 5 gives "5" with no trailing zeros.
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        return df.format(number);
    }

    private static String getDeviceNameForSerialString(String serial, HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkAllNull(new Object[]{serial, historicalDeviceInfoService, sdfConfigManager});
        DeviceSerial deviceSerial = new DeviceSerial(serial);
        ImmutablePair<String, String> deviceNamesForDeviceSerial = DeviceUtils.getDeviceNamesForDeviceSerial(historicalDeviceInfoService, sdfConfigManager, deviceSerial);
        String systemName = deviceNamesForDeviceSerial.getFirst();
        String hostName = deviceNamesForDeviceSerial.getSecond();
        // Fallback order is system name, then host name, then the serial itself, so the cell is
        // never left empty once a serial is present.
        return systemName != null ? systemName : hostName != null ? hostName : serial;
    }

    /**
     * Returns "" when the result has no summary data. That still counts as one block in the outer
     * join.
     */
    private static String createAggregationCsvFile(AggregationResultsResource result, AggregationResultsResourceCsvFormatters formatters) {
        ValidationUtils.checkAllNull(new Object[]{result, formatters});
        AggregationResultsResource.ResultData<String, Object> summaryData = result.getSummaryData();
        if (summaryData != null) {
            Map<String, Function<Object, String>> resourceFieldToFormatter = formatters.getResourceFieldToFormatter();

            StringBuilder csvBuilder = new StringBuilder();

            String resourceName = result.getName();
            // The name line is written only for a non-empty name. Otherwise the block starts
            // directly with the header.
            if (!StringUtils.isNullOrEmptyString(resourceName)) {
                csvBuilder.append(StringEscapeUtils.escapeCsv(resourceName));
                csvBuilder.append(System.lineSeparator());
            }

            // The four lists below are parallel: index i in each describes field i, and field i is
            // written to column i.
            List<InfoElementResource> fieldInformation = summaryData.getFieldInformation();
            List<AggregationResultsResource.Dataset<String, Object>> results = summaryData.getResults();

            List<String> fieldIds = new ArrayList<>();
            List<String> fieldLabels = new ArrayList<>();
            List<String> fieldInfoElementId = new ArrayList<>();
            List<String> fieldInfoElementType = new ArrayList<>();

            for (InfoElementResource fieldInfoElementResource : fieldInformation) {
                fieldIds.add(fieldInfoElementResource.getId());
                fieldLabels.add(buildFieldLabel(fieldInfoElementResource));
                // getInfoElementId() must not be null. Its toString() must equal the key used in
                // addInfoElementStringFormatter for an ID-specific formatter to be found.
                fieldInfoElementId.add(fieldInfoElementResource.getInfoElementId().toString());
                fieldInfoElementType.add(fieldInfoElementResource.getInfoElementType());
            }

            int columnCount = fieldLabels.size();

            // Our CSV file is made up of headers, and then a list of result records. Those result
            // records are indexed by the usual specification we have been using for AggregationResultsResources.

            // So first off, add the headers in
            List<String> escapedHeaderValues = fieldLabels.stream().map(StringEscapeUtils::escapeCsv).collect(Collectors.toList());
            String escapedHeaderLine = String.join(",", escapedHeaderValues);
            csvBuilder.append(escapedHeaderLine);
            csvBuilder.append(System.lineSeparator());

            for (AggregationResultsResource.Dataset<String, Object> dataset : results) {
                String[] rowValues = new String[columnCount];
                // Fields missing from a data set stay as empty cells, so every row keeps exactly
                // columnCount cells and lines up with the header.
                Arrays.fill(rowValues, "");
                LinkedHashMap<String, Object> dataPointsAsMap = dataset.getDataPointsAsMap();
                for (Map.Entry<String, Object> dataPointEntry : dataPointsAsMap.entrySet()) {
                    String fieldId = dataPointEntry.getKey();
                    Object fieldValue = dataPointEntry.getValue();
                    // Matching is by field ID, not label, since labels may repeat. If IDs repeat,
                    // the first column with that ID wins.
                    int valueIndex = fieldIds.indexOf(fieldId);
                    if (valueIndex == -1) {
                        // A data point whose ID is not in the field information is logged and
                        // dropped. It is not written anywhere in the row.
                        LOGGER.error("Unable to find the label in the array " + fieldId + ". This should never happen...");
                    } else {
                        // First look to convert to a string with the info element as a key
                        // using the info element's ID as a key to the hashmap
                        Function<Object, String> formatter = resourceFieldToFormatter.get(fieldInfoElementId.get(valueIndex));

                        // Fallback to generating our key from the info element's type
                        if (formatter == null) {
                            // Type keys are the lowercase type names registered above, e.g.
                            // "double" or "ipfix".
                            formatter = resourceFieldToFormatter.get(fieldInfoElementType.get(valueIndex));
                        }

                        // Now that we know which formatter to use, apply it if a formatter is present
                        fieldValue = formatter == null ? fieldValue : formatter.apply(fieldValue);

                        // and convert the object to a string
                        String fieldValueString = fieldValue != null ? fieldValue.toString() : "";

                        // and convert the string to a CSV-escaped string, ensuring that it has a 1 to 1 correspondence with the headers
                        rowValues[valueIndex] = StringEscapeUtils.escapeCsv(fieldValueString);
                    }
                }

                csvBuilder.append(String.join(",", rowValues));
                csvBuilder.append(System.lineSeparator());
            }

            return csvBuilder.toString();
        }
        return "";
    }

    private static String buildFieldLabel(InfoElementResource fieldInfoElementResource) {
        String units = fieldInfoElementResource.getUnits();
        String label = fieldInfoElementResource.getLabel();
        if (StringUtils.isNullOrEmptyString(label)) {
            label = fieldInfoElementResource.getDefaultLabel();
        }

        // Example: label "Total Bytes" with units "B" gives "Total Bytes (B)". Empty units leave
        // the label alone.
        return StringUtils.isNullOrEmptyString(units) ? label : String.format("%s (%s)", label, units);
    }

    /**
     * Creates a CSV file for a given collection of results from using the default timeseries viewer / labels. That is, the file lists
     * totals or averages rather than timeseries data.
     * <p>
     * The CSV file itself is created with the following requirements in mind : - One row of CSV data is equivalent one aggregation key,
     * although that isn't to say that there aren't multi-line cells (this occurs in the case where a formatter is used to generate a
     * string whose contents have multiple lines). - The columns of the CSV file are divided into two sets of columns : one for aggregation
     * key information and one for summary data - for each entry in the result information, there will always be a corresponding entry in
     * the summary data (or there isn't field information). - The summary data for a particular aggregation key might not match the same
     * field information. As an example, field A might map to column 5, but for the data set for aggregation key K, field A might not
     * exist in the data set - Accordingly, the summary data for that aggregation key K would show an entry with the name of field A but
     * empty string data. - The names of the summary data fields alone serve to disambiguate the data. - The labels for the aggregation key
     * are also considered to be unique. We don't require any sort of uniqueness guarantee for the aggregation keys, so it's possible for
     * there to be a CSV file with two or more columns possessing the same name. If that happens, it is incumbent upon the caller to
     * disambiguate the name themselves, since it would otherwise be impossible to tell which information is being listed. - Again, all
     * fields are escaped beforehand for CSV, including column names and row cells. - The resulting file uses the platform line
     * separator.
     * <p>
     * For details as to the format of the resulting CSV file, the easiest way to understand the format is to view a resulting file in
     * MS Excel or similar spreadsheet program.
     *
     * @param results
     *            a list of result information
     * @return a string representation of the CSV file.
     */
    public static String createAggregationCsvFile(List<AggregationResultsResource> results) {
        // Unlike the formatted overload, neither the list nor any entry may be null; a null entry
        // throws when its summary data is read.
        List<String> csvResults = new ArrayList<>();
        for (AggregationResultsResource result : results) {
            csvResults.add(createAggregationCsvFile(result));
        }

        return String.join(System.lineSeparator(), csvResults);
    }

    /**
     * Creates a CSV file for a given collection of results from using a timeseries chart. That is, the file will list Timestamp / Key
     * information / value information as opposed to the Name / information combination for non-timeseries results.
     * <p>
     * The CSV file itself is created with the following requirements in mind : - One row of CSV data is equivalent to a key with a single
     * timestamp, for instance key A and value X might have a set of multiple timestamps tied to them. Then each entry in this collection
     * of results corresponds to one line in the CSV file. - The columns of the CSV file are divided into columns for each element of the
     * aggregation key, but, in contrast to the non-timeseries version, there is only one set of summary data, and it represents the
     * timeseries data (represented by value X above). - A particular aggregation key will, per line, always possess the same fields. Key
     * values are matched to their columns by ID rather than by label, because labels can't be guaranteed to be unique (due to
     * customization). - Unlike the non-timeseries CSV method, there is only one set of field information that is used. This
     * is because there can only ever be one set of value information to plot. - Totals, if present, are appended as rows whose key
     * columns read "TOTAL". - Again, all fields are escaped beforehand for CSV, including column names and row cells. - The resulting
     * file uses the platform line separator.
     * <p>
     * For details as to the format of the resulting CSV file, the easiest way to understand the format is to view a resulting file in
     * MS Excel or similar spreadsheet program.
     *
     * @param results
     *            a list of result information
     * @return a string representation of the CSV file.
     */
    public static String createTimeSeriesCsvFile(List<AggregationResultsResource> results) {
        // The list and every entry must be non-null. A result with no timeseries data adds an
        // empty block.
        List<String> csvResults = new ArrayList<>();
        for (AggregationResultsResource result : results) {
            csvResults.add(createTimeSeriesCsvFile(result));
        }

        return String.join(System.lineSeparator(), csvResults);
    }

    /**
     * Unformatted layout: aggregation key columns come first, then summary fields. Headers use
     * default labels only, with no units, and values are written with toString().
     */
    private static String createAggregationCsvFile(AggregationResultsResource result) {
        StringBuilder csvBuilder = new StringBuilder();
        AggregationResultsResource.ResultData<String, Object> summaryData = result.getSummaryData();
        if (summaryData != null) {

            List<InfoElementResource> fieldInformation = summaryData.getFieldInformation();
            List<AggregationResultsResource.Dataset<String, Object>> results = summaryData.getResults();

            List<String> keyIdsList = new ArrayList<>();
            List<String> keyNamesList = new ArrayList<>();
            List<InfoElementResource> aggregationKeyInfo = result.getAggregationKeyInfo();
            for (InfoElementResource keyInfoElementResource : aggregationKeyInfo) {
                keyIdsList.add(keyInfoElementResource.getId());
                keyNamesList.add(keyInfoElementResource.getDefaultLabel());
            }

            List<String> fieldIds = new ArrayList<>();
            List<String> fieldLabels = new ArrayList<>();

            for (InfoElementResource fieldInfoElementResource : fieldInformation) {
                fieldIds.add(fieldInfoElementResource.getId());
                fieldLabels.add(fieldInfoElementResource.getDefaultLabel());
            }

            // Header order must match the row layout below: key columns at indexes 0..k-1, field
            // columns at k onwards.
            List<String> headerValues = new ArrayList<>();
            headerValues.addAll(keyNamesList);
            headerValues.addAll(fieldLabels);

            int columnCount = headerValues.size();

            // Our CSV file is made up of headers, and then a list of result records. Those result
            // records are indexed by the usual specification we have been using for AggregationResultsResources.

            // So first off, add the headers in
            List<String> escapedHeaderValues = headerValues.stream().map(StringEscapeUtils::escapeCsv).collect(Collectors.toList());
            String escapedHeaderLine = String.join(",", escapedHeaderValues);
            csvBuilder.append(escapedHeaderLine);
            csvBuilder.append(System.lineSeparator());

            for (AggregationResultsResource.Dataset<String, Object> dataset : results) {
                String[] rowValues = new String[columnCount];
                Arrays.fill(rowValues, "");
                // Every data set must carry a key, because its pairs are read unconditionally.
                AggregationKey key = dataset.getKey();
                LinkedHashMap<String, Object> dataPointsAsMap = dataset.getDataPointsAsMap();

                List<ImmutablePair<String, Object>> infoElementValuePairs = key.getInfoElementValuePairs();
                for (ImmutablePair<String, Object> infoElementValuePair : infoElementValuePairs) {
                    String infoElementResourceId = infoElementValuePair.getFirst();
                    Object keyValue = infoElementValuePair.getSecond();
                    String keyValueString = keyValue != null ? keyValue.toString() : "";
                    // Key values are placed by ID. Key elements not present in this data set leave
                    // empty cells.
                    int keyIndex = keyIdsList.indexOf(infoElementResourceId);
                    if (keyIndex == -1) {
                        LOGGER.error("Unable to find the key info for the key " + infoElementResourceId + " with the value " + keyValue);
                    } else {
                        rowValues[keyIndex] = StringEscapeUtils.escapeCsv(keyValueString);
                    }
                }

                // Example: with 2 key columns, field 0 goes to column 2 and field 2 to column 4.
                int valueOffset = keyIdsList.size();
                for (Map.Entry<String, Object> dataPointEntry : dataPointsAsMap.entrySet()) {
                    String fieldId = dataPointEntry.getKey();
                    Object fieldValue = dataPointEntry.getValue();
                    String fieldValueString = fieldValue != null ? fieldValue.toString() : "";
                    int valueIndex = fieldIds.indexOf(fieldId);
                    if (valueIndex == -1) {
                        LOGGER.error("Unable to find the label in the array " + fieldId + ". This should never happen...");
                    } else {
                        rowValues[valueOffset + valueIndex] = StringEscapeUtils.escapeCsv(fieldValueString);
                    }
                }

                csvBuilder.append(String.join(",", rowValues));
                csvBuilder.append(System.lineSeparator());
            }
        }

        // Returns "" when there is no summary data, so not even a header is written.
        return csvBuilder.toString();
    }

    /**
     * Timeseries layout: one row per series and timestamp, then optional TOTAL rows. Columns are
     * Time, each key column, then a single value column.
     */
    private static String createTimeSeriesCsvFile(AggregationResultsResource result) {
        StringBuilder csvBuilder = new StringBuilder();
        AggregationResultsResource.ResultData<Long, Number> timeSeriesData = result.getTimeSeriesData();
        if (timeSeriesData != null) {

            List<InfoElementResource> aggregationKeyInfo = result.getAggregationKeyInfo();
            List<InfoElementResource> fieldInformation = timeSeriesData.getFieldInformation();
            List<AggregationResultsResource.Dataset<Long, Number>> results = timeSeriesData.getResults();

            List<String> headerValues = new ArrayList<>();
            List<String> keyIdsList = new ArrayList<>();
            List<String> keyHeaderValues = new ArrayList<>();
            for (InfoElementResource keyInfoElementResource : aggregationKeyInfo) {
                keyIdsList.add(keyInfoElementResource.getId());
                keyHeaderValues.add(keyInfoElementResource.getDefaultLabel());
            }

            // We generate the value information for the CSV file and we put it in the header. The following varaible
            // stores all of the info we need to single the desired field data out from a line of timeseries data.
            String chartedYAxisValueInfo;
            // For this format, we should have one entry in the list of fields.
            if (fieldInformation.isEmpty()) {
                LOGGER.warn("No field information in the result, CSV file won't accurately describe y-axis value");
                chartedYAxisValueInfo = "N/A";
            } else {
                // Only the first field describes the value column. Any further fields are ignored
                // here and in the rows.
                InfoElementResource infoElementResource = fieldInformation.get(0);
                // Example: "Bytes - bps". Units are always appended, and a null unit prints as
                // "null".
                chartedYAxisValueInfo = String.format("%s - %s", infoElementResource.getDefaultLabel(), infoElementResource.getUnits());
            }

            // This order fixes columnCount at key count + 2 and must match the row fill below.
            headerValues.add("Time");
            headerValues.addAll(keyHeaderValues);
            headerValues.add(chartedYAxisValueInfo);

            int columnCount = headerValues.size();

            // Our CSV file is made up of headers, and then a list of key information / value data sets.
            // So first off, add the headers in
            List<String> escapedHeaderValues = headerValues.stream().map(StringEscapeUtils::escapeCsv).collect(Collectors.toList());
            String escapedHeaderLine = String.join(",", escapedHeaderValues);
            csvBuilder.append(escapedHeaderLine);
            csvBuilder.append(System.lineSeparator());

            // One formatter is reused for all rows of this call only.
            SimpleDateFormat format = ResponseUtils.getStandardTimeFormat();
            for (AggregationResultsResource.Dataset<Long, Number> dataset : results) {
                AggregationKey seriesKey = dataset.getKey();
                LinkedHashMap<Long, Number> dataPoints = dataset.getDataPointsAsMap();

                // We will reuse this for every row of timeseries data in this aggregation key.
                String[] keyValues = new String[keyHeaderValues.size()];
                // Key elements absent from this series stay empty in every row of the series.
                Arrays.fill(keyValues, "");

                List<ImmutablePair<String, Object>> infoElementValuePairs = seriesKey.getInfoElementValuePairs();
                for (ImmutablePair<String, Object> infoElementValuePair : infoElementValuePairs) {
                    String infoElementResourceId = infoElementValuePair.getFirst();
                    Object keyValue = infoElementValuePair.getSecond();
                    String keyValueString = keyValue != null ? keyValue.toString() : "";
                    int keyIndex = keyIdsList.indexOf(infoElementResourceId);
                    if (keyIndex == -1) {
                        LOGGER.error("Unable to find the key info for the key " + infoElementResourceId + " with the value " + keyValue);
                    } else {
                        // Stored unescaped, because escaping happens when each row is built.
                        // Escaping here as well would quote values twice.
                        keyValues[keyIndex] = keyValueString;
                    }
                }

                // The actual values for this line contain a timestamp, followed by the keys for this aggregation key.
                int valueOffset = keyHeaderValues.size();
                // One output row per data point, in the map's iteration order.
                for (Map.Entry<Long, Number> dataPointEntry : dataPoints.entrySet()) {
                    String[] rowValues = new String[columnCount];
                    Arrays.fill(rowValues, "");

                    // First put the timestamp in, converting it to an easy to read date format.
                    String date = format.format(new Date(dataPointEntry.getKey()));
                    Object value = dataPointEntry.getValue();
                    String valueString = value != null ? value.toString() : "";

                    // Column 0 always holds the timestamp.
                    int rowIndex = 0;
                    rowValues[rowIndex] = StringEscapeUtils.escapeCsv(date);
                    rowIndex++;

                    // Now we can put in the fields for the aggregation key.
                    for (; rowIndex - 1 < valueOffset; rowIndex++) {
                        // keyValues[i] goes to column i + 1. The loop leaves rowIndex at
                        // valueOffset + 1, which is the last column (e.g. 2 keys: time 0, keys
                        // 1-2, value 3).
                        rowValues[rowIndex] = StringEscapeUtils.escapeCsv(keyValues[rowIndex - 1]);
                    }

                    // Then put in the data point that we must be charting. Only one field can be charted on the Y axis
                    rowValues[rowIndex] = StringEscapeUtils.escapeCsv(valueString);

                    csvBuilder.append(String.join(",", rowValues));
                    csvBuilder.append(System.lineSeparator());
                }
            }

            // Total rows follow all series rows and appear only when the list is non-null and
            // non-empty.
            List<AggregationResultsResource.DataPoint<Long, Number>> totalSeriesData = result.getTotalSeriesData();
            if (totalSeriesData != null && !totalSeriesData.isEmpty()) {
                // The actual values for this line contain a timestamp, followed by the keys for this aggregation key.
                int valueOffset = keyHeaderValues.size();
                for (AggregationResultsResource.DataPoint<Long, Number> dataPoint : totalSeriesData) {
                    String[] rowValues = new String[columnCount];
                    Arrays.fill(rowValues, "");

                    // First put the timestamp in, converting it to an easy to read date format.
                    String date = format.format(new Date(dataPoint.getKey()));
                    Number value = dataPoint.getValue();
                    String valueString = value != null ? value.toString() : "";

                    // fill the key columns with "TOTAL"
                    String[] keyValues = new String[keyHeaderValues.size()];
                    // Every key column reads "TOTAL" so these rows can be told apart from real
                    // series.
                    Arrays.fill(keyValues, "TOTAL");

                    int rowIndex = 0;
                    rowValues[rowIndex] = StringEscapeUtils.escapeCsv(date);
                    rowIndex++;

                    // Now we can put in the fields for the aggregation key.
                    for (; rowIndex - 1 < valueOffset; rowIndex++) {
                        rowValues[rowIndex] = StringEscapeUtils.escapeCsv(keyValues[rowIndex - 1]);
                    }

                    // Then put in the data point that we must be charting. Only one field can be charted on the Y axis
                    rowValues[rowIndex] = StringEscapeUtils.escapeCsv(valueString);

                    csvBuilder.append(String.join(",", rowValues));
                    csvBuilder.append(System.lineSeparator());
                }
            }
        }

        // Returns "" when there is no timeseries data.
        return csvBuilder.toString();
    }
}
