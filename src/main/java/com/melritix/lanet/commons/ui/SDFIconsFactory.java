/*
 * Maps each image the UI uses to a classpath resource path, and turns such a path into a Swing
 * ImageIcon through JIDE's IconsFactory. The paths are String constants grouped into public static
 * nested classes. Each one is built by prefixing one shared base folder, so callers pass a
 * constant such as Generic.ADD into getImageIcon. getImageIcon resolves the path against this
 * class. A null path loads General.LOGO, and a failed lookup falls back to getDefaultImageIcon,
 * which tries General.LOGO and then DEFAULT_ICON. There is no instance state; the only shared
 * state is the static constants, set up when the class is initialized.
 */
package com.melritix.lanet.commons.ui;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.icons.JideIconsFactory;

import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Every member is static, so the class is used through its name. The nested classes below act only
 * as namespaces that group path constants by feature area. They hold no behaviour of their own.
 */
public class SDFIconsFactory {

   /**
    * Last-resort icon, returned by getDefaultImageIcon when General.LOGO cannot be found. It is
    * loaded from JIDE's own resources through JideIconsFactory when this class is initialized, so
    * it does not depend on the images folder named by BASE_RESOURCE_PATH.
    */
   public static final ImageIcon DEFAULT_ICON = JideIconsFactory.getImageIcon("jide/jide32.png");

   /**
    * Shared prefix of every path constant below. The leading slash makes the path absolute from
    * the classpath root for Class-based resource lookup, so it is not resolved relative to a
    * package. Because this is a constant String, each concatenation below is a compile-time
    * constant and is inlined into the classes that read it. Changing this folder or any file name
    * therefore requires recompiling those callers, not only this class.
    */
   private static final String BASE_RESOURCE_PATH = "/com/melritix/lanet/commons/ui/images/";

   /**
    * Icons for generic list actions. For example, ADD evaluates to
    * /com/melritix/lanet/commons/ui/images/generic_add.png, and getImageIcon passes that string
    * unchanged to the lookup.
    */
   public static class Generic {
      public static final String ADD             = BASE_RESOURCE_PATH + "generic_add.png";
      public static final String EDIT            = BASE_RESOURCE_PATH + "generic_edit.png";
      public static final String COPY            = BASE_RESOURCE_PATH + "generic_copy.png";
      public static final String DELETE          = BASE_RESOURCE_PATH + "generic_delete.png";
      public static final String RENAME          = BASE_RESOURCE_PATH + "generic_rename.png";
   }

   /**
    * Icons for the pages of the options dialog. As in every group here, the values are only file
    * paths under the shared folder; getImageIcon is what turns them into icons.
    */
   public static class OptionsDialog {
      public static final String PREFERENCES_OPTIONS  = BASE_RESOURCE_PATH + "options_general.png";
      public static final String DATABASE_OPTIONS     = BASE_RESOURCE_PATH + "options_database.png";
      public static final String POLLING_OPTIONS      = BASE_RESOURCE_PATH + "options_polling.png";
      public static final String EMAIL_OPTIONS        = BASE_RESOURCE_PATH + "options_email.png";
      public static final String SECURITY_OPTIONS     = BASE_RESOURCE_PATH + "options_security.png";
   }

   /**
    * Status icons for debug tests. Some files here are also named by other groups: IN_PROGRESS
    * points at the same hourglass.png as Status.IN_PROGRESS, so replacing that one file changes
    * the image in both places.
    */
   public static class DebugTestStatus {
      public static final String IN_PROGRESS          = BASE_RESOURCE_PATH + "hourglass.png";
      public static final String COMPLETED            = BASE_RESOURCE_PATH + "status_indicator_success.png";
      public static final String ALERT                = BASE_RESOURCE_PATH + "status_indicator_warning_large.png";
      public static final String ERROR                = BASE_RESOURCE_PATH + "status_indicator_error.png";
      /**
       * FAIL and ERROR use two different files, a small and a regular error indicator, even though
       * both describe a failed outcome.
       */
      public static final String FAIL                 = BASE_RESOURCE_PATH + "status_indicator_error_sm.png";
      public static final String CANCELLED            = BASE_RESOURCE_PATH + "status_indicator_disabled.png";
      /**
       * Ping and traceroute each have three line variants whose file names differ only by an
       * _error or _warning suffix on the same base name. For example, TRACEROUTE_WARNING resolves
       * to line_traceroute_warning.png.
       */
      public static final String PING_NORMAL          = BASE_RESOURCE_PATH + "line_ping.png";
      public static final String PING_ERROR           = BASE_RESOURCE_PATH + "line_ping_error.png";
      public static final String PING_WARNING         = BASE_RESOURCE_PATH + "line_ping_warning.png";
      public static final String TRACEROUTE_NORMAL    = BASE_RESOURCE_PATH + "line_traceroute.png";
      public static final String TRACEROUTE_ERROR     = BASE_RESOURCE_PATH + "line_traceroute_error.png";
      public static final String TRACEROUTE_WARNING   = BASE_RESOURCE_PATH + "line_traceroute_warning.png";
   }

