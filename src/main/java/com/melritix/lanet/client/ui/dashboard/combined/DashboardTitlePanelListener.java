/*
 * Receives sort selections, filter toggles and title clicks from DashboardTableTitlePanel.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.List;

public interface DashboardTitlePanelListener {
  /**
   * options holds one selected id per sort combo, in combo order.
   */
  void optionsSelected(List<InfoElementId> options);

  void filterStateChanged(boolean enabled);

  void titleClicked();
}
