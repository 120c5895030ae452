/*
 * Recognises an indented "match output-interface <name>" line while the parser is inside an
 * IpFlowTopTalkersContext and records it as a flow top-talkers match through the ConfigChanger.
 * matches returns the same context after recording, so the parser stays in the top-talkers block.
 * It returns null when the context is of another type or the line does not fit the regex.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedOutputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses IOS/NX-OS for 'match output-interface' statements.
 */
public class MatchOutInterfacePattern implements IRunningConfigPattern {

  /**
   * Group 1 takes everything after the keyword to the end of the line, so "  match
   * output-interface Gi0/1" gives "Gi0/1". A line with only spaces after the keyword still
   * matches, because the trailing spaces become group 1 and trim to an empty name.
   */
  private static final String REG_EX = "^\\s+match\\s+?output-interface\\s+(.+)$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    // The context type is checked before the regex is run, so this pattern never consumes a line
    // outside a top-talkers block.
    if (context instanceof IpFlowTopTalkersContext) {
      Matcher matcher = MatchOutInterfacePattern.pattern.matcher(line);
      if (matcher.matches()) {
        FlowTopTalkersMatch flowMatch;
        if (matcher.group(1) != null) { // matches "output-interface"
          // second part of group contains "<interface>"
          try {
            // If the constructor throws NumberFormatException, the whole matched line (group 0) is
            // kept as an unknown match, so the statement is still recorded.
            flowMatch = new NumberedOutputInterfaceMatch(new String(matcher.group(1).trim().intern()));
          } catch (NumberFormatException nfe) {
            flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
          }
        } else {
          flowMatch = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
        }
        // The change is applied before returning, and any InvalidChangeException from
        // performChange passes straight up to the caller.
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
