package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.TableCellColor;
import com.melritix.lanet.client.ui.table.TableCellColorImpl;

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
public class AlertStateTableCellColorMapping {
  private final Map<AlertState, TableCellColor> alertStateColorMap;

  /**
   * @param alertStateColorMap A mapping from a set of AlertStates to Colors, or null if no mapping
   *          is established.
   */
  public AlertStateTableCellColorMapping(final Map<AlertState, TableCellColor> alertStateColorMap) {
    // Null and empty both leave the map empty, so every state falls back to the default cell
    // colors.
    if ((alertStateColorMap == null) || alertStateColorMap.isEmpty()) {
      this.alertStateColorMap = Collections.emptyMap();
    } else {
      this.alertStateColorMap = CollectionUtils.toImmutableMap(alertStateColorMap);
    }
  }

  /**
   * Holds only the explicitly mapped states.
   */
  public Set<AlertState> getAlertStates() {
    return alertStateColorMap.keySet();
  }

  /**
   * @param alertState
   * @return Returns the color to be used for the given alertState based upon the mapping
   *         established. If the alertState does not have an associated color, then null is
   *         returned.
   */
  public TableCellColor getTableCellColor(final AlertState alertState) {
    // Unlike the color getters, this rejects a null state, and it returns null for an unmapped
    // one.
    ValidationUtils.checkNull(alertState);

    return alertStateColorMap.get(alertState);
  }

  public Color getBackgroundColor(final AlertState alertState, final boolean isSelected) {
    // A null or unmapped state uses the default TableCellColorImpl instance. isSelected chooses
    // the selected variant.
    if ((alertState == null) || !alertStateColorMap.containsKey(alertState)) {
      return isSelected ? TableCellColorImpl.getDefaultInstance().getSelectedBackgroundColor() : TableCellColorImpl.getDefaultInstance().getBackgroundColor();
    }
    final TableCellColor tableCellColor = alertStateColorMap.get(alertState);
    return isSelected ? tableCellColor.getSelectedBackgroundColor() : tableCellColor.getBackgroundColor();

  }

  public Color getForegroundColor(final AlertState alertState, final boolean isSelected) {
    if ((alertState == null) || !alertStateColorMap.containsKey(alertState)) {
      return isSelected ? TableCellColorImpl.getDefaultInstance().getSelectedForegroundColor() : TableCellColorImpl.getDefaultInstance().getForegroundColor();
    }
    final TableCellColor tableCellColor = alertStateColorMap.get(alertState);
    return isSelected ? tableCellColor.getSelectedForegroundColor() : tableCellColor.getForegroundColor();
  }

}
