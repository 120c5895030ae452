package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.Dataset;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.ResultData;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The `RestReportRecordsetParser` handles parsing of reports stored in a
 * `Recordset` format. It can handle either just `time series series` (aka Time vs Value) data,
 * just `summary data` or a combination of both.
 *
 * A `Recordset` is a collection of 1-dimensional arrays (aka columns) for aggregated values of the
 * different metrics for a report being queried. For each metric, the aggregated values produced
 * are in time frames of the duration of the chart e.g. bandwidth metrics grouped in 15 second
 * periods or the aggregated values are broken down by different 'key' values - this is what we call
 * `summary data`.
 *
 * In order to parse the `Recordset` into a format the UI is expecting, we need to create an
 * `AggregationResultsResource` object whose `InfoElementResource` (details about a metric) and
 * `ResultData` (List of values grouped by key or time series bucket)  add to get the response
 * for the API.
 *
 *
 * @See com.melritix.commons.recordset.RecordsetProvider
 * @See com.melritix.lanet.server.rest.resources.InfoElementResource
 * @See com.melritix.lanet.server.rest.resources.AggregationResultsResource
 */
public class RestReportRecordsetParser {
	/**
	 * Parses time series and summary recordsets, separately or together. Together they are only
	 * accepted when both contain every key field.
	 */
	private final RestReportTimeSeriesRecordsetParser timeSeriesRecordsetParser;
	private final RestReportTableRecordsetParser tableRecordsetParser;
	private final LinkedHashSet<String> keyFieldNames;
	private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema;

	public RestReportRecordsetParser(final Builder builder) {
		this.timeSeriesRecordsetParser = builder.timeSeriesBuilder.build();
		this.tableRecordsetParser = builder.tableBuilder.build();
		// Insertion order of the keys is kept, so missing keys are reported in the order they were
		// declared.
		this.keyFieldNames = new LinkedHashSet<>(builder.keyFieldNames);
		this.recordsetFieldNameToDisplaySchema = CollectionUtils.toImmutableMap(builder.recordsetFieldNameToDisplaySchema);
	}

	/**
	 * Parse the time series data and summary data (if any) into the relevant `AggregationResultsResource`
	 * objects. The input time series and summary data need to have the same list of keys in order to parse
	 * correctly.
	 *
	 * @param timeSeriesRecordset - the Recordset containing time series data.
	 * @param summaryDataRecordset - the Recordset containing summary data.
	 * @return the list of `AggregationResultsResource` objects.
	 */
	public List<AggregationResultsResource> parse(Recordset timeSeriesRecordset, Recordset summaryDataRecordset) {
		// With no input there is nothing to parse, so the result is an empty list instead of an
		// exception.
		if ( timeSeriesRecordset == null && summaryDataRecordset == null ) {
			return Collections.emptyList();
		}
		// When only one recordset is given, it goes to its own parser without the shared info
		// element map built below.
		if ( timeSeriesRecordset == null ) {
			return tableRecordsetParser.parse(summaryDataRecordset);
		}
		if ( summaryDataRecordset == null ) {
			return timeSeriesRecordsetParser.parse(timeSeriesRecordset);
		}

		List<String> timeSeriesFieldNames = timeSeriesRecordset.getFieldNames();
		List<String> summaryDataFieldNames = summaryDataRecordset.getFieldNames();

		// These are the key names each recordset lacks, in declared key order. Merging goes ahead
		// only when both sets are empty.
		Set<String> timeSeriesKeyDiff = CollectionUtils.orderedSetDifference(keyFieldNames, timeSeriesFieldNames);
		Set<String> summaryDataKeyDiff = CollectionUtils.orderedSetDifference(keyFieldNames, summaryDataFieldNames);

		if (timeSeriesKeyDiff.isEmpty() && summaryDataKeyDiff.isEmpty()) {
			List<FieldDef> timeSeriesRecordsetFields = timeSeriesRecordset.getFields();
			List<FieldDef> tableRecordsetFields = summaryDataRecordset.getFields();
			// Time series fields come before summary fields, so indexes run across both lists. For
			// example, time series [time, value, key] and table [key, bytes] get indexes 0 to 4.
			// Because "key" is put again later, it ends up with the summary entry at index 3.
			List<FieldDef> mergedFields = new ArrayList<>(timeSeriesRecordsetFields.size() + tableRecordsetFields.size());
			mergedFields.addAll(timeSeriesRecordsetFields);
			mergedFields.addAll(tableRecordsetFields);
			Map<String, InfoElementResource> infoElementResourceMap = RestReportRecordsetParserUtils.createAllInfoElementMap(mergedFields, recordsetFieldNameToDisplaySchema);
			// Both parsers get the same map, so a field named in both recordsets gets the same
			// resource in both halves.
			List<AggregationResultsResource> timeSeriesResults = timeSeriesRecordsetParser.parse(timeSeriesRecordset, infoElementResourceMap);
			List<AggregationResultsResource> summaryDataResults = tableRecordsetParser.parse(summaryDataRecordset, infoElementResourceMap);
			// Results are paired by position, so both parsers have to return the same number of
			// results, in matching order.
			return mergeResults(timeSeriesResults, summaryDataResults);
		} if (!timeSeriesKeyDiff.isEmpty() && !summaryDataKeyDiff.isEmpty()) {
			throw new IllegalArgumentException(
				"Missing key field names from both recordsets. Missing "
				+ String.join(", ", timeSeriesKeyDiff) + " from time series. Missing "
				+ String.join(", ", summaryDataKeyDiff) + " from table data. ");
		} else if (!timeSeriesKeyDiff.isEmpty()) {
			throw new IllegalArgumentException("Missing " + String.join(", ", timeSeriesKeyDiff) + " from time series");
		} else { //!summaryDataKeyDiff.isEmpty()
			throw new IllegalArgumentException("Missing " + String.join(", ", summaryDataKeyDiff) + " from table data");
		}
	}

