/*
 * Rewrites a FlexSearch expression tree into analytics expressions. map walks the tree
 * recursively. Entity terms such as site, device or interface are removed, while application-group
 * terms are expanded by an ApplicationGroupFlexFilterResolver and the result is mapped again.
 * Every other term is converted by from, using a fixed table from FlexSearch identifiers to
 * FilterIdentifier values. Compound expressions keep their boolean operator but shrink as children
 * drop out, and a tree left with nothing maps to null. The table is built once at class load by
 * the nested Builder, which rejects an identifier assigned to two different filter identifiers.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsStandardExpression;
import com.melritix.lanet.commons.analytics.FilterIdentifier;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.BooleanOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.CompoundExpression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.RelationalOperator;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.StandardExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps a FlexSearch filter expression into an Edge filter expression
 */
public class AnalyticsFlexSearchExpressionAdapter {

    // Entity names that have special syntax
    public static final ImmutableSet<String> FLEX_SEARCH_ENTITY_IDENTIFIERS = CollectionUtils.toImmutableSet(Arrays.asList(
            FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX.toLowerCase(),
            FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX.toLowerCase()));

    /**
     * Must be declared before SUPPORTED_FLEX_SEARCH_ELEMENT_IDENTIFIERS, because static fields
     * initialize in textual order and that field reads this map's key set.
     */
    private static final ImmutableMap<String, FilterIdentifier> NX_TO_EDGE_FILTER_MAP = createNxToEdgeFilterMap();

    /**
     * Holds the eight FlexSearch spellings from createNxToEdgeFilterMap in their written case,
     * such as flow.srcIp.
     */
    public static final ImmutableSet<String> SUPPORTED_FLEX_SEARCH_ELEMENT_IDENTIFIERS = NX_TO_EDGE_FILTER_MAP.keySet();

    private final ApplicationGroupFlexFilterResolver appGroupResolver;

    public AnalyticsFlexSearchExpressionAdapter(ApplicationGroupFlexFilterResolver appGroupResolver) {
        ValidationUtils.checkNull(appGroupResolver);
        this.appGroupResolver = appGroupResolver;
    }

    /**
     * Returns null when nothing in the tree maps, so callers must treat null as no analytics
     * filter. Example: (site = X AND flow.app = Y) drops the site term, leaves one child, and
     * returns the flow.app expression alone with no compound wrapper. Entity detection ignores
     * case, but the table lookup in from does not.
     */
    public Expression map(Expression expression) throws InvalidFlexExpressionException {
        ValidationUtils.checkNull(expression);

        if (expression instanceof StandardExpression) {
            StandardExpression standardExpression = (StandardExpression) expression;

            // Entity expressions are not mapped
            if (isEntityIdentifier(standardExpression.getIdentifier())) {
                // A null here tells the compound branch below to drop this child; the check is
                // case-insensitive because isEntityIdentifier lowercases the identifier and the
                // set holds lowercased names.
                return null;
            }

            return resolveExpression(standardExpression);
        } else if (expression instanceof CompoundExpression) {
            CompoundExpression compoundExpression = (CompoundExpression) expression;
            BooleanOperator booleanOperator = compoundExpression.getBooleanOperator();
            List<Expression> mappedExpressions = new ArrayList<>();
            for (Expression internalExpression : compoundExpression.getExpressions()) {
                Expression mappedExpression = map(internalExpression);
                if (mappedExpression != null) {
                    mappedExpressions.add(mappedExpression);
                }
            }
            // Zero or one surviving child is never wrapped in a CompoundExpression; with a single
            // child the boolean operator no longer has any effect.
            if (mappedExpressions.size() == 0) {
                return null;
            } else if (mappedExpressions.size() == 1) {
                return mappedExpressions.iterator().next();
            } else {
                return new CompoundExpression(booleanOperator, mappedExpressions);
            }
        } else {
            throw new IllegalArgumentException("Unsupported expression type: " + expression.getClass());
        }
    }

