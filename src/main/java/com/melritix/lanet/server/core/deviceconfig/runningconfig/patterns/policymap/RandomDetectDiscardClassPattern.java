/*
 * Parses a "random-detect discard-class <class> <min> <max> [<mark>]" line in a policy map and
 * adds that threshold to the RandomDetect already stored for the current policy and class. It
 * reads the model, so the entry created by an earlier discard-class-based line must exist. On a
 * match it returns the context, otherwise null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RandomDetectDiscardClassPattern implements IRunningConfigPattern {

    /**
     * Groups 1 to 3 are the class, minimum and maximum. Group 4 is the optional fourth number with
     * its leading whitespace, hence the trim below.
     */
    private static final String REG_EX = "^\\s+random-detect\\s+discard-class\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)(\\s+\\d+)?$";

    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher matcher = pattern.matcher(line);

        if (context instanceof PolicymapContext && matcher.matches()) {
            // The regex admits only digits, yet Integer.parseInt still throws
            // NumberFormatException for values beyond the int range, and that escapes the method.
            int classValue = Integer.parseInt(matcher.group(1));
            int min = Integer.parseInt(matcher.group(2));
            int max = Integer.parseInt(matcher.group(3));
            Integer mark = null;

            if (matcher.group(4) != null) {
                mark = new Integer(matcher.group(4).trim());
            }

            String policyName = ((PolicymapContext) context).getPolicy().getName();
            String className = ((PolicymapContext) context).getClassName();
            Mapping mapping = new Mapping(policyName, className);

            RandomDetect randomDetect = changer.getConfigModel().getRandomDetect(mapping);
            // Without a prior random-detect entry for this class there is nothing to extend, so
            // the line fails with InvalidChangeException instead of being dropped.
            if (randomDetect == null) {
                throw new InvalidChangeException("random detect is null for mapping: " + mapping);
            }
            // The result of addRandomDetectThreshold is what gets stored, so each discard-class
            // line adds one threshold on top of what earlier lines built.
            randomDetect = randomDetect.addRandomDetectThreshold(new DiscardClassRandomDetectThreshold(classValue, min, max, mark));

            changer.performChange(new ChangeRandomDetectOp(new Mapping(policyName, className), randomDetect));

            localContext = context;
        }

        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }

}
