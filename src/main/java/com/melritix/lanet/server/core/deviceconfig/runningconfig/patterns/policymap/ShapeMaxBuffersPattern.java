/*
 * Records an indented "shape max-buffers <n>" line inside a policy-map class as an unknown feature
 * of the mapping for the current policy and class; no shaping model is built from it. Other
 * contexts and non-matching lines return null, and a matched line returns the context unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShapeMaxBuffersPattern implements IRunningConfigPattern {

  // "shape max-buffers <n>" is considered like an unknown feature. So we add the line as an unknown feature every time we match this regex.
  private static final String REG_EX = "^\\s+shape\\s+max-buffers\\s+(\\d+)$";
  private static Pattern p = Pattern.compile(REG_EX);

  public ShapeMaxBuffersPattern() {

  }

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    // Checked first so the PolicymapContext casts below always succeed.
    if (!(context instanceof PolicymapContext)) return null;

    Matcher m = p.matcher(line);
    if (m.matches()) {
      String policyName = ((PolicymapContext) context).getPolicy().getName();
      String className = ((PolicymapContext) context).getClassName();
      // group(0) is the whole line including its indentation, so the stored feature text is
      // exactly what the running-config contained. The buffer count itself is never parsed.
      changer.performChange(new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(m.group(0).intern()))));
      return context; // context is unchanged
    }
    return null;
  }

  public Pattern getPattern() {
    return p;
  }

}
