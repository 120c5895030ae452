/*
 * Recognises a top-level "policy-map [type T] NAME" line, adds the policy to the model if its name
 * is new, and returns a PolicymapContext for it. Any type other than qos, queuing,
 * performance-monitor or mace makes the line unrecognised. An already known name also yields null
 * with no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PolicymapPattern implements IRunningConfigPattern {

    /**
     * The type is any non-space token and is filtered in code. A bare "policy-map type" matches
     * with no type group and creates a policy named "type".
     */
    private static final String REG_EX = "^policy-map(?:\\s+type\\s+(\\S+))?\\s+([\\x21-\\x7e]{1,40})$";

    private static Pattern PATTERN = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(final String line,
                                         final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = PATTERN.matcher(line);

        if (!m.matches()) {
            return null;
        }
        // Because filtering happens here rather than in the regex, "policy-map type foo bar"
        // matches the pattern and is then rejected with null.
        if (m.group(1) != null && !"qos".equals(m.group(1))
                               && !"queuing".equals(m.group(1))
                               && !"performance-monitor".equals(m.group(1))
                               && !"mace".equals(m.group(1))) {
            return null;
        }
        String policyName = new String(m.group(2).trim().intern());

        // the type is optional
        Policy policy;
        if (m.group(1) != null) {
            String policyType = new String(m.group(1).trim().intern());
            policy = new Policy(policyName, "", policyType);
        } else {
            policy = new Policy(policyName, "");
        }

        if (!changer.getConfigModel().hasPolicy(policyName)) {
            changer.performChange(new AddPolicyOp(policy));
            return new PolicymapContext(policy, null);
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