   /**
    * Action icons for QoS editing, grouped by target: devices, snapshots, policies, classes and
    * match statements. ENABLE_POLLING shares polling.png with NetFlow.ENABLE_POLLING.
    */
   public static class QoSAction {
      public static final String MANAGE_QOS           = BASE_RESOURCE_PATH + "manage_QoSsettings.png";
      public static final String MANAGE_APPLICATION   = BASE_RESOURCE_PATH + "manage_applications.png";
      public static final String MANAGE_ACL           = BASE_RESOURCE_PATH + "manage_ACL.png";
      public static final String ADJUST_INPUT         = BASE_RESOURCE_PATH + "adjust_inputQoS.png";
      public static final String ADJUST_OUTPUT        = BASE_RESOURCE_PATH + "adjust_outputQoS.png";
      public static final String ADD_DEVICE           = BASE_RESOURCE_PATH + "device_add.png";
      public static final String REMOVE_DEVICE        = BASE_RESOURCE_PATH + "device_remove.png";
      public static final String REFRESH_DEVICE       = BASE_RESOURCE_PATH + "refresh_device.png";
      public static final String EDIT_DEVICE          = BASE_RESOURCE_PATH + "device_edit.png";
      public static final String LOAD_DEVICE_SNAPSHOT = BASE_RESOURCE_PATH + "snapshot_load.png";
      public static final String SAVE_DEVICE_SNAPSHOT = BASE_RESOURCE_PATH + "snapshot_save.png";
      public static final String SCHEDULE_DEVICE_SNAPSHOT = BASE_RESOURCE_PATH + "snapshot_schedule.png";
      public static final String ADD_POLICY           = BASE_RESOURCE_PATH + "policy_add.png";
      public static final String DELETE_POLICY        = BASE_RESOURCE_PATH + "policy_delete.png";
      /**
       * The apply and remove icons for a policy on an interface share the policy_toInterface_
       * prefix and differ only in the final word of the file name.
       */
      public static final String APPLY_POLICY_TO_INTERFACE = BASE_RESOURCE_PATH + "policy_toInterface_apply.png";
      public static final String REMOVE_POLICY_FROM_INTERFACE = BASE_RESOURCE_PATH + "policy_toInterface_remove.png";
      public static final String REMOVE_ALL           = BASE_RESOURCE_PATH + "policy_removeAll.png";
      public static final String REMOVE_INPUT         = BASE_RESOURCE_PATH + "policy_removeAllInput.png";
      public static final String REMOVE_OUTPUT        = BASE_RESOURCE_PATH + "policy_removeAllOutput.png";
      public static final String COPY_POLICY          = BASE_RESOURCE_PATH + "policy_copy.png";
      public static final String SEND_POLICY_TO_DEVICE = BASE_RESOURCE_PATH + "policy_sendtodevices.png";
      public static final String ADD_NESTED_POLICY    = BASE_RESOURCE_PATH + "policy_hierarchical_add.png";
      public static final String REMOVE_NESTED_POLICY = BASE_RESOURCE_PATH + "policy_hierarchical_remove.png";
      public static final String LOAD_POLICY          = BASE_RESOURCE_PATH + "policy_load.png";
      public static final String SAVE_POLICY          = BASE_RESOURCE_PATH + "policy_save.png";
      public static final String ADD_CLASS            = BASE_RESOURCE_PATH + "class_add.png";
      public static final String DELETE_CLASS         = BASE_RESOURCE_PATH + "class_delete.png";
      public static final String COPY_CLASS           = BASE_RESOURCE_PATH + "class_copy.png";
      public static final String ADD_CLASS_TO_POLICY  = BASE_RESOURCE_PATH + "class_addtopolicy.png";
      public static final String REMOVE_CLASS_FROM_POLICY = BASE_RESOURCE_PATH + "class_removefrompolicy.png";
      public static final String MOVEUP               = BASE_RESOURCE_PATH + "class_moveup.png";
      public static final String MOVEDOWN             = BASE_RESOURCE_PATH + "class_movedown.png";
      public static final String ADD_MATCH            = BASE_RESOURCE_PATH + "match_add.png";
      public static final String DELETE_MATCH         = BASE_RESOURCE_PATH + "match_delete.png";
      public static final String ENABLE_POLLING       = BASE_RESOURCE_PATH + "polling.png";
   }

