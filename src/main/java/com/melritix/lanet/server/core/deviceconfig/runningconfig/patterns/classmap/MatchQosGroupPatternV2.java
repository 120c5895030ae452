/*
 * Parses an indented "match [not] qos-group" line inside a class map, where the line holds a
 * comma-separated list of numbers and ranges. The list becomes one QosGroupMatchV2, which is added
 * to the current class through the ConfigChanger. An int overflow, or a change the changer
 * rejects, records an UnknownMatch of the full text instead. The class-map context is returned on
 * success and null otherwise, and main runs the pattern on a sample line and logs its groups and
 * values.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.EntityUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatchQosGroupPatternV2 implements IRunningConfigPattern {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * This uses the same list grammar as MatchPrecedencePatternV2: group 2 of the full pattern holds
   * the whole list, and the final item is captured without a trailing comma.
   */
  private static final String VALUES = "((((\\d+|\\d+-\\d+),\\s*)*)(\\d+|\\d+-\\d+))";
  private final static String REG_EX = "^\\s+match\\s+(not\\s+)?qos-group\\s+" + VALUES + "$";
 
  private static final Pattern PATTERN = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (!(context instanceof ClassmapContext)) {
      return null;
    }

    MatchStatement statement;
    Matcher m = PATTERN.matcher(line);

    if (!m.matches()) {
      return null;
    }
    boolean match = false;
    if (m.group(1) == null) {
      match = true;
    }
    List<Integer> qosGroupValues = new ArrayList<>();
    String className = ((ClassmapContext) context).getClazz().getName();
    // Splitting on "," and then trimming accepts both "1,3" and "1, 3". A part such as "5-7" goes
    // to EntityUtils.addNumbersToList together with the list being filled, and other parts are
    // parsed directly.
    String[] values = m.group(2).split(",");
    try {
      for (String value : values) {
        if (value.contains("-")) {
          EntityUtils.addNumbersToList(qosGroupValues, value.trim());
        } else {
          qosGroupValues.add(Integer.parseInt(value.trim()));
        }
      }
      statement = new QosGroupMatchV2(match, qosGroupValues);
    } catch (NumberFormatException nfe) {
      statement = new UnknownMatch(match, m.group().intern());
    }

    try {
      changer.performChange(new AddMatchStatementOp(className, statement));
    } catch (InvalidChangeException ex) {
      statement = new UnknownMatch(match, m.group().intern());
      changer.performChange(new AddMatchStatementOp(className, statement));
    }
    return context;

  }

  public Pattern getPattern() {
    return PATTERN;
  }

  // test here
    public static void main(String...args) {
      Log4jUtils.configureConsoleAppender();
      Matcher matcher = PATTERN.matcher(" match qos-group 1, 3, 5-7, 9, 11-13");
      if (!matcher.matches()) {
        return;
      }
      // For the sample line the pattern has six groups. Group 1 is null, group 2 is "1, 3, 5-7, 9,
      // 11-13" and group 3 is "1, 3, 5-7, 9, ". Groups 4 and 5 hold the last repeated item, "9, "
      // and "9", and group 6 is "11-13".
      for (int index = 0; index <= matcher.groupCount(); index++) {
        LOGGER.info(index + ": " + matcher.group(index));
      }
      // This split is on ", " so the parts carry no leading space, since this loop does not trim
      // them.
      String[] values = matcher.group(2).split(", ");
      for (String value : values) {
        if (value.contains("-")) {
          List<Integer> numbers = new ArrayList<>();
          EntityUtils.addNumbersToList(numbers, value);
          for (int n : numbers) {
            LOGGER.info(n);
          }
        } else {
          LOGGER.info(value);
        }
      }
    }
  }
