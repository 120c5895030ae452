/*
 * Adds an indented remark line to the named ACL whose block is open. Remarks are stored as
 * AclRemark entries through the same operation as rules, so they keep their place among the rules.
 * Under a context other than AclContext the line is consumed without changing the model.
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
import com.melritix.lanet.server.core.deviceconfig.runningconfig.AclContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedRemarkAclPattern implements IRunningConfigPattern {
    /**
     * Only one whitespace character is required after the keyword; extra spaces are removed later
     * by trim. Group 1 always takes part, so an empty remark yields "".
     */
    private static final String REMARK_EX = "^\\s+remark\\s(.*)$";
    private static Pattern pattern = Pattern.compile(REMARK_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            if (context instanceof AclContext) {
                final Acl acl = ((AclContext) context).getAcl();
                String remark = "";
                if (matcher.group(1) != null) {
                    remark = new String(matcher.group(1).trim());
                }
                // Adds the context's ACL first if the model lacks it, so the remark always has an
                // ACL to attach to.
                if (!changer.getConfigModel().hasAcl(acl.getId())) {
                    changer.performChange(new AddAclOp(acl));
                }
                changer.performChange(new AddAclCommandOp(acl, new AclRemark(remark)));
            }
            // The context is returned unchanged whether or not it was an AclContext, so the open
            // block stays current.
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
