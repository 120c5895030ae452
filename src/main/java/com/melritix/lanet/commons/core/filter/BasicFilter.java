/*
 * Immutable keyed filter definition that pairs a filter type with an optional alias, an optional
 * description and a non-empty set of operators the filter accepts. Instances come only from the
 * nested Builder. getBuilder fixes the type and key, and the chained alias, describe and
 * supportsOperators calls fill in the rest. build then freezes the operator set, rejects it if
 * empty, and hands everything to the private constructor, which passes key and description on to
 * KeyedFilter.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

@Immutable
public final class BasicFilter extends KeyedFilter {

    private final FilterType type;
    private final String alias;
    private final ImmutableSet<FilterOperator> supportedOperators;

    public static Builder getBuilder(FilterType type, String key) {
        return new Builder(type, key);
    }

    private BasicFilter(FilterType type, String key, String alias,
                        String description, ImmutableSet<FilterOperator> supportedOperators) {
        super(key, description);

        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyCollection(supportedOperators);

        this.type = type;
        this.alias = alias;
        this.supportedOperators = supportedOperators;
    }

    public FilterType getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    public ImmutableSet<FilterOperator> getSupportedOperators() {
        return supportedOperators;
    }

    public static class Builder {

        private FilterType filterType;
        private String key;
        private String alias;
        private String description;
        private ImmutableSetBuilder<FilterOperator> supportedOperatorsBuilder =
                new ImmutableSetBuilder<>();

        public Builder(FilterType filterType, String key) {
            ValidationUtils.checkAllNull(new Object[]{filterType, key});
            this.filterType = filterType;
            this.key = key;
        }

        public Builder alias(String alias) {
            ValidationUtils.checkEmptyString(alias);
            this.alias = alias;
            return this;
        }

        public Builder describe(String description) {
            ValidationUtils.checkEmptyString(description);
            this.description = description;
            return this;
        }

        public Builder supportsOperators(FilterOperator... operators) {
            ValidationUtils.checkNull(operators);
            // Clearing first makes each call replace the operator list rather than extend it, so
            // only the last supportsOperators call counts; duplicate operators within one call
            // collapse in the set.
            supportedOperatorsBuilder.clear();
            supportedOperatorsBuilder.addAll(Arrays.asList(operators));
            return this;
        }

        public BasicFilter build() {
            ImmutableSet<FilterOperator> supportedOperators = supportedOperatorsBuilder.freeze();
            // An empty set is rejected here with an explicit message, for example when
            // supportsOperators was never called or was called with no arguments.
            if (supportedOperators.isEmpty()) {
                throw new IllegalArgumentException("Supported operators are not been specified");
            }
            return new BasicFilter(filterType, key, alias, description, supportedOperators);
        }

    }
}
