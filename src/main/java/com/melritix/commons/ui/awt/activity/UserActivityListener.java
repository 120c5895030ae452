package com.melritix.commons.ui.awt.activity;

/**
 * Receives every event type the monitor fires, including start and stop.
 */
public interface UserActivityListener {
   /**
    * Method called by {@link UserActivityMonitor}.
    *
    * @param event event
    */
   void userActivityEvent(UserActivityEvent event);
}
