/*
 * Sets the tag of the IP SLA identified by the current IpSlaTypeContext from a tag line, for any
 * IpSla kind in the config model, and records the update as a ReplaceIpSlaOp. A line outside an
 * IpSlaTypeContext, or one for an id the model lacks, returns null and changes nothing.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaTagPattern implements IRunningConfigPattern {

    /**
     * Only one whitespace character after the keyword is consumed; group 1 is everything after it,
     * untrimmed, and is empty for "  tag ".
     */
    private static final String REG_EX = "^\\s+tag\\s(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);

    /**
     * @throws InvalidChangeException thrown by perform change method
     */
    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            if (context instanceof IpSlaTypeContext) {
                String id = ((IpSlaTypeContext) context).getId();
                if (changer.getConfigModel().hasIpSla(id)) {
                    IpSla ipSla = changer.getConfigModel().getIpSla(id);
                    // The match is copied into a new String and interned, so equal tag texts
                    // resolve to one canonical instance.
                    ipSla = ipSla.setTag(new String(matcher.group(1)).intern());
                    changer.performChange(new ReplaceIpSlaOp(ipSla));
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
