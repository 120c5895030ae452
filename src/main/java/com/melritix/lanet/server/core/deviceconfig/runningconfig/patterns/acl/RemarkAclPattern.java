/*
 * Handles numbered-ACL remark lines such as "access-list 10 remark uplink filter". It decides from
 * the number whether the ACL is standard or extended, creates the ACL in the model if it is
 * absent, then appends the remark text as an ACL command. The incoming context is returned
 * unchanged, because each numbered line names its own ACL, and null means no match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pattern for a <code>remark</code> within an ACL
 */
public class RemarkAclPattern implements IRunningConfigPattern {
    /**
     * Group 1 holds numbers read as standard (0–99 or 1300–1999), group 2 holds those read as
     * extended (100–199 or 2000–2699), and group 3 holds the remark. For "access-list 150 remark
     * x" the standard alternatives fail, so group 2 captures "150".
     */
    private static final String REG_EX = "^access-list\\s+(?:([1-9]?[0-9]||1[3-9][0-9][0-9])|(1[0-9][0-9]|2[0-6][0-9][0-9]))\\s+remark\\s+(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(final String string, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = pattern.matcher(string);
        String aclId = null;
        Acl.Type aclType = null;
        if (matcher.matches()) {
            if (matcher.group(1) != null) {
                aclId = new String(matcher.group(1).trim().intern());
                aclType = Acl.Type.NUMBERED_STANDARD;
            } else {
                aclId = new String(matcher.group(2).trim().intern());
                aclType = Acl.Type.NUMBERED_EXTENDED;
            }

            final String remark = new String(matcher.group(3).trim());

            Acl acl = new Acl(aclId, aclType);

            if (!changer.getConfigModel().hasAcl(aclId)) {
                changer.performChange(new AddAclOp(acl));

            }
            // This runs on every match after the ACL exists in the model, so repeated remarks are
            // appended in the order they are read.
            changer.performChange(new AddAclCommandOp(acl, new AclRemark(remark)));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
