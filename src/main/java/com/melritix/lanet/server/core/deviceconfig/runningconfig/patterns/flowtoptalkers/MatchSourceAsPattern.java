/*
 * Turns "match source as <number>" lines inside an IpFlowTopTalkersContext into a SourceAsMatch.
 * The match is sent to the ConfigChanger, and the context is kept unchanged for the following
 * lines. If the number does not fit an int, the line is stored whole as an
 * UnknownFlowTopTalkersMatch. A line outside that context, or one that does not match, returns
 * null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses IOS/NX-OS for 'match source as' statements.
 */
public class MatchSourceAsPattern implements IRunningConfigPattern {

  /**
   * Unlike the other match patterns, each keyword must be separated by whitespace and the argument
   * must be all digits. For example, "  match source as 65001" gives group 1 "65001".
   */
  private static final String REG_EX = "^\\s+match\\s+source\\s+as\\s+(\\d+)$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      Matcher matcher = MatchSourceAsPattern.pattern.matcher(line);
      if (matcher.matches()) {
        FlowTopTalkersMatch flowMatch;
        // Group 1 is required by the regex, so after matches() it holds at least one digit.
        if (matcher.group(1) != null) { // matches "source as <AS>"
          try {
            // parseInt throws only when the digits exceed Integer.MAX_VALUE. "3000000000" is an
            // example that takes the catch path.
            flowMatch = new SourceAsMatch(Integer.parseInt(matcher.group(1).trim()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else {
          flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }
        // performChange runs before the context is returned, so a rejected change stops this line
        // with InvalidChangeException.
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
