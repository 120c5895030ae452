package com.melritix.lanet.commons.remote.netflow.request;

/**
 * Specifies the type of request made of the device/collector by the grab process.
 */
public enum NFRequeryGrabType {

    //
    // elements
    // --------------------------------------------------------------------------------------------

    /**
     * Initial grab.
     */
    INITIAL_GRAB,

    /**
     * Normal grab.
     */
    NORMAL_GRAB;

}
