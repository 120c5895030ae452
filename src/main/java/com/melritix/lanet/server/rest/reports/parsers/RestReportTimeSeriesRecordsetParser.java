package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.index.IndexedFieldSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Parses a recordset into a time series AggregationResultsResource.
 * <p>
 * Used when there is a single value per key instance.
 *
 */
@Immutable
public class RestReportTimeSeriesRecordsetParser {

    /**
     * Key field names in the order the caller gave them. When the set is empty, the keys come from
     * the recordset's primary index.
     */
    private final Set<String> keyFieldNames;
    private final String timeField;
    private final String valueField;
    private final Function<Object, Long> timeConverter;
    private final Function<Object, Number> valueConverter;
    private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema;
    private final Map<String, Function<Object, Object>> recordsetDataTypeToConverter;

    /**
     * Builds its own copy of the key name set and the converter map, so later calls on the builder
     * do not change this parser.
     */
    private RestReportTimeSeriesRecordsetParser(Builder builder) {
        this.keyFieldNames = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keyFieldNames));
        this.timeField = builder.timeField;
        this.valueField = builder.valueField;
        this.timeConverter = builder.timeConverter;
        this.valueConverter = builder.valueConverter;
        this.recordsetFieldNameToDisplaySchema = CollectionUtils.toImmutableMap(builder.recordsetFieldNameToDisplaySchema);
        // The raw cast lets converters registered as Function<T, Number> or Function<T, String> be
        // stored as Function<Object, Object>.
        this.recordsetDataTypeToConverter = (Map) builder.recordsetDataTypeToConverter
                .entrySet()
                .stream()
                .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, e -> e.getValue()));
    }

    public List<AggregationResultsResource> parse(Recordset recordset) {
        if (recordset == null) {
            return Collections.emptyList();
        }
        return parse(recordset, RestReportRecordsetParserUtils.createAllInfoElementMap(
                recordset.getFields(),
                recordsetFieldNameToDisplaySchema
        ));
    }

    /**
     * The info element map is checked for null before the recordset is. A null map therefore
     * throws even when the recordset is null. The result is always one resource, holding one
     * series per distinct aggregation key.
     */
    List<AggregationResultsResource> parse(Recordset recordset, Map<String, InfoElementResource> fieldNameToInfoElementResource) {

        ValidationUtils.checkNull(fieldNameToInfoElementResource);

        if (recordset == null) {
            return Collections.emptyList();
        }

        final AggregationResultsResource resource = new AggregationResultsResource();
        final List<FieldDef> allRecordsetFields = recordset.getFields();
        /**
         * Compute the key fields to use
         */
        final Map<String, List<FieldDef>> mappedFields = allRecordsetFields.stream().collect(Collectors.groupingBy(FieldDef::getFieldName));
        // A LinkedHashSet keeps the key order and drops a field that more than one index spec
        // names.
        final Set<FieldDef> keyFields = new LinkedHashSet<>();
        if (keyFieldNames.isEmpty()) {
            //get from the primary index
            final IndexDef primaryIndex = recordset.getPrimaryIndex();
            if (primaryIndex == null) {
                // Without configured keys and without a primary index, there is no way to group
                // records into series.
                throw new IllegalArgumentException("Recordset requires a primary index or schema defined keys per record");
            }
            final ImmutableList<IndexedFieldSpec> indexedFieldSpecs = primaryIndex.getFields();
            for (IndexedFieldSpec indexedFieldSpec : indexedFieldSpecs) {
                final List<String> sourceFieldNames = indexedFieldSpec.getSourceFieldNames();
                sourceFieldNames.forEach(fieldName -> {
                    // The time field is left out of the key because its value changes within a
                    // series. Keeping it would give every timestamp its own series.
                    if (!timeField.equals(fieldName)) {
                        keyFields.add(recordset.getField(fieldName));
                    }
                });
            }

        } else {
            for (String keyFieldName : keyFieldNames) {
                if (timeField.equals(keyFieldName)) {
                    continue; //skip over time-field
                }
                // Every recordset field that shares this name is added.
                keyFields.addAll(mappedFields.get(keyFieldName));
            }
        }
        final AggregationKeyExtractor keyExtractor = new AggregationKeyExtractor(
                keyFields.stream().map(FieldDef::getFieldName).collect(Collectors.toList()),
                fieldNameToInfoElementResource,
                new CursorFieldValueExtractor(
                        recordsetFieldNameToDisplaySchema,
                        recordsetDataTypeToConverter
                )
        );

        /**
         * Initialize the cursor
         */
        final RecordsetCursor cursor = recordset.cursor();

        //Use a linked hashmap so series are returned in order they are first seen in recordset
        final Map<AggregationKey, LinkedHashMap<Long, Number>> allSeriesMap = new LinkedHashMap<>();

        while (cursor.hasNext()) {
            // The cursor must be advanced before any field value is read.
            cursor.next();
            final AggregationKey key = keyExtractor.extract(cursor);
            //Use a linked hashmap so series are returned in order they are first seen in recordset
            final LinkedHashMap<Long, Number> orderedSeries = allSeriesMap.computeIfAbsent(key, aggregationKey -> new LinkedHashMap<>());

            final Long epochMillis = timeConverter.apply(cursor.getFieldValue(timeField));
            final Number value = valueConverter.apply(cursor.getFieldValue(valueField));
            // A later record with the same key and timestamp replaces the earlier one. For
            // example, rows for key A at time 1000 with values 5 and then 7 leave the entry 1000
            // -> 7.
            orderedSeries.put(epochMillis, value);

        }

        allSeriesMap.forEach((resource::addTimeSeriesData));

        final InfoElementResource valueInfoElementResource = fieldNameToInfoElementResource.get(valueField);
        final RecordsetFieldDisplaySchema<?> recordsetFieldDisplaySchema = recordsetFieldNameToDisplaySchema.get(valueField);
        // Falls back to the raw value field name when no display schema is registered for it.
        final String yAxisLabel = recordsetFieldDisplaySchema != null ? recordsetFieldDisplaySchema.getDisplayName() : valueField;
        resource.setyAxisLabel(yAxisLabel);
        resource.setAggregationKeyInfo(keyExtractor.getKeyFieldNames()
                .stream()
                .map(fieldNameToInfoElementResource::get)
                .collect(Collectors.toList()));
        resource.setTimeSeriesChartableField(valueInfoElementResource);
        resource.setTimeSeriesFieldData(Collections.singletonList(valueInfoElementResource));

        return Collections.singletonList(resource);
    }

    /**
     * timeField and valueField are required. The converters default to plain casts, so without
     * custom converters the time values must already be Long and the values Number. Otherwise
     * parse throws ClassCastException.
     */
    public static final class Builder {

        private final String timeField;
        private final String valueField;
        private Function<Object, Long> timeConverter = o -> (Long) o;
        private Function<Object, Number> valueConverter = o -> (Number) o;
        private final LinkedHashSet<String> keyFieldNames = new LinkedHashSet<>();
        private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema = new HashMap<>();
        private final Map<String, Function<?, ?>> recordsetDataTypeToConverter = new HashMap<>();

        public Builder(String timeField, String valueField) {
            ValidationUtils.checkNull(timeField);
            ValidationUtils.checkNull(valueField);
            this.timeField = timeField;
            this.valueField = valueField;
        }

        public RestReportTimeSeriesRecordsetParser build() {
            return new RestReportTimeSeriesRecordsetParser(this);
        }

        /**
         * Specify the fields that form the key of each line series (e.g. {"exporter-ip","interface-name"})
         *
         * @param fieldNames - the field names in order of the key
         * @return this
         */
        public Builder keyFields(String... fieldNames) {
            // Clearing first makes a repeated call replace the key list instead of extending it.
            // Duplicate names collapse into one.
            if (fieldNames.length < 1) {
                throw new IllegalArgumentException("Need to provide at least one field used for the key");
            }
            keyFieldNames.clear();
            keyFieldNames.addAll(Arrays.asList(fieldNames));
            return this;
        }

        public Builder timeFieldConverter(Function<Object, Long> converter) {
            ValidationUtils.checkNull(converter);
            this.timeConverter = converter;
            return this;
        }

        public Builder valueFieldConverter(Function<Object, Number> converter) {
            ValidationUtils.checkNull(converter);
            this.valueConverter = converter;
            return this;
        }

        /**
         * Adds a RecordsetFieldDisplaySchema to be used in generating the MetaData for the given column name
         *
         * @param schema the display data to use in the metadata
         * @return this
         */
        public Builder addFieldDisplaySchema(RecordsetFieldDisplaySchema<?> schema) {
            ValidationUtils.checkNull(schema);
            // A later schema for the same field name replaces the earlier one.
            this.recordsetFieldNameToDisplaySchema.put(schema.getFieldName(), schema);
            return this;
        }

        /**
         * Adds a converter for reading values of the given dataType to Number value
         *
         * @param dataType  the field dataType string
         * @param converter the converter to use for a field with the given dataType
         * @param <T>       the type of object it converts from
         * @return this
         */
        public <T> Builder addDataTypeNumberConverter(String dataType, Function<T, Number> converter) {
            ValidationUtils.checkNull(dataType);
            ValidationUtils.checkNull(converter);
            // Number and String converters share one map keyed by dataType. The last converter
            // registered for a dataType wins, whatever its kind.
            this.recordsetDataTypeToConverter.put(dataType, converter);
            return this;
        }

        /**
         * Adds a converter for reading values of the given dataType to String value
         *
         * @param dataType  the field dataType string
         * @param converter the converter to use for a field with the given dataType
         * @param <T>       the type of object it converts from
         * @return this
         */
        public <T> Builder addDataTypeStringConverter(String dataType, Function<T, String> converter) {
            ValidationUtils.checkNull(dataType);
            ValidationUtils.checkNull(converter);
            this.recordsetDataTypeToConverter.put(dataType, converter);
            return this;
        }
    }
}
