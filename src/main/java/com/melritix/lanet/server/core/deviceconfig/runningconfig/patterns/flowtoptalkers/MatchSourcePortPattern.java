/*
 * Parses "match source port" lines inside an IpFlowTopTalkersContext into a SourcePortRangeMatch.
 * A line may give both bounds, only a maximum, only a minimum, or "min … max …". The built match
 * goes to the ConfigChanger, and the unchanged context is returned. An int overflow in any number
 * turns the whole line into an UnknownFlowTopTalkersMatch. Other contexts or lines return null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourcePortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses IOS for 'match source port' statements.
 */
public class MatchSourcePortPattern implements IRunningConfigPattern {

  /**
   * The group layout matches the packet-range pattern: 1–2 bare pair, 3–4 max, 5–6 min, 7–10
   * min/max. Here, though, one or more spaces may follow "port". For "  match source port 1024
   * 2048", the first alternative matches with group 1 "1024" and group 2 "2048".
   */
  private static final String REG_EX = "^\\s+match\\s+?source\\s+?port\\s+(?:(?:([0-9]+)\\s+([0-9]+))|(?:(max)\\s+([0-9]+))|(?:(min)\\s+([0-9]+))|(?:(min)\\s+([0-9]+)\\s+(max)\\s+([0-9]+)))$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      Matcher matcher = MatchSourcePortPattern.pattern.matcher(line);
      if (matcher.matches()) {
        FlowTopTalkersMatch flowMatch = null;
        // Only the groups of the alternative that matched are non-null, so these tests pick the
        // form.
        if (matcher.group(1) != null && matcher.group(2) != null) { // matches
          // match source port <min> <max>
          try {
            // Ports are parsed as int. An overflowing value such as "3000000000" is kept as an
            // unknown match with the full line.
            flowMatch = new SourcePortRangeMatch(Integer.parseInt(matcher.group(1).trim()), Integer.parseInt(matcher.group(2).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else if (matcher.group(3) != null && matcher.group(4) != null) { // matches
          // match source port max <max>
          if (matcher.group(3).equalsIgnoreCase("max")) {
            try {
              // A missing minimum is passed as null, and only the upper bound is set.
              flowMatch = new SourcePortRangeMatch(null, Integer.parseInt(matcher.group(4).trim()));
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if (matcher.group(5) != null && matcher.group(6) != null) { // matches
          // match source port min <min>
          if (matcher.group(5).equalsIgnoreCase("min")) {
            try {
              // A missing maximum is passed as null, and only the lower bound is set.
              flowMatch = new SourcePortRangeMatch(Integer.parseInt(matcher.group(6).trim()), null);
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if (matcher.group(7) != null && matcher.group(9) != null) { // matches
          // match source port min <min> max <max>
          if (matcher.group(7).equalsIgnoreCase("min") && matcher.group(9).equalsIgnoreCase("max")) {
            try {
              // Groups 8 and 10 carry the two numbers. Group 7 must be "min" and group 9 must be
              // "max".
              flowMatch = new SourcePortRangeMatch(Integer.parseInt(matcher.group(8).trim()), Integer.parseInt(matcher.group(10).trim()));
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else {
          // nothing matches
          flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }
        // One AddFlowTopTalkersMatchOp is applied per recognised line before the context is
        // returned.
        changer.performChange(new AddFlowTopTalkersMatchOp(flowMatch));
        return context; // retain the original context
      }
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}