   /**
    * Icons for objects in the QoS tree. Routers, interfaces and VLANs each come in five states:
    * the base constant plus the suffixes CONG, CRITICAL, INACT and DOWN. Keep all five names
    * present when adding another object type in the same style.
    */
   public static class QoSObject {
      public static final String ROUTER               = BASE_RESOURCE_PATH + "device.png";
      public static final String ROUTER_CONG          = BASE_RESOURCE_PATH + "device_congested.png";
      public static final String ROUTER_CRITICAL      = BASE_RESOURCE_PATH + "device_warning.png";
      public static final String ROUTER_INACT         = BASE_RESOURCE_PATH + "device_pollingDisabled.png";
      public static final String ROUTER_DOWN          = BASE_RESOURCE_PATH + "device_down.png";
      public static final String INTERFACE            = BASE_RESOURCE_PATH + "interface_normal.png";
      public static final String INTERFACE_CONG       = BASE_RESOURCE_PATH + "interface_congested.png";
      public static final String INTERFACE_CRITICAL   = BASE_RESOURCE_PATH + "interface_critical.png";
      public static final String INTERFACE_INACT      = BASE_RESOURCE_PATH + "interface_inactive.png";
      public static final String INTERFACE_DOWN       = BASE_RESOURCE_PATH + "interface_down.png";
      /**
       * The VLAN files differ only by colour: green for normal, orange for congested, red for
       * critical, blue for inactive and grey for down. This is the same state-to-colour mapping
       * the Status LED constants use.
       */
      public static final String VLAN                 = BASE_RESOURCE_PATH + "vlan_green.png";
      public static final String VLAN_CONG            = BASE_RESOURCE_PATH + "vlan_orange.png";
      public static final String VLAN_CRITICAL        = BASE_RESOURCE_PATH + "vlan_red.png";
      public static final String VLAN_INACT           = BASE_RESOURCE_PATH + "vlan_blue.png";
      public static final String VLAN_DOWN            = BASE_RESOURCE_PATH + "vlan_grey.png";
      public static final String QOS_POLICY           = BASE_RESOURCE_PATH + "policy.png";
      public static final String QUEUING_POLICY       = BASE_RESOURCE_PATH + "queuing-policy.png";
      public static final String NESTED_POLICY        = BASE_RESOURCE_PATH + "policy_hierarchical.png";
      public static final String SERVICE_POLICY       = BASE_RESOURCE_PATH + "service_policy.png";
      /**
       * Direction markers without a policy use the nopolicy_ files in four states (norm, inactive,
       * cong, down); there is no critical variant in this set.
       */
      public static final String IN                   = BASE_RESOURCE_PATH + "nopolicy_in_norm.png";
      public static final String IN_INACTIVE          = BASE_RESOURCE_PATH + "nopolicy_in_inactive.png";
      public static final String IN_CONG              = BASE_RESOURCE_PATH + "nopolicy_in_cong.png";
      public static final String IN_DOWN              = BASE_RESOURCE_PATH + "nopolicy_in_down.png";
      /**
       * The _POL variants switch the prefix to policy_ and keep the same four states. For example,
       * OUT_POL_CONG resolves to policy_out_cong.png, while OUT_CONG resolves to
       * nopolicy_out_cong.png.
       */
      public static final String IN_POL               = BASE_RESOURCE_PATH + "policy_in_norm.png";
      public static final String IN_POL_INACTIVE      = BASE_RESOURCE_PATH + "policy_in_inactive.png";
      public static final String IN_POL_CONG          = BASE_RESOURCE_PATH + "policy_in_cong.png";
      public static final String IN_POL_DOWN          = BASE_RESOURCE_PATH + "policy_in_down.png";
      public static final String OUT                  = BASE_RESOURCE_PATH + "nopolicy_out_norm.png";
      public static final String OUT_INACTIVE         = BASE_RESOURCE_PATH + "nopolicy_out_inactive.png";
      public static final String OUT_CONG             = BASE_RESOURCE_PATH + "nopolicy_out_cong.png";
      public static final String OUT_DOWN             = BASE_RESOURCE_PATH + "nopolicy_out_down.png";
      public static final String OUT_POL              = BASE_RESOURCE_PATH + "policy_out_norm.png";
      public static final String OUT_POL_INACTIVE     = BASE_RESOURCE_PATH + "policy_out_inactive.png";
      public static final String OUT_POL_CONG         = BASE_RESOURCE_PATH + "policy_out_cong.png";
      public static final String OUT_POL_DOWN         = BASE_RESOURCE_PATH + "policy_out_down.png";
      public static final String CLASS                = BASE_RESOURCE_PATH + "class.png";
      public static final String MATCH_STATEMENT      = BASE_RESOURCE_PATH + "match.png";
      /**
       * These four file names start with a capital letter. Resource lookup inside a jar is
       * case-sensitive, so each constant must match the file's exact case.
       */
      public static final String CLASSIFYING          = BASE_RESOURCE_PATH + "Classifying.png";
      public static final String POLICING             = BASE_RESOURCE_PATH + "Policing.png";
      public static final String QUEUING              = BASE_RESOURCE_PATH + "Queuing.png";
      public static final String SHAPING              = BASE_RESOURCE_PATH + "Shaping.png";
      /**
       * Switch port icons come in up and down pairs for each port type. Up uses the _green file
       * and down the _gray file.
       */
      public static final String SWITCH_ACCESSPORT_UP = BASE_RESOURCE_PATH + "switch_access_green.png";
      public static final String SWITCH_ACCESSPORT_DOWN = BASE_RESOURCE_PATH + "switch_access_gray.png";
      public static final String SWITCH_TRUNKPORT_UP  = BASE_RESOURCE_PATH + "switch_trunk_green.png";
      public static final String SWITCH_TRUNKPORT_DOWN = BASE_RESOURCE_PATH + "switch_trunk_gray.png";
      public static final String SWITCH_VOICEPORT_UP  = BASE_RESOURCE_PATH + "switch_voice_green.png";
      public static final String SWITCH_VOICEPORT_DOWN = BASE_RESOURCE_PATH + "switch_voice_gray.png";
      public static final String SWITCH_UNKNOWNPORT_UP = BASE_RESOURCE_PATH + "switch_unknown_green.png";
      public static final String SWITCH_UNKNOWNPORT_DOWN = BASE_RESOURCE_PATH + "switch_unknown_gray.png";
      /**
       * The file name starts with overlay_, like the badge constants in Topology and Routing.
       * getImageIcon loads it as an ordinary icon, and layering it over another icon is not done
       * here.
       */
      public static final String POLICY_APPLIED       = BASE_RESOURCE_PATH + "overlay_policy.png";
   }

