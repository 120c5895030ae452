package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Inserts missing values for recordsets where:
 * 1. a time field exists and is part of the definition
 * 2. a single value field exists and is part of the definition
 * 3. an arbitrary amount of key fields exist and all of them are part of the definition
 */
public class TimeSeriesRecordsetMissingPointInserter {
    /**
     * Key, time and value field names that split a recordset into series. Key fields may be empty,
     * and then every row belongs to one series.
     */
    public static class SeriesDefinition {
        public SeriesDefinition(Collection<String> keyFields,
                                String timeField,
                                String valueField) {
            // Only null is rejected here, so an empty key list is allowed, unlike the sorter's
            // definition.
            ValidationUtils.checkNull(keyFields);
            ValidationUtils.checkEmptyString(timeField);
            ValidationUtils.checkEmptyString(valueField);
            this.keyFields = CollectionUtils.toImmutableList(keyFields);
            this.timeField = timeField;
            this.valueField = valueField;
        }

        public ImmutableList<String> getKeyFields() {
            return keyFields;
        }

        public String getTimeField() {
            return timeField;
        }

        public String getValueField() {
            return valueField;
        }

        private final ImmutableList<String> keyFields;
        private final String timeField;
        private final String valueField;
    }

    /**
     * Builds a new recordset with missing values filled with the default value corresponding to the value field type
     * for the supplied series definition. The result recordset is grouped by key, so series are separated from each
     * other. In other words, the result recordset contains all points for each series, but the order of the points is
     * only guaranteed within a single series.
     * The supplied endMillis is not included as a point.
     * @param recordset the recordset to add missing points to
     * @param seriesDefinition defines series separation
     * @param rangeStartMillis the time in milliseconds of the first point<br>
     *                         ie. the first point if startMillis=10000 and binDuration=5000 would be 10000
     * @param rangeEndMillis the time in milliseconds at the end of the last missing point<br>
     *                       ie. the last missing point if endMillis=20000 and binDuration=5000 would be 15000
     * @param binDurationMillis the duration between two consecutive points
     * @return the inserted recordset
     */
    public static Recordset insert(Recordset recordset,
                                   SeriesDefinition seriesDefinition,
                                   long rangeStartMillis,
                                   long rangeEndMillis,
                                   long binDurationMillis) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(seriesDefinition);
        // The fill value is zero in the value field's own type, so int, long, double and float
        // stay consistent. Any other type throws.
        return insert(recordset,
                seriesDefinition,
                rangeStartMillis,
                rangeEndMillis,
                binDurationMillis,
                getDefaultValue(recordset, seriesDefinition.getValueField()));
    }

    /**
     * Builds a new recordset with missing values filled with the supplied value for the supplied series definition. The
     * result recordset is grouped by key, so series are separated from each other. In other words, the result
     * recordset contains all points for each series, but the order of the points is only guaranteed within a single
     * series. The supplied endMillis is not included as a point.
     * @param recordset the recordset to add missing points to
     * @param seriesDefinition defines series separation
     * @param rangeStartMillis the time in milliseconds of the first point<br>
     *                         ie. the first point if startMillis=10000 and binDuration=5000 would be 10000
     * @param rangeEndMillis the time in milliseconds at the end of the last missing point<br>
     *                       ie. the last missing point if endMillis=20000 and binDuration=5000 would be 15000
     * @param binDurationMillis the duration between two consecutive points
     * @param insertionValue the value to insert for all missing points
     * @return the inserted recordset
     */
    public static Recordset insert(Recordset recordset,
                                   SeriesDefinition seriesDefinition,
                                   long rangeStartMillis,
                                   long rangeEndMillis,
                                   long binDurationMillis,
                                   Number insertionValue) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(seriesDefinition);
        ValidationUtils.checkNull(insertionValue);

        // An empty input gives no series, so the result has the input's fields but no rows.
        // Missing points are only added to series that already have at least one row.
        List<MutableSeries> series = extractSeries(recordset, seriesDefinition);
        addMissingPointsToSeries(series, rangeStartMillis, rangeEndMillis, binDurationMillis, insertionValue);

        // A new recordset is built, so the caller's recordset is not written to. Field definitions
        // are copied in the same order.
        Recordset completeRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        for (FieldDef field : recordset.getFields()) {
            completeRecordset.addField(field);
        }

        fillRecordset(completeRecordset, series, seriesDefinition);
        return completeRecordset;
    }

    private static List<MutableSeries> extractSeries(Recordset recordset,
                                                     SeriesDefinition definition) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(definition);
        if (recordset.isEmpty()) {
            return Collections.emptyList();
        }
        ImmutableList<String> keyFields = definition.getKeyFields();
        String timeField = definition.getTimeField();
        String valueField = definition.getValueField();
        List<String> allFields = new ArrayList<>(keyFields.size() + 2);
        allFields.addAll(keyFields);
        allFields.add(timeField);
        allFields.add(valueField);
        Set<String> recordsetFieldNames = recordset.getFields().stream()
                .map(FieldDef::getFieldName)
                .collect(Collectors.toSet());
        // Rejects the recordset when it lacks a field the definition names. Extra recordset fields
        // are allowed but not copied into the result rows, because only key, time and value fields
        // are written.
        Set<String> missingFields = CollectionUtils.setDifference(allFields, recordsetFieldNames);
        if (!missingFields.isEmpty()) {
            throw new IllegalArgumentException("Recordset is missing fields from the definition: " + String.join(", ", missingFields));
        }

        // Insertion order is kept, so series appear in the result in the order their first row
        // appeared in the input.
        LinkedHashMap<SeriesKey, MutableSeriesData> seriesBuilder = new LinkedHashMap<>();
        RecordsetCursor cursor = recordset.cursor();
        while (cursor.hasNext()) {
            cursor.next();
            SeriesKey key = extractKey(cursor, definition.getKeyFields());
            Pair<Long, Number> timeValuePair = extractData(cursor, definition);
            MutableSeriesData mutableSeriesData = seriesBuilder.computeIfAbsent(key, theKey -> new MutableSeriesData());
            mutableSeriesData.add(timeValuePair);
        }
        return seriesBuilder.entrySet().stream()
                .map(entry -> new MutableSeries(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private static SeriesKey extractKey(RecordsetCursor cursor, ImmutableList<String> keyFields) {
        ValidationUtils.checkNull(cursor);
        ValidationUtils.checkNull(keyFields);
        List<Object> keys = new ArrayList<>(keyFields.size());
        for (String keyField : keyFields) {
            keys.add(cursor.getFieldValue(keyField));
        }
        return new SeriesKey(keys);
    }

    private static Pair<Long, Number> extractData(RecordsetCursor cursor,
                                                  SeriesDefinition definition) {
        ValidationUtils.checkNull(cursor);
        ValidationUtils.checkNull(definition);
        String timeField = definition.getTimeField();
        String valueField = definition.getValueField();
        // The time field must hold Long values and the value field Number values, or the casts
        // throw ClassCastException.
        Long timeValue = (Long) cursor.getFieldValue(timeField);
        Number yValue = (Number) cursor.getFieldValue(valueField);
        return new ImmutablePair<>(timeValue, yValue);
    }

    private static void addMissingPointsToSeries(List<MutableSeries> series,
                                                 long rangeStartMillis,
                                                 long rangeEndMillis,
                                                 long binDurationMillis,
                                                 Number insertionValue) {
        ValidationUtils.checkNull(series);
        // Fills times rangeStart, rangeStart + bin, and so on, while below rangeEnd. For example,
        // start 10000, end 20000 and bin 5000 gives 10000 and 15000. binDurationMillis must be
        // positive, or the loop never ends.
        for (long currentMillis = rangeStartMillis; currentMillis < rangeEndMillis; currentMillis += binDurationMillis) {
            for (MutableSeries singleSeries : series) {
                // putIfAbsent keeps existing values. Existing points that are off the grid or
                // outside the range stay as they are, and grid points are still added next to
                // them.
                singleSeries.getMutableData().getMutableMap().putIfAbsent(currentMillis, insertionValue);
            }
        }
    }

    private static void fillRecordset(Recordset recordset,
                                      List<MutableSeries> series,
                                      SeriesDefinition definition) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(series);
        ValidationUtils.checkNull(definition);
        RecordWriter appender = recordset.createAppender();
        ImmutableList<String> keyFields = definition.getKeyFields();
        String timeField = definition.getTimeField();
        String valueField = definition.getValueField();

        for (MutableSeries singleSeries : series) {
            // Points come out sorted by time. Series order follows the input, so ordering is only
            // guaranteed within a series.
            List<Pair<Long, Number>> data = singleSeries.getMutableData().getOrderedPoints();
            for (Pair<Long, Number> point : data) {
                SeriesKey key = singleSeries.getKey();
                for (int keyIndex = 0; keyIndex < keyFields.size(); keyIndex++) {
                    String keyField = keyFields.get(keyIndex);
                    // The key list holds values in keyFields order, so each index matches the key
                    // field at the same index.
                    Object keyValue = key.getInternalKey().get(keyIndex);
                    appender.setFieldValue(keyField, keyValue);
                }
                appender.setFieldValue(timeField, point.getFirst());
                appender.setFieldValue(valueField, point.getSecond());
                appender.commit();
            }
        }
    }

    private static Number getDefaultValue(Recordset recordset, String valueField) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(valueField);
        FieldDef field = recordset.getField(valueField);
        return getDefaultValue(field);
    }

    private static Number getDefaultValue(FieldDef fieldDef) {
        ValidationUtils.checkNull(fieldDef);
        // Matches on the field's data type name. Any type not listed here throws, so such value
        // fields need an explicit insertionValue.
        switch (fieldDef.getDataType()) {
            case "int":
                return (int) 0;
            case "long":
                return (long) 0;
            case "double":
                return (double) 0;
            case "float":
                return (float) 0;
            default:
                throw new IllegalArgumentException("Unsupported field for default values " + fieldDef);
        }
    }

    private static class MutableSeries {
        private MutableSeries(SeriesKey key, MutableSeriesData data) {
            this.key = key;
            this.data = data;
        }

        public SeriesKey getKey() {
            return key;
        }

        public MutableSeriesData getMutableData() {
            return data;
        }

        private final SeriesKey key;
        private final MutableSeriesData data;
    }

    /**
     * Equality and hash use the list of key values in order, so two rows are in the same series
     * only when all key values are equal. Null key values are allowed and compare equal to each
     * other.
     */
    @Immutable
    private static final class SeriesKey {
        private SeriesKey(List<Object> key) {
            ValidationUtils.checkNull(key);
            this.key = key;
        }

        public List<Object> getInternalKey() {
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SeriesKey seriesKey = (SeriesKey) o;
            return Objects.equals(key, seriesKey.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }

        private final List<Object> key;
    }

    private static class MutableSeriesData {
        public void add(Pair<Long, Number> point) {
            ValidationUtils.checkNull(point);
            // A later row with the same time in the same series overwrites the earlier value.
            data.put(point.getFirst(), point.getSecond());
        }

        public Map<Long, Number> getMutableMap() {
            return data;
        }

        public ImmutableList<Pair<Long, Number>> getOrderedPoints() {
            return data.entrySet().stream()
                    .map(entry -> new ImmutablePair<>(entry.getKey(), entry.getValue()))
                    .sorted(Comparator.comparing(ImmutablePair::getFirst))
                    .collect(ImmutableCollectors.toImmutableList());
        }

        /**
         * This map has no order, so getOrderedPoints sorts by time on every call.
         */
        private final Map<Long, Number> data = new HashMap<>();
    }
}
