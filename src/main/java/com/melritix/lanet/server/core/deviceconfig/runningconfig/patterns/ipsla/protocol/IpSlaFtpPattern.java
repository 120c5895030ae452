/*
 * Turns an indented FTP GET line inside an IP SLA block into an FtpIpSla entry. matches needs both
 * a pattern match and an enclosing IpSlaContext. It takes the entry id from that context and pulls
 * the URL, the optional source address and the optional transfer mode from the line. It then
 * submits an AddIpSlaOp to the changer and returns an IpSlaTypeContext keyed by the same id, or
 * null when either condition fails.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaFtpPattern implements IRunningConfigPattern {

    /**
     * Only the "get" operation is accepted and the URL is required; source and mode are recognised
     * only in that order, and anything out of order ends up in the unused trailing group. The
     * source keyword must be followed by exactly one whitespace character.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:ftp)(?:\\s+operation)?(?:\\s+get)(?:\\s+url)?(?:\\s+(\\S+))(?:\\s+(?:source-ip|source-ipaddr)\\s(\\S+))?(?:\\s+mode\\s+(\\w+))?(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);
    private static final String ACTIVE = "active";

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = pattern.matcher(line);

        if (matcher.matches() && (context instanceof IpSlaContext)) {

            IpSlaContext iContext = (IpSlaContext) context;
            String id = iContext.getId();
            // After a match the URL group is never null, and because it is captured as \S+ it
            // holds no whitespace to trim.
            String url = new String(matcher.group(1));
            String sourceIp = null;
            if (matcher.group(2) != null) {
                sourceIp = new String(matcher.group(2).trim());
            }

            // Only the exact lowercase mode "active" sets the flag; "passive", any other word, or
            // no mode at all leaves it false.
            boolean isActive = false;
            if (matcher.group(3) != null) {
                if (ACTIVE.equals(matcher.group(3).trim())) {
                    isActive = true;
                }
            }

            FtpIpSla ipFtp = new FtpIpSla(id, url, sourceIp, isActive);

            changer.performChange(new AddIpSlaOp(ipFtp));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
