/*
 * Recognises the header line that opens a named standard or extended ACL. The ACL is added to the
 * model only if no ACL of that name exists. The returned AclContext carries it, so the indented
 * lines that follow attach to this ACL.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.acl;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.AclContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamedAclPattern implements IRunningConfigPattern {
    /**
     * Group 1 is set only for standard; group 3 takes the rest of the line as the name, e.g. "ip
     * access-list extended WEB-IN" gives WEB-IN.
     */
    private static final String REG_EX = "^ip\\s+access-list\\s+(?:(standard)|(extended))\\s+(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            Acl.Type type = Acl.Type.NAMED_EXTENDED;
            if (matcher.group(1) != null) {
                type = Acl.Type.NAMED_STANDARD;
            }
            String name = new String(matcher.group(3).trim().intern());
            Acl acl = new Acl(name, type);
            if (!changer.getConfigModel().hasAcl(name)) {
                changer.performChange(new AddAclOp(acl));
            }
            // A new context replaces the incoming one, so following indented lines refer to this
            // ACL.
            return new AclContext(acl);
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
