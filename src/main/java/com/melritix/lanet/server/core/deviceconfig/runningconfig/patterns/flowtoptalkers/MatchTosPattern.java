/*
 * Reads "match tos" lines inside an IpFlowTopTalkersContext and builds a TosMatch with the service
 * TOS, DSCP or PRECEDENCE and its numeric value. The match is passed to the ConfigChanger, and the
 * same context is returned. A value too large for an int makes the line an
 * UnknownFlowTopTalkersMatch. A non-matching line or another context type yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses 'match tos' statements, including the 'dscp' and
 * 'precedence' forms.
 */
public class MatchTosPattern implements IRunningConfigPattern {

  /**
   * Group 1 is always "tos". Group 2 is a bare value, groups 3–4 are "dscp <n>", and groups 5–6
   * are "precedence <d>". Precedence accepts a single digit, so "  match tos precedence 10" does
   * not match and returns null. "  match tos dscp 46" sets group 3 "dscp" and group 4 "46".
   */
  private static final String REG_EX = "^\\s+match\\s+?(tos)\\s+?(?:(\\d+)|(?:(dscp)\\s+(\\d+))|(?:(precedence)\\s+(\\d)))$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      Matcher matcher = MatchTosPattern.pattern.matcher(line);
      if (matcher.matches()) {
        FlowTopTalkersMatch flowMatch;
        // The bare-number form is tested first; exactly one alternative's groups are set after a
        // match.
        if (matcher.group(2) != null) { // matches "tos " with "<byte>"
          try {
            // parseInt fails only if the digits overflow an int, since the regex admits digits
            // only.
            flowMatch = new TosMatch(TosMatch.Service.TOS, Integer.parseInt(matcher.group(2).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else if (matcher.group(3) != null && matcher.group(4) != null) {
          // matches "tos dscp "
          try {
            // The DSCP value comes from group 4, not from group 3, which holds the keyword.
            flowMatch = new TosMatch(TosMatch.Service.DSCP, Integer.parseInt(matcher.group(4).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else if (matcher.group(5) != null && matcher.group(6) != null) {
          // matches "tos precedence "
          try {
            // Group 6 is one digit, so parsing here cannot overflow and the value is 0–9.
            flowMatch = new TosMatch(TosMatch.Service.PRECEDENCE, Integer.parseInt(matcher.group(6).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else {
          // nothing matches
          flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }
        // The match op is applied before returning, so a rejected change surfaces as
        // InvalidChangeException.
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