	/**
	 * Collects settings for the table and time series sub-builders. Each setter forwards only to
	 * the parser or parsers it affects.
	 */
	public static class Builder {
		private final RestReportTableRecordsetParser.Builder tableBuilder;
		private final RestReportTimeSeriesRecordsetParser.Builder timeSeriesBuilder;
		private final LinkedHashSet<String> keyFieldNames = new LinkedHashSet<>();
		private final Map<String,RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema = new HashMap<>();

		/**
		 * Builder class for a `RestReportRecordsetParser` object
		 *
		 * @param timeFieldName - name of the field containing time series data
		 * @param valueFieldName - name of the field containing value data
		 * @param keyFieldNames - names of the fields to be used as keys
		 */
		public Builder(
				final String timeFieldName,
				final String valueFieldName,
				final String... keyFieldNames) {

			// The time and value field names go only to the time series builder. The table builder
			// does not take them.
			ValidationUtils.checkNull(timeFieldName);
			ValidationUtils.checkNull(valueFieldName);
			this.tableBuilder = new RestReportTableRecordsetParser.Builder();
			this.timeSeriesBuilder = new RestReportTimeSeriesRecordsetParser.Builder(timeFieldName, valueFieldName);
			// Key names are checked only after both sub-builders exist, but the exception still
			// stops the build before any keys are set.
			if(keyFieldNames.length < 1) {
				throw new IllegalArgumentException("Need to provide at least one field used for the key");
			}
			// The same keys go to both sub-parsers and are also kept here for the key check in
			// parse.
			this.tableBuilder.keyFields(keyFieldNames);
			this.timeSeriesBuilder.keyFields(keyFieldNames);
			this.keyFieldNames.addAll(Arrays.asList(keyFieldNames));
		}

		/**
		 * Builds a `RestReportRecordsetParser`  using the `Builder` arguments
		 *
		 * @return an instantiated `RestReportRecordsetParser`
		 */
		public RestReportRecordsetParser build() {
			return new RestReportRecordsetParser(this);
		}

		/**
		 * (Optional) Set the order in which the summary data list should be returned. By default, this
		 * defaults to the order in which the summary data fields are provided in the `Recordset`.
		 * Note: if only the key fields are used then this method is a no-op
		 *
		 * @param fieldNames - names of the summary data fields in explicit order
		 * @return this instance for the purpose of method chaining
		 */
		public Builder order(final String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			// An empty list is rejected instead of being treated as the default order. This
			// setting affects only the table parser.
			if(fieldNames.length < 1) {
				throw new IllegalArgumentException("Need to provide at least one field to order the columns by");
			}
			this.tableBuilder.order(fieldNames);
			return this;
		}

