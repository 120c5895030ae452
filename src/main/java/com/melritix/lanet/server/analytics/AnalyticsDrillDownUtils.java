/*
 * Maps report field names to flex-search filter text and display text for drill-down. Two frozen
 * tables are keyed by field name. Adapters turn a value into "identifier=value", quoting values
 * that contain a space. Formatters render values for display and fall back to toString. A field
 * with no adapter yields a null expression, and a field with no formatter uses toString.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.values.DscpUByteStringer;

import java.util.Map;
import java.util.function.Function;

public class AnalyticsDrillDownUtils {

    private static final Map<String, FlexSearchFieldAdapter> ADAPTERS = createAdapters();

    /**
     * Declared before FORMATTERS because createFormatters passes it to every ConvertingFormatter.
     * Static fields initialise in order, so a reordering would hand those formatters a null
     * fallback.
     */
    private static final ValueFormatter DEFAULT_FORMATTER = Object::toString;

    private static final Map<String, ValueFormatter> FORMATTERS = createFormatters();

    private AnalyticsDrillDownUtils() {
        //NOP
    }

    public static String createFlexStringExpression(FieldDef fieldDef, Object value) {
        ValidationUtils.checkNull(fieldDef);
        ValidationUtils.checkNull(value);
        return createFlexStringExpression(fieldDef.getFieldName(), value);
    }

    /**
     * Returns null both for an unmapped field and when the adapter rejects the value, as the dscp
     * adapter does for non-Byte values.
     */
    public static String createFlexStringExpression(String fieldName, Object value) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkNull(value);
        FlexSearchFieldAdapter fieldAdapter = ADAPTERS.get(fieldName);
        if (fieldAdapter == null) {
            return null;
        }

        return fieldAdapter.createFlexString(value);
    }

    public static String formatValue(String fieldName, Object value) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkNull(value);
        // Fields without a registered formatter, currently all but "dscp", use toString.
        ValueFormatter formatter = FORMATTERS.getOrDefault(fieldName, DEFAULT_FORMATTER);
        return formatter.format(value);
    }

    private static Map<String, FlexSearchFieldAdapter> createAdapters() {
        ImmutableMapBuilder<String, FlexSearchFieldAdapter> builder = new ImmutableMapBuilder<>();

        builder.put("source_ip_address", new DirectFlexSearchFieldAdapter("flow.ip.src"));
        builder.put("destination_ip_address", new DirectFlexSearchFieldAdapter("flow.ip.dst"));
        builder.put("application", new DirectFlexSearchFieldAdapter("flow.app"));
        builder.put("dscp", new DscpFlexSearchFieldAdapter());

        return builder.freeze();
    }

    private static Map<String, ValueFormatter> createFormatters() {
        ImmutableMapBuilder<String, ValueFormatter> builder = new ImmutableMapBuilder<>();

        // Byte values of dscp go through formatDscp; any other value type falls back to toString.
        builder.put("dscp", convertingFormatter(Byte.class, AnalyticsReportFormattingUtils::formatDscp));

        return builder.freeze();
    }

    private interface FlexSearchFieldAdapter {
        String createFlexString(Object value);
    }

    private static class DscpFlexSearchFieldAdapter implements FlexSearchFieldAdapter {

        private final DirectFlexSearchFieldAdapter flexSearchAdapter = new DirectFlexSearchFieldAdapter("flow.dscp");

        private final DscpUByteStringer dscpStringer = new DscpUByteStringer();

        @Override
        public String createFlexString(Object value) {
            ValidationUtils.checkNull(value);

            // The byte is wrapped as an UnsignedByte and rendered by DscpUByteStringer, then
            // emitted under flow.dscp. Any other type gives null.
            if (value instanceof Byte) {
                String flexValueString = dscpStringer.toString(new UnsignedByte((Byte) value));
                return flexSearchAdapter.createFlexString(flexValueString);
            } else {
                return null;
            }

        }
    }

    private static class DirectFlexSearchFieldAdapter implements FlexSearchFieldAdapter {

        private final String identifier;

        public DirectFlexSearchFieldAdapter(String identifier) {
            ValidationUtils.checkEmptyString(identifier);
            this.identifier = identifier;
        }

        @Override
        public String createFlexString(Object value) {
            ValidationUtils.checkNull(value);
            return identifier + "=" + getEscapedString(value);
        }

        private static String getEscapedString(Object object) {
            ValidationUtils.checkNull(object);
            String stringValue = object.toString();
            // Only a space triggers quoting: "My App" becomes "\"My App\"", so the application
            // adapter yields flow.app="My App".
            if (stringValue.contains(" ")) {
                return "\"" + stringValue + "\"";
            } else {
                return stringValue;
            }
        }

    }

    private interface ValueFormatter {
        String format(Object value);
    }

    /**
     * Pairs the typed formatter with DEFAULT_FORMATTER for values of other types.
     */
    private static <T> ValueFormatter convertingFormatter(Class<T> type, Function<T, String> formatter) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(formatter);

        return new ConvertingFormatter<>(type, formatter, DEFAULT_FORMATTER);
    }

    private static class ConvertingFormatter<T> implements ValueFormatter {

        private final Class<T> type;

        private final Function<T, String> formatter;

        private final ValueFormatter defaultFormatter;

        private ConvertingFormatter(Class<T> type, Function<T, String> formatter, ValueFormatter defaultFormatter) {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(formatter);
            ValidationUtils.checkNull(defaultFormatter);
            this.type = type;
            this.formatter = formatter;
            this.defaultFormatter = defaultFormatter;
        }

        @Override
        public String format(Object value) {
            // A value of another type, such as an Integer given to the Byte formatter for dscp, is
            // rendered with the fallback formatter.
            if (type.isInstance(value)) {
                return formatter.apply(type.cast(value));
            } else {
                return defaultFormatter.format(value);
            }
        }
    }

}
