package com.melritix.lanet.commons.core.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An immutable object containing completely resolved values from a
 * {@link ColorMappingDefinition}.
 */
@Immutable
public class ResolvedColorMappingDefinition implements Serializable {

  /**
   * The enclosed {@code ColorMappingDefinition} on which this class is based.
   */
  private final ColorMappingDefinition value;

  /**
   * Creates a new ResolvedColorMappingDefinition with the given parameters.
   *
   * @param label The label associated with this {@code ResolvedColorMappingDefinition}
   * @param color The color associated with this {@code ResolvedColorMappingDefinition}
   */
  private ResolvedColorMappingDefinition(String label, Color color) {
    // The enclosed label is never editable.
    value = ColorMappingDefinition.newInstance(false, label, color);
  }

  /**
   * Label and color must be non-null, because ColorMappingDefinition rejects null.
   */
  public static ResolvedColorMappingDefinition newInstance(String label, Color color) {
    return new ResolvedColorMappingDefinition(label, color);
  }

  public static ResolvedColorMappingDefinition newInstance(ColorMappingDefinition definition) {
    ValidationUtils.checkNull(definition);

    // Only label and color are copied. The result's label is never editable, whatever the source
    // allowed.
    return new ResolvedColorMappingDefinition(definition.getLabel(), definition.getColor());
  }

  public String getLabel() {
    return value.getLabel();
  }

  public Color getColor() {
    return value.getColor();
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null) || !getClass().equals(obj.getClass())) {
      return false;
    }

    ResolvedColorMappingDefinition other = (ResolvedColorMappingDefinition) obj;
    // Only label and color are compared. The enclosed editable flag is always false, so it cannot
    // differ.
    return getLabel().equals(other.getLabel()) && getColor().equals(other.getColor());
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // This delegates to the enclosed definition's hash, which mixes the constant false flag, label
    // and color, so equal instances hash alike.
    hash = 17 * hash + (value != null ? value.hashCode() : 0);
    return hash;
  }

}
