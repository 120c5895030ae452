package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDeviceCapabilitiesOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle Cisco CBWRED Map configuration of random detect precedence-based 
 * OR HQF policy-map configuration of queue-limit precedence-based
 * WARNING: In HQF, the keyword precedence-based is also valid 
 * and MUST be collated with the policymap pattern for queue-limit thresholds.
 * This is done by setting the HQF Support flag in device capabilities
 */
public class RandomDetectPrecedenceBasedPattern implements IRunningConfigPattern {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Group 2 holds the keyword and is null for a bare random-detect. Only "precedence-based"
	 * touches device capabilities; "prec-based" does not.
	 */
	private static final String REG_EX =  "^\\s+random-detect(\\s+(prec-based|precedence-based))?$";
	
	private static Pattern pattern = Pattern.compile(REG_EX);

	@Override
	public IRunningConfigContext matches(String line, ConfigChanger changer,
			IRunningConfigContext context) throws InvalidChangeException {
		if(context instanceof PolicymapContext) {
			Matcher m = pattern.matcher(line);
			if(m.matches()) {
				//The precedence-based keyword is an HQF pattern
				//We need to enable HQF support flag.
				if("precedence-based".equals(m.group(2))) {
					// Capabilities may not be recorded yet, so null is handled separately.
					DeviceCapabilities caps = changer.getConfigModel().getDeviceCapabilities();
					if(caps == null || !caps.isHqfSupported()) {
						LOGGER.warn("HQF Support not enabled, but HQF pattern detected: "+line+", enabling HQF support");
						if(caps == null) {
							// With no capabilities recorded, a new IOS record is built instead of
							// modifying one.
							changer.performChange(new ChangeDeviceCapabilitiesOp(new DeviceCapabilities(false, null, true, true, CiscoOsType.IOS)));
						} else {
							// Existing capabilities are updated through setHqfSupported rather
							// than replaced.
							changer.performChange(new ChangeDeviceCapabilitiesOp(caps.setHqfSupported(true)));
						}
					}
				}
				String policyName = ((PolicymapContext) context).getPolicy().getName();
				String className = ((PolicymapContext) context).getClassName();
				// Each match stores a new PRECEDENCE RandomDetect with ECN off and no thresholds.
				// Threshold, ECN and weighting-constant lines that follow build on it, so this
				// line must come before them.
				RandomDetect rd = new RandomDetect(RandomDetect.Type.PRECEDENCE, false, null);
				changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), rd));
				return context;
			}
		}
		return null;
	}

	public Pattern getPattern() {
		return pattern;
	}

}
