/*
 * Checked exception carrying an alert type, the category it belongs to and the categories actually
 * provided; getMessage builds its text from their display names on each call.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class AlertCategoryTypeMismatchException extends Exception {
// FIELDS

    private final AlertCategory expectedAlertCategory;
    private final ImmutableList<AlertCategory> alertCategories;
    private final AlertIdentifierType alertIdentifierType;

// CONSTRUCTORS

    public AlertCategoryTypeMismatchException(AlertCategory expectedAlertCategory, List<AlertCategory> providedAlertCategories, AlertIdentifierType alertIdentifierType) {
        // All three constructor arguments go through ValidationUtils.checkAllNull before being
        // stored.
        ValidationUtils.checkAllNull(expectedAlertCategory, providedAlertCategories, alertIdentifierType);
        this.expectedAlertCategory = expectedAlertCategory;
        this.alertCategories = CollectionUtils.toImmutableList(providedAlertCategories);
        this.alertIdentifierType = alertIdentifierType;
    }

// IMPLEMENTED METHODS

    @Override
    public String getMessage() {
        // The provided categories go into the last %s as one collected list of display names, e.g.
        // two categories A and B appear inside the quotes as [A, B].
        return String.format("The Alert type \"%s\" belongs to \"%s\" category but the provided alert category was \"%s\"",
                             alertIdentifierType.getDisplayName(),
                             expectedAlertCategory.getDisplayName(),
                             alertCategories.stream()
                                            .map(AlertCategory::getDisplayName)
                                            .collect(Collectors.toList()));
    }
}