		/**
		 * (Optional) Set the fields in which the summary data list should be sorted by the value of. The fields
		 * should be provided in order of significance with the first field provided being the primary
		 * field for sorting and so on. By default, this defaults to the order in which the summary data fields
		 * are provided in the `Recordset`. Note: if only the key fields are used then this method is a no-op
		 *
		 * @param fieldNames - names of the fields, in order of significance, to sort the summary data by in
		 * 					  ASCENDING order
		 * @return this instance for the purpose of method chaining
		 */
		public Builder ascending(final String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			// The sort fields are handed on in the order given, so the first name is the primary
			// sort key. This affects only the table parser.
			if(fieldNames.length < 1) {
				throw new IllegalArgumentException("Need to provide at least one field to sort by");
			}
			this.tableBuilder.ascending(fieldNames);
			return this;
		}

		/**
		 * (Optional) Set the fields in which the summary data list should be sorted by the value of. The fields
		 * should be provided in order of significance with the first field provided being the primary
		 * field for sorting and so on. By default, this defaults to the order in which the summary data fields
		 * are provided in the `Recordset`. Note: if only the key fields are used then this method is a no-op
		 *
		 * @param fieldNames - names of the fields, in order of significance, to sort the summary data by in
		 * 					  DESCENDING order
		 * @return this instance for the purpose of method chaining
		 */
		public Builder descending(final String... fieldNames) {
			ValidationUtils.checkNull(fieldNames);
			// Same rules as ascending, but the fields are sorted in descending order. This affects
			// only the table parser.
			if(fieldNames.length < 1) {
				throw new IllegalArgumentException("Need to provide at least one field to sort by");
			}
			this.tableBuilder.descending(fieldNames);
			return this;
		}

		/**
		 * (Optional) Limit the total number of summary data returned. Note: if only the key fields are
		 * used then this method is a no-op
		 *
		 * @param limit - desired number of summary data results
		 * @return this instance for the purpose of method chaining
		 */
		public Builder limit(final int limit) {
			// Zero and negative limits are rejected, so any limit that is set is at least 1.
			if (limit <= 0) {
				throw new IllegalArgumentException("limit needs to be positive");
			}
			this.tableBuilder.limit(limit);
			return this;
		}

		/**
		 * (Optional) Provide a function that can be used to convert the time field to a specific type,
		 * in most cases for the data to be returned in the correct chart 'bucket' (pre requisite - that
		 * the data is aggregated into time 'buckets')
		 *
		 * @param fieldConverter - method that converts the time field to a specific type, Note that this
		 * 						   needs to return a Long type e.g. `o -> (long)o + 5` in order to run this.
		 * @return this instance for the purpose of method chaining
		 */
		public Builder timeFieldConverter(Function<Object, Long> fieldConverter) {
			ValidationUtils.checkNull(fieldConverter);
			// The time converter is used only by the time series parser. The summary data is not
			// changed by it.
			this.timeSeriesBuilder.timeFieldConverter(fieldConverter);
			return this;
		}

		/**
		 * (Optional) Provide a function that can be used to convert the value field to a specific
		 * uniform type. The aggregated values could vary by type (Byte, Double etc) as a result of
		 * different aggregated functions being applied (Average vs Max). Since the chart needs the
		 * values to be of a single type, we need to convert the unknown type to a specific known
		 * `Number` type.
		 *
		 * @param fieldConverter - method that converts the value field type to a single assumed type,
		 * 						   Note that this function needs to return a value of the type used in
		 * 						   the chart e.g. `o -> (Integer)o + 5` in order to run this.
		 * @return this instance for the purpose of method chaining
		 */
		public Builder valueFieldConverter(Function<Object, Number> fieldConverter) {
			ValidationUtils.checkNull(fieldConverter);
			// The value converter is used only by the time series parser.
			this.timeSeriesBuilder.valueFieldConverter(fieldConverter);
			return this;
		}

