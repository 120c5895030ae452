package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;

import java.io.IOException;

/**
 * Service interface that is used by the widget dashboard page to save and load the widgets that are displayed there.
 */
public interface WidgetDashboardService {

  /**
   * Saves the dashboard and widget settings for a user.
   *
   * @param username         The user whose dashboard is being saved.
   * @param widgetSettingsDto The dashboard and widget settings.
   * @throws PropNodeStoreException When there is a problem saving the dashboard and widget settings.
   */
  void saveDashboard(String username, WidgetSettingsDto widgetSettingsDto) throws PropNodeStoreException;

  /**
   * Loads the dashboard and widget settings for a user.
   *
   * @param username The user whose dashboard is being loaded.
   * @return The dashboard and widget settings.
   * @throws IOException            When there is a problem reading "widget.config.xml".
   * @throws PropNodeStoreException When there is a problem loading the dashboard and widget settings.
   */
  WidgetSettingsDto loadDashboard(String username) throws IOException, PropNodeStoreException;
}
