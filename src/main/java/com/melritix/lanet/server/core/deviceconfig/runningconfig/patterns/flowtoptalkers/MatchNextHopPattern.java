/*
 * Turns one indented "match nexthop address" line of a flow-top-talkers block into a next-hop
 * filter added through the changer. A "/n" mask is first rewritten in dotted form.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "match nexthop address <ipv4> <mask>" inside an "ip flow-top-talkers" block, the next hop
 * address filter. The mask may be dotted or a prefix length ("/24"); it is stored dotted.
 */
public class MatchNextHopPattern implements IRunningConfigPattern
{
  /**
   * Group 1 is the address and group 2 a dotted mask or "/" with one or two digits. The required
   * leading whitespace keeps top-level lines out. Prefixes 33 to 99 fit here and then make
   * prefixToDottedMask throw IllegalArgumentException.
   */
  private static final String REG_EX = "^\\s+match\\s+nexthop\\s+address\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}|/\\d{1,2})\\s*$";
  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException
  {
    if (context instanceof IpFlowTopTalkersContext)
    {
      final Matcher matcher = pattern.matcher(line);

      if (matcher.matches())
      {
        String mask = matcher.group(2);
        if (mask.startsWith("/"))
        {
          mask = FlowTopTalkersMasks.prefixToDottedMask(Integer.parseInt(mask.substring(1)));
        }
        changer.performChange(new AddFlowTopTalkersMatchOp(new NextHopAddressMatch(matcher.group(1), mask)));
        // The same context is returned, so the block stays open for the next line.
        return context;
      }
    }
    // Null when either the context or the line does not fit.
    return null;
  }

  public Pattern getPattern()
  {
    return pattern;
  }
}
