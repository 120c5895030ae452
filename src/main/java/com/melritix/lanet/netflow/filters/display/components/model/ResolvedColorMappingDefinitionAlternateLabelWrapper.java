/*
 * Pairs a resolved colour mapping definition, which holds a label and a colour, with an optional
 * second label. getAlternateLabel falls back to the definition's label when no second label was
 * given. Equality and hash codes use both the definition and the alternate label. Ordering uses
 * only the definition's label, so two wrappers that differ only in their alternate label compare
 * as 0 but are not equal.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

public class ResolvedColorMappingDefinitionAlternateLabelWrapper implements Serializable, Comparable<ResolvedColorMappingDefinitionAlternateLabelWrapper> {

    private final ResolvedColorMappingDefinition definition;
    private final String alternateLabel;

    public ResolvedColorMappingDefinitionAlternateLabelWrapper(ResolvedColorMappingDefinition definition) {
        ValidationUtils.checkNull(definition);
        this.definition = definition;
        // A null alternate label means "none"; hasAlternateLabel tests exactly this.
        this.alternateLabel = null;
    }

    public ResolvedColorMappingDefinitionAlternateLabelWrapper(ResolvedColorMappingDefinition definition, String alternateLabel) {
        ValidationUtils.checkNull(definition);
        this.definition = definition;
        this.alternateLabel = alternateLabel;
    }

    public ResolvedColorMappingDefinitionAlternateLabelWrapper(Color color, String label, String alternateLabel) {
        ValidationUtils.checkNull(color);
        ValidationUtils.checkNull(label);
        // Builds the definition from the label and colour once both have passed the null checks.
        this.definition = ResolvedColorMappingDefinition.newInstance(label, color);
        this.alternateLabel = alternateLabel;
    }

    public boolean hasAlternateLabel() {
        return alternateLabel != null;
    }

    public ResolvedColorMappingDefinition getColorMappingDefinition() {
        return definition;
    }

    public Color getColor() {
        return definition.getColor();
    }

    public String getLabel() {
        return definition.getLabel();
    }

    /**
     * Falls back to the definition's label, so this never returns null while that label is set.
     */
    public String getAlternateLabel() {
        if (alternateLabel != null) {
            return alternateLabel;
        } else {
            return definition.getLabel();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && getClass().equals(obj.getClass())) {
            ResolvedColorMappingDefinitionAlternateLabelWrapper other = (ResolvedColorMappingDefinitionAlternateLabelWrapper) obj;
            // Objects.equals treats two null alternate labels as equal.
            return this.definition.equals(other.getColorMappingDefinition()) && Objects.equals(alternateLabel, other.alternateLabel);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes the same two fields that equals compares, counting a null field as 0, so equal
        // wrappers get equal hashes.
        hash = 59 * hash + (this.definition != null ? this.definition.hashCode() : 0);
        hash = 59 * hash + (this.alternateLabel != null ? this.alternateLabel.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(ResolvedColorMappingDefinitionAlternateLabelWrapper o) {
        // Uses String natural order on the definition labels, which is case-sensitive, so "Zeta"
        // sorts before "alpha".
        return (this.getLabel()).compareTo(o.getLabel());
    }
}
