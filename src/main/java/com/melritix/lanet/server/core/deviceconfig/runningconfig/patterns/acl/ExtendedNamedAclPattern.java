package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.AclContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a rule line of a named extended ACL, such as " permit tcp any host 10.1.1.1 eq www" or,
 * with a sequence number, " 10 deny ip any any log". The rule takes the same form as in a numbered
 * extended ACL and is added to the ACL opened by the header line.
 */
public class ExtendedNamedAclPattern implements IRunningConfigPattern {

    /**
     * Group 1 is the optional sequence number; the groups that follow are those of a numbered
     * extended ACL rule.
     */
    private static final String REG_EX = "^(\\s*\\d+)?" + ExtendedAclPattern.RULE_REG_EX;
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof AclContext) {
            final Acl acl = ((AclContext) context).getAcl();
            if (acl.getType() == Acl.Type.NAMED_EXTENDED) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    changer.performChange(new AddAclCommandOp(acl, ExtendedAclPattern.createRule(matcher)));
                    return context;
                }
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
