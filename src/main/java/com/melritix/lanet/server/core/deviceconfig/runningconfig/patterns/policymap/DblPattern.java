/*
 * Recognizes a bare dbl line inside a policy-map class and adds a Dbl entity for the current
 * policy and class mapping through an AddDblOp. The method returns the passed context on success,
 * so parsing stays in the same class. It returns null when the context is not a policy-map or the
 * line does not match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DblPattern implements IRunningConfigPattern {

    /**
     * Only an indented "dbl" with nothing after it matches. "  dbl" is accepted, while "dbl"
     * without indentation or "  dbl 5" is rejected.
     */
    private static final String REG_EX = "^\\s+dbl$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (!(context instanceof PolicymapContext)) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        // Both names come from the shared context, where the preceding class line stored the class
        // name.
        String policyMap = ((PolicymapContext)context).getPolicy().getName();
        String className = ((PolicymapContext)context).getClassName();
        Mapping mapping = new Mapping(policyMap, className);
        changer.performChange(new AddDblOp(new Dbl(mapping)));

        return context;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
