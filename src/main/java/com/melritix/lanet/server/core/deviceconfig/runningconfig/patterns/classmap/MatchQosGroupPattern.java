/*
 * Parses an indented "match [not] qos-group <n>" line holding a single number in a class map into
 * a QosGroupMatchV2. It adds the match to the current class through the ConfigChanger and returns
 * the class-map context; other contexts and non-matching lines yield null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchQosGroupPattern implements IRunningConfigPattern {
  private final static String REG_EX = "^\\s+match\\s+(not\\s+)?qos-group\\s+(\\d+)$";

  private static Pattern PATTERN = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (!(context instanceof ClassmapContext)) {
      return null;
    }

    Matcher m = PATTERN.matcher(line);
    if (!m.matches()) {
      return null;
    }
    boolean match = false;
    MatchStatement matchStatement;
    if (m.group(1) == null) {
      match = true;
    }
    String qosGroupString = new String(m.group(2).trim());
    // The regex allows only digits, so parsing fails only for a value beyond int range, such as
    // 99999999999, which is then stored as an UnknownMatch of the full line.
    try {
      int qosGroup = Integer.parseInt(qosGroupString);
      matchStatement = new QosGroupMatchV2(match, qosGroup);
    } catch (NumberFormatException nfe) {
      matchStatement = new UnknownMatch(match, new String(m.group(0)));
    }

    String className = ((ClassmapContext) context).getClazz().getName();
    // Unlike the other match patterns here, a rejected change is not retried as an UnknownMatch;
    // the InvalidChangeException propagates to the caller.
    changer.performChange(new AddMatchStatementOp(className, matchStatement));
    return context;
  }

  public Pattern getPattern() {
    return PATTERN;
  }
}