   /**
    * Icons for IP SLA actions and test lines, plus the layout choices hub-and-spoke in three
    * directions and mesh.
    */
   public static class IpSlaAction {
      public static final String ADD_TEST             = BASE_RESOURCE_PATH + "ipsla_add.png";
      public static final String REMOVE_TEST          = BASE_RESOURCE_PATH + "ipsla_remove.png";
      /**
       * The three test-line variants are normal, drop and error, all named line_ipsla_ followed by
       * the state.
       */
      public static final String IPSLA_TEST_NORMAL    = BASE_RESOURCE_PATH + "line_ipsla_normal.png";
      public static final String IPSLA_TEST_DROP      = BASE_RESOURCE_PATH + "line_ipsla_drop.png";
      public static final String IPSLA_TEST_ERROR     = BASE_RESOURCE_PATH + "line_ipsla_error.png";
      public static final String IPSLA_RESPONDER      = BASE_RESOURCE_PATH + "overlay_IPSLA_responder.png";
      public static final String HUB_AND_SPOKE_BIDIRECTIONAL = BASE_RESOURCE_PATH + "hs_bd.png";
      public static final String HUB_AND_SPOKE_HUB_TO_SPOKE = BASE_RESOURCE_PATH + "hs_h_to_s.png";
      public static final String HUB_AND_SPOKE_SPOKE_TO_HUB = BASE_RESOURCE_PATH + "hs_s_to_h.png";
      public static final String MESH = BASE_RESOURCE_PATH + "mesh.png";
      public static final String APP_HUB_AND_SPOKE    = BASE_RESOURCE_PATH + "applications.png";
   }

   /**
    * Icons that show whether an IP SLA test is scheduled, and for group schedules.
    */
   public static class IpSla {
      public static final String SCHEDULED            = BASE_RESOURCE_PATH + "scheduled.png";
      public static final String NOT_SCHEDULED        = BASE_RESOURCE_PATH + "not_scheduled.png";
      public static final String GROUP_SCHEDULE       = BASE_RESOURCE_PATH + "group_schedule.png";
      public static final String IPSLA_TEST           = BASE_RESOURCE_PATH + "ipsla_test.png";
      public static final String IPSLA_SCHEDULE_INFO  = BASE_RESOURCE_PATH + "ipsla_schedule_info.png";
   }

