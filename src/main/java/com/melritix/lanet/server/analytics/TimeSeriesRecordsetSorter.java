package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.query.ExtendedQuery;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

public class TimeSeriesRecordsetSorter {
    public static class SeriesDefinition {
        public SeriesDefinition(Collection<String> keyFields,
                                String timeField,
                                String valueField) {
            // At least one key field is required. The query built in sort needs a first field to
            // start the select.
            ValidationUtils.checkEmptyCollection(keyFields);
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
     * Returns a recordset where the series are ordered by their aggregated value descending,
     * and the points of each series are ordered by time ascending.<br>
     * This ensures the top series can be easily derived without further sorting.
     * @param recordset the original recordset
     * @param definition defines the series
     * @param aggFunction the function used to aggregate a series
     * @return a sorted recordset
     */
    public static Recordset sort(Recordset recordset,
                                 SeriesDefinition definition,
                                 String aggFunction) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(definition);
        ValidationUtils.checkNull(aggFunction);

        // A recordset with no fields is returned unchanged, before the definition check runs.
        if (recordset.getFields().isEmpty()) {
            return recordset;
        }

        List<FieldDef> fields = recordset.getFields();
        ImmutableList<String> keyFields = definition.getKeyFields();
        String valueField = definition.getValueField();
        String timeField = definition.getTimeField();

        Set<String> recordsetFieldNames = fields.stream()
                .map(FieldDef::getFieldName)
                .collect(Collectors.toSet());

        Set<String> definitionFieldNames = new HashSet<>(keyFields);

        definitionFieldNames.add(timeField);
        definitionFieldNames.add(valueField);

        // The names must match exactly. Extra recordset fields are rejected, not ignored, and so
        // are fields that are missing.
        if (!recordsetFieldNames.equals(definitionFieldNames)) {
            throw new IllegalArgumentException(
                "Recordsets fields and definition do not match. Recordset field names: " + recordsetFieldNames +
                ", Definition field names: " + definitionFieldNames);
        }

        // The check runs first, so an empty recordset with the wrong fields still throws.
        if (recordset.isEmpty()) {
            return recordset;
        }

        ExtendedQuery.SelectFieldResult selectFieldResult = null;

        for (String keyField : keyFields) {
            if (selectFieldResult == null) {
                selectFieldResult = RecordsetQuery.select().field(keyField);
            } else {
                selectFieldResult = selectFieldResult.field(keyField);
            }
        }

        // Each series is aggregated under the value field's name and ordered descending, so ranks
        // count from 1 for the largest aggregate.
        Recordset topResults = selectFieldResult
                .aggField(aggFunction, valueField).as(valueField)
                .from(recordset)
                .groupBy(keyFields.toArray(new String[0]))
                .orderByDesc(valueField)
                .execute()
                .getResult();

        Map<SeriesKey, Integer> keysToRank = new HashMap<>();

        RecordsetCursor cursor = topResults.cursor();
        int currentRank = 1;

        while (cursor.hasNext()) {
            cursor.next();
            SeriesKey key = extractKey(cursor, definition.getKeyFields());
            // Ranks follow the row order of topResults. Every key in the recordset was grouped
            // there, so each row gets a rank.
            keysToRank.put(key, currentRank++);
        }

        // A temporary column, so the sort can put whole series together in rank order and then in
        // time order within each series. It is added to the recordset passed in.
        recordset.addField(new FieldDef(
                "series_rank",
                "int",
                true));

        RecordsetCursor timeSeriesCursor = recordset.cursor();

        while (timeSeriesCursor.hasNext()) {
            timeSeriesCursor.next();
            SeriesKey key = extractKey(timeSeriesCursor, definition.getKeyFields());
            Integer rank = keysToRank.get(key);
            timeSeriesCursor.setFieldValue("series_rank", rank);
            timeSeriesCursor.commit();
        }

        Recordset sorted = recordset.selectAll()
                .orderBy()
                .field("series_rank").asc()
                .field(timeField).asc()
                .toRecordset();

        // Removed from the recordset passed in and from the sorted result, so their fields match
        // the definition again.
        recordset.removeField("series_rank");
        sorted.removeField("series_rank");

        return sorted;
    }

    /**
     * Keeps the first <i>seriesCount</i> different series in recordset order, but places
     * all other series in a single aggregated series with a null key, ordered by time. This is not a global sort.<br>
     * If there are no more than <i>seriesCount</i> series, the original recordset is returned.<br>
     * For example, with only a single key field and <i>seriesCount=2</i>:<br>
     * limit(SeriesDefinition(keyFields=[x], timeField=t, valueField=y), .., ..),<br>
     * returns:<br>
     * x t y<br>
     * a 1 1<br>
     * b 1 2<br>
     * a 2 1<br>
     * b 2 2<br>
     * sum(rest()) 1 3<br>
     * sum(rest()) 2 3<br>
     * @param recordset the recordset to modify
     * @param definition defines the series
     * @param aggFunction the function used to aggregate the remaining series
     * @param seriesCount the number of series
     * @return a recordset with the first series in the first positions and the rest aggregated after
     */
    public static Recordset limit(Recordset recordset,
                                  SeriesDefinition definition,
                                  String aggFunction,
                                  int seriesCount) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(definition);
        ValidationUtils.checkNull(aggFunction);

