/*
 * Recognizes a bare indented drop line inside a policy-map class and sets a fresh Drop entity on
 * the current policy and class mapping through a ChangeDropOp. The method returns the same context
 * when the line matches, so the following lines stay in this class. Any other context or line
 * gives null and makes no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropPattern implements IRunningConfigPattern {

    /**
     * The line must be exactly "drop" after leading whitespace, so "  drop" matches but "  drop
     * all" does not.
     */
    private static final String REG_EX = "^\\s+(drop)$";
    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof PolicymapContext) {
            Matcher m = p.matcher(line);

            if (m.matches()) {
                // get policy name from the context
                String policyName = ((PolicymapContext) context).getPolicy().getName();
                String className = ((PolicymapContext) context).getClassName();
                // Each matching line builds a new Mapping and a new Drop, so repeated drop lines
                // repeat the change op.
                changer.performChange(new ChangeDropOp(new Mapping(policyName, className), new Drop()));

                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
