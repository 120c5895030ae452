/*
 * Parses an indented "set qos-group <n>" line inside a policy-map class into a QoS group marking
 * on the mapping for the current policy and class. Outside a PolicymapContext, or when the line
 * does not match, it returns null so other patterns can try it. Otherwise the context comes back
 * unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetQosGroupPattern implements IRunningConfigPattern {
  /**
   * Only digits are accepted, so negative or non-numeric group values leave the line unmatched and
   * never reach the parser.
   */
  private static final String REG_EX = "^\\s+set\\s+qos-group\\s+(\\d+)$";
  private static Pattern PATTERN = Pattern.compile(REG_EX);

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    if (!(context instanceof PolicymapContext)) return null;

    Matcher m = PATTERN.matcher(line);
    if (!m.matches()) return null;

    String policyName = ((PolicymapContext) context).getPolicy().getName();
    String className = ((PolicymapContext) context).getClassName();
    Mapping mapping = new Mapping(policyName, className);

    // The zero is only a placeholder: a parse failure returns early, so a marking is only added
    // with a successfully parsed value.
    int qosGroupValue = 0;
    try {
      // This fails only on overflow, e.g. "set qos-group 9999999999", and such a line is stored
      // verbatim as an unknown feature.
      qosGroupValue = Integer.parseInt(m.group(1).trim());
    } catch (NumberFormatException nfe) { // weird value, we mark this mapping's QoS group as an unknown feature instead
      ChangeOp changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(m.group()));
      changer.performChange(changeOp);
      return context; // context is unchanged
    }

    ChangeOp changeOp = new AddMarkingOp(mapping, new QosGroupMarking(qosGroupValue));
    changer.performChange(changeOp);
    return context;  // context is unchanged
  }

  public Pattern getPattern() {
    return PATTERN;
  }
}
