/*
 * Holds the two job group name strings that LanJobType assigns to its constants.
 */
package com.melritix.lanet.commons.remote.request;

public class LanJobGroupName {

    //
    // fields
    // --------------------------------------------------------------------------------------------

    public static final String STP_GROUP = "STP Jobs";
    public static final String IP_MAC_RESOLUTION_GROUP = "LAN Resolution Jobs";

}
