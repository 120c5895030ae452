/*
 * Recognises the unindented ip flow-top-talkers line and opens a new IpFlowTopTalkersContext
 * around an empty IpFlowTopTalkers entity, so the indented match patterns in this package, which
 * act only inside that context, can attach their statements to it; the changer and incoming
 * context are not consulted.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpFlowTopTalkersPattern implements IRunningConfigPattern
{
  /**
   * Anchored at both ends with no leading whitespace, so only an unindented line holding exactly
   * these two words starts the block.
   */
  private static final String REG_EX = "^ip\\s+flow-top-talkers$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
  {
    final Matcher matcher = pattern.matcher(line);
    if(matcher.matches())
    {
      return new IpFlowTopTalkersContext(new IpFlowTopTalkers());
    }

    return null;
  }

  public Pattern getPattern()
  {
    return pattern;
  }
}
