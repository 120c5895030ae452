/*
 * Holds a log-message prefix for group debugging and a statistics flag fixed at false.
 */
package com.melritix.lanet.client.ui.topology.groups;

public class GroupDebugLogging {

  public static final String GROUP_DEBUG_LOGGING_ID = "***GroupDebugging*** ";
  public static final boolean SHOW_ASSOCIATION_CALCULATION_STATISTICS = false;

}
