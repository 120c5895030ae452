package com.melritix.lanet.commons.core.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains utility functions used to deal with {@link ColorMappingDefinition}.
 */
public class ColorMappingDefinitionUtils {

  /**
   * These are shared single instances. The list is empty and unmodifiable, so callers cannot add
   * to it.
   */
  private static final ResolvedColorMappingDefinition placeholderDefinition;
  private static final List<ResolvedColorMappingDefinition> placeholderDefinitions;

  public static final int ERROR_VALUE = -3;

  public static final int NO_DISPLAY_FILTER_ENTRY_VALUE = -2;

  public static final int VALID_FILTER_ENTRY = -1;

  static {
    placeholderDefinition = ResolvedColorMappingDefinition.newInstance("Placeholder", Color.BLACK);
    placeholderDefinitions = Collections.unmodifiableList(new ArrayList<ResolvedColorMappingDefinition>());
  }

  public static ResolvedColorMappingDefinition getPlaceholderDefinition() {
    return placeholderDefinition;
  }

  public static List<ResolvedColorMappingDefinition> getPlaceholderDefinitions() {
    return placeholderDefinitions;
  }

  /**
   * Get the default remaining color mapping setting.
   * 
   * @return the default remaining color mapping setting
   */
  public static ColorMappingDefinition getDefaultRemainingSetting() {
    // A new instance is made on each call, so a caller changing its color does not affect other
    // callers.
    Color color = new Color(0, 204, 51);
    return ColorMappingDefinition.newInstance(false, "(Remaining)", color);
  }

  /**
   * A convenience method to get a default {@code ResolvedColorMappingDefinition} instance. This is
   * equivalent to the following:
   * 
   * <pre>
   * ResolvedColorMappingDefinition.newInstance(ColorMappingDefinitionUtils.getDefaultRemainingSetting())
   * </pre>
   * 
   * @see #getDefaultRemainingSetting
   * 
   * @return the default remaining color mapping setting as a {@code ResolvedColorMappingDefinition}
   */
  public static ResolvedColorMappingDefinition getResolvedDefaultRemainingSetting() {
    // This must keep the same label and color as getDefaultRemainingSetting to stay equivalent to
    // it.
    Color color = new Color(0, 204, 51);
    return ResolvedColorMappingDefinition.newInstance("(Remaining)", color);
  }

  /**
   * Get the default color mappings.
   * 
   * @return the default color mappings
   */
  public static List<ColorMappingDefinition> getDefaultSettings() {
    // This builds 26 editable entries labelled "1" to "26", then the non-editable remaining entry,
    // giving 27 in total.
    List<ColorMappingDefinition> result = new ArrayList<>();
    ColorMappingDefinition definition;
    Color color;

    color = new Color(0, 0, 255);
    definition = ColorMappingDefinition.newInstance(true, "1", color);
    result.add(definition);

    color = new Color(255, 131, 0);
    definition = ColorMappingDefinition.newInstance(true, "2", color);
    result.add(definition);

    color = new Color(141, 77, 9);
    definition = ColorMappingDefinition.newInstance(true, "3", color);
    result.add(definition);

    color = new Color(255, 217, 9);
    definition = ColorMappingDefinition.newInstance(true, "4", color);
    result.add(definition);

    color = new Color(153, 130, 5);
    definition = ColorMappingDefinition.newInstance(true, "5", color);
    result.add(definition);

    color = new Color(75, 137, 82);
    definition = ColorMappingDefinition.newInstance(true, "6", color);
    result.add(definition);

    color = new Color(37, 68, 41);
    definition = ColorMappingDefinition.newInstance(true, "7", color);
    result.add(definition);

    color = new Color(51, 255, 255);
    definition = ColorMappingDefinition.newInstance(true, "8", color);
    result.add(definition);

    color = new Color(25, 127, 127);
    definition = ColorMappingDefinition.newInstance(true, "9", color);
    result.add(definition);

    color = new Color(0, 132, 255);
    definition = ColorMappingDefinition.newInstance(true, "10", color);
    result.add(definition);

    color = new Color(0, 66, 127);
    definition = ColorMappingDefinition.newInstance(true, "11", color);
    result.add(definition);

    color = new Color(120, 72, 178);
    definition = ColorMappingDefinition.newInstance(true, "12", color);
    result.add(definition);

    color = new Color(60, 36, 89);
    definition = ColorMappingDefinition.newInstance(true, "13", color);
    result.add(definition);

    color = new Color(251, 0, 236);
    definition = ColorMappingDefinition.newInstance(true, "14", color);
    result.add(definition);

    color = new Color(125, 0, 118);
    definition = ColorMappingDefinition.newInstance(true, "15", color);
    result.add(definition);

    color = new Color(189, 183, 107);
    definition = ColorMappingDefinition.newInstance(true, "16", color);
    result.add(definition);

    color = new Color(234, 156, 117);
    definition = ColorMappingDefinition.newInstance(true, "17", color);
    result.add(definition);

    color = new Color(110, 246, 110);
    definition = ColorMappingDefinition.newInstance(true, "18", color);
    result.add(definition);

    color = new Color(132, 112, 255);
    definition = ColorMappingDefinition.newInstance(true, "19", color);
    result.add(definition);

    color = new Color(221, 160, 221);
    definition = ColorMappingDefinition.newInstance(true, "20", color);
    result.add(definition);

    color = new Color(218, 165, 32);
    definition = ColorMappingDefinition.newInstance(true, "21", color);
    result.add(definition);

    color = new Color(107, 142, 35);
    definition = ColorMappingDefinition.newInstance(true, "22", color);
    result.add(definition);

    color = new Color(205, 92, 92);
    definition = ColorMappingDefinition.newInstance(true, "23", color);
    result.add(definition);

    color = new Color(112, 138, 144);
    definition = ColorMappingDefinition.newInstance(true, "24", color);
    result.add(definition);

    color = new Color(100, 149, 237);
    definition = ColorMappingDefinition.newInstance(true, "25", color);
    result.add(definition);

    color = new Color(102, 205, 170);
    definition = ColorMappingDefinition.newInstance(true, "26", color);
    result.add(definition);

    // The remaining entry goes last, at index 26. With these defaults,
    // getNextAvailableColorMappingIndex falls back to it once every index is used.
    result.add(getDefaultRemainingSetting());

    // The list is unmodifiable but built anew on each call.
    return Collections.unmodifiableList(result);
  }

