/*
 * Caps a table recordset at a given number of rows. The first limit rows, in cursor order, are
 * copied unchanged. All later rows are folded into one extra row whose key fields are null and
 * whose value is combined with aggFunction, so the result has at most limit + 1 rows. Which rows
 * survive depends only on the input order, so the input must already be ranked for the result to
 * be a top N. A recordset that has no fields, is empty, or has no more than limit rows is returned
 * as the same instance.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TableRecordsetLimiter {
  /**
   * Keeps the first {@code limit} records and aggregates the remaining values
   * into an extra record whose key fields are null.
   */
  public static Recordset limit(Recordset recordset, TableDefinition definition, String aggFunction, int limit) {
    ValidationUtils.checkNull(recordset);
    ValidationUtils.checkNull(definition);
    ValidationUtils.checkNull(aggFunction);
    if (limit <= 0) {
      throw new IllegalArgumentException("A positive limit must be provided");
    }

    // Returns before the field check, so the definition is not matched against a field-less
    // recordset.
    if (recordset.getFields().isEmpty()) {
      return recordset;
    }

    final List<FieldDef> fields = recordset.getFields();
    final ImmutableList<String> keyFields = definition.getKeyFields();
    final String valueField = definition.getValueField();

    final Set<String> recordsetFieldNames = fields.stream()
            .map(FieldDef::getFieldName)
            .collect(Collectors.toSet());
    final Set<String> definitionFieldNames = new HashSet<>(keyFields);
    definitionFieldNames.add(valueField);
    // Field names must match exactly as sets; order and types are not compared. For keys host and
    // port with value bytes, a recordset with host, port, bytes and an extra column throws.
    if (!recordsetFieldNames.equals(definitionFieldNames)) {
      throw new IllegalArgumentException("Recordsets fields and definition do not match. Recordset field names: "
              + recordsetFieldNames + ", Definition field names: " + definitionFieldNames);
    }

    if (recordset.isEmpty()) {
      return recordset;
    }
    if (recordset.size() <= (long) limit) {
      return recordset;
    }

    // Create recordset with just top N results
    // Create recordset to hold aggregate, including unaggregated key fields
    final Set<String> definitionKeyFieldNames = new HashSet<>(keyFields);
    final Recordset limitedRecordset =
            RecordsetProvider.getDefaultProvider().createRecordset();
    final Recordset remainingRecordset =
            RecordsetProvider.getDefaultProvider().createRecordset();
    // Key fields become nullable in both recordsets because the aggregate row carries null keys
    // and is appended to limitedRecordset as well. Field order is kept, which the positional
    // copies below rely on.
    for (FieldDef field : recordset.getFields()) {
      if (definitionKeyFieldNames.contains(field.getFieldName())) {
        limitedRecordset.addField(field.withNullable(true));
        remainingRecordset.addField(field.withNullable(true));
      } else {
        limitedRecordset.addField(field);
        remainingRecordset.addField(field);
      }
    }
    // A unique index on the key fields: every overflow row is written with the same all-null key,
    // so the aggregating appender combines them into a single record.
    remainingRecordset.setPrimaryIndex(IndexDef.createAscendingIndex(
            "table_index", definition.getKeyFields(), true));

    final RecordWriter appender = limitedRecordset.createAppender();
    final RecordWriter remainingAppender = remainingRecordset.createAggregatingAppender()
            .aggField(aggFunction, definition.getValueField())
            .build();
    int rank = 1;
    RecordsetCursor cursor = recordset.cursor();
    while (cursor.hasNext()) {
      cursor.next();
      // For example, with limit 2 and 5 input rows, rows 1 and 2 are copied and rows 3 to 5 feed
      // the aggregate, giving 3 rows.
      if (rank <= limit) {
        appender.setFieldValues(cursor.getRecord().toArray(new Object[0]));
        appender.commit();
      } else {
        // Key fields plus the value field make up every column, because the field sets were
        // checked equal, so this sets the whole record.
        for (String keyField : definition.getKeyFields()) {
          remainingAppender.setFieldValue(keyField, null);
        }
        remainingAppender.setFieldValue(definition.getValueField(), cursor.getFieldValue(definition.getValueField()));
        remainingAppender.commit();
      }
      rank += 1;
    }

    // Appended after the kept rows, so the aggregate row is always last.
    final RecordsetCursor remainingCursor = remainingRecordset.cursor();
    while (remainingCursor.hasNext()) {
      remainingCursor.next();
      appender.setFieldValues(remainingCursor.getRecord().toArray(new Object[0]));
      appender.commit();
    }

    return limitedRecordset;
  }

  public static class TableDefinition {
    private final ImmutableList<String> keyFields;
    private final String valueField;

    public TableDefinition(Collection<String> keyFields, String valueField) {
      ValidationUtils.checkNull(keyFields);
      ValidationUtils.checkEmptyString(valueField);

      this.keyFields = CollectionUtils.toImmutableList(keyFields);
      this.valueField = valueField;
    }

    public ImmutableList<String> getKeyFields() {
      return keyFields;
    }

    public String getValueField() {
      return valueField;
    }
  }

}
