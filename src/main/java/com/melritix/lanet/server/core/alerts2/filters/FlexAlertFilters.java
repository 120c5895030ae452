/*
 * Bundles the filters taken from an alert query, namely flex filter entities, alert categories and
 * alert identifier types, into immutable collections fixed at construction.
 */
package com.melritix.lanet.server.core.alerts2.filters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Helper class to group filtering parameters from the query in a usable format.
 */
@Immutable
public final class FlexAlertFilters {

    private final ImmutableList<FlexFilterEntity> flexFilterEntities;
    private final ImmutableSet<AlertCategory> alertCategories;
    private final ImmutableSet<AlertIdentifierType> alertIdentifierTypes;

    /**
     * Each argument may be null: a null list or set becomes an empty immutable collection, and a
     * non-null one is converted with CollectionUtils. For example, a null alertCategories with a
     * two-element identifier type set leaves getAlertCategories empty and getAlertIdentifierTypes
     * holding those two types.
     */
    public FlexAlertFilters(final List<FlexFilterEntity> flexFilterEntities, final Set<AlertCategory> alertCategories, final Set<AlertIdentifierType> alertIdentifierTypes) {
        this.flexFilterEntities = flexFilterEntities == null ? CollectionUtils.emptyImmutableList() : CollectionUtils.toImmutableList(flexFilterEntities);
        this.alertCategories = alertCategories == null ? CollectionUtils.emptyImmutableSet() : CollectionUtils.toImmutableSet(alertCategories);
        this.alertIdentifierTypes = alertIdentifierTypes == null ? CollectionUtils.emptyImmutableSet() : CollectionUtils.toImmutableSet(alertIdentifierTypes);
    }

    public ImmutableList<FlexFilterEntity> getFlexFilterEntities() {
        return flexFilterEntities;
    }

    public ImmutableSet<AlertCategory> getAlertCategories() {
        return alertCategories;
    }

    public ImmutableSet<AlertIdentifierType> getAlertIdentifierTypes() {
        return alertIdentifierTypes;
    }
}
