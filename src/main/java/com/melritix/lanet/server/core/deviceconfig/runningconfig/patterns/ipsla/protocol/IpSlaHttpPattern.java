/*
 * Parses an indented HTTP operation line inside an IP SLA block into an HttpIpSla entry. When the
 * line matches and the context is an IpSlaContext, matches reads the operation kind, the URL and
 * the optional source, name-server, version, cache and proxy settings. It records them through an
 * AddIpSlaOp on the changer and returns an IpSlaTypeContext for the same id; otherwise it returns
 * null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaHttpPattern implements IRunningConfigPattern {

    /**
     * The operation must be "get" or "raw" and the URL is mandatory. The optional settings are
     * recognised only in the order source, name-server, version, cache, proxy, and anything out of
     * order is swallowed by the trailing group. For "  http get page version 1.1 cache disable",
     * group 1 is "get", group 2 is "page", group 5 is "1.1" and group 6 is "disable", while groups
     * 3, 4 and 7 stay null.
     */
    private static final String REG_EX = "^\\s+(?:type\\s+)?(?:http)(?:\\s+operation)?(?:\\s+(get|raw))(?:\\s+url)?(?:\\s+(\\S+))(?:\\s+(?:source-ip|source-ipaddr)\\s(\\S+))?(?:\\s+name-server\\s+(\\S+))?(?:\\s+version\\s+(\\S+))?(?:\\s+cache\\s+(\\w+))?(?:\\s+proxy\\s+(\\S+))?(.*)$";
    private static Pattern pattern = Pattern.compile(REG_EX);
    private static final String GET = "get";
    private static final String DISABLE = "disable";

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = pattern.matcher(line);

        if (matcher.matches() && (context instanceof IpSlaContext)) {

            String id = ((IpSlaContext) context).getId();
            // "raw" is the only other value group 1 can hold after a match, so it gives false.
            boolean isGet = false;
            if (GET.equals(matcher.group(1))) {
                isGet = true;
            }
            String url = new String(matcher.group(2).trim());
            String sourceAddress = null;
            String nameServerAddress = null;

            if (matcher.group(3) != null) {
                sourceAddress = new String(matcher.group(3).trim());
            }

            if (matcher.group(4) != null) {
                nameServerAddress = new String(matcher.group(4).trim());
            }

            String version = null;
            if (matcher.group(5) != null) {
                version = new String(matcher.group(5));
            }


            // cache
            String cache = matcher.group(6);
            // Caching stays on unless the option is exactly "disable"; an absent cache option or a
            // value such as "enable" keeps it true.
            boolean hasCache = true;
            if (cache != null) {
                if (DISABLE.equals(cache)) // disable cache
                {
                    hasCache = false;
                }
            }


            // proxy
            String proxy = null;
            // The proxy value is kept as written, with no check on its form.
            if (matcher.group(7) != null) {
                proxy = new String(matcher.group(7));
            }

            IpSla ipHttp = new HttpIpSla(id, isGet, url, sourceAddress, Integer.valueOf(0), nameServerAddress, version, hasCache, proxy);
            changer.performChange(new AddIpSlaOp(ipHttp));
            IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
            return typeContext;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
