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
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * This class parses a {@link Recordset} intended for use as a single table response. A
 * table report shows the value of the selected fields for each {@link AggregationKey}. For example, a report for the
 * top talkers using the <code>key</code> field <code>client-address</code> and the
 * <code>summary</code> fields <code>communication-flow, ip-out-bytes</code> will show the flow count and bytes for each
 * client.<br><br>
 *
 * An example skeleton using the builder looks like:<br><br>
 *
 * <p><code>
 * RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()<br>
 * .tableName("Top Clients")<br>
 * .keyFields("client-address")<br>
 * .chartByField("communication-flow")<br>
 * .ascending("communication-flow", "ip-out-bytes")<br>
 * .limit(10)<br>
 * .build();<br><br>
 *
 * parser.parse(recordset);
 * </code></p><br><br>
 *
 *
 * This parser returns a {@link List} of {@link AggregationResultsResource} where the list will have one element
 * (or none if the recordset is null). The {@link AggregationResultsResource} will have the following
 * components set:<br><br>
 * <ul>
 * <li>the aggregation key info. This represents all key fields configured for the builder, or the fields of the
 *      recordset's primary index if none were configured</li>
 * <li>the summary data. This represents the values of the visible fields in column order for each row returned
 *      by the cursor</li>
 * <li>the list of {@link #metaDataResponses}. This field may be null. If configured at build time with
 *      {@link Builder#metadataResponses(List) metadataResponses}, the client will have the same value in all
 *      results used to parse the recordset.</li>
 * <li>the {@link #chartByField}, if present in the recordset</li>
 * <li>the table name, if configured</li>
 * <li>the drill downs, if a drill down creator is configured</li>
 * </ul><br><br>
 *
 * For key creation and value conversion table parsers use these properties:<br>
 *
 * <ul>
 * <li>{@link #recordsetFieldNameToDisplaySchema}</li>
 * <li>{@link #recordsetDataTypeToConverter}</li>
 * </ul>
 */
@Immutable
public final class RestReportTableRecordsetParser {

  // field names used for the aggregation key; when empty, the recordset's primary index is used
  private final Set<String> keyFieldNames;

  /**
   * Preferred column order. When empty, the recordset's own field order is used.
   */
  private final List<String> orderedFieldNames;

  // field names that are hidden on the summary data but may be relevant for drill down and metadata support.
  private final Set<String> hiddenFieldNames;

  // read-only schema to convert a field to a value and metadata
  private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema;

  // read-only Number or String converter for a data type.
  private final Map<String, Function<Object, Object>> recordsetDataTypeToConverter;

  private final SortingProperties sortingProperties;

  /**
   * Null means no row limit; otherwise the value is positive.
   */
  private final Integer limit;


  private final String chartByField;

  private final String tableName;

  private final List<MetaDataResponse> metaDataResponses;

  /**
   * Called once per row with the cursor positioned on that row. When null, rows get empty
   * metadata.
   */
  private final Function<RecordsetCursor, List<MetaDataResponse>> rowMetadataCreator;

  private final RestReportDrillDownCreator drillDownCreator;


  /**
   * Private Constructor taking a {@link Builder}.
   *
   * @param builder a non null set set of parameters
   *
   */
  private RestReportTableRecordsetParser(Builder builder) {

    ValidationUtils.checkNull(builder);
    // Copying into a new set keeps the parser unaffected by later calls on the same builder, and
    // keeps the builder's key order.
    keyFieldNames = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keyFieldNames));
    orderedFieldNames = CollectionUtils.toImmutableList(builder.orderedFieldNames);

    hiddenFieldNames = CollectionUtils.toImmutableSet(builder.hiddenFields);

    recordsetFieldNameToDisplaySchema = CollectionUtils.toImmutableMap(builder.recordsetFieldNameToDisplaySchema);

    // The raw cast lets wildcard-typed builder functions be stored as Object-to-Object functions.
    // Each converter is only correct for values of the data type it was registered under.
    recordsetDataTypeToConverter = (Map) builder.recordsetDataTypeToConverter.entrySet().stream()
      .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, e -> e.getValue()));

    sortingProperties = builder.sortingProperties;
    limit = builder.limit;

    chartByField = builder.chartByField;
    tableName = builder.tableName;
    // The list is held as given, so the caller's list is the one attached to every result.
    metaDataResponses = builder.metaDataResponses;
    rowMetadataCreator = builder.rowMetadataCreator;
    drillDownCreator = builder.drillDownCreator;
  }

  /**
   * Parses the recordset using a new map of fieldNames to {@link InfoElementResource}.
   *
   * @param recordset the recordset to parse. If it is null, then this function returns back an empty list.
   * @return a list of {@link AggregationResultsResource AggregationResultsResources}. See
   *      {@link RestReportTableRecordsetParser class javadoc} for more information.
   *
   */
  public List<AggregationResultsResource> parse(Recordset recordset) {

    // Returning early avoids building the info element map for a null recordset.
    if (recordset == null) {
      return Collections.emptyList();
    }
    return parse(recordset,
      RestReportRecordsetParserUtils.createAllInfoElementMap(recordset.getFields(), recordsetFieldNameToDisplaySchema));
  }

  /**
   * Parses the recordset using a cached map of fieldNames to {@link InfoElementResource}.
   *
   * @param recordset the recordset to parse. If it is null, then this function returns back an empty list.
   * @param fieldNameToInfoElementResource a non null cached map of fieldnames to info element resources.
   *      See {@link RestReportTableRecordsetParser class javadoc} for more information.
   * @return a list of {@link AggregationResultsResource AggregationResultsResources}.
   */
  public List<AggregationResultsResource> parse(Recordset recordset,
      Map<String, InfoElementResource> fieldNameToInfoElementResource) {

    // The map is checked before the recordset, so a null map is rejected even when the recordset
    // is null.
    ValidationUtils.checkNull(fieldNameToInfoElementResource);

    if (recordset == null) {
      return Collections.emptyList();
    }

    AggregationResultsResource resultsResource = new AggregationResultsResource();


    // Figure out which fields are needed for the key and which are summary fields that are visible
    List<FieldDef> allRecordsetFields = recordset.getFields();

    // Grouping by name means several FieldDefs may share one name. Both key selection and column
    // ordering take all of them.
    Map<String, List<FieldDef>> mappedFields = allRecordsetFields.stream()
        .collect(Collectors.groupingBy(FieldDef::getFieldName));

    // A LinkedHashSet keeps the key fields in discovery order and drops a FieldDef that is named
    // again, such as a field used by more than one index spec.
    Set<FieldDef> keyFields = new LinkedHashSet<>();


    if (keyFieldNames.isEmpty()) {

      IndexDef primaryIndex = recordset.getPrimaryIndex();
      // The primary index is only consulted when no key field names were configured.
      if (primaryIndex == null) {
        throw new IllegalArgumentException(
            "Recordset requires a primary index or schema defined keys per record");
      }

      ImmutableList<IndexedFieldSpec> indexedFieldSpecs = primaryIndex.getFields();
      for (IndexedFieldSpec indexedFieldSpec : indexedFieldSpecs) {

        List<String> sourceFieldNames = indexedFieldSpec.getSourceFieldNames();

        sourceFieldNames.forEach(fieldName -> {
          keyFields.add(recordset.getField(fieldName));
        });
      }

    } else {
      for (String keyFieldName : keyFieldNames) {
        // Every configured key name must appear among the recordset's fields, because get returns
        // null for an unknown name and addAll cannot take null. All FieldDefs sharing that name
        // become part of the key.
        keyFields.addAll(mappedFields.get(keyFieldName));
      }
    }


    // order fields
    List<FieldDef> allOrderedFields;

    // Named fields come first in the configured order, unknown names are skipped, and the rest
    // follow in recordset order. For example, fields a,b,c,d with order("c","x","a") give c,a,b,d.
    if (!orderedFieldNames.isEmpty()) {

      allOrderedFields = new ArrayList<>();
      Set<FieldDef> processedFields = new HashSet<>();

      for (String orderedFieldName : orderedFieldNames) {
        List<FieldDef> fieldDefs = mappedFields.get(orderedFieldName);
        if (fieldDefs != null) {
          for (FieldDef fieldDef : fieldDefs) {
            // This guards against a name given twice in order(), which would otherwise add the
            // same columns twice.
            if (!processedFields.contains(fieldDef)) {
              allOrderedFields.add(fieldDef);
              processedFields.add(fieldDef);
            }
          }
        }
      }

      // plop in the remaining fields
      List<FieldDef> remainingFields = allRecordsetFields.stream()
          .filter(field -> !processedFields.contains(field))
          .collect(Collectors.toList());

      allOrderedFields.addAll(remainingFields);

    } else {
      // Don't care about order
      allOrderedFields = new ArrayList<>(allRecordsetFields);
    }

    // This can only happen when the recordset has no fields at all, because the remaining fields
    // are always appended.
    if (allOrderedFields.isEmpty()) {
      throw new IllegalArgumentException("No fields specified for ordering columns");
    }


    // ok, now we need to figure out what the summary fields are; i.e. minus the hidden fields
    List<FieldDef> orderedSummaryFields = new ArrayList<>();
    List<InfoElementResource> summaryInfoElementResources = new ArrayList<>();
    for (FieldDef field : allOrderedFields) {
      // Hiding works by name, so it hides every FieldDef with that name. A hidden field can still
      // be part of the key.
      if (!hiddenFieldNames.contains(field.getFieldName())) {
        orderedSummaryFields.add(field);
        InfoElementResource infoElementResource = fieldNameToInfoElementResource.get(field.getFieldName());
        if (infoElementResource == null) {
          // Every visible column needs an info element resource. Hidden fields are not checked
          // here.
          throw new IllegalArgumentException("Unable to find info element resource for " + field.getFieldName());
        }
        summaryInfoElementResources.add(infoElementResource);
      }
    }

    CursorFieldValueExtractor valueExtractor = new CursorFieldValueExtractor(recordsetFieldNameToDisplaySchema,
        recordsetDataTypeToConverter);

    AggregationKeyExtractor keyExtractor = new AggregationKeyExtractor(
        keyFields.stream().map(fd -> fd.getFieldName())
            .collect(Collectors.toList()),
        fieldNameToInfoElementResource, valueExtractor);

    // The key info follows the extractor's key field names, in the same order as keyFields.
    resultsResource.setAggregationKeyInfo(keyExtractor.getKeyFieldNames().stream()
        .map(f -> fieldNameToInfoElementResource.get(f)).collect(Collectors.toList()));
    resultsResource.setSummaryFieldData(summaryInfoElementResources);

    // if drill downs supported, let's compute
    ApiDrillDownCreator apiDrillDownCreator = null;
    if (drillDownCreator != null) {
      // The converter is built once per parse. The lambda below runs once per row, with the cursor
      // on that row.
      ApiDrillDownConverter creator =
          new ApiDrillDownConverter(fieldNameToInfoElementResource, keyExtractor);

      apiDrillDownCreator =
          drillCursor -> creator.createDrillDowns(drillCursor, drillDownCreator.create(drillCursor));

      // Relevant reports are set once, even when the cursor yields no rows.
      resultsResource.setDrillDownReports(drillDownCreator.getRelevantReports());
    }


    // walk the resultset, build the aggregationdata, and grab the key to add drill downs
    RecordsetCursor cursor = createCursor(recordset, sortingProperties, limit);
    while (cursor.hasNext()) {

      // The cursor must be advanced before the key or any value is read for this row.
      cursor.next();

      // Build up the list of Summary Data
      AggregationKey key = keyExtractor.extract(cursor);

      LinkedHashMap<String, Object> summaryData = new LinkedHashMap<>();

      for (FieldDef field : orderedSummaryFields) {
        String fieldName = field.getFieldName();

        // Values are keyed by the info element id, not the field name. Insertion order matches
        // summaryInfoElementResources, and fields sharing a name collapse into one entry.
        summaryData.put(
            fieldNameToInfoElementResource.get(fieldName).getId(),
            valueExtractor.extract(cursor, fieldName));
      }

      // compute meta data for row
      List<MetaDataResponse> rowMetaData = (
          rowMetadataCreator != null) ?
          rowMetadataCreator.apply(cursor) :
          Collections.emptyList();

      // Row metadata is never null here; without a creator it is an empty list.
      resultsResource.addSummaryData(key, summaryData, rowMetaData);

      // drill downs
      if (apiDrillDownCreator != null) {
        DrillDownsResource.KeyedDrillDowns drillDown = apiDrillDownCreator.createDrillDown(cursor);
        // A row with nothing to drill into yields null, and it is left out.
        if (drillDown != null) {
          resultsResource.addDrillDowns(drillDown);
        }
      }
    }

    // chart by
    InfoElementResource chartByInfoElementResource = fieldNameToInfoElementResource.get(chartByField);
    // The chartable field is only set when the chart field has an info element in the map, so a
    // chart field missing from the recordset is ignored.
    if (chartByInfoElementResource != null) {
      // Value field
      resultsResource.setSummaryChartableField(chartByInfoElementResource);
    }

    // If the table has a name
    if (tableName != null) {
      resultsResource.setName(tableName);
    }

    // If there's some meta data to apply
    if (metaDataResponses != null) {
      resultsResource.setMetadata(metaDataResponses);
    }

    // A non-null recordset always yields exactly one result.
    return Collections.singletonList(resultsResource);
  }


  /**
   * Creates a record set cursor with the given recordset, sorting properties and limit.
   */
  private static RecordsetCursor createCursor(
      Recordset recordset,
      SortingProperties sortingProperties,
      Integer limit) {

    ValidationUtils.checkNull(recordset);

    // A null limit means no limit. Any set limit must be at least 1.
    if (limit != null && limit <= 0) {
      throw new IllegalArgumentException("Limit needs to be positive");
    }

    // eliminate any fields that aren't in the our views
    SortingProperties validatedSortingProperties = createdValidSortingProperties(recordset, sortingProperties);

    // Each combination of optional sort and optional limit maps to one query shape. With neither
    // set, the plain recordset cursor is used.
    if (validatedSortingProperties == null && limit == null) {
      return recordset.cursor();

    } else if (limit != null && validatedSortingProperties == null) {
      return recordset.selectAll()
          .limit(limit)
          .toCursor();
    } else if (limit == null) {
      // basic sorting

      if (validatedSortingProperties.isAscending()) {
        return recordset.selectAll()
            .orderBy(validatedSortingProperties.getFieldNames())
            .toCursor();
      } else {
        return recordset.selectAll()
            .orderByDesc(validatedSortingProperties.getFieldNames())
            .toCursor();
      }
    } else {
      if (validatedSortingProperties.isAscending()) {
        return recordset.selectAll()
            .orderBy(validatedSortingProperties.getFieldNames())
            .limit(limit)
            .toCursor();
      } else {
        return recordset.selectAll()
            .orderByDesc(validatedSortingProperties.getFieldNames())
            .limit(limit)
            .toCursor();
      }
    }
  }

  /**
   * Creates valid sorting properties for a recordset from those sorting properties that may not be complete.
   */
  private static SortingProperties createdValidSortingProperties(
      Recordset recordset,
      SortingProperties sortingProperties) {

    ValidationUtils.checkNull(recordset);

    if (sortingProperties == null) {
      return null;
    }

    // eliminate any fields that aren't in the our views
    Set<String> validFieldNames = recordset.getFields().stream()
        .map(FieldDef::getFieldName)
        .collect(Collectors.toSet());

    // The copy is needed because the list from Arrays.asList is fixed size, so removeIf on it
    // fails as soon as it has an element to remove.
    List<String> attemptedFieldNames = new ArrayList<>(Arrays.asList(sortingProperties.getFieldNames()));
    // Sort names that the recordset lacks are dropped quietly. For example, descending("bytes",
    // "foo") on a recordset without "foo" sorts only by "bytes".
    attemptedFieldNames.removeIf(f -> !validFieldNames.contains(f));
    // If no sort name survives, sorting is skipped rather than rejected, and the cursor keeps
    // recordset order.
    if (attemptedFieldNames.isEmpty()) {
      return null;
    }
    return new SortingProperties(sortingProperties.isAscending(), attemptedFieldNames);
  }


  /**
  * Builder for {@link RestReportTableRecordsetParser}.
  */
  public static final class Builder {

    /** see {@link #keyFieldNames} */
    private final LinkedHashSet<String> keyFieldNames = new LinkedHashSet<>();

    private final List<String> orderedFieldNames = new ArrayList<>();

    /** see {@link #hiddenFieldNames} */
    private final Set<String> hiddenFields = new HashSet<>();

    /** see {@link #recordsetFieldNameToDisplaySchema} */
    private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema = new HashMap<>();

    /** see {@link #recordsetDataTypeToConverter} */
    private final Map<String, Function<?, ?>> recordsetDataTypeToConverter = new HashMap<>();

    /** see {@link #sortingProperties} */
    private SortingProperties sortingProperties;

    /** see {@link #limit} */
    private Integer limit;

    /** see {@link #chartByField} */
    private String chartByField;

    /** see {@link #tableName} */
    private String tableName;

    /** see {@link #metaDataResponses} */
    private List<MetaDataResponse> metaDataResponses;

    /** see {@link #rowMetadataCreator} */
    private Function<RecordsetCursor, List<MetaDataResponse>> rowMetadataCreator;

    /** see {@link #drillDownCreator} */
    private RestReportDrillDownCreator drillDownCreator;


    /**
     * Returns a new instance of {@link RestReportTableRecordsetParser} with the values
     * prescribed by the builder.
     */
    public RestReportTableRecordsetParser build() {
      return new RestReportTableRecordsetParser(this);
    }


    /**
     * Sets the key to be used for the parser.<br><br>
     *
     * This method determines which underlying records in each result will be
     * be grouped together to form one aggregation result. The rest of the
     * fields requested become summary data of each aggregation result.<br>
     *
     * @param fieldNames the names of the keys to use.
     */
    public Builder keyFields(String... fieldNames) {

      if (fieldNames.length < 1) {
        throw new IllegalArgumentException(
            "Need to provide at least one field used for the key");

      }

      // Each call replaces earlier key names rather than adding to them. Duplicate names collapse
      // into one.
      keyFieldNames.clear();

      keyFieldNames.addAll(Arrays.asList(fieldNames));

      return this;
    }


    /**
     * Sets the column ordering to be used in the report.
     *
     * By default, the natural order of the fields in the {@link Recordset} is used
     *
     * @param fieldNames a non null array of at least 1 field names
     */
    public Builder order(String... fieldNames) {
      ValidationUtils.checkNull(fieldNames);
      if (fieldNames.length < 1) {
        throw new IllegalArgumentException(
            "Need to provide at least one field to order the columns by");
      }

      // Each call replaces the previous column order.
      this.orderedFieldNames.clear();
      this.orderedFieldNames.addAll(Arrays.asList(fieldNames));

      return this;
    }

    /**
     * Sets the sorting property to ascending order
     *
     * By default, the property has no order
     *
     * @param fieldNames a non null array of at least 1 field names
     */
    public Builder ascending(String... fieldNames) {
      ValidationUtils.checkNull(fieldNames);
      if (fieldNames.length < 1) {
        throw new IllegalArgumentException(
            "Need to provide at least one field to sort by");
      }
      // ascending and descending overwrite each other, so the last call decides the sort.
      sortingProperties = new SortingProperties(true /*ascending*/, fieldNames);
      return this;
    }

    /**
     * Sets the sorting property to descending order
     *
     * By default, the property has no order
     *
     * @param fieldNames a non null array of at least 1 field names
     */
    public Builder descending(String... fieldNames) {
      ValidationUtils.checkNull(fieldNames);
      if (fieldNames.length < 1) {
        throw new IllegalArgumentException(
            "Need to provide at least one field to sort by");
      }
      sortingProperties = new SortingProperties(false /*ascending*/, fieldNames);
      return this;
    }

    /**
     * Taking an int means a limit can be set but not cleared once given.
     */
    public Builder limit(int limit) {
      if (limit <= 0) {
        throw new IllegalArgumentException("limit needs to be positive");
      }
      this.limit = limit;
      return this;
    }


    /**
     * Provides a converter function for fields of a specific source data type.<br>
     *
     * This method uses Number as the result of the function.
     *
     * @param <T> the value of the source data type
     * @param dataType a non null data type. A data type is a qualified class name for the source data type of
     *      the results of the recordset that this report outputs
     * @param converter a non null converter function. This function converts from a value type as defined by the data
     *      type to a number.
     */
    public <T extends Object> Builder addDataTypeNumberConverter(
        String dataType,
        Function<T, Number> converter) {
      ValidationUtils.checkNull(dataType);
      ValidationUtils.checkNull(converter);
      // Number and string converters share one map, so registering a data type again replaces the
      // earlier converter of either kind.
      recordsetDataTypeToConverter.put(dataType, converter);
      return this;
    }

    /**
     * Provides a converter function for fields of a specific source data type. A source data type is a qualified
     * class name for the source data type of
     * the results of the recordset that this report outputs<br>
     *
     * This method uses String as the result of the function.
     *
     * @param <T> the value of the source data type
     * @param dataType a non null data type
     * @param converter a non null converter function. This function converts from a value type as defined by the data
     *      type to a string.
     */
    public <T extends Object> Builder addDataTypeStringConverter(
        String dataType,
        Function<T, String> converter) {
      ValidationUtils.checkNull(dataType);
      ValidationUtils.checkNull(converter);
      recordsetDataTypeToConverter.put(dataType, converter);
      return this;
    }


    /**
     * Adds the schema, keyed by its field name.
     */
    public Builder addFieldDisplaySchema(
        RecordsetFieldDisplaySchema<?> schema) {
      ValidationUtils.checkNull(schema);
      // Schemas are keyed by field name, so a later schema for the same field replaces the earlier
      // one.
      recordsetFieldNameToDisplaySchema.put(schema.getFieldName(), schema);
      return this;
    }


    /**
     * Adds the schema for the supplied field. This field schema only has default string converters.<br><br>
     */
    public Builder addFieldDisplaySchema(
        String fieldName,
        String units) {

      ValidationUtils.checkNull(fieldName);
      ValidationUtils.checkNull(units);
      recordsetFieldNameToDisplaySchema.put(
          fieldName,
          new RecordsetFieldDisplaySchema.Builder<>(fieldName).units(units).build());
      return this;
    }

    /**
     * Adds the schema for the supplied field. This field schema only
     * has default string converters.<br><br>
     */
    public Builder addFieldDisplaySchema(
        String fieldName,
        String displayName,
        String units) {

      // displayName is not checked and may be null.
      ValidationUtils.checkNull(fieldName);
      ValidationUtils.checkNull(units);
      recordsetFieldNameToDisplaySchema.put(
          fieldName,
          new RecordsetFieldDisplaySchema.Builder<>(fieldName)
            .displayName(displayName).units(units).build());
      return this;
    }

    /**
     * Adds the schema for the supplied field. This schema has a string converter that may use
     * the field for the result.<br><br>
     */
    public <T extends Object> Builder addStringFieldDisplaySchema(
        String fieldName,
        String units,
        Class<? extends T> clazz,
        Function<T, String> converter) {

      ValidationUtils.checkNull(fieldName);
      ValidationUtils.checkNull(units);
      ValidationUtils.checkNull(clazz);
      ValidationUtils.checkNull(converter);
      recordsetFieldNameToDisplaySchema.put(
          fieldName,
          new RecordsetFieldDisplaySchema.Builder<T>(fieldName)
          .units(units)
          .stringConverter(converter)
          .build());
      return this;
    }


    /**
     * Adds the schema for the supplied field. This schema has a number converter that may use
     * the field for the result.<br><br>
     */
    public <T extends Object> Builder addNumberFieldDisplaySchema(
        String fieldName,
        String units,
        Class<? extends T> clazz,
        Function<T, Number> converter) {

      ValidationUtils.checkNull(fieldName);
      ValidationUtils.checkNull(units);
      ValidationUtils.checkNull(clazz);
      ValidationUtils.checkNull(converter);
      recordsetFieldNameToDisplaySchema.put(
          fieldName,
          new RecordsetFieldDisplaySchema.Builder<T>(fieldName)
          .units(units)
          .numberConverter(converter)
          .build());
      return this;
    }


    /**
     * Marks a field as not visible in the final results.
     *
     * @param fieldName a non null field name to mark as not visible
     *
     */
    public Builder hideField(String fieldName) {
      ValidationUtils.checkNull(fieldName);
      // Hidden names are not checked against any recordset; a name that matches no field has no
      // effect.
      hiddenFields.add(fieldName);
      return this;
    }

    /**
     * Set the field to be the default field for charting other fields.
     * If this field is not set, there will be no default.
     *
     * @param fieldName the non null fieldname to chart by
     *
     */
    public Builder chartByField(String fieldName) {
      ValidationUtils.checkNull(fieldName);
      // A chart field that is set but has no info element when parsing leaves the result without a
      // chartable field.
      this.chartByField = fieldName;
      return this;
    }


    /**
     * Set the name of the table. This is an optional property
     *
     * @param tableName the name to set
     */
    public Builder tableName(String tableName) {
      ValidationUtils.checkNull(tableName);
      this.tableName = tableName;
      return this;
    }

    /**
     * Set the responses to the parsed table for each of the results.
     * This field is most appropriate when the type of information describes the summary
     * data outside of the result set. This can be different from the {@link #rowMetadataCreator}
     * that uses the raw data in each row to create the response.
     *
     * @param metaDataResponses a non null list of responses
     */
    public Builder metadataResponses(List<MetaDataResponse> metaDataResponses) {
      // The list is kept by reference and is not copied.
      ValidationUtils.checkNull(metaDataResponses);
      this.metaDataResponses = metaDataResponses;
      return this;
    }


    /**
     * See {@link RestReportTableRecordsetParser#rowMetadataCreator}
     */
    public Builder rowMetadataCreator(Function<RecordsetCursor, List<MetaDataResponse>> creator) {
      ValidationUtils.checkNull(creator);
      rowMetadataCreator = creator;
      return this;
    }

    /**
     * See {@link RestReportTableRecordsetParser#drillDownCreator}
     */
    public Builder drillDownCreator(RestReportDrillDownCreator drillDownCreator) {
      ValidationUtils.checkNull(drillDownCreator);
      this.drillDownCreator = drillDownCreator;
      return this;
    }
  }

  private static final class SortingProperties {
    private final boolean ascending;
    private final List<String> fieldNames;

    private SortingProperties(boolean ascending, List<String> fieldNames) {
      // Callers pass a non-empty list; createdValidSortingProperties returns null before this
      // point when no name is left.
      ValidationUtils.checkEmptyCollection(fieldNames);
      this.ascending = ascending;
      this.fieldNames = CollectionUtils.toImmutableList(fieldNames);
    }

    private SortingProperties(boolean ascending, String... fieldNames) {
      ValidationUtils.checkNull(fieldNames);
      if (fieldNames.length < 1) {
        throw new IllegalArgumentException("at least one field is required");
      }
      this.ascending = ascending;
      this.fieldNames = CollectionUtils.toImmutableList(fieldNames);
    }

    private boolean isAscending() {
      return ascending;
    }

    /**
     * A fresh array is returned each time, so callers cannot change the held list.
     */
    private String[] getFieldNames() {
      String[] fieldNamesArray = new String[fieldNames.size()];
      return fieldNames.toArray(fieldNamesArray);
    }
  }


  /**
   * Implementations return null when a row has no drill downs; parse skips those rows.
   */
  interface ApiDrillDownCreator {

    /**
     * Creates a {@link DrillDownsResource.KeyedDrillDowns} from a cursor, if there was any drill down
     * reports to generate
     */
    DrillDownsResource.KeyedDrillDowns createDrillDown(RecordsetCursor cursor);
  }


}