        if (seriesCount <= 0)
            throw new IllegalArgumentException("A positive limit must be provided");

        List<FieldDef> fields = recordset.getFields();
        ImmutableList<String> keyFields = definition.getKeyFields();
        String timeField = definition.getTimeField();
        String valueField = definition.getValueField();

        Set<String> recordsetFieldNames = fields.stream()
                .map(FieldDef::getFieldName)
                .collect(Collectors.toSet());

        Set<String> definitionFieldNames = new HashSet<>(keyFields);

        definitionFieldNames.add(timeField);
        definitionFieldNames.add(valueField);

        if (!recordsetFieldNames.equals(definitionFieldNames)) {
            throw new IllegalArgumentException(
                    "Recordsets fields and definition do not match. Recordset field names: " + recordsetFieldNames +
                            ", Definition field names: " + definitionFieldNames);
        }

        if (recordset.isEmpty()) {
            return recordset;
        }

        HashSet<String> definitionKeyFieldNames = new HashSet<>(keyFields);
        Recordset limitedRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        Recordset remainingRecordset = RecordsetProvider.getDefaultProvider().createRecordset();

        for (FieldDef field : recordset.getFields()) {
            if (definitionKeyFieldNames.contains(field.getFieldName())) {
                // Key fields are made nullable because the combined rest series is written with
                // null keys.
                limitedRecordset.addField(field.withNullable(true));
                remainingRecordset.addField(field.withNullable(true));
            }
            else {
                limitedRecordset.addField(field);
                remainingRecordset.addField(field);
            }
        }

        List<String> indexedFields = new ArrayList<>(definition.getKeyFields());
        indexedFields.add(definition.getTimeField());

        // A unique primary index on keys plus time, with all keys null, makes the aggregating
        // appender merge every rest row at the same time into one row using aggFunction.
        remainingRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("series_index", indexedFields, true));

        RecordWriter appender = limitedRecordset.createAppender();
        RecordWriter remainingAppender = remainingRecordset.createAggregatingAppender()
                .aggField(aggFunction, definition.getValueField()).build();

        Map<SeriesKey, Integer> keyToRank = new HashMap<>(seriesCount);
        MutableInteger rank = new MutableInteger(0);
        RecordsetCursor cursor = recordset.cursor();

        while (cursor.hasNext()) {
            cursor.next();
            SeriesKey seriesKey = extractKey(cursor, keyFields);

            // Ranks are given in order of first appearance, so limit keeps the first series in
            // recordset order. It only keeps the top series when the input is already sorted.
            Integer seriesRank = keyToRank.computeIfAbsent(seriesKey, key -> {
                rank.increment();
                return rank.get();
            });

            if (seriesRank <= seriesCount) {
                // Copies the record by position. This works because limitedRecordset copied the
                // fields in the same order.
                appender.setFieldValues(cursor.getRecord().toArray(new Object[0]));
                appender.commit();
            }
            else {
                for (String keyField : definition.getKeyFields()) {
                    remainingAppender.setFieldValue(keyField, null);
                }

                remainingAppender.setFieldValue(timeField, cursor.getFieldValue(timeField));
                remainingAppender.setFieldValue(valueField, cursor.getFieldValue(valueField));
                remainingAppender.commit();
            }
        }

        // With no more than seriesCount distinct series, the original is returned and the copies
        // built above are dropped.
        if (keyToRank.size() <= seriesCount) {
            return recordset;
        }

        // The rest rows are appended after all kept series, ordered by time.
        remainingRecordset = remainingRecordset.selectAll()
                .orderBy(definition.getTimeField()).toRecordset();

        RecordsetCursor remainingCursor = remainingRecordset.cursor();

        while (remainingCursor.hasNext()) {
            remainingCursor.next();
            appender.setFieldValues(remainingCursor.getRecord().toArray(new Object[0]));
            appender.commit();
        }

        return limitedRecordset;
    }

    /**
     * Sorts the series by their aggregated value and keeps the top <i>seriesCount</i> different series, but places
     * all other series in a single aggregated series with a null key.<br>
     * For example, with only a single key field and <i>seriesCount=2</i>:<br>
     * sortAndLimit(SeriesDefinition(keyFields=[x], timeField=t, valueField=y), .., ..),<br>
     * returns:<br>
     * x t y<br>
     * a 1 1<br>
     * a 2 1<br>
     * b 1 2<br>
     * b 2 2<br>
     * sum(rest()) 1 3<br>
     * sum(rest()) 2 3<br>
     * @param recordset the recordset to modify
     * @param definition defines the series
     * @param aggFunction the function used to aggregate a series
     * @param seriesCount the number of series
     * @return a recordset with the highest aggregated series in the first positions and the rest aggregated after
     */
    public static Recordset sortAndLimit(Recordset recordset,
                                         SeriesDefinition definition,
                                         String aggFunction,
                                         int seriesCount) {
        ValidationUtils.checkNull(recordset);
        ValidationUtils.checkNull(definition);
        ValidationUtils.checkNull(aggFunction);

        // Checked here too, so a bad count fails before the sort runs.
        if (seriesCount <= 0)
            throw new IllegalArgumentException("A positive limit must be provided");

        // aggFunction is used both to rank series and to merge the ones left over.
        return limit(sort(recordset, definition, aggFunction), definition, aggFunction, seriesCount);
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
}
