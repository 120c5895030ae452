/*
 * Parses an indented match byte-range line inside a flow-top-talkers block into a ByteRangeMatch
 * and records it through the changer as an AddFlowTopTalkersMatchOp. The regex has four
 * alternatives, each with its own capture groups, and matches() picks the branch by which groups
 * are set. A number too large for a long is kept instead as an UnknownFlowTopTalkersMatch holding
 * the whole line. Returning the same context keeps later lines in the block, while null tells the
 * caller this pattern did not apply.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ByteRangeMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchByteRangePattern implements IRunningConfigPattern 
{
  /**
   * Groups 1-2 capture the two-number form, 3-4 max N, 5-6 min N, and 7-10 min N max M; for "
   * match byte-range min 5 max 10" the third alternative takes min 5 but fails at the end anchor,
   * so the engine moves on to the fourth and sets groups 7 to 10.
   */
  private static final String REG_EX = "^\\s+match\\s+?byte-range\\s+(?:(?:([0-9]+)\\s+([0-9]+))|(?:(max)\\s+([0-9]+))|(?:(min)\\s+([0-9]+))|(?:(min)\\s+([0-9]+)\\s+(max)\\s+([0-9]+)))$"; // 2 int
  private static Pattern pattern = Pattern.compile(REG_EX);

  public MatchByteRangePattern() 
  {
    // empty bloc
  }

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException 
  {
    // Only lines inside a flow-top-talkers block are considered; elsewhere null is returned even
    // for a line the regex would match.
    if (context instanceof IpFlowTopTalkersContext) 
    {
      final Matcher matcher = pattern.matcher(line);

      if (matcher.matches()) {
        FlowTopTalkersMatch match = null;

        if(matcher.group(1) != null && matcher.group(2) != null) 
        {
          try 
          {
            // For "  match byte-range 100 2000" this builds ByteRangeMatch(100, 2000); the groups
            // hold only digits, so parsing fails only when a value exceeds Long.MAX_VALUE.
            match = new ByteRangeMatch(Long.parseLong(matcher.group(1).trim()), Long.parseLong(matcher.group(2).trim()));
          } 
          catch (NumberFormatException nfe) 
          {
            match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } 
        else if(matcher.group(3) != null && matcher.group(4) != null) 
        {
          if(matcher.group(3).equalsIgnoreCase("max")) 
          {
            try
            {
              // A null lower bound marks a range with only a maximum, so max 500 gives (null,
              // 500); the min form below mirrors this with a null upper bound.
              match = new ByteRangeMatch(null, Long.parseLong(matcher.group(4).trim()));
            }
            catch (NumberFormatException nfe) 
            {
              match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        }
        else if(matcher.group(5) != null && matcher.group(6) != null) 
        {
          if(matcher.group(5).equalsIgnoreCase("min"))
          {
            try
            {
              match = new ByteRangeMatch(Long.parseLong(matcher.group(6).trim()), null);
            }
            catch (NumberFormatException nfe) 
            {
              match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        }
        else if(matcher.group(7) != null && matcher.group(9) != null) 
        {
          if(matcher.group(7).equalsIgnoreCase("min") && matcher.group(9).equalsIgnoreCase("max"))
          {
            try
            {
              match = new ByteRangeMatch(Long.parseLong(matcher.group(8).trim()), Long.parseLong(matcher.group(10).trim()));
            }
            catch (NumberFormatException nfe) 
            {
              match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
            }
          }
        }
        else
        {
          match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }

        changer.performChange(new AddFlowTopTalkersMatchOp(match));
        return context;
      }
    }
    return null;
  }

  public Pattern getPattern() 
  {
    return pattern;
  }
}
