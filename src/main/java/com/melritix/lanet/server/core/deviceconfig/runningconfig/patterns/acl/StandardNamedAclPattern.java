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
import com.melritix.lanet.server.core.deviceconfig.runningconfig.AclContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern for a standard ACL denial or admission
 * <p/>
 * Example: <code>permit any</code>
 */
public class StandardNamedAclPattern implements IRunningConfigPattern {
    private static final String ADDRESS_OR_MASK = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
    private static final String LOG = "(?:\\s+(log))?";
    private static final String LOG_INPUT = "(?:\\s+(log-input))?";

    /**
     * A line must start with whitespace, unlike the numbered form. Groups: 1 permit, 2 deny, 3
     * any, 4 address, 5 mask (captured without its whitespace), 6 log-input, 7 log, 8 rest. For "
     * deny any log" this gives 2, 3 and 7 set and 8="".
     */
    private static final String REG_EX = "^\\s+(?:(permit)|(deny))\\s+(?:(any)|(" + ADDRESS_OR_MASK + "))(?:\\s+(" + ADDRESS_OR_MASK + "))?" + LOG_INPUT + LOG + "(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    /**
     * {@inheritDoc}
     */
    @Override
    public IRunningConfigContext matches(final String string, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = pattern.matcher(string);
        boolean permit = false;
        Ipv4WildcardAddress wildcard = null;

        AclRule.LogType logType = null;
        String aclRest = null;

        if (matcher.matches()) {
            // A rule is recorded only when a header line set an AclContext. Otherwise the line
            // still counts as matched but changes nothing.
            if (context instanceof AclContext) {
                final Acl acl = ((AclContext) context).getAcl();
                if (matcher.group(1) != null) {
                    permit = true;
                }
                if (matcher.group(4) != null) {
                    // Fixed rule
                    final Ipv4Address base = new Ipv4Address(matcher.group(4).trim());
                    if (matcher.group(5) != null) {
                        wildcard = new Ipv4WildcardAddress(base, new Ipv4Address(matcher.group(5).trim()));
                    } else {
                        wildcard = new Ipv4WildcardAddress(base);
                    }
                } else if (matcher.group(3) != null) {
                    // Wildcard any
                    wildcard = new Ipv4WildcardAddress();
                }
                // LOG_INPUT is tried before LOG in the regex, so group 6 takes "log-input" and
                // group 7 takes only a plain "log".
                if (matcher.group(7) != null) {
                    logType = AclRule.LogType.LOG;
                } else if (matcher.group(6) != null) {
                    logType = AclRule.LogType.LOG_INPUT;
                }
                // Group 8 always participates in a match, so an empty trailing part becomes "".
                if (matcher.group(8) != null) {
                    aclRest = new String(matcher.group(8).trim());
                }

                // The context's ACL is added again if the model does not hold its id, so the
                // command op that follows refers to an ACL that is in the model.
                if (!changer.getConfigModel().hasAcl(acl.getId())) {
                    changer.performChange(new AddAclOp(acl));
                }
                // The rule carries only the action, source wildcard, log type and trailing text,
                // with the remaining AclRule arguments null, as in StandardAclPattern.
                changer.performChange(new AddAclCommandOp(acl, new AclRule(permit, wildcard, null, null, null, null, null, null, logType, aclRest, null, null, null)));
            }
            // The same context is returned even when no rule was added, so later indented lines
            // are handled against the same ACL.
            return context;
        } else {
            return null;
        }
    }

    public Pattern getPattern() {
        return pattern;
    }
}
