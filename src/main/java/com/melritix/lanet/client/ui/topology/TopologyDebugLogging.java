package com.melritix.lanet.client.ui.topology;

/**
 * Class containing fields which turn on various types of debug logging when the corresponding fields are set to true.
 */
public class TopologyDebugLogging {

  /** Prefix for topology debug log messages. */
  public static final String TOPOLOGY_DEBUGGING_ID = "***TopologyDebugging*** ";

  /** Prefix for interface layout debug log messages. */
  public static final String INTERFACE_LAYOUT_DEBUGGING_ID = "***InterfaceLayoutDebugging*** ";

  /** Prefix for technology topology debug log messages. */
  public static final String TECH_TOPOLOGY_DEBUGGING_ID = "***TechnologyTopologyDebugging*** ";

  /**
   * Determines whether edges that are not added to the client-side topology model are logged.
   */
  public static final boolean SHOW_EDGES_NOT_ADDED = false;

  /**
   * Determines whether group topology additions get reported.
   */
  public static final boolean SHOW_GROUP_TOPOLOGY_ELEMENTS = false;

  /**
   * Determines whether addition and removal of subnet edges are reported.
   */
  public static final boolean SHOW_SUBNET_EDGE_ADDITION_AND_REMOVAL = false;

  /**
   * Determines whether user defined edge chains are reported.
   */
  public static final boolean SHOW_USER_DEFINED_EDGE_CHAINS = false;

  /**
   * Determines whether addition and removal of user defined edges are reported.
   */
  public static final boolean SHOW_USER_DEFINED_EDGE_ADDITION_AND_REMOVAL = false;

  /**
   * Determines whether members added to and removed from groups are reported.
   */
  public static final boolean SHOW_MEMBERS_ADDED_AND_REMOVED_FROM_GROUPS = false;

  /**
   * Determines whether STP data received from the server will be dumped to the console
   */
  public static final boolean SHOW_STP_DATA_RECEIVED = false;

  /**
   * Determines whether system topology layout persistence details are logged.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_LAYOUT_PERSISTENCE_DETAILS = false;

  /**
   * Determine whether system topology interface changes are logged.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_INTERFACE_CHANGES = false;

  /**
   * Determines whether system topology render details are logged.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_RENDER = false;

  /**
   * Determines whether the system topology controller's initialization stats are logged.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_CONTROLLER_INIT_STATS = false;

  /**
   * Determines whether device model creation on the client application will be reported.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_DEVICE_MODEL_CREATION = false;

  /**
   * Determines whether the processing of system topology update events is reported.
   */
  public static final boolean SHOW_SYSTEM_TOPOLOGY_UPDATE_EVENTS_PROCESSING = false;

  /**
   * Determines whether addition and removal of VLAN member edges will be reported in the console.
   */
  public static final boolean SHOW_VLAN_MEMBER_EDGE_ADDITION_AND_REMOVAL = false;

  /** determines whether addition and removal of tunnel edges will be reported in the console */
  public static final boolean SHOW_TUNNEL_EDGE_ADDITION_AND_REMOVAL = false;

  /**
   * determines whether addition and removal of subinterface edges will be reported to the console
   */
  public static final boolean SHOW_SUBINTERFACE_EDGE_ADDITION_AND_REMOVAL = false;

  /**
   * Shows the calculated position of devices when they are added to the layout.
   */
  public static final boolean SHOW_DEVICE_LAYOUT_POSITION_WHEN_ADDING = false;

  /**
   * Logs messages when the client gets model subscriber events fired.
   */
  public static final boolean SHOW_MODEL_SUBSCRIBER_EVENTS = false;

  /**
   * whether to show topology layout messages on the console
   */
  public static final boolean SHOW_TOPOLOGY_LAYOUT_MESSAGES = false;

  /** if device bounds are missing during an interface layout, a warning will be emitted to the console */
  public static final boolean SHOW_WARNING_FOR_NO_DEVICE_BOUNDS = false;

  /** logs details of the topology scale mode **/
  public static final boolean SHOW_SYSTEM_TOPOLOGY_SCALE = false;

  /** this prints out message when applying layout interfaces */
  public static final boolean SHOW_INTERFACE_LAYOUT_INVOCATIONS = false;

  /**
   * Reports refreshes of technology specific topology layouts.
   */
  public static final boolean SHOW_TECHNOLOGY_REFRESH_INVOCATIONS = false;

  /**
   * Prints to console when adding or removing interdevice link edges to / from topology model.
   */
  public static final boolean SHOW_INTERDEVICE_LINK_ADDITION_AND_REMOVAL = false;

  /** disabling constructor */
  private TopologyDebugLogging() {
  }
}
