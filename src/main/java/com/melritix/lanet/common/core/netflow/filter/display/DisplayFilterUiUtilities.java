package com.melritix.lanet.common.core.netflow.filter.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.CaseInsensitiveString;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static methods used for UI related display filter functions.
 */
public class DisplayFilterUiUtilities {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The default color of a JTree's text when the node is not selected.
   */
  public static final Color TREE_NON_SELECTED_TEXT = UIManager.getColor("Tree.textForeground");
  /**
   * The default color of a JTree's text when the node is selected.
   */
  public static final Color TREE_SELECTED_TEXT = UIManager.getColor("Tree.selectionForeground");
  /**
   * The color to use for JTree text indicating an error.
   */
  public static final Color TREE_TEXT_ERROR = Color.RED;
  /**
   * The tool tip text to use for a display filter list (or JComboBox).
   */
  public static final String DISPLAY_FILTER_LIST_TOOLTIP = "Select a Display Filter";
  /**
   * The tool tip text to use for a display filter color mapping combo.
   */
  public static final String DISPLAY_FILTER_COLOR_MAPPING_COMBO_TOOLTIP = "Select a color mapping label/color to be used when the color mapping setting is set to " +
      "\"" + ColorMappingType.DISPLAY_FILTER.getDisplayName() + "\"";
  /**
   * The text used to prefix the referenced filter name.
   */
  public static final String REFERENCED_FILTER_PREFIX = "Referenced Filter: ";
  /**
   * The text for the referenced filter node tool tip.
   */
  public static final String REFERENCED_FILTER_NODE_TOOLTIP = "This is a referenced filter. To edit, select this " +
      "filter from the Filter drop down.";

  /**
   * Strip the prepended * character (if it exists) from a filter name.
   *
   * @param name the filter name to strip prepended * character from
   * @return the unmodified name if no prepended * character or the name with the prepended * character removed
   * @throws IllegalArgumentException if name is null
   */
  public static String stripPrependAsterisk(String name) {
    if (name == null)
      throw new IllegalArgumentException("name is null");

    // Only one leading asterisk is removed: "**A" becomes "*A", and "" is returned as is.
    if (name.startsWith("*"))
      return name.substring(1);
    else
      return name;
  }

  /**
   * Generate a unique name by sequentially adding numbers starting at 001. The
   * generated name must not match any names contained in the nameSet Set. The
   * prefix is truncated so that the generated name fits within maxChars.
   *
   * @param namePrefix the prefix for each generated name
   * @param nameSuffix the suffix for each generated name
   * @param maxChars   the total number of characters the entire generated name should take up
   * @param nameSet    the set of case insensitive strings used to ensure the generated name is unique
   * @return unique name
   */
  public static String generateUniqueName(String namePrefix, String nameSuffix, int maxChars, Set<CaseInsensitiveString> nameSet) {
    // The minimum is min(prefix length, 3) + 3 digits + suffix length. For example, prefix
    // "Filter" and suffix ".cfg" need maxChars of at least 10. The check is skipped if either part
    // is null.
    if (namePrefix != null && nameSuffix != null && maxChars < (namePrefix.length() < 3 ? namePrefix.length() : 3) + 3 + nameSuffix.length())
      throw new IllegalArgumentException("maxChars is too small");

    if (nameSet != null) {
      String namePrefixAdjusted;
      StringBuilder generatedName;
      int number = 0;
      int remainder;
      namePrefixAdjusted = namePrefix;
      do {
        generatedName = new StringBuilder();
        // Counting starts at 1 and is zero-padded to three digits (1 becomes "001", 42 becomes
        // "042"). From 1000 on, the number takes four characters.
        number++;
        if (number < 10)
          generatedName.append("00");
        else if (number < 100)
          generatedName.append("0");
        generatedName.append(number);
        generatedName.append(nameSuffix);

        // Whatever is left after the number and suffix goes to the prefix, and it is recomputed
        // each pass because the number can grow. For example, maxChars 10 with "001.cfg" leaves 3,
        // giving "Fil001.cfg".
        remainder = maxChars - generatedName.length();
        if (remainder < namePrefix.length())
          namePrefixAdjusted = namePrefix.substring(0, remainder);
        else
          namePrefixAdjusted = namePrefix;

        // Uniqueness is checked case-insensitively, so "fil001.cfg" in the set also rules out
        // "Fil001.cfg".
        generatedName.insert(0, namePrefixAdjusted);
      }
      while (nameSet.contains(new CaseInsensitiveString(generatedName.toString())));

      return generatedName.toString();
    }
    else {
      // Without a set, no uniqueness check is made and the result always uses 001.
      String result = "001" + nameSuffix;
      String namePrefixAdjusted;

      int remainder = maxChars - result.length();
      if (remainder < namePrefix.length())
        namePrefixAdjusted = namePrefix.substring(0, remainder);
      else
        namePrefixAdjusted = namePrefix;

      return namePrefixAdjusted + result;
    }
  }

  /**
   * Find the "appropriate" display filter (or IP address list) name from a list
   * of names based on the selection. This function should generally be used to
   * determine what the selection should be when edit an existing filter.
   *
   * @param nameList  the list of names to search
   * @param selection the requested selection
   * @return an appropriate name found in the list or null if the name list is empty
   */
  public static String findMatchingAsteriskSelection(List<String> nameList, String selection) {
    ValidationUtils.checkNull(nameList);

    if (nameList.size() > 0) {
      // A null or empty selection skips the search and falls through to the first name.
      if (selection != null && !"".equals(selection)) {
        // The exact and asterisk forms are tested per element, so the first list entry matching
        // either one wins. For example, "Voice" can return "*Voice".
        String alternateSelection = "*" + selection;

        // iterate over the list
        for (String name : nameList) {
          // if matches selection return selection
          if (name.equals(selection))
            return selection;

          // if matches alternate selection return alternate selection
          if (name.equals(alternateSelection))
            return alternateSelection;
        }
      }

      // no match, or requested selection is null or empty string - return item 0
      return nameList.get(0);
    }
    else
      return null;
  }

  /**
   * Get the interface filter resolution exception status message. This operation also does some validation on the exception.
   *
   * @param ifre the interface filter resolution exception
   * @return the status message
   * @throws IllegalArgumentException if the exception cause is not recognized
   */
  public static String getInterfaceFilterResolutionExceptionStatusMessage(InterfaceFilterResolutionException ifre) {
    ValidationUtils.checkNull(ifre);

    // Only these three causes have messages; any other cause throws.
    if (ifre.getExceptionCause() == InterfaceFilterResolutionException.Cause.DEVICE_MISMATCH)
      return "Interface filter device mismatch. Check the display filter settings or select a different filter.";
    else if (ifre.getExceptionCause() == InterfaceFilterResolutionException.Cause.MISSING_INTERFACE)
      return "Interface filter interface cannot be found. Check the display filter settings or select a different filter.";
    else if (ifre.getExceptionCause() == InterfaceFilterResolutionException.Cause.MISSING_DEVICE)
      return "Interface filter device cannot be found. Check the display filter settings or select a different filter.";
    else
      throw new IllegalArgumentException("The cause of the exception is not recognized");
  }
}
