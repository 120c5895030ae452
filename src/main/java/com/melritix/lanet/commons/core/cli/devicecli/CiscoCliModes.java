/*
 * Maps the mode part of a Cisco CLI prompt to a named mode constant, and maps a human-readable
 * label back to a constant. Each constant stores a display label and a prompt regex fragment; the
 * constructor compiles that fragment, anchored at both ends, into a Matcher that the constant
 * keeps. getEnumForPrompt reuses those per-constant matchers under one static lock, and both
 * lookups scan values() in declaration order and return the first hit, so the order of constants
 * decides ties. CiscoEchoDeviceCli uses these constants as its mode state and builds prompts from
 * getPrompt.
 */
package com.melritix.lanet.commons.core.cli.devicecli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum CiscoCliModes implements CliModes {
   /**
    * The first three constants have an empty prompt, which compiles to "^$" and matches only the
    * empty string; getEnumForPrompt("") therefore always returns NOT_CONNECTED, the first one
    * declared.
    */
   NOT_CONNECTED("None", ""),
   LOGGED_IN("logged in", ""),
   ENABLE_MODE("enable mode", ""),
   CONFIG_MODE("config mode", "config"),
   /**
    * Several constants share a display label, such as the three "policy map mode" entries, so
    * getEnumForDisplayName("policy map mode") returns POLICY_MAP_MODE, the first declared.
    */
   POLICY_MAP_MODE("policy map mode", "config-pmap"),
   POLICY_MAP_MODE_QOS("policy map mode", "config-pmap-qos"),
   POLICY_MAP_MODE_QUEUING("policy map mode", "config-pmap-que"),
   /**
    * Matching is a full, anchored match, so "config-pmap-c" selects CLASS_MODE and never the
    * shorter POLICY_MAP_MODE.
    */
   CLASS_MODE("class mode", "config-pmap-c"),
   CLASS_MODE_QOS("class mode", "config-pmap-c-qos"),
   CLASS_MODE_QUEUING("class mode", "config-pmap-c-que"),
   CLASS_MAP_MODE("class map mode", "config-cmap"),
   CLASS_MAP_MODE_QOS("class map mode", "config-cmap-qos"),
   CLASS_MAP_MODE_QUEUING("class map mode", "config-cmap-que"),
   POLICE_MODE("police mode", "config-pmap-c-police"),
   IP_SLA_MONITOR_MODE("ip sla mode", "config-sla-monitor"),
   IP_SLA_MONITOR_DHCP_MODE("ip sla dhcp operation mode", "config-sla-monitor-dhcp"),
   IP_SLA_MONITOR_DNS_MODE("ip sla dns operation mode", "config-sla-monitor-dns"),
   IP_SLA_MONITOR_FTP_MODE("ip sla ftp operation mode", "config-sla-monitor-ftp"),
   IP_SLA_MONITOR_HTTP_MODE("ip sla http operation mode", "config-sla-monitor-http"),
   IP_SLA_MONITOR_JITTER_MODE("ip sla jitter operation mode", "config-sla-monitor-jitter"),
   IP_SLA_MONITOR_ICMP_ECHO_MODE("ip sla icmp echo operation mode", "config-sla-monitor-echo"),
   IP_SLA_MONITOR_UDP_ECHO_MODE("ip sla udp echo operation mode", "config-sla-monitor-udp"),
   /**
    * The prompt is a regex, so this alternation group accepts either spelling, such as
    * "config-sla-monitor-pathJitter" or "config-sla-monitor-path-jitter".
    */
   IP_SLA_MONITOR_PATH_JITTER_MODE("ip sla path jitter operation mode", "(config-sla-monitor-pathJitter|config-sla-monitor-path-jitter)"),
   IP_SLA_MONITOR_PATH_ECHO_MODE("ip sla path echo operation mode", "(config-sla-monitor-pathEcho|config-sla-monitor-path-echo)"),
   IP_SLA_MONITOR_VIDEO_MODE("ip sla video operation mode", "config-sla-monitor-video"),
   /**
    * Shares the label "ip sla mode" with IP_SLA_MONITOR_MODE, which is declared earlier and
    * therefore wins a lookup by display name.
    */
   IP_SLA_MODE("ip sla mode", "config-ip-sla"),
   IP_SLA_DHCP_MODE("ip sla dhcp operation mode", "config-ip-sla-dhcp"),
   IP_SLA_DNS_MODE("ip sla dns operation mode", "config-ip-sla-dns"),
   IP_SLA_FTP_MODE("ip sla ftp operation mode", "config-ip-sla-ftp"),
   IP_SLA_HTTP_MODE("ip sla http operation mode", "config-ip-sla-http"),
   IP_SLA_JITTER_MODE("ip sla udp jitter mode", "config-ip-sla-jitter"),
   IP_SLA_ICMP_ECHO_MODE("ip sla icmp echo operation mode", "config-ip-sla-echo"),
   IP_SLA_ICMP_JITTER_MODE  ("ip sla icmp jitter configuration mode"  , "config-ip-sla-icmpjitter"),
   IP_SLA_UDP_ECHO_MODE("ip sla udp echo operation mode", "config-ip-sla-udp"),
   IP_SLA_PATH_JITTER_MODE("ip sla path jitter operation mode", "(config-ip-sla-pathJitter|config-ip-sla-path-jitter)"),
   IP_SLA_PATH_ECHO_MODE("ip sla path echo operation mode", "(config-ip-sla-pathEcho|config-ip-sla-path-echo)"),
   IP_SLA_VIDEO_MODE("ip sla video operation mode", "config-ip-sla-video"),
   STD_NACL_MODE("standard named ACL mode", "config-std-nacl"),
   EXT_NACL_MODE("extended named ACL mode", "config-ext-nacl"),
   /**
    * Both "config-if" and "config-subif" resolve to this one constant.
    */
   IF_MODE("interface mode", "(config-if|config-subif)"),
   IF_VLAN_RANGE_MODE("per-interface VLAN range mode", "(config-if-vlan-range)"),
   MAP_CLASS_MODE("map class mode", "config-map-class"),
   FLOW_TOP_TALKERS_MODE("ip flow top talkers mode", "config-flow-top-talkers"),
   ROUTE_MAP_MODE("route map mode", "config-route-map"),
   MEDIATRACE_PROFILE_MODE("mediatrace profile mode", "config-mt-prof-perf"),
   MEDIATRACE_PROFILE_PARAMS_MODE("mediatrace profile mode", "config-mt-prof-perf-params"),
   MEDIATRACE_PATH_MODE("mediatrace path mode", "config-mt-path"),
   MEDIATRACE_FLOWSPEC_MODE("mediatrace flowspec mode", "config-mt-flowspec"),
   MEDIATRACE_SESPARAM_MODE("mediatrace sesparam mode", "config-mt-sesparam"),
   MEDIATRACE_SESSION_MODE("mediatrace session mode", "config-mt-session"),
   FLOW_EXPORTER_MODE("flow exporter mode", "config-flow-exporter"),
   FLOW_RECORD_CONFIG_MODE("flow record config mode", "config-flow-record"),
   FLOW_MONITOR_MODE("flow monitor mode", "config-flow-monitor"),
   IWAN_DOMAIN_MODE("iwan domain mode", "config-domain"),
   IWAN_DOMAIN_MODE_VRF("iwan domain vrf mode", "config-domain-vrf"),
   IWAN_DOMAIN_MODE_VRF_BR("iwan domain vrf br mode", "config-domain-vrf-br"),
   IWAN_DOMAIN_MODE_VRF_MC("iwan domain vrf mc mode", "config-domain-vrf-mc"),
   IWAN_DOMAIN_MODE_VRF_MC_CLASS("iwan domain vrf mc class mode", "config-domain-vrf-mc-class"),
   IWAN_DOMAIN_MODE_VRF_MC_CLASS_TYPE("iwan domain vrf mc class type mode", "config-domain-vrf-mc-class-type"),
   TIME_RANGE_DEF("time range definition mode", "config-time-range"),
   UNKNOWN("unknown mode", "UNKNOWN");

   private final String displayName;
   private final String prompt;
   /**
    * A Matcher holds mutable match state and is not thread-safe, yet each constant owns exactly
    * one, and every caller of getEnumForPrompt shares it.
    */
   private final Matcher matcher;
   /**
    * One static monitor guards the matchers of all constants together.
    */
   private static Object lock = new Object();

   CiscoCliModes(String displayName, String prompt) {
      this.displayName = displayName;
      this.prompt = prompt;
      // Compiled once when the enum class is initialised, against a dummy empty input that
      // getEnumForPrompt later replaces through reset.
      this.matcher = Pattern.compile("^" + prompt + "$").matcher("");
   }

   @Override
   public String getDisplayName() {
      return displayName;
   }

   public String getPrompt() {
      return prompt;
   }

   /**
    * A linear scan by equals on the label; no match, including a null argument, ends in
    * IllegalArgumentException.
    */
   public static CiscoCliModes getEnumForDisplayName(String displayName) {
      for (CiscoCliModes type : CiscoCliModes.values()) {
         if (type.getDisplayName().equals(displayName)) {
            return type;
         }
      }
      throw new IllegalArgumentException("No CliState with display name: " + displayName);
   }

   /**
    * Expects only the mode text, for example "config-subif", which yields IF_MODE; a full prompt
    * with hostname and brackets matches no anchored pattern and throws.
    */
   public static CiscoCliModes getEnumForPrompt(String prompt) {
      // the matchers are shared between callers, so they are reset and used under a lock
      synchronized (lock) {
         for (CiscoCliModes type : CiscoCliModes.values()) {
            // reset swaps in the new input and clears earlier state; without the lock, another
            // thread could reset the same matcher between this call and matches().
            type.matcher.reset(prompt);
            if (type.matcher.matches()) {
               return type;
            }
         }
         throw new IllegalArgumentException("No CliState for prompt: " + prompt);
      }
   }

}