  public static List<ColorMappingDefinition> getColorMappingDefinitionsCopy(List<ColorMappingDefinition> definitions) {
    ValidationUtils.checkNull(definitions);

    // Each element is rebuilt, so setLabel or setColor on a copy leaves the originals unchanged.
    // The immutable Color objects are shared.
    List<ColorMappingDefinition> result = new ArrayList<>();
    for (ColorMappingDefinition definition : definitions) {
      result.add(ColorMappingDefinition.newInstance(definition.isLabelEditable(),
                                                    definition.getLabel(),
                                                    definition.getColor()));
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Get an unmodifiable list containing the resolved color settings equivalent to the given
   * unresolved color settings.
   * 
   * @return an unmodifiable list containing the resolved color settings equivalent to the given
   *         unresolved color settings
   */
  public static List<ResolvedColorMappingDefinition> getResolvedColorMappingDefinitions(List<ColorMappingDefinition> colorMappingDefinitions) {
    ValidationUtils.checkNull(colorMappingDefinitions);

    List<ResolvedColorMappingDefinition> result = new ArrayList<>();
    for (ColorMappingDefinition definition : colorMappingDefinitions) {
      // Editability is dropped, and resolved entries keep only label and color.
      result.add(ResolvedColorMappingDefinition.newInstance(definition));
    }

    return Collections.unmodifiableList(result);
  }

  /**
   * Get the first color mapping index not used by any of the given filter entries. If there are no
   * filter entries, the first index is returned. If every index is in use, the last index is
   * returned.
   * 
   * @param colorMappingDefinitions The color mappings to get next available color mapping index
   *          from.
   * @param filterEntries the filter entries associated with the current filter tab.
   * @return the first available color mapping index
   * @throws IllegalArgumentException if colorMappingDefinitions contains no definitions
   */
  public static byte getNextAvailableColorMappingIndex(List<ColorMappingDefinition> colorMappingDefinitions,
                                                       List<NFDisplayFilterEntry> filterEntries) {
    ValidationUtils.checkNull(colorMappingDefinitions);

    if (colorMappingDefinitions.isEmpty()) {
      throw new IllegalArgumentException("colorMappingDefinitions contains no definitions");
    }

    ValidationUtils.checkNull(filterEntries);

    byte result;

    // With the 27 defaults, entries using 0, 1 and 3 give 2. Entries using every index from 0 to
    // 26 give 26, the last index.
    if (filterEntries.isEmpty()) {
      // If there are no filter entries, use the first color.
      result = 0;
    } else {
      // Get the set of color mapping indices in use.
      Set<Byte> usedSet = new HashSet<>();
      for (NFDisplayFilterEntry entry : filterEntries) {
        // Several entries sharing an index collapse into one set element.
        usedSet.add(entry.getColorMappingId());
      }

      // The loop variable is a byte, so contains(i) boxes to Byte and matches the stored values.
      // An int would box to Integer and never match.
      for (byte i = 0; i < colorMappingDefinitions.size(); i++) {
        if (!usedSet.contains(i)) {
          return i;
        }
      }

      // If here, there was no hole in the colors, so return the last color.
      result = (byte) (colorMappingDefinitions.size() - 1);
    }

    return result;
  }

}
