/*
 * Applies an indented "sort-by bytes" or "sort-by packets" line to the IpFlowTopTalkers held by
 * the current context. It acts only once the count is above zero, which NumTopTalkersPattern sets
 * from a "top <n>" line, so "top" must come before "sort-by". The updated object is sent to the
 * ConfigChanger as an AddFlowTopTalkersOp and wrapped in a new context. Every other case returns
 * null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class parses IOS for 'sort-by (bytes|packets)' statements.
 */
public class SortByTopTalkersPattern implements IRunningConfigPattern {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Group 2 is set for "bytes" and group 3 for "packets", and only one of them after a match. The
   * words are case-sensitive, so "sort-by Bytes" does not match.
   */
  private static final String REG_EX = "^\\s+sort-by\\s+((bytes)|(packets))$";

  private static final Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    Matcher matcher = SortByTopTalkersPattern.pattern.matcher(line);
    if (matcher.matches()) {
      if (context instanceof IpFlowTopTalkersContext) {
        IpFlowTopTalkersContext ipFTTcontext = (IpFlowTopTalkersContext) context;
        IpFlowTopTalkers ipFTT = ipFTTcontext.getFlowTopTalkers();
        // With a count of zero or less, the line is not applied and null is returned.
        if (ipFTT.getNumTopTalkers() > 0) {
          // if matches "sort-by (bytes|packets)" as at least one top talker
          // statement must appear earlier
          IpFlowTopTalkers tempIpFTT = null;
          if (matcher.group(2) != null) {
            // ("sort-by bytes")
            String sortByB = matcher.group(2).trim();
            if (sortByB.compareToIgnoreCase("bytes") == 0) {
              // "bytes" clears the packets flag, and "packets" below sets it. The returned object
              // holds the new setting.
              tempIpFTT = ipFTT.setSortByPackets(false);
            }
          } else if (matcher.group(3) != null) {
            // ("sort-by packets")
            String sortByP = matcher.group(3).trim();
            if (sortByP.compareToIgnoreCase("packets") == 0) {
              tempIpFTT = ipFTT.setSortByPackets(true);
            }
          } else {
            tempIpFTT = null;
            SortByTopTalkersPattern.LOGGER.warn("Failed to match on group(2)");
          }
          // The same updated object is passed to the changer and to the new context, so the stored
          // config and the parser state agree.
          changer.performChange(new AddFlowTopTalkersOp(tempIpFTT));
          return new IpFlowTopTalkersContext(tempIpFTT);
        }
      }
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}