		/**
		 * (Optional) Add a field base display schema. Allows one to specify formatting attribute for a field.
		 * This will cause that field, whose name is stored in the `schema` object,
		 * to be formatted according to the schema.
		 *
		 * @param displaySchema - a field display schema used to format the field
		 * @return this instance for the purpose of method chaining
		 */
		public Builder addFieldDisplaySchema(RecordsetFieldDisplaySchema<?> displaySchema) {
			// The schema goes to both sub-builders and is also kept by field name for the shared
			// map used when merging. A second schema for the same field name replaces the first in
			// that map.
			ValidationUtils.checkNull(displaySchema);
			this.tableBuilder.addFieldDisplaySchema(displaySchema);
			this.timeSeriesBuilder.addFieldDisplaySchema(displaySchema);
			this.recordsetFieldNameToDisplaySchema.put(displaySchema.getFieldName(), displaySchema);
			return this;
		}

		/**
		 * (Optional) Add a field base display schema. Allows one to specify formatting attribute for a field.
		 * This will cause that field, specified by name,
		 * to have additional information stored in the InfoElementResource for that field. See
		 * RestReportTableRecordsetParser.Builder or RestReportTimeSeriesRecordsetParser.Builder
		 * for documentation about parsing each field data type.
		 *
		 * @param fieldName - the name of the field to format
		 * @param units - the number formatting type to be applied (e.g. bytes, packet etc.)
		 * @return this instance for the purpose of method chaining
		 */
		public Builder addFieldDisplaySchema(String fieldName, String units) {
			ValidationUtils.checkNull(fieldName);
			ValidationUtils.checkNull(units);
			// Only units are set here, so the display name is whatever the schema builder gives by
			// default.
			RecordsetFieldDisplaySchema<?> displaySchema = new RecordsetFieldDisplaySchema.Builder<>(fieldName)
				.units(units)
				.build();
			this.tableBuilder.addFieldDisplaySchema(displaySchema);
			this.timeSeriesBuilder.addFieldDisplaySchema(displaySchema);
			this.recordsetFieldNameToDisplaySchema.put(displaySchema.getFieldName(), displaySchema);
			return this;
		}

		/**
		 * (Optional) Add a field base display schema. Allows one to specify formatting attributes of a field.
		 * This will cause that field, specified by name,
		 * to have additional information stored in the InfoElementResource for that field. See
		 * RestReportTableRecordsetParser.Builder or RestReportTimeSeriesRecordsetParser.Builder
		 * for documentation about parsing each field data type.
		 *
		 * @param fieldName the name of the field in the tabular record set that this schema is applied to
		 * @param displayName the display name that will be shown for that field on the table
		 * @param units - the number formatting type to be applied (e.g. bytes, packet etc.)
		 * @return this instance for the purpose of method chaining
		 */
		public Builder addFieldDisplaySchema(String fieldName, String displayName, String units) {
			// Display name and units may each be null, and a null one is simply not set on the
			// schema builder.
			ValidationUtils.checkAllNull(fieldName);
			RecordsetFieldDisplaySchema.Builder<?> displaySchemaBuilder = new RecordsetFieldDisplaySchema.Builder<>(fieldName);
			if( displayName != null ) {
				displaySchemaBuilder.displayName(displayName);
			}
			if( units != null ) {
				displaySchemaBuilder.units(units);
			}
			RecordsetFieldDisplaySchema<?> displaySchema = displaySchemaBuilder.build();
			this.tableBuilder.addFieldDisplaySchema(displaySchema);
			this.timeSeriesBuilder.addFieldDisplaySchema(displaySchema);
			this.recordsetFieldNameToDisplaySchema.put(displaySchema.getFieldName(), displaySchema);
			return this;
		}

		/**
		 * (Optional) Add a function that can be used to convert a specific dataType to a number type.
		 * This will cause any field with that specific dataType to be converted using the provided
		 * function into a uniform number type that can be used in charts. See
		 * RestReportTableRecordsetParser.Builder or RestReportTimeSeriesRecordsetParser.Builder
		 * for documentation about parsing each field data type.
		 *
		 * @param dataType - the data type to convert
		 * @param fieldConverter - function used to convert the data type to a 'Number' type
		 * @param <T> - the dataType to convert from and the type accepted and used as the argument for the function
		 * @return this instance for the purpose of method chaining
		 */
		@SuppressWarnings("unchecked")
		public <T> Builder addDataTypeNumberConverter(String dataType, Function<T, Number> fieldConverter) {
			ValidationUtils.checkNull(dataType);
			ValidationUtils.checkNull(fieldConverter);
			// The converter is registered with both sub-parsers, so a type is converted the same
			// way in time series and summary data.
			this.tableBuilder.addDataTypeNumberConverter(dataType, fieldConverter);
			this.timeSeriesBuilder.addDataTypeNumberConverter(dataType, fieldConverter);
			return this;
		}

