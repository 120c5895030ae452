/*
 * Recognises an indented match direction line inside a flow-top-talkers block and records a
 * DirectionMatch for egress or ingress through the changer, returning the same context; any other
 * line or context yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchDirectionPattern implements IRunningConfigPattern {

	/**
	 * The keywords are lowercase and the pattern is case-sensitive, so "  match direction Egress"
	 * is not recognised; group 1 is set for egress and group 2 for ingress.
	 */
	private static final String REG_EX = "^\\s+match\\s+?direction\\s+(?:(egress)|(ingress))$"; 
	private static Pattern pattern = Pattern.compile(REG_EX);

	public MatchDirectionPattern() {
		// empty bloc
	}

	@Override
	public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof IpFlowTopTalkersContext) {
			final Matcher matcher = pattern.matcher(line);

			if (matcher.matches()) {
				FlowTopTalkersMatch match = null;

				if(matcher.group(1) != null && matcher.group(1).equalsIgnoreCase("egress")) {
	        match = new DirectionMatch("egress");
				} else if(matcher.group(2) != null && matcher.group(2).equalsIgnoreCase("ingress")) {
					match = new DirectionMatch("ingress");
				} else {
					match = new UnknownFlowTopTalkersMatch(new String(matcher.group(0)));
				}

				// Returning the same context lets further match lines in the block keep being
				// routed to these patterns.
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
