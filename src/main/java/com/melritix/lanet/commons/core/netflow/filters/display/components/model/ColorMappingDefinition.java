package com.melritix.lanet.commons.core.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.io.Serializable;

/**
 * An object for mapping a label to a color.
 */
public class ColorMappingDefinition implements Serializable {

  /**
   * If TRUE, then the label for this mapping can be edited. If FALSE, then the label cannot be
   * edited.
   */
  private final boolean labelEditable;

  private String label;
  private Color color;

  /**
   * Creates a new ColorMappingDefinition object with the given parameters.
   *
   * @param isLabelEditable TRUE if the label associated with {@code ColorMappingDefinition} is
   *          editable or FALSE if not editable
   * @param label The label associated with this {@code ColorMappingDefinition}
   * @param color The color associated with this {@code ColorMappingDefinition}
   */
  private ColorMappingDefinition(boolean isLabelEditable, String label, Color color) {
    // Label and color must be non-null at construction.
    ValidationUtils.checkNull(label);
    ValidationUtils.checkNull(color);

    this.labelEditable = isLabelEditable;
    this.label = label;
    this.color = color;
  }

  public static ColorMappingDefinition newInstance(boolean isLabelEditable, String label,
                                                   Color color) {
    return new ColorMappingDefinition(isLabelEditable, label, color);
  }

  public boolean isLabelEditable() {
    return labelEditable;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Sets the label. This method does nothing if the label is not editable.
   *
   * @param label The label to set
   * @see #isLabelEditable
   */
  public void setLabel(String label) {
    // A non-editable label, such as the "(Remaining)" entry, silently keeps its value.
    if (labelEditable) {
      this.label = label;
    }
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  @Override
  public boolean equals(Object obj) {
    // An exact class match is required, so an instance never equals a subclass instance.
    if ((obj == null) || !getClass().equals(obj.getClass())) {
      return false;
    }

    ColorMappingDefinition other = (ColorMappingDefinition) obj;
    return (isLabelEditable() == other.isLabelEditable()) && getLabel().equals(other.getLabel()) && getColor().equals(other.getColor());
  }

  @Override
  public int hashCode() {
    // The hash depends on the mutable label and color. Changing either while the object is stored
    // in a hash-based collection makes it unfindable.
    int hash = 3;
    hash = 73 * hash + (labelEditable ? 1 : 0);
    hash = 73 * hash + (label != null ? label.hashCode() : 0);
    hash = 73 * hash + (color != null ? color.hashCode() : 0);
    return hash;
  }
}
