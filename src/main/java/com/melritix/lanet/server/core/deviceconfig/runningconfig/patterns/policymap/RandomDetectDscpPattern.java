/*
 * Turns an indented "random-detect dscp" line inside a policy-map class into a DSCP drop threshold
 * on that class's existing random-detect settings. matches resolves the DSCP token through
 * parseDscp and reads the two numeric thresholds and an optional mark value. It then writes back
 * the class's RandomDetect with the new threshold added. A DSCP token that parseDscp rejects is
 * kept word for word as an unknown feature, so the parse does not fail.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handle Cisco CBWRED Policy-map configuration of random detect DSCP thresholds
 */
public class RandomDetectDscpPattern implements IRunningConfigPattern {

	/**
	 * Group 1 is the DSCP name or number, groups 2 and 3 are the two thresholds, and group 4 is an
	 * optional trailing number that still carries its leading whitespace. Example: "
	 * random-detect dscp af11 20 40 10" gives "af11", "20", "40" and " 10".
	 */
	private static final String REG_EX =  "^\\s+random-detect\\s+dscp\\s+(\\w+)\\s+(\\d+)\\s+(\\d+)(\\s+\\d+)?$";
	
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
					Dscp dscp = parseDscp(m.group(1).trim());
					int min = Integer.parseInt(m.group(2));
					int max = Integer.parseInt(m.group(3));
					Integer mark = null;
					if(m.group(4) != null)
						mark = new Integer(m.group(4).trim());
					Mapping mapping = new Mapping(policyName, className);
					// Thresholds are added to a RandomDetect already stored for this policy and
					// class, so an earlier line must have created it. Otherwise the
					// InvalidChangeException below goes back to the caller, because the catch only
					// handles ParseException.
					RandomDetect rd = changer.getConfigModel().getRandomDetect(mapping);
					if(rd == null) {
						throw new InvalidChangeException("random detect is null for mapping: "+mapping);
					}
					// The object returned by addRandomDetectThreshold, not the one fetched, is
					// what gets written back.
					rd = rd.addRandomDetectThreshold(new DscpRandomDetectThreshold(dscp, min, max, mark));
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
	  * Handle formats where Dscp values could be either alphanumeric or numeric
	  * Here is the list of Cisco Dscp names against theirs corresponding values
	  * 101110 -> EF 
	  * 001010 -> AF11 
	  * 001100 -> AF12 
	  * 001110 -> AF13 
	  * 010010 -> AF21 
	  * 010100 -> AF22 
	  * 010110 -> AF23 
	  * 011010 -> AF31 
	  * 011100 -> AF32 
	  * 011110 -> AF33 
	  * 100010 -> AF41 
	  * 100100 -> AF42 
	  * 100110 -> AF43 
	  * 001000 -> CS1 
	  * 010000 -> CS2 
	  * 011000 -> CS3 
	  * 100000 -> CS4 
	  * 101000 -> CS5 
	  * 110000 -> CS6 
	  * 111000 -> CS7
	  *  000000 -> default
	 */
	private Dscp parseDscp(String s) throws ParseException {
		// This check comes first and ignores case, and it maps the token to the first entry of
		// Dscp.values().
		if(s.equalsIgnoreCase("default")) {
			return Dscp.values().get(0);
		}
		try {
			return StandardDscp.getEnumForDisplayName(s, true).getDscp();
		} catch(Exception e) {
			try {
				// This runs only when the name lookup throws. The number is used as an index into
				// Dscp.values(), and any failure here, such as a non-numeric token or an index
				// past the end, becomes a ParseException carrying the token.
				return Dscp.values().get(Integer.parseInt(s));
			} catch(Exception e1) {
				throw new ParseException(s,0);
			}
		}
	}

}
