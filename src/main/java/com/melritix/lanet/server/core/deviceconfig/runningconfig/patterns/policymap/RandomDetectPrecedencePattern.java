/*
 * Turns an indented "random-detect precedence" line inside a policy-map class into a precedence
 * drop threshold on that class's existing random-detect settings. The first token is either the
 * keyword "rsvp" or a value resolved by parsePrecedence, and two thresholds and an optional mark
 * value follow. The threshold is added to the stored RandomDetect and the result is written back.
 * A token that parsePrecedence cannot resolve is saved word for word as an unknown feature.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Cisco random-detect policy map configuration of Precedence thresholds
 * Use on number format
 * e.g. random-detect precedence 0 30 50
 */
public class RandomDetectPrecedencePattern implements IRunningConfigPattern {

	/**
	 * Example: "  random-detect precedence 0 30 50" gives "0", "30" and "50" with no group 4.
	 * Adding " 5" at the end sets group 4 to " 5", leading space included, which is why it is
	 * trimmed before use.
	 */
	private static final String REG_EX =  "^\\s+random-detect\\s+precedence\\s+(\\d+|rsvp)\\s+(\\d+)\\s+(\\d+)(\\s+\\d+)?$";
	
	private static Pattern pattern = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(context instanceof PolicymapContext) {
			Matcher m = pattern.matcher(line);
			if(m.matches()) {
				String policyName = ((PolicymapContext) context).getPolicy().getName();
				String className = ((PolicymapContext) context).getClassName();
				try {
					// This stays null for "rsvp", so that threshold is stored with no precedence
					// value.
					IpPrecedence prec = null;
					//Check only for Rsvp otherwise assume it is a number
					if(!"rsvp".equals(m.group(1))) {
						prec = parsePrecedence(m.group(1).trim());
					}
					int min = Integer.parseInt(m.group(2));
					int max = Integer.parseInt(m.group(3));
					Integer mark = null;
					if(m.group(4) != null)
						mark = new Integer(m.group(4).trim());
					Mapping mapping = new Mapping(policyName, className);
					// This needs a RandomDetect created by an earlier line for the same policy and
					// class. Without one, the InvalidChangeException escapes the try block, which
					// only catches ParseException.
					RandomDetect rd = changer.getConfigModel().getRandomDetect(mapping);
					if(rd == null) {
						throw new InvalidChangeException("random detect is null for mapping: "+mapping);
					}
					rd = rd.addRandomDetectThreshold(new PrecedenceRandomDetectThreshold(prec, min, max, mark));
					changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), rd));
				} catch (ParseException pe) {
					changer.performChange(new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(new String(m.group(0)))));
				}
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}
	
	/**
	  * Handle formats where Precedence values could be either a display name or numeric
	 */
	private IpPrecedence parsePrecedence(String s) throws ParseException {
		try {
			// The display-name lookup is tried first and the numeric value second. An exception
			// from both attempts is reported as a ParseException carrying the original token.
			return IpPrecedence.getEnumForDisplayName(s, true);
		} catch(Exception e) {
			try {
				return IpPrecedence.getEnumForValue(Integer.parseInt(s));
			} catch(Exception e1) {
				throw new ParseException(s,0);
			}
		}
	}

}
