package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.propnode.PropNode;

/**
 * Implemented by dashboard widgets that can be persisted into a PropNode and that start their own
 * polling.
 */
public interface CustomWidget {

    /**
     * Dispose the current widget
     */
    void dispose();

    /**
     * Return the gadget name
     */
    String getGadgetName();

    /**
     * Persist the widget
     */
    PropNode export(PropNode container, int options);

    /**
     * Set Title of the parent dialog
     */
    void setTitle();

    /**
     * Start polling
     */
    void startPolling();
}