		/**
		 * (Optional) Add a function that can be used to convert a specific dataType to a string type.
		 * This will cause any field with that specific dataType to be converted using the provided
		 * function into a common string type. See RestReportTableRecordsetParser.Builder or
		 * RestReportTimeSeriesRecordsetParser.Builder for documentation about parsing each field data type.
		 *
		 * @param dataType - the data type to convert
		 * @param fieldConverter - function used to convert the data type to a 'String' type
		 * @param <T> - the dataType to convert from and the type accepted and used as the argument for the function
		 * @return this instance for the purpose of method chaining
		 */
		@SuppressWarnings("unchecked")
		public <T> Builder addDataTypeStringConverter(String dataType, Function<T, String> fieldConverter) {
			ValidationUtils.checkNull(dataType);
			ValidationUtils.checkNull(fieldConverter);
			// Same as the number converter, but the result is a String, and it is registered with
			// both sub-parsers.
			this.tableBuilder.addDataTypeStringConverter(dataType, fieldConverter);
			this.timeSeriesBuilder.addDataTypeStringConverter(dataType, fieldConverter);
			return this;
		}

		/**
		 * (Optional) Set a table field that is not displayed on the table to the
		 * UI.  The table data will still contain the field in the row data, but
		 * it will not be displayed as an actual column
		 *
		 * @param fieldName - field to hide.  It is up to the caller
		 * to resolve the value for the field for the current chart and not the
		 * the table
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder hideField(final String fieldName) {
			ValidationUtils.checkNull(fieldName);
			// Hidden fields apply only to the table. The time series parser is not told about
			// them.
			this.tableBuilder.hideField(fieldName);
			return this;
		}

		/**
		 * (Optional) Set the field that is chartable for this table.
		 *
		 * @param fieldName - chartable field.  The ChartByFields must already be
		 * 	set as a valid key field in the `tableBuilder`.
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder tableChartByField(final String fieldName) {
			ValidationUtils.checkNull(fieldName);
			// The chart-by field is set only on the table parser. It is expected to be one of the
			// key fields.
			this.tableBuilder.chartByField(fieldName);
			return this;
		}

		/**
		 * (Optional) Set the name of the table
		 *
		 * @param tableName - name of the table
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder tableName(final String tableName) {
			ValidationUtils.checkNull(tableName);
			this.tableBuilder.tableName(tableName);
			return this;
		}

		/**
		 * (Optional) Set the entire list of metadata for each row.
		 *
		 * @param metaDataResponses - the list of metadata per row.
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder metadataResponses(final List<MetaDataResponse> metaDataResponses) {
			ValidationUtils.checkNull(metaDataResponses);
			// Metadata is held only by the table parser. It is copied into merged results from the
			// summary side.
			this.tableBuilder.metadataResponses(metaDataResponses);
			return this;
		}

		/**
		 * (Optional) Set a method of creating a list of metadata given a
		 * row cursor.  unlike metadata responses, this a more powerful approach in
		 * that it can take in the row cursor as input, which can then be
		 * used to produce metadata per row with fine grain details.
		 *
		 * @param rowMetadataCreator - a method taking in a cursor and returning
		 * a list of metadata.
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder rowMetadataCreator(final Function<RecordsetCursor, List<MetaDataResponse>> rowMetadataCreator) {
			ValidationUtils.checkNull(rowMetadataCreator);
			// The creator is called with a row cursor, so it can build metadata that differs for
			// each row.
			this.tableBuilder.rowMetadataCreator(rowMetadataCreator);
			return this;
		}

		/**
		 * (Optional) Set a DrillDownCreator used to produce drilldown url and dataId.
		 * This should be only used for the field set chartable
		 * by the `tableChartByField`.
		 *
		 * @param drillDownCreator - DrillDownCreator to create url and dataId
		 * for the field set by`tableChartByField`.
		 *
		 * @return this instance for the purpose of method chaining
		 */
		public Builder drillDownCreator(final RestReportDrillDownCreator drillDownCreator) {
			ValidationUtils.checkNull(drillDownCreator);
			// The drill-down creator goes only to the table parser. Its output reaches merged
			// results through the summary side.
			this.tableBuilder.drillDownCreator(drillDownCreator);
			return this;
		}
	}

