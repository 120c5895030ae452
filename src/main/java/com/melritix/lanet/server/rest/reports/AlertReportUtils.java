/*
 * Static helpers for alert reports: one checks request parameters and turns them into an
 * AlertQuery, and the other turns a flex search string into FlexAlertFilters. The query builder
 * rejects conflicting active/inactive flags, an unknown severity name and a non-positive limit
 * with user-facing exceptions. The flex path evaluates the string into filter entities and element
 * chains, then gathers alert categories and types from each chain. In a chain, a type whose
 * category is not among that chain's categories raises AlertCategoryTypeMismatchException. The two
 * paths share only the default count cap.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElementChain;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertQuery;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.filters.FlexAlertFilters;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertReportUtils {

    /**
     * Default cap on returned alerts, used when the query is not limited to active alerts and
     * lacks either a start or an end time.
     */
    private static final int MAX_ALERT_COUNT = 100;

    /**
     * Null or empty filter arguments add nothing to the query, so they leave it unrestricted. A
     * non-null severity must exactly match a DefaultAlertLabel constant name, and a non-null limit
     * must be at least 1.
     */
    public static AlertQuery getAlertQueryOrThrow(boolean allActiveOnly, boolean allInactiveOnly,
                                                  Set<DeviceSerial> deviceSerials,
                                                  Set<FlexFilterEntity> interfaceEntities,
                                                  Set<AlertCategory> categories, Set<AlertIdentifierType> types,
                                                  String severity, Instant startInstant, Instant endInstant, Integer limit) {
        // check that allActiveOnly and allInactiveOnly are not both set
        if (allActiveOnly && allInactiveOnly) {
            String errorMessage = "Unable to get alerts with allActiveOnly and allInactiveOnly set to true";
            throw ReportExceptionUtils.createUserFacingException(errorMessage);
        }

        AlertQuery.AlertQueryBuilder builder = AlertQuery.AlertQueryBuilder.builder();

        if (startInstant != null) {
            builder.withStartTime(startInstant);
        }

        if (endInstant != null) {
            builder.withEndTime(endInstant);
        }

        // Active-only queries get no default cap, whatever time range is given.
        if (allActiveOnly) {
            // Get Active alerts only
            builder.withUserStatus(AlertUserStatus.ACTIVE);
        } else {
            // Inactive-only is expressed by excluding the ACTIVE status, so any other user status
            // matches.
            if (allInactiveOnly) {
                // Get Inactive Only alerts
                builder.withoutUserStatus(AlertUserStatus.ACTIVE);
            }
            // Unless only active alerts are requested, set max count if no full time range specified
            if ((startInstant == null || endInstant == null)) {
                builder.withMaxCount(MAX_ALERT_COUNT);
            }
        }

        if (deviceSerials != null && !deviceSerials.isEmpty()) {
            builder.addDeviceSerials(deviceSerials);
        }

        if (interfaceEntities != null && !interfaceEntities.isEmpty()) {
            builder.addInterfaces(interfaceEntities);
        }

        if (severity != null) {
            try {
                // valueOf needs the exact constant name, with the same case, so any other spelling
                // throws IllegalArgumentException. That exception becomes a user-facing error.
                DefaultAlertLabel level = DefaultAlertLabel.valueOf(severity);
                builder.withSeverity(level);
            } catch (IllegalArgumentException e) {
                String errorMessage = "Invalid value for severity: " + severity;
                throw ReportExceptionUtils.createUserFacingException(errorMessage);
            }
        }

        if (categories != null && !categories.isEmpty()) {
            builder.withCategories(categories);
        }

        if (types != null && !types.isEmpty()) {
            builder.withTypes(types);
        }

        if (limit != null) {
            // Zero and negative limits are rejected here. A valid limit is passed to withMaxCount
            // after any default cap set above.
            if (limit <= 0) {
                throw ReportExceptionUtils.createUserFacingException("Limit must be 1 or greater");
            }
            builder.withMaxCount(limit);
        }

        return builder.build();
    }


    /**
     * Returns null when flexSearch is null, so callers must treat null as "no flex filtering".
     * Evaluation errors surface as InvalidFlexExpressionException.
     */
    public static FlexAlertFilters resolveFlexSearch(String flexSearch, FlexFilterEvaluator flexFilterEvaluator,
                                                     AlertDefinitionManager alertDefinitionManager)
                                        throws InvalidFlexExpressionException, ConversionException, AlertCategoryTypeMismatchException {
        ValidationUtils.checkAllNull(flexFilterEvaluator, alertDefinitionManager);
        if (flexSearch != null) {
            FlexFilterEntry flexFilterEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearch);
            // Categories and types come from the element chains, while the filter entities are
            // passed through unchanged.
            Pair<Set<AlertCategory>, Set<AlertIdentifierType>> alertCategoryTypesPair = parseAlertFilters(flexFilterEntry, alertDefinitionManager);
            return new FlexAlertFilters(flexFilterEntry.getFilterEntities(), alertCategoryTypesPair.getFirst(), alertCategoryTypesPair.getSecond());
        }
        return null;
    }

    /**
     * Returns alerts categories and types from FlexSearch alert filter elements.
     * @param flexFilterEntry - object holds a list of filter entities and a list of filter element chains
     *                        filter element chain is a container for FlexFilterElements
     *                        FlexFilterElement is a predicate
     * @param alertDefinitionManager used to retrieve objects that hold definitions for alerts
     * @return Pair of alert categories and alert identifiers from flexFilterEntry
     */
    private static Pair<Set<AlertCategory>, Set<AlertIdentifierType>> parseAlertFilters(FlexFilterEntry flexFilterEntry,
                                                                                 AlertDefinitionManager alertDefinitionManager)
                                                                throws AlertCategoryTypeMismatchException {
        ValidationUtils.checkAllNull(flexFilterEntry, alertDefinitionManager);
        ImmutableSetBuilder<AlertCategory> alertCategorySetBuilder = new ImmutableSetBuilder<>();
        ImmutableSetBuilder<AlertIdentifierType> alertTypeSetBuilder = new ImmutableSetBuilder<>();

        // Each chain is processed separately. Its categories and types are then added to shared
        // builders, so the returned sets are the union across chains.
        List<FlexFilterElementChain> filterElementChains = flexFilterEntry.getFilterElementChains();
        for (FlexFilterElementChain filterElementChain : filterElementChains) {
            // FlexFilterElements hold category or identifier types
            List<AlertCategory> alertCategories = new ArrayList<>();
            List<AlertIdentifierType> alertTypes = new ArrayList<>();
            for (FlexFilterElement<?> flexFilterElement : filterElementChain.getFlexFilterElements()) {
                // An element is tested against both info element ids independently. Elements
                // matching neither id are ignored.
                if (flexFilterElement.getInfoElement().getId().equals(SnmpInfoElements.ALERT_CATEGORY.getId())) {
                    // Names that getEnumFromName cannot map return null and are skipped without an
                    // error.
                    AlertCategory category = AlertCategory.getEnumFromName(flexFilterElement.getValue().toString());
                    if (category != null) {
                        alertCategories.add(category);
                    }
                }
                if (flexFilterElement.getInfoElement().getId().equals(SnmpInfoElements.ALERT_TYPE.getId())) {
                    AlertIdentifierType type = AlertIdentifierType.getEnumFromName(flexFilterElement.getValue().toString());
                    if (type != null) {
                        alertTypes.add(type);
                    }
                }
            }

            // elements within the filter chain are ANDed together, so if the alert type doesn't match the category,
            // there will be an empty result set
            // we need to catch a case of (alertCategory == X) AND (alertType = Y) where (Y.category != X).
            // as opposed to (alertCategory IN [X,Z]) AND (alertType = Y), where (Y.category = Z)
            if (filterElementChain.getFlexFilterElements().size() > 1 && !alertCategories.isEmpty()) {
                Set<AlertCategory> alertCategoriesToBeRemoved = new HashSet<>();
                for (AlertIdentifierType alertType : alertTypes) {
                    // Each type's own category is looked up from the alert definitions and must
                    // appear among the chain's categories.
                    AlertCategory alertCategory = alertDefinitionManager.getAlertCategory(alertType);

                    if (!alertCategories.contains(alertCategory)) {
                        throw new AlertCategoryTypeMismatchException(alertCategory, alertCategories, alertType);
                    }

                    // A set is used because several types may share one category. That category is
                    // then removed once, leaving it represented by its types alone.
                    alertCategoriesToBeRemoved.add(alertCategory);
                }
                alertCategories.removeAll(alertCategoriesToBeRemoved);
            }

            // Categories and types are added only after the mismatch check, so a chain that throws
            // contributes nothing.
            alertCategorySetBuilder.addAll(alertCategories);
            alertTypeSetBuilder.addAll(alertTypes);
        }

        // Freezing yields the sets used by FlexAlertFilters. Duplicates across chains appear once.
        return new ImmutablePair<>(alertCategorySetBuilder.freeze(), alertTypeSetBuilder.freeze());
    }
}
