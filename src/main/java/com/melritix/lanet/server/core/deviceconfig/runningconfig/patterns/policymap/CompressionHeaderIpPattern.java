/*
 * Handles header-compression lines inside a policy-map class. Both the "compress" and
 * "compression" spellings are accepted, optionally followed by rtp or tcp. The result is set as a
 * CompressionHeaderIp on the current policy and class mapping, and the method returns the same
 * context. A context that is not a policy-map, or a line that does not match, yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompressionHeaderIpPattern implements IRunningConfigPattern {

    /**
     * The end anchor sits inside each alternative, so nothing may follow "ip", "rtp" or "tcp". For
     * example, "  compression header ip tcp" sets only group 2.
     */
    private static final String REG_EX = "^\\s+(?:compress|compression)\\s+header\\s+ip(?:(\\s+rtp$)|(\\s+tcp$)|$)";
    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof PolicymapContext) {
            Matcher m = p.matcher(line);

            if (m.matches()) {
                // A bare "header ip" with no suffix keeps the combined RTP_AND_TCP type.
                CompressionHeaderIp.Type type = CompressionHeaderIp.Type.RTP_AND_TCP;

                if (m.group(1) != null) {
                    type = CompressionHeaderIp.Type.RTP;
                } else if (null != m.group(2)) {
                    type = CompressionHeaderIp.Type.TCP;
                }

                // get policy name from the context
                String policyName = ((PolicymapContext) context).getPolicy().getName();
                String className = ((PolicymapContext) context).getClassName();
                changer.performChange(new ChangeCompressionHeaderIpOp(new Mapping(policyName, className), new CompressionHeaderIp(type)));

                return context;
            }
        }
        // The same null is returned whether the context is wrong or the line simply failed to
        // match.
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}
