/*
 * Turns an indented match class-map line inside a flow-top-talkers block into an IpFttClassMatch
 * and records it through the changer, returning the same context so following lines stay in the
 * block. Outside that context, or for a line that does not match, it returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFttClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchClassMapPattern implements IRunningConfigPattern 
{
  /**
   * The name is everything after the whitespace following class-map up to the end of the line, so
   * names containing spaces are kept whole.
   */
  private static final String REG_EX = "^\\s+match\\s+?class-map\\s+(.+)$"; // single String
  private static Pattern pattern = Pattern.compile(REG_EX);

  public MatchClassMapPattern() 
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
        // Surrounding whitespace is trimmed, so "  match class-map  web " yields the name web.
        final String className = new String(matcher.group(1).trim()).intern();
        final FlowTopTalkersMatch matchStatement = new IpFttClassMatch(className);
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
