/*
 * Parses one numbered standard ACL line into an AclRule. It reads the action, the source address
 * with an optional wildcard mask or "any", and an optional log or log-input keyword, and keeps any
 * trailing text. If the ACL number is not yet in the model it is added first, then the rule is
 * appended as an ACL command. The incoming context is returned as is, and null signals no match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pattern for a standard ACL denial or admission
 * <p/>
 * Example: <code>access-list 99 permit any</code>
 */
public class StandardAclPattern implements IRunningConfigPattern {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Accepts any four dot-separated runs of one to three digits; the regex does not check octet
     * values.
     */
    private static final String ADDRESS_OR_MASK = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
    private static final String LOG = "(?:\\s+(log))?";
    private static final String LOG_INPUT = "(?:\\s+(log-input))?";

    private static final String REG_EX = "^access-list\\s+(\\d+)\\s+(?:(permit)|(deny))\\s+(?:(any)|(" + ADDRESS_OR_MASK + "))(\\s+" + ADDRESS_OR_MASK + ")?" + LOG_INPUT + LOG + "(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    /**
     * {@inheritDoc}
     */
    @Override
    public IRunningConfigContext matches(final String string, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = pattern.matcher(string);
        boolean permit = false;
        Ipv4WildcardAddress wildcard = null;
        String aclNumber = null;

        AclRule.LogType logType = null;
        String aclRest = null;

        if (matcher.matches()) {
            aclNumber = new String(matcher.group(1).trim().intern());
            // When group 2 is null the line can only have matched through deny, so permit stays
            // false.
            if (matcher.group(2) != null) {
                permit = true;
            }
            if (matcher.group(5) != null) {
                // Fixed rule
                final Ipv4Address base = new Ipv4Address(matcher.group(5).trim());
                // Group 6 includes its leading whitespace, which is why it is trimmed. An address
                // without a mask uses the single-address constructor.
                if (matcher.group(6) != null) {
                    wildcard = new Ipv4WildcardAddress(base, new Ipv4Address(matcher.group(6).trim()));
                } else {
                    wildcard = new Ipv4WildcardAddress(base);
                }
            } else {
                // Wildcard any
                wildcard = new Ipv4WildcardAddress();
            }
            // LOG_INPUT comes before LOG in the regex, so "log-input" is captured by group 7 and
            // only a plain "log" reaches group 8.
            if (matcher.group(8) != null) {
                logType = AclRule.LogType.LOG;
            } else if (matcher.group(7) != null) {
                logType = AclRule.LogType.LOG_INPUT;
            }
            // Group 9 always takes part in a match, so aclRest becomes the empty string when
            // nothing follows the rule.
            if (matcher.group(9) != null) {
                aclRest = new String(matcher.group(9).trim());
            }

            Acl acl = new Acl(aclNumber, Acl.Type.NUMBERED_STANDARD);
            if (!changer.getConfigModel().hasAcl(aclNumber)) {
                changer.performChange(new AddAclOp(acl));
            }
            // Only the action, source wildcard, log type and trailing text are set; every other
            // AclRule argument is passed as null.
            changer.performChange(new AddAclCommandOp(acl, new AclRule(permit, wildcard, null, null, null, null, null, null, logType, aclRest, null, null, null)));
            return context;
        } else {
            return null;
        }
    }

    public Pattern getPattern() {
        return pattern;
    }
}
