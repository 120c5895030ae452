/*
 * Recognises the bare "random-detect dscp-based" line in a policy map and records a DSCP-type
 * RandomDetect with no thresholds for the current policy and class. It returns the context on a
 * match and null for any other context or line.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomDetectDscpBasedPattern implements IRunningConfigPattern {

    /**
     * Nothing may follow dscp-based, so a line with threshold arguments is not matched here.
     */
    private static final String REG_EX = "^\\s+random-detect\\s+(dscp-based)$";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        if (context instanceof PolicymapContext) {
            Matcher matcher = pattern.matcher(line);

            if (matcher.matches()) {
                String policyName = ((PolicymapContext) context).getPolicy().getName();
                String className = ((PolicymapContext) context).getClassName();
                // The entry carries no thresholds and is built without reading the model for any
                // earlier random-detect entry of this class.
                RandomDetect randomDetect = new RandomDetect(RandomDetect.Type.DSCP, false, null);
                changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), randomDetect));

                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
