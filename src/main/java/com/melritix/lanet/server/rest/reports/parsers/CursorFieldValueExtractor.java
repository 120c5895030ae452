package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * A helper class that extracts field values from a {@link RecordsetCursor}.
 */
@Immutable
final class CursorFieldValueExtractor {
    /**
     * Keyed by field name. Takes precedence over the converters keyed by data type.
     */
    private final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema;
    /**
     * Keyed by the field's data type string, used only when no schema converter applies.
     */
    private final Map<String, Function<Object, Object>> recordsetFieldDataTypeToConverter;

    public CursorFieldValueExtractor(
            final Map<String, RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema,
            final Map<String, Function<Object, Object>> recordsetFieldDataTypeToConverter) {
        ValidationUtils.checkNull(recordsetFieldNameToDisplaySchema);
        ValidationUtils.checkNull(recordsetFieldDataTypeToConverter);

        this.recordsetFieldNameToDisplaySchema = CollectionUtils.toImmutableMap(recordsetFieldNameToDisplaySchema);
        this.recordsetFieldDataTypeToConverter = CollectionUtils.toImmutableMap(recordsetFieldDataTypeToConverter);
    }

    /**
     * Extracts a given field value.
     *
     * @param cursor    The cursor to extract from.
     * @param fieldName The field name within the cursor.
     * @return The extracted value.
     */
    public Object extract(final RecordsetCursor cursor, final String fieldName) {
        // The value may be null. It is still passed to whichever converter applies, so converters
        // must accept null.
        final Object fieldValue = cursor.getFieldValue(fieldName);
        final RecordsetFieldDisplaySchema<?> fieldDisplaySchema = this.recordsetFieldNameToDisplaySchema.get(
                fieldName);

        // If the schema has its own field converter, use that converter.
        if (fieldDisplaySchema != null && fieldDisplaySchema.getConverter() != null) {
            // Raw cast because the schema's input type is unknown here. A value of the wrong type
            // throws ClassCastException at apply.
            return ((Function) fieldDisplaySchema.getConverter()).apply(fieldValue);
        }

        // At this point, no display schema is present or it has no converter for this field name. Thus, use the field's data
        // type to determine the converter used.
        final FieldDef field = cursor.getField(fieldName);
        final Function<Object, Object> converter = this.recordsetFieldDataTypeToConverter.get(field.getDataType());
        if (converter != null) {
            return converter.apply(fieldValue);
        }

        // No converter for the name or the type: the raw cursor value is returned unchanged.
        return fieldValue;
    }
}
