/*
 * Parses an indented match protocol line inside a flow-top-talkers block into a
 * ProtocolIpFttMatch, using the protocol name for tcp or udp and the integer value for a numeric
 * protocol, and records it through the changer. A line the pattern does not match, or a context
 * other than IpFlowTopTalkersContext, yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolIpFttMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchIpFttProtocolPattern implements IRunningConfigPattern {
  
  /**
   * Group 1 captures tcp, group 2 udp and group 3 a number of one to three digits, so numeric
   * values range from 0 to 999 and a four-digit value does not match; names are lowercase and
   * matched case-sensitively.
   */
  private static final String REG_EX = "^\\s+match\\s+?protocol\\s+?(?:(?:(tcp)|(udp))|(\\d{1,3}))$"; // (String) or int
  private static Pattern pattern = Pattern.compile(REG_EX);
 
  public MatchIpFttProtocolPattern() {
    // empty bloc
  }

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      final Matcher matcher = pattern.matcher(line);

      if (matcher.matches()) {
        FlowTopTalkersMatch match = null;

        if(matcher.group(1) != null) {
          match = new ProtocolIpFttMatch(matcher.group(1).trim());
        } else if(matcher.group(2) != null) {
          match = new ProtocolIpFttMatch(matcher.group(2).trim());
        } else if(matcher.group(3) != null) {
          try {
            // For "  match protocol 6" this calls the int constructor with 6, whereas tcp and udp
            // go to the String constructor above.
            match = new ProtocolIpFttMatch(Integer.parseInt(matcher.group(3).trim()));
          } catch (NumberFormatException nfe) {
            match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else {
          match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }

        changer.performChange(new AddFlowTopTalkersMatchOp(match));

        return context;
      }
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}
