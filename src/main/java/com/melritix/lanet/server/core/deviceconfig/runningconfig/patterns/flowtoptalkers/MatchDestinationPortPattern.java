/*
 * Parses an indented match destination port line inside a flow-top-talkers block into a
 * DestinationPortRangeMatch and records it through the changer. As with byte ranges, the regex
 * offers two numbers, max N, min N, or min N max M, and the branch is chosen by which capture
 * groups are set, with a null bound standing for an open end. Values are parsed as int, and a
 * parse failure in the first three forms is kept as an UnknownFlowTopTalkersMatch holding the
 * whole line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchDestinationPortPattern implements IRunningConfigPattern {
  
  /**
   * In the min N alternative only a single whitespace character is allowed between min and the
   * number, so "min  80" with two spaces matches none of the alternatives and the line is not
   * recognised.
   */
  private static final String REG_EX = "^\\s+match\\s+?destination\\s+?port\\s+(?:(?:([0-9]+)\\s+([0-9]+))|(?:(max)\\s+([0-9]+))|(?:(min)\\s([0-9]+))|(?:(min)\\s+([0-9]+)\\s+(max)\\s+([0-9]+)))$"; // int or (int) range
  private static Pattern pattern = Pattern.compile(REG_EX);

  public MatchDestinationPortPattern() {
    // empty bloc
  }

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
    if (context instanceof IpFlowTopTalkersContext) {
      final Matcher matcher = pattern.matcher(line);

      if (matcher.matches()) {
        FlowTopTalkersMatch match = null;

        if(matcher.group(1) != null && matcher.group(2) != null) {
          try {
            // For "  match destination port 80 443" this builds DestinationPortRangeMatch(80,
            // 443).
            match = new DestinationPortRangeMatch(Integer.parseInt(matcher.group(1).trim()), Integer.parseInt(matcher.group(2).trim()));
          } catch (NumberFormatException nfe) {
            match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else if(matcher.group(3) != null && matcher.group(4) != null) {
          if(matcher.group(3).equalsIgnoreCase("max")) {
            try{
              match = new DestinationPortRangeMatch(null, Integer.parseInt(matcher.group(4).trim()));
            } catch (NumberFormatException nfe) {
              match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if(matcher.group(5) != null && matcher.group(6) != null) {
          if(matcher.group(5).equalsIgnoreCase("min")) {
            try{
              match = new DestinationPortRangeMatch(Integer.parseInt(matcher.group(6).trim()), null);
            } catch (NumberFormatException nfe) {
              match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        } else if(matcher.group(7) != null && matcher.group(9) != null) {
          if(matcher.group(7).equalsIgnoreCase("min") && matcher.group(9).equalsIgnoreCase("max")) {
              // This branch has no NumberFormatException handler, so a bound above
              // Integer.MAX_VALUE throws out of matches rather than becoming an unknown match.
              match = new DestinationPortRangeMatch(Integer.parseInt(matcher.group(8).trim()), Integer.parseInt(matcher.group(10).trim()));
          } else {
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