   /**
    * General application icons and images. LOGO matters beyond its own use: getImageIcon returns
    * it for a null name, and it is the first fallback in getDefaultImageIcon. Removing or renaming
    * that file sends all those cases on to DEFAULT_ICON.
    */
   public static class General {
      /**
       * The logo constants differ only by the pixel size in their file names: 48, 32, 16, 60 and
       * 64.
       */
      public static final String LOGO                    = BASE_RESOURCE_PATH + "LiveAction_icon_48x48.png";
      public static final String LOGO_32                 = BASE_RESOURCE_PATH + "LiveAction_icon_32x32.png";
      public static final String LOGO_SM                 = BASE_RESOURCE_PATH + "LiveAction_icon_16x16.png";
      /**
       * Only this logo size is a .gif file. The extension is part of the path, so it must match
       * the file exactly.
       */
      public static final String LOGO_60                 = BASE_RESOURCE_PATH + "LiveAction_icon_60x60.gif";
      public static final String LOGO_64                 = BASE_RESOURCE_PATH + "LiveAction_icon_64x64.png";
      public static final String HEADER_LOGO_SHORT       = BASE_RESOURCE_PATH + "header_logo_short.png";
      public static final String EMAIL_HEADER_LOGO       = BASE_RESOURCE_PATH + "email_header_logo.png";
      public static final String SPLASH_PAGE             = BASE_RESOURCE_PATH + "splash.png";
      public static final String HOME                    = BASE_RESOURCE_PATH + "home.png";
      public static final String QOS                     = BASE_RESOURCE_PATH + "router_diagram.png";
      public static final String OPTION                  = BASE_RESOURCE_PATH + "option.png";
      public static final String WIZARD                  = BASE_RESOURCE_PATH + "wizard.png";
      public static final String REPORT                  = BASE_RESOURCE_PATH + "report.png";
      public static final String DATABASE                = BASE_RESOURCE_PATH + "database.png";
      public static final String LOW_LEVEL_CHART         = BASE_RESOURCE_PATH + "see_detail.png";
      /**
       * Points at the same historical_base.png as HistoricalNetFlow.HISTORICAL_PLAYBACK.
       */
      public static final String HISTORICAL_VIEW         = BASE_RESOURCE_PATH + "historical_base.png";
      public static final String CAPTURE_IMAGE           = BASE_RESOURCE_PATH + "capture_image.png";
      public static final String SHOW_HIDE_BANDWIDTH     = BASE_RESOURCE_PATH + "showHide_bandwidth.png";
      public static final String VIEW_DETAILS            = BASE_RESOURCE_PATH + "details.png";
      public static final String INBOUND                 = BASE_RESOURCE_PATH + "input_in_gr.png";
      public static final String OUTBOUND                = BASE_RESOURCE_PATH + "input_out_gr.png";
      public static final String SWATCH                  = BASE_RESOURCE_PATH + "swatch.png";
      public static final String CLOSE                   = BASE_RESOURCE_PATH + "close.png";
      public static final String SELECT_ALL              = BASE_RESOURCE_PATH + "selectAll.png";
      public static final String SELECT_NONE             = BASE_RESOURCE_PATH + "selectNone.png";
      public static final String EXPAND                  = BASE_RESOURCE_PATH + "expand.png";
      public static final String EXPAND_UP               = BASE_RESOURCE_PATH + "expand_up.png";
      public static final String COLLAPSE                = BASE_RESOURCE_PATH + "collapse.png";
      public static final String COLLAPSE_DOWN           = BASE_RESOURCE_PATH + "collapse_down.png";
      public static final String EXPORT                  = BASE_RESOURCE_PATH + "export.png";
      public static final String EXPORT_DATA             = BASE_RESOURCE_PATH + "export_data.png";
      public static final String RESET_PEAK              = BASE_RESOURCE_PATH + "reset_peak.png";
      public static final String EDIT                    = BASE_RESOURCE_PATH + "edit.png";
      public static final String APPLY                   = BASE_RESOURCE_PATH + "apply.png";
      public static final String REMOVE_DISABLED         = BASE_RESOURCE_PATH + "remove_gray.png";
      public static final String REMOVE                  = BASE_RESOURCE_PATH + "remove.png";
      /**
       * General.HELP and Topology.HELP are different files (help_16x16.png and topology_help.png),
       * despite the shared constant name.
       */
      public static final String HELP                    = BASE_RESOURCE_PATH + "help_16x16.png";
      public static final String JIDE_LOGO_24            = BASE_RESOURCE_PATH + "jide_logo_24.png";
      public static final String SECURITY_LOGO_32        = BASE_RESOURCE_PATH + "security_32.png";
      public static final String MONITOR_ONLY_TREE       = BASE_RESOURCE_PATH + "monitor_only_sm.png";
      public static final String MONITOR_ONLY_TOP        = BASE_RESOURCE_PATH + "monitor_only_lg.png";
      public static final String ENTERPRISE_SERVER       = BASE_RESOURCE_PATH + "Server.png";
      public static final String TABLE_COLUMN_BAR_CHART  = BASE_RESOURCE_PATH + "chart_bar.png";
      public static final String SEARCH                  = BASE_RESOURCE_PATH + "search_16x16.png";
      public static final String SITE_STEP_1             = BASE_RESOURCE_PATH + "site_step_1.png";
      public static final String SITE_STEP_2             = BASE_RESOURCE_PATH + "site_step_2.png";
      public static final String SITE_STEP_3             = BASE_RESOURCE_PATH + "site_step_3.png";
      public static final String TUTORIAL_LA             = BASE_RESOURCE_PATH + "feature_LA.png";
      public static final String CIRCLE_ARROW_RIGHT_16   = BASE_RESOURCE_PATH + "circle_arrow_right_16.png";
   }

