/*
 * Recognises an indented match flow-sampler line inside a flow-top-talkers block, wraps the
 * sampler name in a SamplerMatch and records it through the changer as an
 * AddFlowTopTalkersMatchOp. It returns the same context on a match and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SamplerMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpFlowTopTalkersContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchFlowSamplerPattern implements IRunningConfigPattern {

	/**
	 * The name is all text after the whitespace following flow-sampler, so "  match flow-sampler
	 * s1 " gives s1 once trimmed.
	 */
	private static final String REG_EX = "^\\s+match\\s+?flow-sampler\\s+(.+)$"; // single String
	private static Pattern pattern = Pattern.compile(REG_EX);

	public MatchFlowSamplerPattern() {
		// empty bloc
	}

	@Override
	public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
		if (context instanceof IpFlowTopTalkersContext) {
			final Matcher matcher = pattern.matcher(line);

			if (matcher.matches()) {
				SamplerMatch match = null;

				// Group 1 needs at least one character, but a remainder of only whitespace still
				// matches because the preceding whitespace run can give one up, and that trims to
				// an empty name.
				if(matcher.group(1) != null) {
					final String samplerName = new String (matcher.group(1).trim().intern());
					match = new SamplerMatch(samplerName);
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
