package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cisco config model for RTP protocol
 * audio : audio payload-type
 * video : video payload-type
 * payload-type value : generic payload-type list
 * match protocol rtp [ audio | video | payload-type value ]
 * !
 * class-map match-all my_rtp_audio
 *   match protocol rtp audio
 *   match access-group 102
 * !
 *
 **/
public class MatchProtocolRtpPattern implements IRunningConfigPattern {
  /**
   * There is no "$", but matches() still requires the whole line to fit. A bare "match protocol
   * rtp" matches with group 2 null. A payload-type value must be quoted. Group 3 lies inside group
   * 2.
   */
  private static final String REG_EX = "^\\s+match\\s+(no\\s+)?protocol\\s+rtp\\s*+(audio\\s*|video\\s*|(?:payload-type\\s*)+(\".+\"\\s*))?";
  private static Pattern PATTERN = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
		if (!(context instanceof ClassmapContext)) {
			return null;
		}

		Matcher m = PATTERN.matcher(line);
		if (m.matches()) {
			boolean match = false; // A match statement is always present. If "no" token, match == false
			RtpProtocolMatch.RtpPayloadType payloadType = RtpProtocolMatch.RtpPayloadType.ALL; // default
			String payloadString = "";
			// The regex always defines three groups, so this block always runs.
			if (m.groupCount() > 2) {
				if (m.group(1) == null) {
					match = true;
				}

				// Group 3 is tested first because group 2 also holds the "payload-type" text
				// whenever group 3 is set. Testing group 2 first would find neither audio nor
				// video and would leave ALL.
				if (m.group(3) != null) {
					payloadType = RtpProtocolMatch.RtpPayloadType.PAYLOAD;
					// The value keeps its quotes, e.g. "\"0-20\"" for payload-type "0-20".
					payloadString = new String(m.group(3).trim().intern());
				} else if (m.group(2) != null) {
					// Group 2 includes trailing whitespace, so it is trimmed before the
					// comparison.
					if ("audio".compareToIgnoreCase(m.group(2).trim()) == 0) {
						payloadType = RtpProtocolMatch.RtpPayloadType.AUDIO;
					} else if ("video".compareToIgnoreCase(m.group(2).trim()) == 0) {
						payloadType = RtpProtocolMatch.RtpPayloadType.VIDEO;
					}
				} // else : rtp protocol matches both audio and video traffic

			}

			MatchStatement matchStatement = new RtpProtocolMatch(match, payloadType, payloadString);

			String className = ((ClassmapContext) context).getClazz().getName();
			try {
				changer.performChange(new AddMatchStatementOp(className, matchStatement));
			} catch (InvalidChangeException ex) {
				// add an unknown match if the change is rejected
				matchStatement = new UnknownMatch(match, new String(m.group(0)));
				// If this fallback is also rejected, InvalidChangeException goes to the caller.
				changer.performChange(new AddMatchStatementOp(className, matchStatement));
			}

			return context;
		}

		return null;
	}

	public Pattern getPattern() {
		return PATTERN;
	}
}
