package com.melritix.lanet.commons.core.deviceconfig.model.validate;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Rule catalogue and rule-error type shared by the entity, change and config validator roles this
 * class implements.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

    /**
     * Builds "<field> must be between <low> and <high>." from a range whose bounds hold Long
     * values; any other bound type fails the cast. Each bound is multiplied by scaleFactor before
     * formatting, so a range stored in one unit can be shown in another. For example, bounds 8 and
     * 80,000,000 with scaleFactor 1000 print as "8,000" and "80,000,000,000", and a bound of 1
     * with scaleFactor 0.001 prints as "0.001".
     */
    private static String makeErrorMessage(String fieldName, RangeValidator<Long> range, double scaleFactor) {
        // A new formatter is made on each call because NumberFormat instances are not thread-safe.
        // It uses the default locale, so grouping and decimal separators follow it.
        NumberFormat format = NumberFormat.getInstance();
        // Whole results print without a decimal part, and fractions are rounded to at most three
        // digits.
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(3);

        return String.format("%s must be between %s and %s.",
                fieldName,
                format.format(((Long) range.getLowerBound().getValue()).longValue() * scaleFactor),
                format.format(((Long) range.getUpperBound().getValue()).longValue() * scaleFactor));
    }

    /**
     * Maps each service port type to the interface names it applies to. Only FRAME_RELAY asks the
     * model for its list, by map class name. The other handled types wrap their single interface
     * name in an immutable one-element list.
     */
    private static List<String> getInterfaceNamesForServicePort(ConfigModel model, ServicePort sp) {
        // A new ServicePort type must get a case here, or it reaches the exception below. A null
        // type throws NullPointerException from the switch itself.
        switch (sp.getType()) {
            case INTERFACE:
                return Collections.singletonList(((InterfaceServicePort) sp).getName());
            case FRAME_RELAY:
                return model.getInterfaceNamesForFrameRelayMapClass(((FrameRelayServicePort) sp).getMapClassName());
            case DMVPN:
                return Collections.singletonList(((DmvpnServicePort) sp).getInterfaceName());
            case VLAN_RANGE:
                return Collections.singletonList(((PerPortVlanRangeServicePort) sp).getInterfaceName());
        }

        // Shouldn't get here.
        throw new RuntimeException("unhandled service port type: " + sp.getType());
    }

    /**
     * A service policy covers exactly the interfaces of its service port.
     */
    private static List<String> getInterfaceNamesForServicePolicy(ConfigModel model, ServicePolicy<?> sp) {
        return getInterfaceNamesForServicePort(model, sp.getServicePort());
    }

    /**
     * Each constant carries the user-facing text shown when the rule is broken. Numbers and limits
     * inside the texts are fixed wording and are not checked by this enum.
     */
    public enum Rule {
        REQUIRE_DEFAULT_CLASS("The default class is required."),
        REQUIRE_DEFAULT_CLASS_MAPPING("The default class must belong to each policy."),
        REQUIRE_DEFAULT_CLASS_MAPPING_LAST("The default class must be last."),
        PROHIBIT_EDITING_DEFAULT_CLASS("The default class can't be edited."),
        PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS("The default class does not permit match statements."),
        PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match protocol not permitted when NBAR is unavailable."),
        PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match RTP protocol not permitted when NBAR is unavailable."),
        PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE("Match HTTP protocol not permitted when NBAR is unavailable."),
        LIMIT_ONE_NESTING_PER_MAPPING("A policy is already nested under the given class."),
        LIMIT_NESTING_TO_THREE_LEVELS("Nested policies cannot exceed three levels."),
        REQUIRE_VALID_NBAR_PROTOCOL_NAME("The NBAR protocol name is invalid."),
        REQUIRE_VALID_NBAR_PROTOCOL_ENTRY("The NBAR protocol entry is invalid."),
        REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS("The NBAR protocol remapped ports are invalid."),
        REQUIRE_ONE_ENTRY_FOR_USER_DEFINED_NBAR_PROTOCOL("User-defined NBAR protocols must have exactly one TCP or a UDP entry."),
        REQUIRE_VALID_IPSLA_SCHEDULE("The IP SLA scheduling setting are invalid."),
        REQUIRE_VALID_IPSLA_GROUP_SCHEDULE("The IP SLA group schedule settings are invalid."),
        REQUIRE_VALID_IPSLA("The IP SLA settings are invalid."),
        REQUIRE_VALID_IPSLA_DHCP("DHCP settings are invalid."),
        REQUIRE_VALID_IPSLA_DNS("DNS settings are invalid."),
        REQUIRE_VALID_IPSLA_FTP("FTP settings are invalid."),
        REQUIRE_VALID_IPSLA_HTTP("HTTP settings are invalid."),
        REQUIRE_VALID_IPSLA_JITTER("Jitter settings are invalid."),
        REQUIRE_VALID_IPSLA_VIDEO("Video settings are invalid."),
        REQUIRE_VALID_IPSLA_ICMP_ECHO("ICMP Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_UDP_ECHO("UDP Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_PATH_ECHO("Path Echo settings are invalid."),
        REQUIRE_VALID_IPSLA_PATH_JITTER("Path Jitter settings are invalid."),
        REQUIRE_ENTRY_FOR_REMAPPED_PORTS_FOR_USER_DEFINED_NBAR_PROTOCOL("Cannot remap ports for unsupported IP protocol, in user-defined NBAR protocol."),
        REQUIRE_VALID_ACL_ID("The ACL ID is invalid."),
        REQUIRE_VALID_ACL_REMARK("The ACL remark is invalid."),
        REQUIRE_VALID_ACL_RULE("The ACL rule is invalid."),
        REQUIRE_VALID_INTERFACE_NAME("The interface name is invalid."),
        REQUIRE_VALID_FRAME_RELAY("The frame relay is invalid."),
        REQUIRE_VALID_PPP_MULTILINK("The link fragmentation settings are invalid."),
        REQUIRE_VALID_POLICY_NAME("The policy name is invalid."),
        REQUIRE_VALID_POLICY_DESCRIPTION("The policy description is invalid."),
        REQUIRE_VALID_CLASS_NAME("The class name is invalid."),
        REQUIRE_VALID_CLASS_DESCRIPTION("The class description is invalid."),
        REQUIRE_VALID_CLASS_MATCH_OPERATOR("The match operator is invalid."),
        REQUIRE_VALID_QUEUEING("The queueing settings are invalid."),
        REQUIRE_VALID_POLICING("The policing settings are invalid."),
        REQUIRE_VALID_SHAPING("The shaping settings are invalid."),
        REQUIRE_VALID_MATCH_STATEMENT("The match statement settings are invalid."),
        REQUIRE_VALID_RANDOM_DETECT("The WRED settings are invalid."),
        PROHIBIT_DUPLICATE_ACL_RULE("The ACL rule is the same as another rule."),
        PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS("Cannot mark on multiple DSCP and/or IP Precedence values simultaneously."),
        PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY("Shaping is not allowed on inbound service policies."),
        PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY("Queueing is not allowed on inbound service policies."),
        RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS("Fair queueing is only allowed for the default class."),
        PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER("Shaping and priority queueing cannot be used together."),
        REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING("Queueing is not allowed on a nested policy without shaping in an ancestor policy."),
        PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY("Queueing is not allowed on a subinterface service policy."),
        PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY("Queueing is not allowed on a tunnel interface service policy."),
        PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY("Queueing is not allowed on a loopback interface service policy."),
        PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY("Shaping is not allowed on policies nested below a service policy."),
        PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY("COS match statements are not allowed on, or nested below, service policies on an interface "
                + "which is not a subinterface."),
        REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT("All class-based queueing rate units must be of the same type."),
        ENFORCE_MAX_PERCENT_BANDWIDTH("The maximum percent bandwidth was exceeded."),
        ENFORCE_MAX_SHAPED_BANDWIDTH("The sum of the queueing rates for classes in a policy nested below a service policy with shaping must not exceed the shaped "
                + "bandwidth setting for all interfaces the service policy is applied to."),
        PROHIBIT_ADDING_UNKNOWN_ELEMENTS("Unknown elements cannot be added."),
        PROHIBIT_REMOVING_UNKNOWN_ELEMENTS("Unknown elements cannot be removed."),
        PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER("Drop and feature actions cannot be used together."),
        PROHIBIT_DROP_ON_DEFAULT_CLASS("Drop cannot be applied to a default class."),
        PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP("A class with a drop action cannot have a child policy."),
        PROHIBIT_RANDOM_DETECT_WITH_WFQ_QUEUE_LIMIT("WRED and weighted fair queueing queue-limit cannot be used together."),
        REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT("WRED requires class based or fair queuing on default class."),
        REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT("WRED requires class based queueing."),
        REQUIRE_CLASS_FOR_CLASS_MATCH("Class match statement requires an existing class with the same name."),
        PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL("NBAR protocol match statement requires a defined protocol with the same name."),
        PROHIBIT_CIRCULAR_CLASS_MATCH("Class match statement cannot refer to its own class."),
        PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE("Input interface match statement requires an existing interface with the same name."),
        PROHIBIT_PRECLASSIFY_ON_NON_TUNNEL_AND_VIRTUAL_TEMPLATE_INTERFACE("Pre-classify can only be set on tunnel and virtual-template interfaces."),
        PROHIBIT_PPP_MULTILINK_ON_NON_MULTILINK_INTERFACE("PPP-multilink can only be set on multilink interfaces."),
        PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER("A service policy on an interface "
                + "and a service policy on a map class on the same interface cannot exist together for the same interface direction."),
        PROHIBIT_INTERFACE_SERVICE_POLICY_AND_DMVPN_SERVICE_POLICY_TOGETHER("A service policy on an interface "
                + "and a service policy on a DMVPN group on the same interface cannot exist together for the same interface direction."),
        REQUIRE_VALID_ROUTE_MAP_ENTRY_NAME("The route map entry name is invalid."),
        REQUIRE_VALID_ROUTE_MAP_ENTRY_SEQUENCE("The route map entry sequence number is invalid."),
        REQUIRE_VALID_ROUTE_MAP_MATCH_LENGTH("The match length values are invalid."),
        REQUIRE_VALID_NUM_TOP_TALKERS("The number of flow-top-talkers is invalid."),
        REQUIRE_VALID_FLOW_TOP_TALKERS_MATCH_STATEMENT("The match is invalid."),
        PROHIBIT_MULTIPLE_INSTANCES_FLOW_TOP_TALKERS("An instance of the 'ip flow-top-talkers'"
                + "feature already exists; multiple instances of this feature cannot exist together on the"
                + "same device."),
        REQUIRE_VALID_FLOW_TOP_TALKERS("No instance of flow-top-talkers."),
        REQUIRE_FLOW_TOP_TALKERS_FOR_MATCH("FlowTopTalkers match statements still remain."),
        REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF("When using HQF, queueing in a nested class requires queueing or shaping in the parent class."),
        REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF("When using HQF, shaping in a nested class requires queueing or shaping in the parent class."),
        PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF("When using HQF, percent or kbps rate queueing prohibited "
                + "when nested under percent remaining queueing."),
        PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF("When using HQF, queueing is prohibited when nested under priority queueing."),
        REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF("When using HQF, all queues must be supplied with sufficient bandwidth for their allocation, including "
                + "the bandwidth allocated to nested policies."),
        REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF("When using HQF, all queues specified using percent rate must convert to a valid Kbps rate value when the "
                + "available bandwidth rate is applied to the percentage."),
        PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY("Compression is not allowed on inbound service policies."),
        ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH("When using HQF, the sum of all non-default class bandwidth cannot exceed 99%."),
        ENFORCE_NO_DUPLICATE_QUEUING_TYPES("At most, only one queuing of each type can be added to a policy."),
        CANNOT_CREATE_NOR_MODIFY_QUEUING_CLASS_MAP("A queuing class map cannot be created nor modified; only system-defined queuing class maps can be used."),
        DISCARD_CLASS_CAN_ONLY_BE_SET_ON_INGRESS_POLICIES("Discard class can only be set on ingress policies."),
        PIR_MUST_BE_GREATER_THAN_OR_EQUAL_TO_CIR("Peak information rate (PIR) must be greater than or equal to committed information rate (CIR)."),
        CIR_MUST_BE_WITHIN_RANGE("Committed information rate (CIR) must be between 8,000 bps and 80 gbps."),
        COMMITTED_BURST_AND_EXCESS_BURST_MUST_BE_OF_SAME_TYPE("Committed burst (BC) and excess burst (BE) must both be of the same type."),
        CANNOT_MODIFY_NOR_DELETE_DEFAULT_IN_OUT_QUEUING_POLICY_MAP("\"default-in-policy\" and \"default-out-policy\" cannot be modified nor deleted."),
        CANNOT_ADD_QUEUING_POLICIES_TO_IOS_DEVICES("Can only add queuing policies to NX-OS devices, not IOS devices."),
        CANNOT_ADD_CHILD_POLICY_TO_PARENT_POLICY_OF_DIFFERENT_TYPE("Can only add child policy to parent policy of same type."),
        CANNOT_CONFIGURE_BANDWIDTH_OR_SHAPING_IF_PRIORITY_IS_CONFIGURED("Cannot configure bandwidth or shaping in the same policy map if priority is configured."),
        PERCENT_VALUE_MUST_BE_BETWEEN_1_AND_100("Percent value must be between 1 and 100, inclusive."),
        BANDWIDTH_MUST_BE_BETWEEN_1BPS_AND_10GBPS("Bandwidth rate must be between 1 bps and 10 gbps, inclusive."),
        QUEUE_LIMIT_VALUE_MUST_BE_VALID("Size or duration for queue limit must be between 1 and 52,428,800, inclusive."),
        PRIORITY_LEVEL_MUST_BE_1_OR_2("Priority level must be 1 or 2."),
        SHAPING_MUST_BE_BETWEEN_8000_BPS_AND_1_GBPS("Shaping must be betwen 8,000 bps and 10 gbps, inclusive."),
        BANDWIDTH_OR_SHAPE_COMMAND_IS_REQUIRED_TO_CONFIGURE_DBL("Bandwidth or shape command is required to configure DBL."),
        TIME_RANGE_NAME_MUST_BE_VALID("A time-range name must start with an alphabetic character and must not contain any quotes or spaces"),
        REQUIRE_SAME_USER_DEFINED_OFFSET("All user-defined offset values for overhead accounting must be the same");

        private String errorMessage;

        /**
         * Every constant must supply a message. A null one makes enum initialization fail, so no
         * constant of this type can be used.
         */
        Rule(String errorMessage) {
            if (errorMessage == null) {
                throw new IllegalArgumentException("errorMessage is null");
            }
            this.errorMessage = errorMessage;
        }

        /**
         * The name() fallback is only reached if errorMessage is null. The constructor rejects
         * null, so the constant's own message is returned.
         */
        public String getErrorMessage() {
            return (errorMessage != null) ? errorMessage : name();
        }
    }

    /*
     * RuleError
     */
    private static final class RuleError implements ValidationError {

        /**
         * Immutable after construction. source and rule are required, and errorMessage is an
         * optional detail that may be null.
         */
        private final EntityRef source;
        private final Rule rule;
        private final String errorMessage;

        /**
         * Null source or rule is rejected here so later code can rely on both. A null errorMessage
         * means the rule's message alone is reported.
         */
        public RuleError(EntityRef source, Rule rule, String errorMessage) {
            if (source == null) {
                throw new IllegalArgumentException("source is null");
            }
            if (rule == null) {
                throw new IllegalArgumentException("rule is null");
            }
            this.source = source;
            this.rule = rule;
            this.errorMessage = errorMessage;
        }

        @Override
        public EntityRef getSource() {
            return source;
        }

        @Override
        public String getErrorMessage() {
            // The detail follows the rule text after two spaces. For example, rule text "The ACL
            // ID is invalid." with detail "Must be 1-99." gives "The ACL ID is invalid.  Must be
            // 1-99.". With no detail, the rule text is returned unchanged.
            return rule.getErrorMessage() + ((errorMessage == null) ? "" : ("  " + errorMessage));
        }

        @Override public String toString() {
            return "RuleError[source=" + source + ",rule=" + rule + ",errorMessage=" + errorMessage + "]";
        }

        /**
         * Value equality over all three fields, so the same rule reported twice for the same
         * source and detail counts as one error in sets or when compared.
         */
        @Override public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RuleError)) {
                return false;
            }
            RuleError other = (RuleError) o;
            // Objects.equals treats two null details as equal. Only errorMessage can be null here,
            // because the constructor rejects null source and rule.
            return Objects.equals(source, other.source) &&
                    Objects.equals(rule, other.rule) &&
                    Objects.equals(errorMessage, other.errorMessage);
        }

        @Override public int hashCode() {
            // Hashes the same three fields equals compares, so equal errors always hash alike. A
            // null detail contributes 0.
            return Objects.hashCode(source) ^ Objects.hashCode(rule) ^ Objects.hashCode(errorMessage);
        }
    }

    /*
     * RuleBasedChangeValidator
     */

    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {

        /**
         * Passes a new StructuralChangeValidator and the flag true to the base constructor. The
         * class is non-static, so every instance is bound to an enclosing RuleBasedValidator.
         */
        public RuleBasedChangeValidator() {
            super(new StructuralChangeValidator(), true);
        }
    }
}
