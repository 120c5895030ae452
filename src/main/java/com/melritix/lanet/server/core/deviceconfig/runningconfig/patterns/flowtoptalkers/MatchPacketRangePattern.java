/*
 * Parses "match packet-range" lines inside an IpFlowTopTalkersContext into a PacketRangeMatch with
 * a lower bound, an upper bound, or both. The match is handed to the ConfigChanger as an
 * AddFlowTopTalkersMatchOp, and the same context is returned. A number that cannot be parsed turns
 * the whole line into an UnknownFlowTopTalkersMatch. A non-matching line or a foreign context
 * gives null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses IOS/NX-OS for 'match packet-range' statements.
 */
public class MatchPacketRangePattern implements IRunningConfigPattern {

  /**
   * Four alternatives: groups 1–2 for "<a> <b>", 3–4 for "max <n>", 5–6 for "min <n>", and 7–10
   * for "min <n> max <n>". Only one whitespace character may follow "packet-range". For "  match
   * packet-range min 64 max 1500", the third alternative matches "min 64" but then fails at $. The
   * regex backtracks into the fourth alternative, which sets 7="min", 8="64", 9="max", 10="1500".
   */
  private static final String REG_EX = "^\\s+match\\s+?packet-range\\s(?:(?:([0-9]+)\\s+([0-9]+))|(?:(max)\\s+([0-9]+))|(?:(min)\\s+([0-9]+))|(?:(min)\\s+([0-9]+)\\s+(max)\\s+([0-9]+)))$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      Matcher matcher = MatchPacketRangePattern.pattern.matcher(line);
      if (matcher.matches()) {
        FlowTopTalkersMatch flowMatch = null;
        // The groups of only one alternative are non-null after a match, so the checks pick the
        // form that matched.
        if (matcher.group(1) != null && matcher.group(2) != null) { // matches
          // "match packet-range <min> <max>"
          try {
            // The regex allows digits only, so parseLong fails only on overflow. A 20-digit value
            // such as "99999999999999999999" therefore becomes an unknown match holding the full
            // line.
            flowMatch = new PacketRangeMatch(Long.parseLong(matcher.group(1).trim()), Long.parseLong(matcher.group(2).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else if (matcher.group(3) != null && matcher.group(4) != null) { // matches
          // "match packet-range max <max>"
          if (matcher.group(3).equalsIgnoreCase("max")) {
            try {
              // The lower bound is passed as null because this form gives only a maximum.
              flowMatch = new PacketRangeMatch(null, Long.parseLong(matcher.group(4).trim()));
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if (matcher.group(5) != null && matcher.group(6) != null) { // matches
          // "match packet-range min <min>"
          if (matcher.group(5).equalsIgnoreCase("min")) {
            try {
              // The upper bound is null here because only a minimum was written.
              flowMatch = new PacketRangeMatch(Long.parseLong(matcher.group(6).trim()), null);
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if (matcher.group(7) != null && matcher.group(9) != null) { // matches
          // "match packet-range min <min> max <max>"
          if (matcher.group(7).equalsIgnoreCase("min") && matcher.group(9).equalsIgnoreCase("max")) {
            try {
              // The numbers for the combined form are in groups 8 and 10; groups 7 and 9 hold the
              // keywords.
              flowMatch = new PacketRangeMatch(Long.parseLong(matcher.group(8).trim()), Long.parseLong(matcher.group(10).trim()));
            } catch (NumberFormatException nfe) {
              flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else {
          // nothing matches
          flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }
        // Every recognised line adds exactly one match op, whatever branch built it.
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
