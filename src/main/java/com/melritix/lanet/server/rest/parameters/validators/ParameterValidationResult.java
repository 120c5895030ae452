/*
 * Immutable outcome of a parameter validator: it records which query parameter types were checked,
 * whether the check passed, and an error message for failures. The constructor is private, so
 * every instance comes from one of the three static factories, which check their arguments before
 * building it. validated stores a null message, failed stores the caller's message, and
 * failedSyntaxOrMissing builds a message from the checked types. equals and hashCode both cover
 * all three fields, so two results with the same types in the same order, the same status and the
 * same message compare equal.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class ParameterValidationResult implements Serializable {
    /**
     * Held as the list produced by CollectionUtils.toImmutableList, in the order the caller
     * supplied; getTypesValidated returns this same instance.
     */
    private final List<QueryParameterType<?>> typesValidated;
    private final boolean isValid;
    private final String errorMessage;

    private ParameterValidationResult(Collection<QueryParameterType<?>> typesValidated, boolean isValid, String errorMessage) {
        this.typesValidated = CollectionUtils.toImmutableList(typesValidated);
        this.isValid = isValid;
        this.errorMessage = errorMessage;
    }

    public static ParameterValidationResult validated(Collection<QueryParameterType<?>> typesValidated) {
        ValidationUtils.checkNull(typesValidated);
        return new ParameterValidationResult(typesValidated, true, null);
    }

    public static ParameterValidationResult failed(Collection<QueryParameterType<?>> typesValidated, String errorMessage) {
        ValidationUtils.checkNull(typesValidated);
        ValidationUtils.checkNull(errorMessage);
        return new ParameterValidationResult(typesValidated, false, errorMessage);
    }

    public static ParameterValidationResult failedSyntaxOrMissing(Collection<QueryParameterType<?>> typesValidated) {
        ValidationUtils.checkNull(typesValidated);

        // Example: types SITE_A and SITE_B give "Required parameters of X, Y were not found or
        // failed basic syntax validation", where X and Y are their getStringValue results joined
        // with a comma and a space.
        return new ParameterValidationResult(typesValidated, false,
                "Required parameters of " + typesValidated.stream()
                        .map(QueryParameterType::getStringValue)
                        .collect(Collectors.joining(", ")) + " were not found or failed basic syntax validation");
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Null for any result from validated, so read it only after isValid returns false.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public List<QueryParameterType<?>> getTypesValidated() {
        return typesValidated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParameterValidationResult that = (ParameterValidationResult) o;
        return isValid == that.isValid &&
                Objects.equals(typesValidated, that.typesValidated) &&
                Objects.equals(errorMessage, that.errorMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typesValidated, isValid, errorMessage);
    }

    @Override
    public String toString() {
        return "ParameterValidationResult{" +
                "typesValidated=" + typesValidated +
                ", isValid=" + isValid +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
