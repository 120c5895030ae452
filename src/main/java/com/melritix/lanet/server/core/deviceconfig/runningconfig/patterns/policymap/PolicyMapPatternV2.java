/*
 * Recognises a top-level "policy-map [type T] NAME" line and opens a policy-map context for the
 * lines under it. The name and optional type become a Policy. A type flagged by
 * UnsupportedClassMaps yields an UnsupportedPolicyMapContext without touching the model. Otherwise
 * the policy is added through an AddPolicyOp and a PolicymapContext with a null class name is
 * returned. If the model already holds that name, null is returned and nothing changes. The
 * incoming context is not consulted.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.UnsupportedClassMaps;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.UnsupportedPolicyMapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyMapPatternV2 implements IRunningConfigPattern {
    // create logger for this class
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only these four types are accepted. For "policy-map type foo bar" this group fails, and the
     * name group cannot take "type foo bar" because it contains spaces, so the line does not
     * match.
     */
    private static final String TYPES = "(?:type\\s+(qos|queuing|control-plane|network-qos)\\s+)?";

    /**
     * The name is 1 to 40 printable ASCII characters without spaces, and no leading whitespace is
     * allowed, so indented lines never match.
     */
    private static final String REGEX = "^policy-map\\s+" + TYPES + "([\\x21-\\x7e]{1,40})$";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public IRunningConfigContext matches(final String line,
                                         final ConfigChanger changer,
                                         final IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = PATTERN.matcher(line);
        if (!m.matches()) {
            return null;
        }
        String policyName = m.group(2).trim();

        // verify the policy map type
        Policy policy = null;
        if (m.group(1) != null) {
            String type = m.group(1).trim();
            policy = new Policy(policyName, "", type);
            // Returned before the duplicate check, so an unsupported policy map is never added to
            // the model.
            if (UnsupportedClassMaps.isUnsupportedClassMap(type)) {
                return new UnsupportedPolicyMapContext(policy);
            }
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

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();

        final Matcher matcher = PATTERN.matcher("policy-map type qos hello-world");
        if (matcher.matches()) {
            for (int index = 0; index <= matcher.groupCount(); ++index) {
                LOGGER.info(index + ": " + matcher.group(index));
            }
        }
    }
}
