/*
 * Recognises the bare "random-detect discard-class-based" line in a policy map and records a
 * DISCARD_CLASS RandomDetect with no thresholds for the current policy and class. It returns the
 * context on a match and null otherwise.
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

public class RandomDetectDiscardClassBasedPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+random-detect\\s+discard-class-based$";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher matcher = pattern.matcher(line);

        if (context instanceof PolicymapContext && matcher.matches()) {
            String policyName = ((PolicymapContext) context).getPolicy().getName();
            String className = ((PolicymapContext) context).getClassName();
            // This entry is built fresh, without reading any existing one.
            // RandomDetectDiscardClassPattern later reads it back from the model to add thresholds
            // and throws if it finds none, so this line has to come first within the class.
            RandomDetect randomDetect = new RandomDetect(RandomDetect.Type.DISCARD_CLASS, false, null);
            changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), randomDetect));

            localContext = context;
        }

        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
