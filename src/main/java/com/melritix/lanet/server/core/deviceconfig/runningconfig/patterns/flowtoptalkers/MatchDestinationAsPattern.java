/*
 * Parses an indented match destination as line inside a flow-top-talkers block into a
 * DestinationAsMatch carrying the number, and records it through the changer as an
 * AddFlowTopTalkersMatchOp. A number that cannot be parsed as an int is kept as an
 * UnknownFlowTopTalkersMatch with the full line. It returns the same context on a match and null
 * otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchDestinationAsPattern implements IRunningConfigPattern 
{
  /**
   * Only digits are accepted after as, so a line like "  match destination as abc" does not match
   * at all and the method returns null rather than an unknown match.
   */
  private static final String REG_EX = "^\\s+match\\s+destination\\s+as\\s+(\\d+)$"; // single int
  private static Pattern pattern = Pattern.compile(REG_EX);

  public MatchDestinationAsPattern() 
  {
    // empty bloc
  }

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException 
  {
    if (context instanceof IpFlowTopTalkersContext) 
    {
      final Matcher matcher = pattern.matcher(line);

      if (matcher.matches()) 
      {
        FlowTopTalkersMatch matchStatement = null;

        if(matcher.group(1) != null) 
        {
          try 
          {
            // For "  match destination as 65000" this builds DestinationAsMatch(65000); a value
            // above 2147483647 makes parseInt throw and falls back to the unknown match.
            matchStatement = new DestinationAsMatch(Integer.parseInt(matcher.group(1).trim()));
          } 
          catch (NumberFormatException nfe) 
          {
            matchStatement = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } 
        else 
        {
          matchStatement = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }

        changer.performChange(new AddFlowTopTalkersMatchOp(matchStatement));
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
