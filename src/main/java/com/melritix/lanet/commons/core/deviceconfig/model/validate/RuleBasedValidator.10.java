package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates config entities, changes and whole configs against a fixed set of rules. A check runs
 * only when its rule is in ruleSet, so an empty set accepts every match-statement change handled
 * here.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {
  private final Set<Rule> ruleSet;
  private final EntityValidator entityValidator = new GenericEntityValidator();

  /**
   * Per-operation change checks. Each method returns at the first rule that fails, so the order of
   * the checks decides which message is reported when several rules are broken.
   */
  private class RuleBasedChangeValidator extends AbstractContextChangeValidator {
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        AddMatchStatementOp change, Context context) {
      String className = change.getClassName();
      MatchStatement match = change.getMatchStatement();

      // The default class is recognised only by the exact name "class-default".
      if (ruleSet.contains(Rule.PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS) &&
          className.equals("class-default")) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statements to default class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add unknown match statements"));
      }
      // This rule delegates to the generic entity validator; the message assumes the only failure
      // is a wrong variable count.
      if (ruleSet.contains(Rule.REQUIRE_VALID_MATCH_STATEMENT) &&
          !entityValidator.getMatchStatementValidator().validate(match)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statement - number of variables are invalid"));
      }
      if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          !model.hasClass(((ClassMatch) match).getClassName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement for non-existent class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_NBAR_PROTOCOL_MATCH_FOR_UNDEFINED_OR_NON_EXISTENT_PROTOCOL) &&
          match instanceof ProtocolMatch) {
        String protocolName = ((ProtocolMatch) match).getProtocolName();
        // hasNbarProtocol is checked first, so getNbarProtocol is only called for a protocol that
        // exists. A protocol that exists but is not defined is also rejected.
        if (!model.hasNbarProtocol(protocolName) ||
            !model.getNbarProtocol(protocolName).isDefined()) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format(
              "can't add NBAR protocol match statement for non-existent or undefined protocol: %s",
              protocolName)));
        }
      }
      // Only a direct self-reference is caught here. A class reaching itself through another class
      // is not checked.
      if (ruleSet.contains(Rule.PROHIBIT_CIRCULAR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          ((ClassMatch) match).getClassName().equals(className)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement which refers to its own class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE) &&
          match instanceof InputInterfaceMatch &&
          !model.hasInterface(((InputInterfaceMatch) match).getInterfaceName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add input interface match statement which refers to a non-existent interface"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) &&
          match instanceof CosMatch) {
        // Collect every policy that maps this class, plus the ancestors of each policy it is
        // nested in. For example, if the class is mapped in policy P and P sits inside Q, the set
        // ends up as {P, Q}.
        Set<String> policyNames = new HashSet<>();
        for (Mapping mapping : model.getMappingsForClass(className)) {
          String policyName = mapping.getPolicyName();
          // add() returns false for a policy already in the set, so ancestors are looked up once
          // per distinct policy. Ancestors only added through addAll are not expanded again.
          if (policyNames.add(policyName)) {
            policyNames.addAll(model.getNestedAncestorPoliciesForPolicy(policyName));
          }
        }
        // The match is rejected if any service policy of any collected policy is on a
        // non-subinterface. When no service policies are found, the check passes.
        for (String policyName : policyNames) {
          for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
            // service policy applied to interface/subinterface?
            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
              if (!model.getInterface(interfaceName).isSubinterface()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                    "can't add cos match statement to class on or below non-subinterface service policy"));
              }
            }
          }
        }
      }
      // Without device capabilities, none of the NBAR availability rules can be evaluated, so they
      // are skipped and these match types are allowed.
      if (model.getDeviceCapabilities() != null) {
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.RTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match rtp protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.HTTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't add match http protocol statements when NBAR is disabled"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    /**
     * These are the same checks as for adding a match statement, except that no NBAR protocol
     * existence or definition check is made on insert.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        InsertMatchStatementOp change, Context context) {
      String className = change.getClassName();
      MatchStatement match = change.getMatchStatement();

      if (ruleSet.contains(Rule.PROHIBIT_MATCH_STATEMENTS_ON_DEFAULT_CLASS) &&
          className.equals("class-default")) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't insert match statements to default class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't insert unknown match statements"));
      }
      if (ruleSet.contains(Rule.REQUIRE_VALID_MATCH_STATEMENT) &&
          !entityValidator.getMatchStatementValidator().validate(match)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add match statement - number of variables are invalid"));
      }
      if (ruleSet.contains(Rule.REQUIRE_CLASS_FOR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          !model.hasClass(((ClassMatch) match).getClassName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement for non-existent class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_CIRCULAR_CLASS_MATCH) &&
          match instanceof ClassMatch &&
          ((ClassMatch) match).getClassName().equals(className)) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add class match statement which refers to its own class"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_ADDING_INPUT_INTERFACE_MATCH_FOR_NON_EXISTENT_INTERFACE) &&
          match instanceof InputInterfaceMatch &&
          !model.hasInterface(((InputInterfaceMatch) match).getInterfaceName())) {
        return AnnotatedBoolean.getFalse(new InvalidChangeException(
            "can't add input interface match statement which refers to a non-existent interface"));
      }
      if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) &&
          match instanceof CosMatch) {
        Set<String> policyNames = new HashSet<>();
        for (Mapping mapping : model.getMappingsForClass(className)) {
          String policyName = mapping.getPolicyName();
          if (policyNames.add(policyName)) {
            policyNames.addAll(model.getNestedAncestorPoliciesForPolicy(policyName));
          }
        }
        for (String policyName : policyNames) {
          for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
            // service policy applied to interface/subinterface?
            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
              if (!model.getInterface(interfaceName).isSubinterface()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                    "can't add cos match statement to class on or below non-subinterface service policy"));
              }
            }
          }
        }
      }
      if (model.getDeviceCapabilities() != null) {
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_RTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.RTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match rtp protocol statements when NBAR is disabled"));
        }
        if (ruleSet.contains(Rule.PROHIBIT_MATCH_HTTP_PROTOCOL_WHEN_NBAR_UNAVAILABLE) &&
            !model.getDeviceCapabilities().isShowIpNbarPortMap() &&
            match.getType().equals(MatchStatement.Type.HTTP_PROTOCOL)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't insert match http protocol statements when NBAR is disabled"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        RemoveMatchStatementOp change, Context context) {
      MatchStatement match = change.getMatchStatement();

      // Only UNKNOWN match statements are restricted. Removing one is allowed only if, after this
      // and any directly following match-statement removals, the next change removes the same
      // class.
      if (ruleSet.contains(Rule.PROHIBIT_REMOVING_UNKNOWN_ELEMENTS) &&
          match.getType().equals(MatchStatement.Type.UNKNOWN)) {
        String className = change.getClassName();
        // skip over consecutive match statement removals to find the next change
        for (; context != null && context.getChange() instanceof RemoveMatchStatementOp;
            context = getNextSimpleChangeContext(context));
        // Running out of changes (null context) counts as not removing the class, so the removal
        // is rejected.
        if (context == null || !(context.getChange() instanceof RemoveClassOp) ||
            !((RemoveClassOp) context.getChange()).getClassName().equals(className)) {
          return AnnotatedBoolean.getFalse(new InvalidChangeException(
              "can't remove unknown match statements without subsequently removing the class"));
        }
      }
      return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        AddQueueingOp change, Context context) {
      // Delegates to the overload that takes the context before the change.
      return checkValidChange(model, context, change);
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
        RemoveQueueingOp change, Context context) {
      return checkValidChange(model, context, change);
    }
  }


}
