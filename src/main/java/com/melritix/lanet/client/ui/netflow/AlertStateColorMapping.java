package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to hold a mapping from a set of AlertState enumerations to the associated
 * colors. The major use case for this class is to provide an object which can be shared amongst
 * multiple objects which need to resolve colors based upon alert state. If the mapping of alert
 * states to colors needs to change, the client simply creates a new instance of this object and
 * sets all of the clients to use the new object.
 */
public class AlertStateColorMapping {
  private final Map<AlertState, Color> alertStateColorMap;
  private final Color defaultColor;

  /**
   * @param alertStateColorMap A mapping from a set of AlertStates to Colors, or null if no mapping
   *          is established.
   * @param defaultColor A default color that will be returned for states not in the
   *          alertStateColorMap.
   */
  public AlertStateColorMapping(final Map<AlertState, Color> alertStateColorMap, final Color defaultColor) {
    // alertStateColorMap is an optional parameter
    ValidationUtils.checkNull(defaultColor);

    // Null and empty are treated alike. Every state then resolves to defaultColor.
    if ((alertStateColorMap == null) || alertStateColorMap.isEmpty()) {
      this.alertStateColorMap = Collections.emptyMap();
    } else {
      this.alertStateColorMap = CollectionUtils.toImmutableMap(alertStateColorMap);
    }

    this.defaultColor = defaultColor;
  }

  /**
   * Holds only the explicitly mapped states, not every AlertState value.
   */
  public Set<AlertState> getAlertStates() {
    return this.alertStateColorMap.keySet();
  }

  /**
   * @param alertState
   * @return Returns the color to be used for the given alertState based upon the mapping
   *         established. If the alertState does not have an associated color, then the default
   *         color is returned.
   */
  public Color getColor(final AlertState alertState) {
    final Color color = this.alertStateColorMap.get(alertState);
    // Covers both an unmapped state and a key mapped to null.
    if (color == null) {
      return this.defaultColor;
    }
    return color;

  }

}
