/*
 * Turns an indented "set discard-class <n>" line inside a policy-map class into a discard-class
 * marking on the mapping named by the current policy and class. Lines outside a PolicymapContext,
 * or lines that do not match the regex, return null so another pattern can try them. A handled
 * line returns the same context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetDiscardClassPattern implements IRunningConfigPattern {
  /**
   * The whole line must match, so leading indentation is required and nothing may follow the
   * number.
   */
  private static final String REG_EX = "^\\s+set\\s+discard-class\\s+(\\d+)$";
  private static Pattern PATTERN = Pattern.compile(REG_EX);

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    // Checked before matching so the PolicymapContext casts below cannot fail.
    if (!(context instanceof PolicymapContext)) return null;

    Matcher m = PATTERN.matcher(line);
    if (!m.matches()) return null;

    String policyName = ((PolicymapContext) context).getPolicy().getName();
    String className = ((PolicymapContext) context).getClassName();
    Mapping mapping = new Mapping(policyName, className);

    // The group holds digits only, so parsing fails only when the value exceeds Integer.MAX_VALUE,
    // e.g. "set discard-class 3000000000". That line is then recorded verbatim as an unknown
    // feature instead of a marking.
    try {
      changer.performChange(new AddMarkingOp(mapping, new DiscardClassMarking(Integer.parseInt(m.group(1).trim()))));
    } catch (NumberFormatException nfe) { // weird value, we mark this mapping's discard-class as an unknown feature instead
      ChangeOp changeOp = new AddUnknownFeatureOp(mapping, new UnknownFeature(m.group()));
      changer.performChange(changeOp);
    }

    return context;  // context is unchanged
  }

  public Pattern getPattern() {
    return PATTERN;
  }
}
