/*
 * Converts an indented "shape average|peak <rate> [burst] [excess burst] [account user-defined
 * <offset>]" line inside a policy-map class into a shaping change on the mapping for the current
 * policy and class. The numeric groups are parsed into a Shaping whose rate unit is always bits
 * per second, which is then applied through ChangeShapingOp. Other contexts or non-matching lines
 * return null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping.RateUnit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping.Type;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Examples:
 *    shape average 1258291
 *    shape average 1515870810 4294967295 1000000000 account user-defined 42
 */
public class ShapePattern implements IRunningConfigPattern {

  /**
   * Groups are 1 average, 2 peak, 3 rate, 4 burst, 5 excess burst and 6 signed offset. The second
   * example gives AVERAGE, rate 1515870810, burst 4294967295, excess 1000000000 and offset 42.
   */
  private static final String REG_EX = "^\\s+shape\\s+(?:(average)|(peak))\\s+(\\d+)(\\s+\\d+)?(\\s+\\d+)?(?:\\s+account\\s+user-defined\\s+(-?\\d+))?$";
  private static Pattern PATTERN = Pattern.compile(REG_EX);

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    if (!(context instanceof PolicymapContext)) return null;

    Matcher m = PATTERN.matcher(line);
    if (!m.matches()) return null;

    Type type;

    // The alternation requires exactly one keyword, so a null group 1 means "peak" matched.
    if (m.group(1) != null) {
      type = Type.AVERAGE;
    } else {
      type = Type.PEAK;
    }

    long rate = Long.parseLong(m.group(3)); // this number cannot be parsed only if it's more than Long.MAX_VALUE

    // Groups 4 and 5 capture their leading whitespace, so they are trimmed before parsing. They
    // are longs because they can exceed the int range, as 4294967295 does.
    Long burstSize = null; if (m.group(4) != null) burstSize = new Long(m.group(4).trim());
    Long excessBurstSize = null; if (m.group(5) != null) excessBurstSize = new Long(m.group(5).trim());

    RateUnit rateUnit = RateUnit.BPS;

    Integer userDefinedOffset = (m.group(6) != null ? Integer.valueOf(m.group(6)) : null);

    String policyName = ((PolicymapContext) context).getPolicy().getName();
    String className = ((PolicymapContext) context).getClassName();
    changer.performChange(new ChangeShapingOp(new Mapping(policyName, className), new Shaping(type, rate, rateUnit, burstSize, excessBurstSize, null, null, userDefinedOffset)));
    return context;
  }


  public Pattern getPattern() {
    return PATTERN;
  }

}