   /**
    * Status indicators. The LED constants OK, CAUTION, INACTIVE, CRITICAL and DOWN map to the
    * green, orange, blue, red and gray files.
    */
   public static class Status {
      public static final String GREEN_CHECK             = BASE_RESOURCE_PATH + "green_check.png";
      /**
       * Same hourglass.png as DebugTestStatus.IN_PROGRESS. IN_PROGRESS_ANIMATED below is the
       * separate GIF variant.
       */
      public static final String IN_PROGRESS             = BASE_RESOURCE_PATH + "hourglass.png";
      public static final String IN_PROGRESS_ANIMATED    = BASE_RESOURCE_PATH + "status_in_progress.gif";
      public static final String SUCCESS                 = BASE_RESOURCE_PATH + "status_success.png";
      public static final String WARNING                 = BASE_RESOURCE_PATH + "status_warning.png";
      public static final String FAILURE                 = BASE_RESOURCE_PATH + "status_failure.png";
      public static final String SKIPPED                 = BASE_RESOURCE_PATH + "status_skipped.png";
      public static final String ERROR                   = BASE_RESOURCE_PATH + "error.png";
      public static final String OK                      = BASE_RESOURCE_PATH + "status_LED_green.png";
      public static final String CAUTION                 = BASE_RESOURCE_PATH + "status_LED_orange.png";
      public static final String INACTIVE                = BASE_RESOURCE_PATH + "status_LED_blue.png";
      public static final String CRITICAL                = BASE_RESOURCE_PATH + "status_LED_red.png";
      public static final String DOWN                    = BASE_RESOURCE_PATH + "status_LED_gray.png";
      public static final String ALERT                   = BASE_RESOURCE_PATH + "alert.png";
      public static final String FLAG                    = BASE_RESOURCE_PATH + "flag.png";
      /**
       * LOADING and IN_PROGRESS_ANIMATED are the two GIF files in this group; the others are PNG.
       */
      public static final String LOADING                 = BASE_RESOURCE_PATH + "loading.gif";
   }

   /**
    * Topology view tools, link line styles, annotation shapes and badges. The tool icons use the
    * 16x16 file names.
    */
   public static class Topology {
      public static final String SELECT                  = BASE_RESOURCE_PATH + "select_16x16.png";
      public static final String CONNECT                 = BASE_RESOURCE_PATH + "connect_16x16.png";
      public static final String PAN                     = BASE_RESOURCE_PATH + "move_16x16.png";
      public static final String LOCKED_PAN              = BASE_RESOURCE_PATH + "locked_pan_16x16.png";
      public static final String ZOOMIN                  = BASE_RESOURCE_PATH + "zoom_in_16x16.png";
      public static final String ZOOMOUT                 = BASE_RESOURCE_PATH + "zoom_out_16x16.png";
      public static final String HELP                    = BASE_RESOURCE_PATH + "topology_help.png";
      public static final String TUNNEL_LINK             = BASE_RESOURCE_PATH + "line_tunnel.png";
      public static final String DIRECT_LINK             = BASE_RESOURCE_PATH + "line_directconnect.png";
      /**
       * This is a badge image, the small overlay for a device whose polling is disabled. It is
       * separate from QoSObject.ROUTER_INACT, which is a full device icon.
       */
      public static final String POLLING_DISABLED        = BASE_RESOURCE_PATH + "overlay_tech_pollingdisabled_small.png";
      public static final String ANNOTATE_CIRCLE         = BASE_RESOURCE_PATH + "annotate_circle.png";
      public static final String ANNOTATE_SQUARE         = BASE_RESOURCE_PATH + "annotate_square.png";
      public static final String ANNOTATE_SQUAE_ROUNDED  = BASE_RESOURCE_PATH + "annotate_square_rounded.png";
      public static final String ANNOTATE_LINE           = BASE_RESOURCE_PATH + "annotate_line.png";
      public static final String ANNOTATE_TEXT           = BASE_RESOURCE_PATH + "annotate_text.png";
      public static final String ACL_BADGE               = BASE_RESOURCE_PATH + "overlay_ACL.png";
      public static final String VLAN_INTERFACE          = BASE_RESOURCE_PATH + "standard_vlan.png";
   }

   /**
    * Routing badges and historical event icons. An improved event maps to routing_up.png and a
    * degraded one to routing_down.png.
    */
   public static class Routing {
      public static final String VRF_APPLIED             = BASE_RESOURCE_PATH + "overlay_VRF.png";
      public static final String PBR_APPLIED             = BASE_RESOURCE_PATH + "overlay_PBR.png";
      public static final String ROUTE_RETRIEVAL_ERROR   = BASE_RESOURCE_PATH + "overlay_routing_retrievalerror.png";
      public static final String NO_ROUTE_TABLE_ENTRY    = BASE_RESOURCE_PATH + "overlay_routing_noroute.png";
      public static final String ROUTE_TABLE_TRUNCATED   = BASE_RESOURCE_PATH + "overlay_routing_routetruncation.png";
      public static final String ROUTING_HISTORICAL_EVENT_IMPROVED = BASE_RESOURCE_PATH + "routing_up.png";
      public static final String ROUTING_HISTORICAL_EVENT_DEGRADED = BASE_RESOURCE_PATH + "routing_down.png";
   }

