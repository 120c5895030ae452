/*
 * Parses one indented "match [not] precedence" line inside a class map into an IpPrecedenceMatch
 * and adds it to the current class through the ConfigChanger as an AddMatchStatementOp. The value
 * list is split into integers, mapped to IpPrecedence values and tagged as space- or
 * comma-separated by count. A value that will not parse, or a rejected change, records an
 * UnknownMatch of the full line instead. The class-map context is returned on success; a wrong
 * context or a non-matching line yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchPrecedencePatternV2 implements IRunningConfigPattern {
  /**
   * Group 2 of the full pattern captures the whole list, e.g. "1, 3, 5-7", and the last item must
   * have no trailing comma, so a list ending in "1," does not match.
   */
  private static final String VALUES = "((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))";
  private final static String REGEX = "^\\s+match\\s+(not\\s+)?precedence\\s+" + VALUES + "$";

  private static final Pattern PATTERN = Pattern.compile(REGEX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    MatchStatement statement;

    if (!(context instanceof ClassmapContext)) {
      return null;
    }

    Matcher m = PATTERN.matcher(line);

    if (!m.matches()) {
      return null;
    }

    boolean match = false;
    // Group 1 is the optional "not", so match is true for a plain match and false for "match not
    // precedence".
    if (m.group(1) == null) {
      match = true;
    }
    List<Integer> intValues = new ArrayList<>();
    String[] values = m.group(2).split(",");

    try {
      for (String value : values) {
        if (value.contains("-")) {
          EntityUtils.addNumbersToList(intValues, value.trim());
        } else {
          intValues.add(Integer.parseInt(value.trim()));
        }
      }
      List<IpPrecedence> ipPrecedenceValues = new ArrayList<>();
      for (Integer v : intValues) {
        ipPrecedenceValues.add(IpPrecedence.getEnumForValue(v));
      }

      // The size counts values after range handling: "match precedence 5" gives one value and
      // SPACE_SEPARATED, while "1, 3" gives two and COMMA_SEPARATED.
      if (ipPrecedenceValues.size() == 1) {
        statement = new IpPrecedenceMatch(match, false, ipPrecedenceValues, ListType.SPACE_SEPARATED);
      } else {
        statement = new IpPrecedenceMatch(match, false, ipPrecedenceValues, ListType.COMMA_SEPARATED);
      }
    } catch (NumberFormatException nfe) {
      statement = new UnknownMatch(match, m.group());
    }

    String className = ((ClassmapContext) context).getClazz().getName();
    try {
      changer.performChange(new AddMatchStatementOp(className, statement));
    } catch (InvalidChangeException e) {
      // add an unknown match if the change is rejected
      statement = new UnknownMatch(match, m.group());
      // A second rejection is not caught, so its InvalidChangeException leaves the method.
      changer.performChange(new AddMatchStatementOp(className, statement));
    }

      return context;

  }

  public Pattern getPattern() {
    return PATTERN;
  }

}
