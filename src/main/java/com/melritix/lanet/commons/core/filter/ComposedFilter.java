/*
 * Immutable conjunction of named filter elements, each a name, an operator and a value set, that
 * renders into a flex search expression string. Elements are gathered by the nested Builder, which
 * fixes one operator per name and unions repeated values, then frozen into a name-keyed map.
 * getFlexSearchString renders every element and joins them with " & ". getResolvedFlexSearchString
 * first expands a "custom" element by looking up the saved filter through a FilterManager and
 * intersecting it with this filter via mergeWithCustomFilter. Because instances never change,
 * edits go through getBuilder(ComposedFilter), which seeds a new builder from an existing filter.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class ComposedFilter {

    /**
     * Keyed by element name, so each name appears at most once and carries a single operator.
     */
    private final ImmutableMap<String, FilterElement> elements;

    private ComposedFilter(ImmutableMap<String, FilterElement> elements) {
        ValidationUtils.checkNull(elements);
        this.elements = elements;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Copies every element into a fresh builder, so a caller can add or remove elements and build
     * a new filter while this one stays unchanged.
     */
    public static Builder getBuilder(ComposedFilter composedFilter) {
        ValidationUtils.checkNull(composedFilter);
        Builder builder = new Builder();
        composedFilter.getElements().values().forEach(builder::addFilterElement);
        return builder;
    }

    public ImmutableMap<String, FilterElement> getElements() {
        return elements;
    }

    public String getFlexSearchString() {
        return convertToFlexSearchString(elements);
    }

    public String getResolvedFlexSearchString(FilterManager filterManager) {
        ValidationUtils.checkNull(filterManager);
        // The element named "custom" must use EQUALS with exactly one value, the saved filter's
        // identifier. Any other shape, or an identifier the manager cannot find, is rejected with
        // IllegalArgumentException before any string is built.
        FilterElement customFilterElement = elements.get("custom");

        SavedFilter savedFilter = null;
        if (customFilterElement != null) {
            if (!customFilterElement.getOperator().equals(FilterOperator.EQUALS)) {
                throw new IllegalArgumentException("Only = is supported for custom filter.");
            }

            if (customFilterElement.getValues().size() != 1) {
                throw new IllegalArgumentException("One and only one custom filter should be specified.");
            }

            savedFilter = filterManager.getSavedFilter(customFilterElement.getValues().iterator().next());
            if (savedFilter == null) {
                throw new IllegalArgumentException("Specified custom filter was not found.");
            }
        }

        // With a saved filter, the string is built from the merge of this filter and the saved
        // one; without one, this filter is rendered as it stands.
        if (savedFilter != null) {
            ComposedFilter mergedFilter = mergeWithCustomFilter(savedFilter.getComposedFilter());
            return mergedFilter.getFlexSearchString();
        }

        return getFlexSearchString();
    }

    /**
     * This method merges the current ComposedFilter's filter elements with custom filter elements.
     * If these filter elements are not been specified with equals(=) for same filter identifier,
     * exception will be thrown. Note that currently we don't support dissimilar combination of two different operators
     * for same filter as it's hard to support NOT case correctly.
     * <p>
     * Saved filters within the current filter are skipped, as a custom filter within a custom filter
     * would need recursive resolution.
     *
     * @param customFilter
     * @return merged filter
     */
    public ComposedFilter mergeWithCustomFilter(ComposedFilter customFilter) {
        ValidationUtils.checkNull(customFilter);

        // Starts from a copy of the custom filter's elements, then folds in this filter's elements
        // one by one. Names found only here are added unchanged, and names found only in the
        // custom filter stay as they are.
        Map<String, FilterElement> mergedResult = new HashMap<>(customFilter.getElements());
        for (Map.Entry<String, FilterElement> elementEntry : elements.entrySet()) {
            String key = elementEntry.getKey();
            FilterElement element = elementEntry.getValue();
            if (FilterManager.isSavedFilter(key)) {  // ignore custom filters.
                continue;
            }

            FilterElement mergedElement = mergedResult.get(key);
            if (mergedElement != null) {
                Set<String> commonValues = new HashSet<>(mergedElement.getValues());

                if (!mergedElement.getOperator().equals(FilterOperator.EQUALS) ||
                        !element.getOperator().equals(FilterOperator.EQUALS)) {
                    throw new IllegalArgumentException("!= is not currently supported");
                }

                // retainAll leaves only the values present in both sets. Example: custom site {a,
                // b} and current site {b, c} give {b}, while current site {d} leaves nothing and
                // throws. Two empty value sets pass, but one empty and one non-empty set also
                // leave nothing and throw.
                boolean valueChanged = commonValues.retainAll(element.getValues());
                if (commonValues.isEmpty()
                        && !(mergedElement.getValues().isEmpty() && element.getValues().isEmpty())) {
                    throw new IllegalArgumentException(
                            "Cannot resolve to any common values for filter identifier: " + key);
                }

                // When the intersection equals the custom side's values, retainAll reports no
                // change and the custom element is kept as is; otherwise a new element with the
                // custom side's name and operator holds the narrowed set.
                if (valueChanged) {
                    mergedElement = new FilterElement(mergedElement.getName(), mergedElement.getOperator(),
                            CollectionUtils.toImmutableSet(commonValues));
                    mergedResult.put(key, mergedElement);
                }
            } else {
                mergedResult.put(key, element);
            }
        }

        // Rebuilding through the Builder reapplies its per-name operator and saved-filter checks
        // to the merged elements.
        Builder mergedFilterBuilder = ComposedFilter.getBuilder();
        mergedResult.values().forEach(mergedFilterBuilder::addFilterElement);
        return mergedFilterBuilder.build();
    }

    /**
     * Each element becomes one bare or parenthesized clause, and the clauses are joined with " & "
     * in the map's iteration order; an empty map yields an empty string.
     */
    private static String convertToFlexSearchString(ImmutableMap<String, FilterElement> elements) {
        ValidationUtils.checkNull(elements);
        return elements.values().stream().map(ComposedFilter::convertToFlexSearchString)
                .collect(Collectors.joining(" & "));
    }

    private static String convertToFlexSearchString(FilterElement element) {
        ValidationUtils.checkNull(element);
        // An element without values is a bare toggle: EQUALS renders just the name and NOT_EQUALS
        // prefixes it with "!", so a hide element named x becomes !x.
        if (element.getValues().isEmpty()) {
            switch (element.getOperator()) {
                //top level element e.g: structure=structure
                case EQUALS:
                    return element.getName();
                case NOT_EQUALS:
                    return "!" + element.getName();
                default:
                    throw new IllegalArgumentException(
                            "Unsupported operator: " + element.getOperator().getOperatorString());
            }
        }

        // The WAN entity name is handled separately. Values not listed in
        // FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX_VALUES are dropped, and the rest are
        // written bare: ORed with " | " for EQUALS, or each negated with "!" and ANDed with " & "
        // for NOT_EQUALS, then wrapped in parentheses.
        if (element.getName().equals(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX)) {
            String wanElementString;
            Set<String> values = element.getValues();
            switch (element.getOperator()) {
                case EQUALS:
                    wanElementString = values.stream()
                            .filter(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX_VALUES::contains)
                            .collect(Collectors.joining(" | "));
                    break;
                case NOT_EQUALS:
                    wanElementString = values.stream()
                            .filter(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX_VALUES::contains).map(
                                    stringValue -> "!" + stringValue).collect(Collectors.joining(" & "));
                    break;
                default:  // currently we don't support other operators.
                    throw new IllegalArgumentException(
                            "Unsupported operator: " + element.getOperator().getOperatorString());
            }
            return String.format("(%s)", wanElementString);
        }

        // EQUALS values are alternatives joined with " | ", while NOT_EQUALS values must all be
        // excluded and are joined with " & "; any other operator is rejected.
        String joiningOperator;
        switch (element.getOperator()) {
            case EQUALS:
                joiningOperator = " | ";
                break;
            case NOT_EQUALS:
                joiningOperator = " & ";
                break;
            default:  // currently we don't support other operators.
                throw new IllegalArgumentException("Unsupported operator: " + element.getOperator().getOperatorString());
        }

        // Each value becomes the name, the operator string and the value in double quotes. For
        // example, name site with EQUALS values a and b renders (site<op>"a" | site<op>"b"), where
        // <op> is the operator's getOperatorString.
        String elementString = element.getValues().stream().map(
                stringValue -> String.format("%s%s\"%s\"", element.getName(),
                        element.getOperator().getOperatorString(), stringValue)).collect(Collectors.joining(joiningOperator));
        return String.format("(%s)", elementString);
    }

    public static class Builder {

        /**
         * Values per element name, held in a set builder so adding the same value twice keeps one
         * copy.
         */
        private Map<String, ImmutableSetBuilder<String>> elementsBuilder = new HashMap<>();
        /**
         * First operator seen for each name; later additions under that name must match it.
         */
        private Map<String, FilterOperator> elementToOperatorMap = new HashMap<>();

        private Builder() {
        }

        public Builder addShowElement(String name) {
            ValidationUtils.checkEmptyString(name);
            return addElement(name, FilterOperator.EQUALS, CollectionUtils.emptyImmutableSet());
        }

        public Builder addHideElement(String name) {
            ValidationUtils.checkEmptyString(name);
            return addElement(name, FilterOperator.NOT_EQUALS, CollectionUtils.emptyImmutableSet());
        }

        public Builder addShowElement(String name, String... values) {
            ValidationUtils.checkEmptyString(name);
            ValidationUtils.checkNull(values);
            return addElement(name, FilterOperator.EQUALS, Arrays.asList(values));
        }

        public Builder addShowElement(String name, Collection<String> values) {
            ValidationUtils.checkEmptyString(name);
            ValidationUtils.checkNull(values);
            return addElement(name, FilterOperator.EQUALS, values);
        }

        public Builder addHideElement(String name, String... values) {
            ValidationUtils.checkEmptyString(name);
            ValidationUtils.checkNull(values);
            return addHideElement(name, Arrays.asList(values));
        }

        public Builder addHideElement(String name, Collection<String> values) {
            ValidationUtils.checkEmptyString(name);
            ValidationUtils.checkNull(values);
            return addElement(name, FilterOperator.NOT_EQUALS, values);
        }

        public Builder addFilterElement(FilterElement element) {
            ValidationUtils.checkNull(element);
            return addElement(element.getName(), element.getOperator(), element.getValues());
        }

        public Builder addElement(String name, FilterOperator operator, Collection<String> values) {
            ValidationUtils.checkEmptyString(name);
            ValidationUtils.checkNull(values);
            // Mixing operators for one name throws, so showing and hiding the same name in one
            // builder is impossible unless removeElement clears it first.
            FilterOperator existingOperator = elementToOperatorMap.get(name);
            if (existingOperator == null) {
                elementToOperatorMap.put(name, operator);
            } else if (!existingOperator.equals(operator)) {
                throw new IllegalArgumentException("Only one operator can be supported for " + name);
            }
            ImmutableSetBuilder<String> elementBuilder =
                    elementsBuilder.computeIfAbsent(name, k -> new ImmutableSetBuilder<>());
            elementBuilder.addAll(values);
            // A saved-filter name may hold only one distinct value, counted across all calls for
            // that name. For example, adding one identifier and then a different one throws on the
            // second call, while re-adding the same identifier passes.
            if (FilterManager.isSavedFilter(name) && elementBuilder.size() > 1) {
                throw new IllegalArgumentException("Multiple custom filters are not supported");
            }

            return this;
        }

        /**
         * Drops both the values and the fixed operator, so the name can be added again with a
         * different operator.
         */
        public Builder removeElement(String name) {
            ValidationUtils.checkEmptyString(name);
            elementToOperatorMap.remove(name);
            elementsBuilder.remove(name);
            return this;
        }

        public ComposedFilter build() {
            ImmutableMapBuilder<String, FilterElement> composedFilterBuilder =
                    new ImmutableMapBuilder<>();
            for (Map.Entry<String, ImmutableSetBuilder<String>> entry : elementsBuilder.entrySet()) {
                String elementKey = entry.getKey();
                // Every name in elementsBuilder also has an operator, since addElement records the
                // operator before creating the value builder and removeElement drops both.
                FilterElement element = new FilterElement(elementKey, elementToOperatorMap.get(elementKey),
                        entry.getValue().freeze());
                composedFilterBuilder.put(elementKey, element);
            }
            return new ComposedFilter(composedFilterBuilder.freeze());
        }

    }

}
