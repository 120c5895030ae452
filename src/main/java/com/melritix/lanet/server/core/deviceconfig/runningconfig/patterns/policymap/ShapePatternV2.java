package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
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
 *    "shape average 100"
 *    "shape average percent 100"
 *    "shape percent 100"
 *    "shape average percent 100 account user-defined 42"
 *    "shape percent 100 bps" (unit is not mandatory !)
 */
public class ShapePatternV2 implements IRunningConfigPattern {

  /**
   * Groups: 1 "average", 2 "average percent", 3 "percent", 4 rate, 5 unit, 6 user-defined offset.
   * For "average percent 100" the first alternative fails on "percent", and the match backtracks
   * to the second.
   */
  private static final String REG_EX = "^\\s+shape\\s+(?:(average)|(average\\s+percent)|(percent))\\s+(\\d+)(?:\\s+(bps|kbps|mbps|gbps))?(?:\\s+account\\s+user-defined\\s+(-?\\d+))?$";
  private static Pattern PATTERN = Pattern.compile(REG_EX);

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    if (!(context instanceof PolicymapContext)) return null;

    Matcher m = PATTERN.matcher(line);
    if (!m.matches()) return null;

    String className = ((PolicymapContext) context).getClassName();

    // SHAPING TYPE AND RATE UNIT
    // "shape average x" uses a bps-based unit; "shape percent x" is always a percent shaping;
    // "shape average percent x" is a percent shaping for type-queuing classes and an average one otherwise.

    Type type;
    // BPS is kept when "average" comes with no unit word.
    RateUnit unit = RateUnit.BPS;

    if (m.group(1) != null) { // "average" alone
      type = Type.AVERAGE;
      // get specific bps unit if specified
      if (m.group(5) != null) {
        // e.g. "shape average 100 kbps" looks up the unit by its display name "kbps".
        unit = RateUnit.getRateUnitFromDisplayName(m.group(5));
      }

    } else {
      if (m.group(2) == null) { // (2nd matching group = "average percent") 'percent' without 'average'
        type = Type.PERCENT;
      } else {
        // The same "average percent" line gives PERCENT in a type-queuing class and AVERAGE
        // elsewhere, decided by the class name alone.
        if (ClassMapTypeQueuings.isTypeQueuingClass(className)) {
          type = Type.PERCENT;
        } else {
          type = Type.AVERAGE;
        }
      }

      // Every percent form forces the PERCENT unit. So "shape percent 100 bps" ends up as 100
      // percent, and the "bps" is ignored.
      unit = RateUnit.PERCENT;
    }

    // The digits-only group fails only past Long.MAX_VALUE, and that exception is not caught here.
    long rate = Long.parseLong(m.group(4));

    Integer userDefinedOffset = (m.group(6) != null ? Integer.valueOf(m.group(6)) : null);

    String policyName = ((PolicymapContext) context).getPolicy().getName();
    Mapping mapping = new Mapping(policyName, className);
    // This form has no burst sizes, so those fields are passed as null.
    changer.performChange(new ChangeShapingOp(mapping, new Shaping(type, rate, unit, null, null, null, null, userDefinedOffset)));
    return context;
  }

  public Pattern getPattern() {
    return PATTERN;
  }

}
