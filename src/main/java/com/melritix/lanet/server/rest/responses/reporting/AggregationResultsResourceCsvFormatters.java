package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Optional formatters that can be applied per a field in an aggregation result resource in a CSV file.
 * <p>
 * The formatter is called with a generic object as the parameter and the function is called with the contract that the object must be
 * castable to similar types, since the AggregationResultsResource contract states that each data point in a row of results must be of the
 * same type.
 * <p>
 * Generally, these formatters are used to convert something like a device serial to a human readable string, which may cause the column
 * to contain multiple lines (meaning that hypothetically line 1 of column 1 has value X and line 2 of column 1 has value Y.)
 * <p>
 * There are two ways to add a formatter to this class. One is to add a formatter for the data type. This is associated with the data
 * type string (as stored in an instance of
 * {@link com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType}). Another is to add one per instance of
 * {@link InfoElementId}.
 * <p>
 * When a function is to be applied by the CSV file it will first look at the info element type of the target info element. The formatter
 * will be applied per the data type of the info element, <b>unless</b> there exists a formatter for a particular info element, in
 * which case that formatter takes precedence for that info element.
 */
public final class AggregationResultsResourceCsvFormatters {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * ID strings and type names share one key space. A type name equal to some ID string would
     * overwrite, or be overwritten by, that entry.
     */
    private final Map<String, Function<Object, String>> resourceFieldToFormatter;

    /**
     * The cast is unchecked: a value of the wrong class fails with ClassCastException only when
     * the formatter is applied, not here.
     */
    private AggregationResultsResourceCsvFormatters(Builder builder) {
        // convert the string to function map from the builder to a key to immutable function map
        resourceFieldToFormatter = builder.resourceFieldToFormatter.entrySet().stream().collect(ImmutableCollectors.toImmutableMap(entry -> entry.getKey(), entry -> (Function<Object, String>) entry.getValue()));
    }

    /**
     * Gets the internal cache of formatters.
     *
     * @return a cache mapping information element ID string/type string to the associated formatter
     */
    public Map<String, Function<Object, String>> getResourceFieldToFormatter() {
        return resourceFieldToFormatter;
    }

    public static final class Builder {

        private final Map<String, Function<?, String>> resourceFieldToFormatter;

        public Builder() {
            // A later add with the same key replaces the earlier formatter; nothing is merged.
            resourceFieldToFormatter = new HashMap<>();
        }

        public AggregationResultsResourceCsvFormatters build() {
            return new AggregationResultsResourceCsvFormatters(this);
        }

        /**
         * Add a formatter for the target data type.
         *
         * @param dataType
         *            the data type (of type {@link com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType}) for which
         *            the formatter will be applied to.
         * @param formatter
         *            the string formatter that converts the object from type T to a string.
         * @return a reference to the current builder object
         */
        public <T> Builder addDataTypeStringFormatter(String dataType, Function<T, String> formatter) {
            ValidationUtils.checkNull(dataType);
            ValidationUtils.checkNull(formatter);

            // Replaces any formatter already registered under this data type name.
            resourceFieldToFormatter.put(dataType, formatter);

            return this;
        }

        /**
         * Add a formatter for the target information element. Note that in the event that a formatter for the target data type also
         * exists, when parsing it, this formatter will always be used. Data type formatters are only used as a fallback if no per
         * information element formatter exists.
         *
         * @param id
         *            the target info element ID the formatter will be applied to.
         * @param formatter
         *            the string formatter that converts the object from type T to a string.
         * @return a reference to the current builder object
         */
        public <T> Builder addInfoElementStringFormatter(InfoElementId id, Function<T, String> formatter) {
            ValidationUtils.checkAllNull(new Object[]{id, formatter});
            // Keyed by id.toString(). The CSV code looks up the info element ID's toString(), so
            // both must produce the same text.
            resourceFieldToFormatter.put(id.toString(), formatter);

            return this;
        }
    }
}