   /**
    * Filter editor icons. ENTRY, MOVE_UP and MOVE_DOWN resolve to the same files as
    * NetFlow.FILTER_ENTRY, FILTER_ENTRY_MOVE_UP and FILTER_ENTRY_MOVE_DOWN, so each pair shows the
    * same image.
    */
   public static class Filter {
      public static final String ENTRY                   = BASE_RESOURCE_PATH + "filter_entry.png";
      public static final String ADD                     = BASE_RESOURCE_PATH + "filter_add.png";
      public static final String COPY                    = BASE_RESOURCE_PATH + "filter_copy.png";
      public static final String DELETE                  = BASE_RESOURCE_PATH + "filter_delete.png";
      public static final String RENAME                  = BASE_RESOURCE_PATH + "filter_rename.png";
      public static final String ADD_ENTRY               = BASE_RESOURCE_PATH + "filter_entry_add.png";
      public static final String DELETE_ENTRY            = BASE_RESOURCE_PATH + "filter_entry_delete.png";
      public static final String ENTRY_ADD_FILTER        = BASE_RESOURCE_PATH + "filter_entry_addfilter.png";
      public static final String MOVE_UP                 = BASE_RESOURCE_PATH + "filter_moveUp.png";
      public static final String MOVE_DOWN               = BASE_RESOURCE_PATH + "filter_moveDown.png";
   }

   /**
    * Live NetFlow view icons. DISPLAY_FLOW shares play.png with HistoricalNetFlow.PLAY, and
    * ENABLE_POLLING shares polling.png with QoSAction.ENABLE_POLLING.
    */
   public static class NetFlow {
      public static final String DISPLAY_FLOW            = BASE_RESOURCE_PATH + "play.png";
      public static final String FILTER                  = BASE_RESOURCE_PATH + "filter_icon.png";
      public static final String REMOVE_REPORT_FILTER    = BASE_RESOURCE_PATH + "report_filter_close.png";
      /**
       * Also named by Filter.ENTRY. A change to filter_entry.png shows up in both groups.
       */
      public static final String FILTER_ENTRY            = BASE_RESOURCE_PATH + "filter_entry.png";
      public static final String FILTER_ENTRY_MOVE_UP    = BASE_RESOURCE_PATH + "filter_moveUp.png";
      public static final String FILTER_ENTRY_MOVE_DOWN  = BASE_RESOURCE_PATH + "filter_moveDown.png";
      public static final String DEVICE_FILTER           = BASE_RESOURCE_PATH + "filter_device.png";
      public static final String DISPLAY_FILTER          = BASE_RESOURCE_PATH + "filter_display.png";
      public static final String COLOR_FILTER            = BASE_RESOURCE_PATH + "color_mapping.png";
      public static final String REFRESH_FLOW            = BASE_RESOURCE_PATH + "refresh_flows.png";
      public static final String ENABLE_POLLING          = BASE_RESOURCE_PATH + "polling.png";
      public static final String PAUSE_DISPLAY           = BASE_RESOURCE_PATH + "display_pause.png";
      public static final String MOVE_LEFT               = BASE_RESOURCE_PATH + "arrow_left.png";
      public static final String MOVE_RIGHT              = BASE_RESOURCE_PATH + "arrow_right.png";
   }