	/**
	 * Combines the time series and summary results that share a list position into one resource
	 * per position.
	 */
	private static List<AggregationResultsResource> mergeResults(List<AggregationResultsResource> timeSeriesResults,
			List<AggregationResultsResource> summaryDataResults) {
		ValidationUtils.checkNull(timeSeriesResults);
		ValidationUtils.checkNull(summaryDataResults);
		// Results are paired by index, so lists of different lengths cannot be matched and are
		// rejected.
		if( timeSeriesResults.size() != summaryDataResults.size() ) {
			throw new IllegalArgumentException(
					"Mismatch in size between time series and summary data: " +
					timeSeriesResults.size() + " != " + summaryDataResults.size());
		}
		int totalResults = timeSeriesResults.size();
		List<AggregationResultsResource> results = new ArrayList<>(totalResults);
		for( int i = 0; i < totalResults; ++i) {
			AggregationResultsResource timeSeriesResource = timeSeriesResults.get(i);
			AggregationResultsResource summaryDataResource = summaryDataResults.get(i);
			AggregationResultsResource mergedResource = new AggregationResultsResource();
			// Each side is copied only when it has data. When both do, the summary side is applied
			// second and its name and aggregation key info replace those from the time series. The
			// y-axis label comes only from the time series side.
			if(timeSeriesResource.getTimeSeriesData() != null) {
				mergedResource.setName(timeSeriesResource.getName());
				mergedResource.setyAxisLabel(timeSeriesResource.getyAxisLabel());
				mergedResource.setAggregationKeyInfo(timeSeriesResource.getAggregationKeyInfo());
				ResultData<Long, Number> timeSeriesData = timeSeriesResource.getTimeSeriesData();
				mergedResource.setTimeSeriesFieldData(timeSeriesData.getFieldInformation());
				mergedResource.setTimeSeriesChartableField(timeSeriesData.getChartableField());
				List<Dataset<Long, Number>> results1 = timeSeriesData.getResults();
				for (Dataset<Long, Number> longNumberDataset : results1) {
					// Adding each dataset also builds the total series that is reordered below.
					mergedResource.addTimeSeriesData(longNumberDataset.getKey(), longNumberDataset.getDataPointsAsMap());
				}

				// Need to rebuild the map to maintain the time ordering
				LinkedHashMap<Long, Number> orderedTimeValuesMap = new LinkedHashMap<>();
				mergedResource.getTotalSeriesData().forEach(datum -> orderedTimeValuesMap.put(datum.getKey(), datum.getValue()));
				mergedResource.setTotalSeriesData(orderedTimeValuesMap);
			}
			if(summaryDataResource.getSummaryData() != null) {
				mergedResource.setName(summaryDataResource.getName());
				mergedResource.setAggregationKeyInfo(summaryDataResource.getAggregationKeyInfo());
				ResultData<String, Object> summaryData = summaryDataResource.getSummaryData();
				mergedResource.setSummaryFieldData(summaryData.getFieldInformation());
				mergedResource.setSummaryChartableField(summaryData.getChartableField());
				// Metadata and drill-down details come only from the summary side, and are missing
				// when it has no summary data.
				mergedResource.setMetadata(summaryDataResource.getMetadata());
				mergedResource.setDrillDownReports(summaryDataResource.getDrillDownReports());
				mergedResource.setDrillDownResource(summaryDataResource.getDrillDownResource());
				List<Dataset<String, Object>> results1 = summaryData.getResults();
				for (Dataset<String, Object> stringObjectDataset : results1) {
					mergedResource.addSummaryData(stringObjectDataset.getKey(), stringObjectDataset.getDataPointsAsMap(), stringObjectDataset.getMetaData());
				}
			}
			results.add(mergedResource);
		}
		return results;
	}
}
