package com.melritix.lanet.client.ui.netflow;

import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;

/**
 * Holds one settings object per view id and notifies listeners registered for that id.
 * getViewSettings hands out copies, so editing a returned object changes nothing until it is
 * passed back through setViewSettings. Listeners may be registered under a null view id.
 */
public interface NFViewSettingsManager {

    /**
     * Get a copy of the view settings for a specific view
     * @param viewId the view id to retrieve the settings for, never null
     * @return the view settings for the given view id, will not be null
     */
    public NFViewSettings getViewSettings(NFViewId viewId);
    
    /**
     * Set the view settings for a specific view
     * @param viewId the view id to set the settings for, never null
     * @param nfViewSettings the view settings to set, never null
     */
    public void setViewSettings(final NFViewId viewId, NFViewSettings nfViewSettings);
    
    /**
     * Remove the view settings for a specific view.
     * Any changes to the view settings while the given viewId is unregistered will be ignored and will not persist.
     * @param viewId the view id to remove the settings for, never null
     */
    public void removeViewSettings(NFViewId viewId);

    /**
     * Add a listener interested in view setting change events for a particular view.
     * @param viewId the view ID of the listener, can be null
     * @param listener the view setting change event listener, never null
     */
    public void addListener(NFViewId viewId, NFViewSettingsChangeListener listener);

    /**
     * Remove a view setting change event listener
     * @param viewId the view ID of the listener, can be null
     * @param listener the view setting change event listener, never null
     */
    public void removeListener(NFViewId viewId, NFViewSettingsChangeListener listener);

    /**
     * Ask the manager to persist all its settings
     */
    public void persistSettings();
}
