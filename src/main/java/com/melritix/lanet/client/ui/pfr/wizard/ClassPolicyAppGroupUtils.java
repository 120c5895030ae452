/*
 * Turns a ClassPolicy, a name plus policy matches each carrying a DSCP value and a template, into
 * a DSCP-based application group and stores it through the client's application group properties
 * service. Three checks report whether a policy's DSCP values repeat, whether they clash with
 * existing groups, and whether its name is already used. saveAppGroups then builds change
 * operations in a fixed order: first edits or removals that strip clashing DSCP definitions from
 * existing groups, then removal of a group with the same name, then the add of the new group. It
 * submits them in one performChanges call. The getCurrent helpers pick out groups, or single
 * definitions, whose info element is the DSCP/IPv6 traffic class element.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.BuiltInPerformanceGroupPolicyTemplates;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.PerformanceGroupPropertyDefinition;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyAddOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyChangeOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyEditOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertyRemoveOp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.DscpApplicationDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ClassPolicyAppGroupUtils {

  /**
   * Gathers the DSCP key of every DSCP definition in the given groups and fails at the first
   * policy match that reuses one. A policy with no matches passes. Set lookups depend on Dscp's
   * equals and hashCode.
   */
  public static boolean containsOnlyUnusedDscpValues(final ClassPolicy classPolicy, final List<ApplicationGroupDefinition> definitions) {
    final List<PerformanceGroupPropertyDefinition> currentPerformanceGroupDefinitions = getCurrentPerformanceGroupDefinitions(definitions);
    final Set<Dscp> existingValues = new HashSet<>();
    for (PerformanceGroupPropertyDefinition performanceGroupPropertyDefinition : currentPerformanceGroupDefinitions) {
      Dscp keyAsDscp = performanceGroupPropertyDefinition.getKeyAsDscp();
      existingValues.add(keyAsDscp);
    }

    for (PolicyMatch policyMatch : classPolicy.getMatches()) {
      Dscp dscpValue = policyMatch.getDscpValue();
      if (existingValues.contains(dscpValue)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns false at the first repeated value. For example, matches with DSCP 46, 10 and 46 fail
   * on the third.
   */
  public static boolean containsUniqueDscpValues(final ClassPolicy classPolicy) {
    final Set<Dscp> foundValues = new HashSet<>();
    for (PolicyMatch policyMatch : classPolicy.getMatches()) {
      Dscp dscpValue = policyMatch.getDscpValue();
      if (foundValues.contains(dscpValue)) {
        return false;
      }
      foundValues.add(dscpValue);
    }
    return true;
  }

  /**
   * The comparison ignores case, so "Voice" clashes with an existing "VOICE". The policy name must
   * not be null, since equalsIgnoreCase is called on it.
   */
  public static boolean containsUniqueName(final ClassPolicy classPolicy, final List<ApplicationGroupDefinition> definitions) {
    final String potentialAppGroupName = classPolicy.getName();
    for (ApplicationGroupDefinition applicationGroupDefinition : definitions) {
      String applicationGroupName = applicationGroupDefinition.getKey().getApplicationGroupName();
      if (potentialAppGroupName.equalsIgnoreCase(applicationGroupName)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every policy is compared with the same appGroupDefinitions list; groups added for earlier
   * policies in this loop are not part of it.
   */
  public static void saveAppGroups(final Collection<ClassPolicy> classPolicies, final ClientServices services, List<ApplicationGroupDefinition> appGroupDefinitions) {
    for (ClassPolicy classPolicy : classPolicies) {
      saveAppGroups(classPolicy, services, appGroupDefinitions);
    }
  }

  /**
   * Operation order within the batch is DSCP-conflict edits or removals, then the name-conflict
   * removal, then the add for the new group.
   */
  public static void saveAppGroups(final ClassPolicy classPolicy, final ClientServices services, List<ApplicationGroupDefinition> appGroupDefinitions) {

    final List<ReplicablePropertyChangeOp> changeOps = new ArrayList<>();

    final List<ReplicablePropertyChangeOp> editOperations = buildOperationsDueToDscpConflicts(classPolicy, appGroupDefinitions);
    changeOps.addAll(editOperations);

    final List<ReplicablePropertyChangeOp> removeOperations = buildOperationsDueToNameConflicts(classPolicy.getName(), appGroupDefinitions);
    changeOps.addAll(removeOperations);

    final ApplicationGroupDefinition applicationGroupDefinition = buildNewAppGroupDefinitionFromClassPolicy(classPolicy);

    final ReplicablePropertyChangeOp addOp = new ReplicablePropertyAddOp(applicationGroupDefinition.getKey(), applicationGroupDefinition);
    changeOps.add(addOp);

    // All operations for this policy go to the service in a single performChanges call.
    services.getApplicationGroupPropertiesService().performChanges(changeOps);
  }

  private static List<ReplicablePropertyChangeOp> buildOperationsDueToNameConflicts(final String classPolicyName, final List<ApplicationGroupDefinition> existingDefinitions) {
    final List<ReplicablePropertyChangeOp> removeOperations = new ArrayList<>();
    // Groups are indexed by name; if two share a name, only the last one seen is removed.
    final Map<String, ApplicationGroupKey> existingValues = new HashMap<>();
    for (ApplicationGroupDefinition performanceGroupPropertyDefinition : existingDefinitions) {
      ApplicationGroupKey appGroupKey = performanceGroupPropertyDefinition.getKey();
      String applicationGroupName = appGroupKey.getApplicationGroupName();
      existingValues.put(applicationGroupName, appGroupKey);
    }

    // Unlike containsUniqueName, this lookup is case-sensitive.
    if (existingValues.containsKey(classPolicyName)) {
      ReplicablePropertyChangeOp removeOp = new ReplicablePropertyRemoveOp(existingValues.get(classPolicyName));
      removeOperations.add(removeOp);
    }

    return removeOperations;
  }

  private static List<ReplicablePropertyChangeOp> buildOperationsDueToDscpConflicts(final ClassPolicy classPolicy, final List<ApplicationGroupDefinition> existingDefinitions) {
    final List<ReplicablePropertyChangeOp> editOperations = new ArrayList<>();

    // Holds the DSCP values claimed by the policy's matches; these are stripped from every
    // existing group.
    final Set<Dscp> existingValues = new HashSet<>();
    for (PolicyMatch policyMatch : classPolicy.getMatches()) {
      Dscp dscpValue = policyMatch.getDscpValue();
      existingValues.add(dscpValue);
    }

    for (ApplicationGroupDefinition existingAppGroupDefn : existingDefinitions) {
      ApplicationGroupDefinition newDefinition = null;
      final List<ApplicationDefinition<?>> oldDefinitions = existingAppGroupDefn.getDefinitions();
      final List<ApplicationDefinition<?>> newDefinitions = new ArrayList<>();
      for (ApplicationDefinition<?> applicationDefinition : oldDefinitions) {
        // Only DSCP definitions are filtered and all others are kept. The value is cast to
        // UnsignedByte and wrapped in a Dscp for the set lookup, so DSCP definitions must hold
        // UnsignedByte values.
        if (applicationDefinition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          Dscp dscpKey = new Dscp(((UnsignedByte) applicationDefinition.getValue()).intValue());
          if (!existingValues.contains(dscpKey)) {
            newDefinitions.add(applicationDefinition);
          }
        } else {
          newDefinitions.add(applicationDefinition);
        }
      }

      // List equality shows whether anything was dropped, and an unchanged group gets no
      // operation. For example, with policy DSCP 46, a group holding 46 and 10 is edited to keep
      // only 10 with its key, thresholds and business-critical flag. A group holding only 46 is
      // removed instead.
      if (!oldDefinitions.equals(newDefinitions)) {
        if (!newDefinitions.isEmpty()) {
          newDefinition = new ApplicationGroupDefinition(existingAppGroupDefn.getKey(), newDefinitions, existingAppGroupDefn.getThresholds(), existingAppGroupDefn.isBusinessCritical());
        } else {
          ReplicablePropertyChangeOp removeOp = new ReplicablePropertyRemoveOp(existingAppGroupDefn.getKey());
          editOperations.add(removeOp);
        }
      }

      if (newDefinition != null) {
        ReplicablePropertyChangeOp editOp = new ReplicablePropertyEditOp(newDefinition.getKey(), existingAppGroupDefn, newDefinition);
        editOperations.add(editOp);
      }
    }

    return editOperations;
  }

  private static PerformanceGroupPropertyDefinition createAppGroupDefinition(final String name, PolicyMatch policyMatch) {
    final Dscp selectedDscp = policyMatch.getDscpValue();
    // The int value is turned into decimal text and parsed by new Byte(String), which throws
    // NumberFormatException for anything outside -128..127.
    final UnsignedByte dscpByteValue = new UnsignedByte(new Byte(Integer.toString(selectedDscp.getValue())));

    UnsignedInteger lossWarnValue, lossErrorValue, jitterWarnValue, jitterErrorValue, delayWarnValue, delayErrorValue;
    boolean lossEnabled, jitterEnabled, delayEnabled;

    BuiltInPerformanceGroupPolicyTemplates template = policyMatch.getTemplate();
    //set each value up based on the current template
    if (template == BuiltInPerformanceGroupPolicyTemplates.DEFAULT) {
      //transform overridable values to UnsignedInteger objects
      lossWarnValue = new UnsignedInteger(policyMatch.getPolicyValues().getLossThresh() * 100);
      // With the DEFAULT template, warning and error share one value from the match's own policy
      // values. Loss is multiplied by 100 (a loss threshold of 2 becomes 200), while jitter and
      // delay pass through unchanged.
      lossErrorValue = new UnsignedInteger(policyMatch.getPolicyValues().getLossThresh() * 100);
      lossEnabled = policyMatch.getPolicyValues().isLossEnabled();
      jitterWarnValue = new UnsignedInteger(policyMatch.getPolicyValues().getJitterThresh());
      jitterErrorValue = new UnsignedInteger(policyMatch.getPolicyValues().getJitterThresh());
      jitterEnabled = policyMatch.getPolicyValues().isJitterEnabled();
      delayWarnValue = new UnsignedInteger(policyMatch.getPolicyValues().getDelayThresh());
      delayErrorValue = new UnsignedInteger(policyMatch.getPolicyValues().getDelayThresh());
      delayEnabled = policyMatch.getPolicyValues().isDelayEnabled();
    } else {
      //transform overridable values to UnsignedInteger objects
      lossWarnValue = new UnsignedInteger((int) (100 * template.getByteLossThresh() * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT));
      // Other templates take the error value from the template. The warning is that value times
      // WARNING_COEFFICIENT, truncated by the int cast after the multiplication.
      lossErrorValue = new UnsignedInteger(100 * template.getByteLossThresh());
      lossEnabled = template.isByteLossEnabled();
      jitterWarnValue = new UnsignedInteger((int) (template.getJitterThresh() * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT));
      jitterErrorValue = new UnsignedInteger(template.getJitterThresh());
      jitterEnabled = template.isJitterEnabled();
      delayWarnValue = new UnsignedInteger((int) (template.getDelayThresh() * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT));
      delayErrorValue = new UnsignedInteger(template.getDelayThresh());
      delayEnabled = template.isDelayEnabled();
    }

    SlaWarningErrorValues<UnsignedInteger> lossValues = new SlaWarningErrorValues<>("Byte Loss", lossWarnValue, lossErrorValue, lossEnabled);
    SlaWarningErrorValues<UnsignedInteger> jitterValues = new SlaWarningErrorValues<>("Jitter", jitterWarnValue, jitterErrorValue, jitterEnabled);
    SlaWarningErrorValues<UnsignedInteger> delayValues = new SlaWarningErrorValues<>("Delay", delayWarnValue, delayErrorValue, delayEnabled);

    final List<ApplicationThreshold<?>> thresholds = new ArrayList<>();
    //The first value is the InfoElement; the second holds the warning/critical SLA values.
    thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, lossValues));
    // Both loss info elements share the same lossValues object, so one set of loss thresholds
    // governs both.
    thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.FRACTION_LOST, lossValues));
    thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, jitterValues));
    thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.ONE_WAY_DELAY, delayValues));

    DscpApplicationDefinition dscpApplicationDefinition = new DscpApplicationDefinition(dscpByteValue, thresholds);

    // Each call creates a fresh random UUID key typed as PFR, with the business-critical flag set
    // to true.
    return new PerformanceGroupPropertyDefinition(dscpApplicationDefinition, new ApplicationGroupKey(UUID.randomUUID(), name, ApplicationGroupKey.Type.PFR.getTypeName()), true);
  }

  private static ApplicationGroupDefinition buildNewAppGroupDefinitionFromClassPolicy(final ClassPolicy classPolicy) {
    final String name = classPolicy.getName();

    ApplicationGroupDefinition applicationGroupDefinition = null;
    for (PolicyMatch policyMatch : classPolicy.getMatches()) {
      PerformanceGroupPropertyDefinition performanceGroupPropertyDefinition = createAppGroupDefinition(name, policyMatch);

      // As the declared types show, getValue yields the group key and getKey yields the DSCP
      // application definition.
      ApplicationGroupKey appGroupKey = performanceGroupPropertyDefinition.getValue();
      ApplicationDefinition<UnsignedByte> appDefinition = performanceGroupPropertyDefinition.getKey();

      // The group is rebuilt for each match, carrying the earlier definitions forward, so the
      // final key is the one made for the last match. Group-level thresholds stay empty because
      // thresholds sit on each DSCP definition. With no matches the result is null, and
      // saveAppGroups calls getKey on it, so a policy needs at least one match.
      if (applicationGroupDefinition == null) {
        applicationGroupDefinition = new ApplicationGroupDefinition(appGroupKey, Arrays.<ApplicationDefinition<?>>asList(appDefinition), new ArrayList<ApplicationThreshold<?>>(), performanceGroupPropertyDefinition.isBusinessCritical());
      } else {
        List<ApplicationDefinition<?>> definitions = new ArrayList<>(applicationGroupDefinition.getDefinitions());
        definitions.add(appDefinition);
        applicationGroupDefinition = new ApplicationGroupDefinition(appGroupKey, definitions, new ArrayList<ApplicationThreshold<?>>(), performanceGroupPropertyDefinition.isBusinessCritical());
      }
    }

    return applicationGroupDefinition;
  }

  /**
   * Reads every stored group from the service and adds one entry per DSCP definition, so a group
   * with two DSCP values yields two entries. The unchecked cast assumes DSCP definitions hold
   * UnsignedByte values.
   */
  public static List<PerformanceGroupPropertyDefinition> getCurrentPerformanceGroupDefinitions(final ClientServices services) {
    final List<PerformanceGroupPropertyDefinition> mappingDefinitions = new ArrayList<>();
    final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> properties = services.getApplicationGroupPropertiesService();
    for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : properties.getAllProperties().entrySet()) {
      for (ApplicationDefinition<?> potentialDefinition : property.getValue().getDefinitions()) {
        if (potentialDefinition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          ApplicationDefinition<UnsignedByte> definition = (ApplicationDefinition<UnsignedByte>) potentialDefinition;
          PerformanceGroupPropertyDefinition propertyDefinition = new PerformanceGroupPropertyDefinition(definition, property.getKey(), false, property.getValue());
          mappingDefinitions.add(propertyDefinition);
        }
      }
    }
    return mappingDefinitions;
  }

  /**
   * The break stops at the first DSCP definition, so each group is added at most once however many
   * DSCP values it holds.
   */
  public static List<ApplicationGroupDefinition> getCurrentApplicationGroupDefinitions(final ClientServices services) {
    final List<ApplicationGroupDefinition> mappingDefinitions = new ArrayList<>();
    final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> properties = services.getApplicationGroupPropertiesService();
    for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : properties.getAllProperties().entrySet()) {
      for (ApplicationDefinition<?> potentialDefinition : property.getValue().getDefinitions()) {
        if (potentialDefinition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          mappingDefinitions.add(property.getValue());
          break;
        }
      }
    }
    return mappingDefinitions;
  }

  /**
   * Does the same per-definition expansion as the services overload, but over a caller-supplied
   * list; containsOnlyUnusedDscpValues uses it to collect existing DSCP keys.
   */
  public static List<PerformanceGroupPropertyDefinition> getCurrentPerformanceGroupDefinitions(final List<ApplicationGroupDefinition> appGroupDefinitions) {
    final List<PerformanceGroupPropertyDefinition> mappingDefinitions = new ArrayList<>();
    for (ApplicationGroupDefinition applicationGroupDefinition : appGroupDefinitions) {
      final List<ApplicationDefinition<?>> definitions = applicationGroupDefinition.getDefinitions();
      for (ApplicationDefinition<?> applicationDefinition : definitions) {
        if (applicationDefinition.getInfoElement().getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
          ApplicationDefinition<UnsignedByte> definition = (ApplicationDefinition<UnsignedByte>) applicationDefinition;
          PerformanceGroupPropertyDefinition propertyDefinition = new PerformanceGroupPropertyDefinition(definition, applicationGroupDefinition.getKey(), false, applicationGroupDefinition);
          mappingDefinitions.add(propertyDefinition);
        }
      }
    }
    return mappingDefinitions;
  }
}
