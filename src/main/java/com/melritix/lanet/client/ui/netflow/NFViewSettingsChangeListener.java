package com.melritix.lanet.client.ui.netflow;

import com.melritix.lanet.commons.core.netflow.NFViewSettings;

/**
 * Callbacks are delivered on the EDT, so implementations may update Swing components directly.
 */
public interface NFViewSettingsChangeListener {

    /**
     * Fired when a NetFlow view's display settings has changed.
     * This method is invoked on the EDT
     * @param oldNFViewSettings the old view settings, null if non-existent
     * @param newNFViewSettings the new view settings, never null
     */
    public void viewSettingsChanged(NFViewSettings oldNFViewSettings, NFViewSettings newNFViewSettings);
}
