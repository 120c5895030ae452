/*
 * Describes how an application is recognised: an info element, an optional value of the element's
 * type T, the thresholds to apply, a flag for using those thresholds and an identifier. The
 * four-argument constructor leaves the value null. Equals and hashCode go through Objects, so a
 * null value or other null field is compared and hashed without error. Subclasses such as the DSCP
 * definition fix the element and the identifier.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * ApplicationDefinition.
 */
public class ApplicationDefinition<T> implements Serializable {

    private final ApplicationDefinitionIdentifier identifier;
    private final InfoElement<T> infoElement;
    private final List<ApplicationThreshold<?>> thresholds;
    private final T value;
    private boolean useDefinedThresholds;

    public ApplicationDefinition(InfoElement<T> infoElement, List<ApplicationThreshold<?>> thresholds, boolean useDefinedThresholds, ApplicationDefinitionIdentifier identifier) {
        this(infoElement, null, thresholds, useDefinedThresholds, identifier);
    }

    public ApplicationDefinition(InfoElement<T> infoElement, T value, List<ApplicationThreshold<?>> thresholds, boolean useDefinedThresholds, ApplicationDefinitionIdentifier identifier) {
        this.infoElement = infoElement;
        this.value = value;
        // Stored as given; getThresholds wraps it in an unmodifiable view, so later edits the
        // caller makes to the list still show.
        this.thresholds = thresholds;
        this.useDefinedThresholds = useDefinedThresholds;
        this.identifier = identifier;
    }

    public InfoElement<T> getInfoElement() {
        return this.infoElement;
    }

    public T getValue() {
        return value;
    }

    public List<ApplicationThreshold<?>> getThresholds() {
        return Collections.unmodifiableList(this.thresholds);
    }

    public boolean isUseDefinedThresholds() {
        return useDefinedThresholds;
    }

    public ApplicationDefinitionIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a DscpApplicationDefinition never equals a
        // plain ApplicationDefinition with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationDefinition<?> that = (ApplicationDefinition<?>) o;
        return useDefinedThresholds == that.useDefinedThresholds &&
                Objects.equals(identifier, that.identifier) &&
                Objects.equals(infoElement, that.infoElement) &&
                Objects.equals(thresholds, that.thresholds) &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Objects.hash(identifier, infoElement, thresholds, value, useDefinedThresholds);
    }
}
