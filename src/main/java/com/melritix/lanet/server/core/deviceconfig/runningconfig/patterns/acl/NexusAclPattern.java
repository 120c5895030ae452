/*
 * Recognises the header line of a named ACL (an ip, ipv6 or mac access-list line) and adds that
 * ACL to the config model when its id is not yet present. It returns an AclContext wrapping the
 * ACL, which StandardNamedAclPattern reads to attach the indented permit/deny lines that follow. A
 * null return means the line is not such a header.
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

/**
 * Pattern for matching ACL name
 */
public class NexusAclPattern implements IRunningConfigPattern {
    /**
     * Group 1 is the family keyword and group 2 is everything after the whitespace, so "ip
     * access-list edge-in" gives "ip" and "edge-in".
     */
    private static final String REG_EX = "^(ip|ipv6|mac)\\s+access-list\\s+(.*)$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(final String line, final ConfigChanger configChanger, final IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            final String aclId = new String(matcher.group(2).trim().intern());

            Acl.Type aclType = null;
            // The regex admits only these three keywords, so the default branch is reached only if
            // the regex and this switch are changed out of step.
            switch (matcher.group(1)) {
                case "ip":
                    aclType = Acl.Type.NEXUS_IPv4;
                    break;
                case "ipv6":
                    aclType = Acl.Type.NEXUS_IPv6;
                    break;
                case "mac":
                    aclType = Acl.Type.NEXUS_MAC;
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled access list type: " + matcher.group(1));
            }
            // The returned context always carries this newly built Acl, even when the model
            // already holds one with the same id; a duplicate id only skips the add.
            Acl acl = new Acl(aclId, aclType);
            if (!configChanger.getConfigModel().hasAcl(aclId)) {
                configChanger.performChange(new AddAclOp(acl));
            }
            return new AclContext(acl);
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}
