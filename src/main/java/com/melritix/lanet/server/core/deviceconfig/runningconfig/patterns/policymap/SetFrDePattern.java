/*
 * Recognises an indented "set fr-de" line inside a policy-map class and adds a Frame Relay DE
 * marking to the mapping built from the current policy name and class name. The marking carries no
 * value. Non-policy-map contexts and non-matching lines yield null, and a handled line returns the
 * context unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrDeMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Pattern;

/**
 * Matches "set fr-de", which marks the Discard Eligibility bit on Frame Relay frames,
 * and adds a Frame Relay DE marking to the current mapping.
 */
public class SetFrDePattern implements IRunningConfigPattern {
  /**
   * Used with matches(), so after the indentation the line must be exactly "set fr-de"; any
   * trailing text means no match.
   */
  private static final String REG_EX = "^\\s+set\\s+fr-de";
  private static final Pattern PATTERN = Pattern.compile(REG_EX);

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    if (!(context instanceof PolicymapContext)) return null;

    if (PATTERN.matcher(line).matches()) {
      PolicymapContext pmc = ((PolicymapContext) context);
      String policyName = pmc.getPolicy().getName();
      String className = pmc.getClassName();
      // There is no value to parse, so every matching line produces a marking and never an unknown
      // feature.
      changer.performChange(new AddMarkingOp(new Mapping(policyName, className), new FrDeMarking()));
      return context;
    }

    return null;
  }

  public Pattern getPattern() {
    return PATTERN;
  }

}
