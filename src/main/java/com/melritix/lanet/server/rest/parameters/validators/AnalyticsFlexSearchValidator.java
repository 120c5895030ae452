/*
 * Validates the flex search parameter against a set of allowed identifiers, passing the actual
 * check to FlexSearchIdentifierValidator. By default the allowed set is every identifier the
 * analytics expression adapter supports. Callers may narrow the set, but passing any identifier
 * outside it fails immediately in the constructor.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class AnalyticsFlexSearchValidator implements ParameterValidator {
    /**
     * The union of the adapter's entity identifiers and its supported element identifiers, built
     * once when the class loads.
     */
    private static final ImmutableSet<String> ANALYTICS_SUPPORTED_IDENTIFIERS = Stream.of(AnalyticsFlexSearchExpressionAdapter.FLEX_SEARCH_ENTITY_IDENTIFIERS,
                    AnalyticsFlexSearchExpressionAdapter.SUPPORTED_FLEX_SEARCH_ELEMENT_IDENTIFIERS)
            .flatMap(Collection::stream)
            .collect(ImmutableCollectors.toImmutableSet());
    private final FlexSearchIdentifierValidator validator;


    /**
     * Allows every supported identifier.
     */
    public AnalyticsFlexSearchValidator() {
        validator = new FlexSearchIdentifierValidator(ANALYTICS_SUPPORTED_IDENTIFIERS);
    }

    public AnalyticsFlexSearchValidator(String... identifiers) {
        // Routes through the Collection constructor so the same checks apply.
        this(Arrays.asList(identifiers));
    }

    public AnalyticsFlexSearchValidator(Collection<String> identifiers) {
        ValidationUtils.checkEmptyCollection(identifiers);
        // Collects the given identifiers that are not in the supported set, and names them in the
        // exception message.
        final Set<String> unsupportedIdentifiers = CollectionUtils.setDifference(identifiers, ANALYTICS_SUPPORTED_IDENTIFIERS);
        if (!unsupportedIdentifiers.isEmpty()) {
            throw new IllegalArgumentException("Unsupported flex identifiers attempted: " + unsupportedIdentifiers);
        }

        this.validator = new FlexSearchIdentifierValidator(identifiers);
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        // Both validation and the required parameter list come from the delegate built in the
        // constructor.
        return validator.validate(parameters);
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return validator.getRequiredParameters();
    }
}