   /**
    * Historical NetFlow icons. The four _FRAME constants point at 48x48 versions of the matching
    * small icons. For example, HISTORICAL_REPORT_FRAME uses historical_report_48x48.png, while
    * HISTORICAL_REPORT uses historical_report.png.
    */
   public static class HistoricalNetFlow {
      public static final String HISTORICAL_PLAYBACK    = BASE_RESOURCE_PATH + "historical_base.png";
      public static final String HISTORICAL_REPORT      = BASE_RESOURCE_PATH + "historical_report.png";
      public static final String HISTORICAL_LONGTERM_REPORT = BASE_RESOURCE_PATH + "historical_lt_report.png";
      public static final String HISTORICAL_AGGREGATION = BASE_RESOURCE_PATH + "historical_chart.png";
      public static final String HISTORICAL_SOURCES     = BASE_RESOURCE_PATH + "historical_sources.png";
      public static final String HISTORICAL_PLAYBACK_FRAME = BASE_RESOURCE_PATH + "historical_base_48x48.png";
      public static final String HISTORICAL_REPORT_FRAME  = BASE_RESOURCE_PATH + "historical_report_48x48.png";
      /**
       * The page navigation icons use the nav_ files rather than the historical_ prefix of the
       * rest of this group.
       */
      public static final String HISTORICAL_REPORT_PREVIOUS_PAGE = BASE_RESOURCE_PATH + "nav_previous.png";
      public static final String HISTORICAL_REPORT_NEXT_PAGE = BASE_RESOURCE_PATH + "nav_next.png";
      public static final String HISTORICAL_AGGREGATION_FRAME = BASE_RESOURCE_PATH + "historical_chart_48x48.png";
      public static final String HISTORICAL_SOURCES_FRAME = BASE_RESOURCE_PATH + "historical_sources_48x48.png";
      /**
       * PLAY uses the same play.png as NetFlow.DISPLAY_FLOW, while PAUSE_FLOW uses pause.png, not
       * NetFlow's display_pause.png.
       */
      public static final String PLAY                = BASE_RESOURCE_PATH + "play.png";
      public static final String PAUSE_FLOW           = BASE_RESOURCE_PATH + "pause.png";
      public static final String STEP_FORWARD         = BASE_RESOURCE_PATH + "play_stepforward.png";
      public static final String STEP_BACKWARD        = BASE_RESOURCE_PATH + "play_stepback.png";
      public static final String EXECUTE              = BASE_RESOURCE_PATH + "execute.png";
   }

   /**
    * LAN icons for the spanning-tree root bridge, listen/learn state and VLAN highlighting.
    */
   public static class Lan {
      public static final String STP_ROOT_BRIDGE         = BASE_RESOURCE_PATH + "stp_root_bridge.png";
      public static final String VLAN_HIGHLIGHT          = BASE_RESOURCE_PATH + "vlan_highlight.png";
      public static final String STP_LISTEN_LEARN        = BASE_RESOURCE_PATH + "stp_listen_learn.png";
   }

   /**
    * Images for features the licence does not cover, one for each area: flow, IP SLA, LAN, QoS and
    * routing.
    */
   public static class NoLicenseImages {
      /**
       * These are .jpg files, unlike the PNG and GIF icons elsewhere. The extension in the
       * constant has to match.
       */
      public static final String FLOW_UNSUPPORTED_LICENSE   = BASE_RESOURCE_PATH + "noLicenseFlow.jpg";
      public static final String IPSLA_UNSUPPORTED_LICENSE  = BASE_RESOURCE_PATH + "noLicenseIpsla.jpg";
      public static final String LAN_UNSUPPORTED_LICENSE    = BASE_RESOURCE_PATH + "noLicenseLan.jpg";
      public static final String QOS_UNSUPPORTED_LICENSE    = BASE_RESOURCE_PATH + "noLicenseQos.jpg";
      public static final String ROUTING_UNSUPPORTED_LICENSE = BASE_RESOURCE_PATH + "noLicenseRouting.jpg";
   }

   /**
    * Turns a resource path, normally one of the constants above, into an icon. An IOException from
    * the lookup is not passed to the caller; it is replaced by the fallback chain. Other runtime
    * exceptions from the lookup are not caught and reach the caller.
    */
   public static ImageIcon getImageIcon(String name) {
      // The recursive call passes General.LOGO, which is never null, so it goes straight to the
      // lookup branch and recurses at most once. If LOGO is itself missing, that call ends in
      // getDefaultImageIcon like any other failed name.
      if (name == null) {
         // when name is null, then we use LiveAction_icon_48x48.png as default icon
         return getImageIcon(General.LOGO);
      }
      else {
         // Only IOException is handled here. It is the checked exception the JIDE lookup declares
         // for a resource it cannot read.
         try {
            // This class is passed as the lookup anchor whoever the caller is, so a given name
            // resolves the same way for every caller.
            return IconsFactory.findImageIcon(SDFIconsFactory.class, name);
         }
         catch (IOException ex) {
            // A name that cannot be loaded, such as a misspelled path or a file missing from the
            // build, gives the logo instead of an error. A broken path therefore shows up only as
            // the wrong image, not as an exception.
            return getDefaultImageIcon();
         }
      }
   }

   // return default image icon, if image icon is not found in findImageIcon(..) above.
   private static ImageIcon getDefaultImageIcon() {
      // Tries General.LOGO first, so a failed lookup still shows an application image. For a null
      // name that lands here, this is the second attempt at the same file, because getImageIcon
      // already tried LOGO.
      try {
         return IconsFactory.findImageIcon(SDFIconsFactory.class, General.LOGO);
      }
      catch (IOException ex) {
         // If even the logo is missing, the JIDE icon loaded when the class was initialized is
         // returned, and no further lookup happens. This is the end of the fallback chain.
         return DEFAULT_ICON;
      }
   }
}
