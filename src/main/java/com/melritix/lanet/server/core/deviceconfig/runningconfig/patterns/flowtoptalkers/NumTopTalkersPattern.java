/*
 * Handles an indented "top <n>" line inside an IpFlowTopTalkersContext by storing n as the number
 * of top talkers. setNumTopTalkers returns an IpFlowTopTalkers, and a new context wrapping that
 * returned object is handed back, so later lines see the count. No change is sent to the
 * ConfigChanger here. Null is returned for other contexts, non-matching lines, or a count that
 * overflows an int.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class parses IOS for 'top <num>' statements.
 */
public class NumTopTalkersPattern implements IRunningConfigPattern {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Only digits are accepted after "top", so "  top 50" gives group 1 "50".
   */
  private static final String REG_EX = "^\\s+top\\s+(\\d+)$";

  private static final Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    // The regex runs before the context check here, the reverse of the match patterns. The outcome
    // is the same: null unless both hold.
    Matcher matcher = NumTopTalkersPattern.pattern.matcher(line);
    if (matcher.matches()) {
      if (context instanceof IpFlowTopTalkersContext) {
        IpFlowTopTalkers ipFTT = ((IpFlowTopTalkersContext) context).getFlowTopTalkers();
        if (matcher.group(1) != null) {
          // matches "top <num>"
          String topTalkers = matcher.group(1).trim();
          IpFlowTopTalkers tempFtt;
          try {
            // The object returned by setNumTopTalkers, not ipFTT, is carried into the new context.
            // For "  top 50", the next context holds a count of 50.
            tempFtt = ipFTT.setNumTopTalkers(Integer.parseInt(topTalkers));
          } catch (NumberFormatException nfe) {
            // A count such as "99999999999" exceeds the int range, so the line is left unhandled
            // by returning null.
            return null;
          }
          return new IpFlowTopTalkersContext(tempFtt);
        }
      }
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}
