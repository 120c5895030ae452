/*
 * Parses an indented match input-interface line inside a flow-top-talkers block into a
 * NumberedInputInterfaceMatch built from the trimmed interface text, recording it through the
 * changer. If building that match throws NumberFormatException, the whole line is kept as an
 * UnknownFlowTopTalkersMatch instead. It returns the same context on a match and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchInInterfacePattern implements IRunningConfigPattern {

	/**
	 * Any text after input-interface is accepted, so checking the interface value is left to the
	 * match constructor rather than the regex.
	 */
	private static final String REG_EX = "^\\s+match\\s+?input-interface\\s+(.+)$"; // single String
	private static Pattern pattern = Pattern.compile(REG_EX);

	public MatchInInterfacePattern() {
		// empty bloc
	}

	@Override
	public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof IpFlowTopTalkersContext) {
	    final Matcher matcher = pattern.matcher(line);

	    if (matcher.matches()) {
	      FlowTopTalkersMatch match = null;

	      if(matcher.group(1) != null) {
      		try {
            // For "  match input-interface 3 " the trimmed text 3 is passed to the constructor.
            match = new NumberedInputInterfaceMatch(new String(matcher.group(1).trim().intern()));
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
