/*
 * Builds the tables that link alert triggers, trigger groups and dashboard technologies to info
 * element ids. A static block fixes which trigger groups belong to each technology and info
 * element, then derives a reverse group-to-id map. Each instance numbers every reportable trigger
 * name with an internal id and resolves group view names through the shared template
 * configuration. It then registers both tables as options mappers keyed on the alert info element.
 * Static helpers filter triggers by technology and give each group a readable alert-type label.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.flex.FlexUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertsDashboardNameMappings {

  /**
   * Created once at class load. The "ALL" configuration below supplies the view name for each
   * group id read in the constructor.
   */
  private static final FlexFlowTemplateConfigurationManager flexConfigManager = new FlexFlowTemplateConfigurationManager();
  private static final FlexFlowTemplateConfiguration flexConfig = flexConfigManager.getFlexFlowTemplateConfiguration("ALL");
  /**
   * Reverse of TECH_TRIGGER_GROUP_MAP, filled at the end of the static block. Each group is listed
   * under only one key there, so no entry is overwritten; listing a group twice would let HashMap
   * iteration order pick its id.
   */
  private static final Map<TriggerGroup, InfoElementId> TRIGGERGROUP_TO_INFOELEMENTID = new HashMap<>();
  /**
   * Keyed by technology plus info element id, so one technology can own several rows; DEVICE has
   * five. Only the static block writes to it.
   */
  private static Map<Pair<AlertTechnology, InfoElementId>, Set<TriggerGroup>> TECH_TRIGGER_GROUP_MAP = new HashMap<>();

  static {
    // Initialize TECH_TRIGGER_GROUP_MAP
    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.DEVICE, SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.DEVICE_UP_DOWN)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.DEVICE, SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.DEVICE_CPU_MEM)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.DEVICE, SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.DEVICE_CONFIG_CHANGE_AND_ACCESS)));

    // The interface rows are filed under DEVICE, so asking for DEVICE groups also returns both
    // interface groups.
    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.DEVICE, SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.INTERFACE_ERROR)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.DEVICE, SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.INTERFACE_BANDWIDTH)));

    // One flow info element covers five trigger groups, and all five map back to that same id.
    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.FLOW, SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.NETFLOW, TriggerGroup.NETFLOW_AVC, TriggerGroup.NETFLOW_PERFMON,
            TriggerGroup.NETFLOW_PFR, TriggerGroup.NETFLOW_NSEL)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.QOS, SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.QOS, TriggerGroup.QOS_DROPS, TriggerGroup.NBAR, TriggerGroup.QOS_CUSTOM)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.IPSLA, SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.IPSLA, TriggerGroup.IPSLA_VIDEO, TriggerGroup.IPSLA_VOICE)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.ROUTING, SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.ROUTING)));

    TECH_TRIGGER_GROUP_MAP.put(
        new ImmutablePair<>(AlertTechnology.LAN, SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId()),
        new HashSet<>(Arrays.asList(TriggerGroup.SPANNING_TREE)));

    // Initialize TRIGGERGROUP_TO_INFOELEMENTID from TECH_TRIGGER_GROUP_MAP
    for (Map.Entry<Pair<AlertTechnology, InfoElementId>, Set<TriggerGroup>> entry : TECH_TRIGGER_GROUP_MAP.entrySet()) {
      // Every group in a row gets the row's info element id, the second half of the key pair.
      for (TriggerGroup group : entry.getValue()) {
        TRIGGERGROUP_TO_INFOELEMENTID.put(group, entry.getKey().getSecond());
      }
    }
  }

  /**
   * Maps each trigger name to an internal id numbered from 1 in the order names are first met in
   * Triggers.values().
   */
  private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
  /**
   * Maps a view name to a group info element id. The key depends only on the id, so groups sharing
   * an id, such as the five flow groups, collapse into one entry.
   */
  private final Map<String, InfoElementId> triggerGroupMapping = new HashMap<>();
  /**
   * Kept separate from the group manager, so name lookups and group lookups each hold their own
   * mapper under the same alert info element id.
   */
  private final FlexFlowOptionsManager flexFlowOptionsManagerName = new FlexFlowOptionsManager();
  private final FlexFlowOptionsManager flexFlowOptionsManagerGroup = new FlexFlowOptionsManager();
  /**
   * Holds triggers outside the EXTERNAL and INTERNAL groups, in Triggers.values() order, including
   * triggers that repeat a name.
   */
  private final List<TriggerDescriptor> reportedTriggers = new ArrayList<>();

  public AlertsDashboardNameMappings() {
    // get all relevant triggers from the triggers enum
    for (TriggerDescriptor trigger : Triggers.values()) {
      // EXTERNAL and INTERNAL triggers are left out of both the reported list and the name
      // numbering.
      if (trigger.getGroup() != TriggerGroup.EXTERNAL && trigger.getGroup() != TriggerGroup.INTERNAL) {
        reportedTriggers.add(trigger);

        String triggerName = trigger.getName();
        InfoElementId triggerNameInfoElementId = triggerNameMapping.get(triggerName);

        // A repeated name keeps its first id. Otherwise the next id is size + 1, taken before the
        // put: the first name gets 1 and the third distinct name gets 3, so ids stay dense.
        if (triggerNameInfoElementId == null) {
          triggerNameInfoElementId = InternalInfoElementId.create(triggerNameMapping.size() + 1);
          triggerNameMapping.put(triggerName, triggerNameInfoElementId);
        }
      }
    }

    // map the trigger group names to their info elements
    for (Map.Entry<TriggerGroup, InfoElementId> entry : TRIGGERGROUP_TO_INFOELEMENTID.entrySet()) {
      // A group whose id FlexUtils cannot read is skipped and never reaches the template
      // configuration lookup.
      InfoElement<?> readInfoElement = FlexUtils.readInfoElement(entry.getValue());
      if (readInfoElement != null) {
        triggerGroupMapping.put(flexConfig.getFlexFlowTemplateField(entry.getValue()).getViewName(), entry.getValue());
      }
    }

    // map the info elements to the trigger names
    Map<String, String> mappingMap = new HashMap<>();
    // Reverses the name table into id-value text to trigger name. Ids are unique, so each name
    // survives as exactly one entry.
    for (Map.Entry<String, InfoElementId> mappingIdEntry : triggerNameMapping.entrySet()) {
      mappingMap.put(String.valueOf(mappingIdEntry.getValue().getValue()), mappingIdEntry.getKey());
    }
    // Raw-typed mapper built from the name table and registered under the ALL technology display
    // name.
    FlexFlowOptionsMapper mapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_ALERT.getId(), mappingMap);
    flexFlowOptionsManagerName.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_ALERT.getId(), mapper);

    // map the info elements to their respective trigger groups
    mappingMap = new HashMap<>();
    // Same reversal for groups: id-value text to group view name.
    for (Map.Entry<String, InfoElementId> mappingIdEntry : triggerGroupMapping.entrySet()) {
      mappingMap.put(String.valueOf(mappingIdEntry.getValue().getValue()), mappingIdEntry.getKey());
    }
    mapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_ALERT.getId(), mappingMap);
    flexFlowOptionsManagerGroup.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_ALERT.getId(), mapper);
  }

  /**
   * Each call returns a new read-only copy of the list.
   */
  public List<TriggerDescriptor> getReportedTriggers() {
    return Collections.unmodifiableList(new ArrayList<>(reportedTriggers));
  }

  /**
   * The LinkedHashMap copy keeps the HashMap's iteration order at copy time, not id order.
   */
  public Map<String, InfoElementId> getTriggerNameMapping() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(triggerNameMapping));
  }

  public Map<String, InfoElementId> getTriggerGroupMapping() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(triggerGroupMapping));
  }

  /**
   * Returns the live manager, not a copy; the same holds for the group manager below.
   */
  public FlexFlowOptionsManager getFlexFlowOptionsManagerName() {
    return flexFlowOptionsManagerName;
  }

  public FlexFlowOptionsManager getFlexFlowOptionsManagerGroup() {
    return flexFlowOptionsManagerGroup;
  }

  /**
   * Gathers the triggers of every group under the technology and looks each name up in the
   * caller's map; names absent there map to null. A technology with no groups returns an empty
   * map. Unlike the constructor this does not skip EXTERNAL or INTERNAL triggers, but no
   * technology lists those groups.
   */
  public static Map<String, InfoElementId> getTriggerNameMapping(AlertTechnology alertTechnology, Map<String, InfoElementId> triggerMappings) {
    Set<TriggerGroup> groups = getTriggerGroupFromAlertTechnology(alertTechnology);
    Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
    if (groups == null || groups.size() == 0) {
      return triggerNameMapping;
    }

    for (TriggerDescriptor trigger : Triggers.values()) {
      if (groups.contains(trigger.getGroup())) {
        String triggerName = trigger.getName();
        triggerNameMapping.put(triggerName, triggerMappings.get(triggerName));
      }
    }
    return triggerNameMapping;
  }

  /**
   * Unions the groups of every row whose technology matches. GROUP, null or any technology without
   * rows yields an empty set rather than null.
   */
  public static Set<TriggerGroup> getTriggerGroupFromAlertTechnology(AlertTechnology alertTechnology) {
    Set<TriggerGroup> groups = new HashSet<>();
    for (Pair<AlertTechnology, InfoElementId> pairKey : TECH_TRIGGER_GROUP_MAP.keySet()) {
      if (pairKey.getFirst() == alertTechnology) {
        groups.addAll(TECH_TRIGGER_GROUP_MAP.get(pairKey));
      }
    }
    return groups;
  }

  public static Map<Pair<AlertTechnology, InfoElementId>, Set<TriggerGroup>> getTechTriggerGroupMap() {
    return CollectionUtils.toImmutableMap(TECH_TRIGGER_GROUP_MAP);
  }

  public static Map<TriggerGroup, InfoElementId> getTriggerGroupInfoElementIdMap() {
    return CollectionUtils.toImmutableMap(TRIGGERGROUP_TO_INFOELEMENTID);
  }

  /**
   * Labels each group with the alert-type name of its row's info element, so NETFLOW_AVC gets
   * "Flow" and INTERFACE_ERROR gets "Interface Up/Down".
   */
  public static Map<TriggerGroup, String> getAlertTypeNameMap() {
    Map<TriggerGroup, String> groupNameMap = new HashMap<>();
    for (Map.Entry<Pair<AlertTechnology, InfoElementId>, Set<TriggerGroup>> entry : getTechTriggerGroupMap().entrySet()) {
      for (TriggerGroup group : entry.getValue()) {
        groupNameMap.put(group, getAlertTypeFormId(entry.getKey().getSecond()));
      }
    }
    return groupNameMap;
  }

  /**
   * Compares the id by equals against each known info element in turn; an id matching none of them
   * returns an empty string.
   */
  private static String getAlertTypeFormId(InfoElementId id) {
    if (id.equals(SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId()))
      return "Device Up/Down";
    else if (id.equals(SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId()))
      return "Device CPU/Memory";
    else if (id.equals(SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId()))
      return "Device Config Change and Access";
    else if (id.equals(SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId()))
      return "Interface Up/Down";
    else if (id.equals(SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId()))
      return "Interface Rate";
    else if (id.equals(SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId()))
      return "Flow";
    else if (id.equals(SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId()))
      return "QoS";
    else if (id.equals(SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId()))
      return "IP SLA";
    else if (id.equals(SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId()))
      return "Routing";
    else if (id.equals(SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId()))
      return "LAN";
    else
      return "";
  }
}
