/*
 * Builds the IPFIX Template definitions that describe alert records. Each static factory makes a
 * new Template.Builder for FlowVersion.IPFIX with the caller's ID, adds SnmpInfoElements fields
 * one at a time, and returns builder.build(). The class holds no state, so calls can come in any
 * order and each call returns its own template. Most factories first pass the ID through
 * validateTemplateId, which accepts only 256 to 65535. Several factories pick one field from a
 * direction, protocol or type argument. The order of the addField calls is the order of fields in
 * the template, and so the layout of any record read against it.
 */
package com.melritix.lanet.commons.core.tech.alert.store;

import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

/**
 * Holds only static factories and one private check, so there is nothing to construct or configure
 * before calling them.
 */
public class AlertTemplateUtil {

  public static Template createDeviceDownTemplate(int templateId) {
    // The range check runs before any builder is made, so a bad ID such as 100 throws
    // IllegalArgumentException and no template is produced.
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // The template has this one placeholder element and no measured value; its size argument is 1,
    // where most numeric fields here use 4.
    builder.addField(SnmpInfoElements.ALERT_DEVICE_DOWN_PLACEHOLDER.getId(), 1);
    return builder.build();
  }

  public static Template createDeviceHighCpuTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // Same single-field shape as the device-down template, with 4 as the size of the CPU element.
    builder.addField(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId(), 4);
    return builder.build();
  }

  public static Template createDeviceHighMemoryTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // Single 4-size memory element, built the same way as the CPU template above.
    builder.addField(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId(), 4);
    return builder.build();
  }

  /**
   * INTERFACE_INDEX is added first here and in every other interface and QoS template in this
   * class, so records from these templates share their first field.
   */
  public static Template createInterfaceDownTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);
    return builder.build();

  }

  /**
   * Builds empty {@link Template} with {@link TemplateField} for QoS drops on Interface.
   *
   * @param templateId id of {@link Template}
   * @param direction  of {@link TemplateField} to use
   * @return empty {@link Template}
   */
  public static Template createQosInterfaceDropsRateTemplate(int templateId, InterfaceDirection direction) {
    // Builds three fields: the interface index, the drop rate, then one discards counter chosen by
    // direction.
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

    //interfaceIndex
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);

      //drop rate
      builder.addField(SnmpInfoElements.ALERT_QOS_INTERFACE_DROP_RATE.getId(), 4);

      // Only INPUT selects the inbound counter; OUTPUT and a null direction both take the else
      // branch. Example: OUTPUT gives INTERFACE_INDEX, ALERT_QOS_INTERFACE_DROP_RATE,
      // IF_OUT_DISCARDS, each with size 4.
      if (direction == InterfaceDirection.INPUT) {
          builder.addField(SnmpInfoElements.IF_IN_DISCARDS.getId(), 4);
      } else {
          builder.addField(SnmpInfoElements.IF_OUT_DISCARDS.getId(), 4);
      }

    return builder.build();
  }



    /**
     * Builds empty {@link Template} with {@link TemplateField} for QoS drops on Class Map.
     *
     * @param templateId id of {@link Template}
     * @return empty {@link Template}
     */
    public static Template createQosClassDropsRateTemplate(int templateId) {
    // Builds eleven fields: the interface index, a 1-size policy direction, eight 4-size policy
    // and class indexes, then the drop bit rate last. The first ten fields appear in the same
    // order in the next two templates.
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

    //interfaceIndex
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);

    //policyDirection
    builder.addField(SnmpInfoElements.POLICY_DIRECTION.getId(), 1);

    //rootPolicyIndex
    builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), 4);

    //rootPolicyConfigIndex
    builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), 4);

    // parentPolicyConfigIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), 4);

    //  parentPolicyObjectsIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), 4);

    //  parentPolicyParentObjectsIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), 4);

    // parentPolicyParentConfigIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), 4);

    //classConfigIndex
    builder.addField(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), 4);

    //classObjectsIndex
    builder.addField(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), 4);

    //cbQosCMDropBitRate
    builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), 4);

    return builder.build();
  }

    /**
     * Builds empty {@link Template} with {@link TemplateField} for QoS drops in Default Class.
     *
     * @param templateId id of {@link Template}
     * @return empty {@link Template}
     */
    public static Template createQosClassDefaultDropsRateTemplate(int templateId) {
    // The field list matches createQosClassDropsRateTemplate element for element, so the two
    // templates differ only by the ID the caller passes.
    validateTemplateId(templateId);

    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

    //interfaceIndex
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);

    //policyDirection
    builder.addField(SnmpInfoElements.POLICY_DIRECTION.getId(), 1);

    //rootPolicyIndex
    builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), 4);

    //rootPolicyConfigIndex
    builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), 4);

    // parentPolicyConfigIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), 4);

    //  parentPolicyObjectsIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), 4);

    //  parentPolicyParentObjectsIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), 4);

    // parentPolicyParentConfigIndex
    builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), 4);

    //classConfigIndex
    builder.addField(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), 4);

    //classObjectsIndex
    builder.addField(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), 4);

    //cbQosCMDropBitRate
    builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), 4);

    return builder.build();
  }

    /**
     * Builds empty {@link Template} with {@link TemplateField} include context values for alerts depending on the type.
     *
     * @param templateId id of {@link Template}
     * @param type       type of alert
     * @return empty {@link Template}
     */
    public static Template createQosClassContextTemplate(int templateId, String type) {
        // The ten leading fields are always added; the switch below then appends two more for a
        // recognized type.
        validateTemplateId(templateId);
        final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

        //interfaceIndex
        builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);

        //policyDirection
        builder.addField(SnmpInfoElements.POLICY_DIRECTION.getId(), 1);

        //rootPolicyIndex
        builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), 4);

        //rootPolicyConfigIndex
        builder.addField(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), 4);

        // parentPolicyConfigIndex
        builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), 4);

        //  parentPolicyObjectsIndex
        builder.addField(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), 4);

        //  parentPolicyParentObjectsIndex
        builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), 4);

        // parentPolicyParentConfigIndex
        builder.addField(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), 4);

        //classConfigIndex
        builder.addField(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), 4);

        //classObjectsIndex
        builder.addField(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), 4);

        // The String switch matches exactly and is case-sensitive, so "pre" or any unlisted value
        // adds nothing and leaves ten fields. A null type throws NullPointerException here, after
        // the builder has been made.
        switch (type) {
            case "PRE":
                builder.addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId(), 4);
                builder.addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE.getId(), 4);
                break;
            case "POST":
                builder.addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE.getId(), 4);
                builder.addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE.getId(), 4);
                break;
            case "DROP":
                builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE.getId(), 4);
                builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), 4);
                break;
            // The 64 variants swap only the byte counter for its 8-size element; the bit rate
            // stays the same 4-size element. Example: "DROP64" yields the ten context fields,
            // CB_QOS_CM_DROP_BYTE64 at 8, then CB_QOS_CM_DROP_BIT_RATE at 4, twelve fields in all.
            case "PRE64":
                builder.addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(), 8);
                builder.addField(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BIT_RATE.getId(), 4);
                break;
            case "POST64":
                builder.addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(), 8);
                builder.addField(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BIT_RATE.getId(), 4);
                break;
            case "DROP64":
                builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId(), 8);
                builder.addField(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), 4);
                break;
        }
        // The result has twelve fields when type matched a case and ten when it did not.
        return builder.build();
    }

  public static Template createNbarTemplate(int templateId, InterfaceDirection direction) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);
    // Unlike the QoS interface template, the direction also appears in the layout as its own
    // field, besides picking the counter below.
    builder.addField(SnmpInfoElements.ALERT_INTERFACE_DIRECTION.getId(), 4);
    builder.addField(SnmpInfoElements.APPLICATION_ID.getId(), 4);
    builder.addField(SnmpInfoElements.ALERT_RATE.getId(), 4);
    // Any value other than INPUT, null included, takes the outbound 8-size byte counter.
    if (direction == InterfaceDirection.INPUT) {
      builder.addField(SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES.getId(), 8);
    } else {
      builder.addField(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId(), 8);
    }
    return builder.build();
  }

  /**
   * Example: templateId 300 with INPUT yields INTERFACE_INDEX (4), ALERT_RATE (4), IF_HC_IN_OCTETS
   * (8); any other direction swaps the last field for IF_HC_OUT_OCTETS.
   */
  public static Template createInterfaceTemplate(int templateId, InterfaceDirection direction) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.ALERT_RATE.getId(), 4);
    if (direction == InterfaceDirection.INPUT) {
      builder.addField(SnmpInfoElements.IF_HC_IN_OCTETS.getId(), 8);
    } else {
      builder.addField(SnmpInfoElements.IF_HC_OUT_OCTETS.getId(), 8);
    }
    return builder.build();
  }

  /**
   * @param templateId id of {@link Template}
   * @param direction  of {@link TemplateField} to use
   * @return {@link Template}
   */
  public static Template createInterfaceErrorTemplate(int templateId, InterfaceDirection direction) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.INTERFACE_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.ALERT_RATE.getId(), 4);
    // An 8-size polling-duration field sits between the rate and the error counter, a slot the
    // octet template above does not have.
    builder.addField(SnmpInfoElements.INTERFACE_POLLING_DURATION.getId(), 8);
    // The error counters use size 4, where the octet counters in the previous template use 8;
    // non-INPUT directions get IF_OUT_ERRORS.
    if (direction == InterfaceDirection.INPUT) {
      builder.addField(SnmpInfoElements.IF_IN_ERRORS.getId(), 4);
    } else {
      builder.addField(SnmpInfoElements.IF_OUT_ERRORS.getId(), 4);
    }
    return builder.build();
  }

  /**
   * Every Ipsla factory here starts with RTT_MON_CTRL_ADMIN_INDEX and RTT_MON_CTRL_ADMIN_TYPE and
   * includes RTT_MON_ECHO_ADMIN_TARGET_ADDRESS. In this one the metric comes third and the address
   * comes last.
   */
  public static Template createIpslaVoiceLowMosTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS.getId(), 4);
    // The address element takes null as its size argument, as do the other address, identifier and
    // text elements in this class, where numeric fields take 4 or 8.
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  public static Template createIpslaHighRttTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    // Same layout as the low-MOS template, with the RTT completion time in the metric slot.
    builder.addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  /**
   * The target address comes third here, before the chosen loss counter, which reverses the order
   * used in the single-metric Ipsla templates.
   */
  public static Template createIpslaVoiceJitterPacketLossRateTemplate(int templateId, TemporaryEnums.Direction alertDirection) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    // Only SD picks the SD counter; any other Direction value, and null, picks the DS counter.
    if (alertDirection == TemporaryEnums.Direction.SD) {
      builder.addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD.getId(), 4);
    } else {
      builder.addField(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS.getId(), 4);
    }
    return builder.build();
  }

  public static Template createIpslaErrorRateTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    // The error description is a null-sized field placed before the 4-size sense value, so this
    // record mixes sized and unsized fields.
    builder.addField(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION.getId(), null);
    builder.addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  /**
   * The field list is the same as createIpslaErrorRateTemplate's, in the same order, so only the
   * caller's ID tells the two apart.
   */
  public static Template createIpslaVoiceErrorRateTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.ALERT_IPSLA_ERROR_DESCRIPTION.getId(), null);
    builder.addField(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  public static Template createIpslaVoHighOneWayAvgLatencyTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    // The latency value sits between the admin type and the target address, as in the other
    // single-metric Ipsla templates.
    builder.addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  public static Template createIpslaVoIaJitterTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    // Same four-field layout as the one-way latency template, with the jitter element in the
    // metric slot.
    builder.addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  public static Template createIpslaVoPacketLossSdRateTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), 4);
    // This is the only Ipsla factory that adds ALERT_DIRECTION, yet the loss element is fixed to
    // the SD form, because the method takes no direction argument.
    builder.addField(SnmpInfoElements.ALERT_DIRECTION.getId(), 4);
    builder.addField(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD.getId(), 4);
    builder.addField(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), null);
    return builder.build();
  }

  /**
   * Builds nine fields, opened by the alert's peer state. The peer address and EIGRP_UP_TIME take
   * null as size, and the other seven take 4.
   */
  public static Template createEigrpTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_EIGRP_PEER_STATE.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(), null);
    builder.addField(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_HOLD_TIME.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_UP_TIME.getId(), null);
    builder.addField(SnmpInfoElements.EIGRP_SMOOTH_ROUND_TRIP_TIME.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_RETRANSMISSION_TIME_OUT.getId(), 4);
    builder.addField(SnmpInfoElements.EIGRP_PACKETS_ENQUEUED.getId(), 4);
    return builder.build();
  }

  /**
   * The old neighbor state comes first and the current OSPF_NEIGHBOR_STATE last. The null-sized
   * neighbor address and router ID sit between them.
   */
  public static Template createOspfTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_OSPF_OLD_NEIGHBOR_STATE.getId(), 4);
    builder.addField(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(), null);
    builder.addField(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID.getId(), null);
    builder.addField(SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId(), 4);
    return builder.build();
  }

  /**
   * Builds ten fields, seven of size 4 and three null-sized: the neighbor system ID, SNPA address
   * and IP address.
   */
  public static Template createIsisTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_ISIS_OLD_ADJACENCY_STATE.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_ADJ_STATE.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_ADJ_HOLD_TIMER.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID.getId(), null);
    builder.addField(SnmpInfoElements.ISIS_IS_ADJ_USAGE.getId(), 4);
    builder.addField(SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS.getId(), null);
    builder.addField(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(), null);
    builder.addField(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId(), 4);
    return builder.build();
  }

  /**
   * Two fields, a 4-size protocol type and a null-sized error message; the layout is the same
   * whatever protocol failed.
   */
  public static Template createAdjacencyPollingErrorTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE.getId(), 4);
    builder.addField(SnmpInfoElements.ALERT_ROUTING_ERROR_MESSAGE.getId(), null);
    return builder.build();
  }

  public static Template createAdjacencyDropTemplate(int templateId, TemporaryEnums.RoutingProtocolType protocol) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_PROTOCOL_TYPE.getId(), 4);
    // Each listed protocol appends its own neighbor address element. Any other constant reaches
    // default and leaves a one-field template, and a null protocol throws NullPointerException at
    // this switch.
    switch (protocol) {
      case EIGRP:
        builder.addField(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(), null);
        break;
      case OSPF:
        builder.addField(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(), null);
        break;
      case ISIS:
        builder.addField(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(), null);
        break;
      default:
        // Do nothing
    }
    return builder.build();
  }

  public static Template createStpTopologyChangeTemplate(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_ROUTING_CHANGE_DESCRIPTION.getId(), null);
    return builder.build();
  }

  /**
   * Builds six fields, all null-sized: the device address, then threshold parameters, type, value,
   * variable and ID, in that order.
   */
  public static Template createMsiIpv4Template(int templateId) {
    validateTemplateId(templateId);
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.ALERT_MSI_DEVICE_ADDRESS.getId(), null);
    builder.addField(SnmpInfoElements.ALERT_MSI_THRESHOLD_PARAMETERS.getId(), null);
    builder.addField(SnmpInfoElements.ALERT_MSI_THRESHOLD_TYPE.getId(), null);
    builder.addField(SnmpInfoElements.ALERT_MSI_THRESHOLD_VALUE.getId(), null);
    builder.addField(SnmpInfoElements.ALERT_MSI_THRESHOLD_VARIABLE.getId(), null);
    builder.addField(SnmpInfoElements.ALERT_MSI_THRESHOLD_ID.getId(), null);
    return builder.build();
  }

  public static Template createRunningConfigChangeTemplate(int templateId) {
    // Builds three 8-size DERIVED_ elements: running last changed, running last saved, and startup
    // last changed, in that order.
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE.getId(), 8);
    builder.addField(SnmpInfoElements.DERIVED_RUNNING_LAST_SAVED_DATE.getId(), 8);
    builder.addField(SnmpInfoElements.DERIVED_STARTUP_LAST_CHANGED_DATE.getId(), 8);
    return builder.build();
  }

  public static Template createConfigChangeTemplate(int templateId) {
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.LIVEACTION_USER_NAME.getId(), null);
    builder.addField(SnmpInfoElements.LIVEACTION_COMMAND_CON.getId(), null);
    return builder.build();
  }

  /**
   * Same two-field shape as createConfigChangeTemplate, but a device user-name element stands in
   * the first slot; the command element is shared.
   */
  public static Template createMonitorOnlyCommandsTemplate(int templateId) {
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);
    // fields
    builder.addField(SnmpInfoElements.LIVEACTION_DEVICE_USER_NAME.getId(), null);
    builder.addField(SnmpInfoElements.LIVEACTION_COMMAND_CON.getId(), null);
    return builder.build();
  }

  public static Template createAppliationOptionTemplate(int templateId) {
    // This is the only factory that passes a third true argument, both to the builder here and to
    // the APPLICATION_ID field below. APPLICATION_NAME is added without it, and both fields take
    // null as size.
    final Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId, true);
    builder.addField(SnmpInfoElements.APPLICATION_ID.getId(), null, true);
    builder.addField(SnmpInfoElements.APPLICATION_NAME.getId(), null);
    return builder.build();
  }

  /**
   * Validates a {@link Template} ID
   *
   * @param templateId the {@link Template} ID to validate
   */
  private static void validateTemplateId(int templateId) {
    // 0xFF is 255 and 0xFFFF is 65535, so only IDs 256 through 65535 pass, and IPFIX keeps 0 to
    // 255 out of template use. Example: 255, 0 and -1 all throw here, while 256 passes.
    if (templateId <= 0xFF) {
      throw new IllegalArgumentException("template ID (" + templateId + "): must be greater than 255.");
    }
    // 65535 itself passes this check; 65536 and anything larger throws.
    if (templateId > 0xFFFF) {
      throw new IllegalArgumentException("template ID (" + templateId + "): must be less than 65,535.");
    }
  }

}