    /**
     * Converts one term by exact, case-sensitive identifier. An unknown identifier, or any
     * operator other than EQUALS, throws IllegalArgumentException rather than returning null, so
     * map reports these as failures. Within map, flow.appgroup terms are intercepted in
     * resolveExpression and never reach this method.
     */
    static AnalyticsStandardExpression from(StandardExpression expression) {
        ValidationUtils.checkNull(expression);

        FilterIdentifier filterIdentifier = NX_TO_EDGE_FILTER_MAP.get(expression.getIdentifier());
        if (filterIdentifier == null) {
            throw new IllegalArgumentException("Unsupported flex search identifier: " +
                    expression.getIdentifier());
        }
        if (!RelationalOperator.EQUALS.equals(expression.getRelationalOperator())) {
            throw new IllegalArgumentException("Unsupported relational operator: " +
                    expression.getRelationalOperator());
        }

        return new AnalyticsStandardExpression(filterIdentifier,
                expression.getRelationalOperator(),
                expression.getValue());
    }

    /**
     * Does special processing on certain tokens.
     */
    private Expression resolveExpression(StandardExpression expression) throws InvalidFlexExpressionException {
        ValidationUtils.checkNull(expression);
        switch (expression.getIdentifier()) {
            case "flow.appgroup":
                // The resolver may return a single term or a compound tree; mapping it again sends
                // each of its terms through the same entity filtering and conversion.
                Expression resolvedExpression = appGroupResolver.resolve(expression);
                // Do mapping at this stage as it could be a tree
                return map(resolvedExpression);
            default:
                return from(expression);
        }
    }

    /**
     * Checks if the given identifier is one defined by the Entity identifiers
     */
    private static boolean isEntityIdentifier(String identifier) {
        ValidationUtils.checkNull(identifier);
        return FLEX_SEARCH_ENTITY_IDENTIFIERS.contains(identifier.toLowerCase());
    }

    /**
     * Creates a ImmutableMap of the FlexSearch syntax to the internal filter identifier
     */
    private static ImmutableMap<String, FilterIdentifier> createNxToEdgeFilterMap() {

        // Each add maps one or more FlexSearch spellings to one FilterIdentifier; source and
        // destination IP each accept two spellings, such as flow.ip.src and flow.srcIp.
        return new Builder()
                .add(FilterIdentifier.APPLICATION, "flow.app")
                .add(FilterIdentifier.APPLICATION_GROUP, "flow.appgroup")
                .add(FilterIdentifier.DSCP, "flow.dscp")
                .add(FilterIdentifier.SOURCE_OR_DESTINATION_IP_ADDRESS, "flow.ip")
                .add(FilterIdentifier.SOURCE_IP_ADDRESS, "flow.ip.src", "flow.srcIp")
                .add(FilterIdentifier.DESTINATION_IP_ADDRESS, "flow.ip.dst", "flow.dstIp")
                .build();
    }

    private static class Builder {

        /**
         * Collects entries until build freezes them into the immutable map.
         */
        ImmutableMapBuilder<String, FilterIdentifier> builder = new ImmutableMapBuilder<>();

        Builder add(FilterIdentifier key, String... flexIdentifiers) {
            ValidationUtils.checkNull(key);
            ValidationUtils.checkNull(flexIdentifiers);
            // An add with no spellings would register nothing, so it is rejected.
            if (flexIdentifiers.length < 1) {
                throw new IllegalArgumentException("No flex identifiers provided");
            }
            for (String flexIdentifier : flexIdentifiers) {
                // putIfAbsent keeps the first mapping and returns it. Repeating a spelling for the
                // same key passes, but assigning it to a different key throws, so a clash in the
                // table fails when the class is loaded.
                FilterIdentifier existingKey = builder.putIfAbsent(flexIdentifier, key);
                if (existingKey != null && !existingKey.equals(key)) {
                    throw new IllegalArgumentException("Duplicate flex search identifiers for different keys: " +
                            existingKey + " is duplicated by " + key + " for " + flexIdentifier);
                }
            }

            return this;
        }

        ImmutableMap<String, FilterIdentifier> build() {
            return builder.freeze();
        }
    }

}
