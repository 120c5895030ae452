package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpTos;
import com.melritix.lanet.commons.domain.qos.StandardIpTos;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.RoutemapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Route Map Set Commands:
 *  some set commands have not been implemented yet
 *
 *	set as-path
 *	set automatic-tag
 *	set clns
 *	set comm-list
 *	set community
 *	set dampening
 *	set default
 *	set default interface
 *  set extcomm-list
 *	set extcommunity
 *	set interface
 *	set ip default
 *	set ip dscp
 *	set ip next-hop
 *	set ip next-hop verify-availability
 *	set ip precedence
 *	set ip qos-group
 *	set ip tos
 *	set ipv6
 *	set ipv6 address
 *	set ipv6 default
 *	set ipv6 next-hop
 *	set ipv6 precedence
 *	set ipv6 tag
 *	set label
 *	set level
 *	set local-preference
 *	set metric
 *	set metric-type
 *	set origin
 *	set tag
 *  set traffic-index
 *	set vlan
 */
public class RouteMapSetTosPattern implements IRunningConfigPattern {
    /**
     * Only indented lines match. The whole remainder after "tos" is taken as a single value.
     */
    private static final String REG_EX = "^\\s+set\\s+ip\\s+tos\\s+(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context) throws InvalidChangeException {
        // Most commands here should be executed in ROUTE_MAP_ENTRY context
        if (context.getConfigState() != IRunningConfigContext.ConfigState.ROUTE_MAP_ENTRY) {
            return null;
        }
        RoutemapContext rmContext = (RoutemapContext) context;
        RouteMapEntry entry = rmContext.getRouteMapEntry();

        Matcher m = p.matcher(line);
        if (m.matches()) {
            // set tos
            RouteMapSet set;
            try {
                set = new RouteMapSetTos(parseTos(m.group(1).trim()));
            } catch (ParseException ex) {
                // The unparsed text is recorded as an unknown set so the entry still reflects the
                // line.
                set = new RouteMapSetUnknown(new String(m.group(1).trim()));
            }
            changer.performChange(new AddRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));
        } else {
            return null;
        }
        return context;
    }

    /**
     * Resolves the value in order: the word "normal", a standard TOS name, then a plain integer.
     * Any exception along the way becomes a ParseException.
     */
    private IpTos parseTos(final String s) throws ParseException {
        // "normal" is matched ignoring case and maps to TOS 0 before the standard-name lookup is
        // tried.
        if (s.equalsIgnoreCase("normal")) {
            return new IpTos(0);
        }

        try {
            return StandardIpTos.getEnumForName(s, true).getIpTos();
        } catch (Exception e) {
            try {
                // The integer is passed to IpTos as is; any exception it throws leads to the
                // unknown fallback.
                return new IpTos(Integer.parseInt(s));
            } catch (Exception e2) {
                throw new ParseException(s, 0);
            }
        }
    }

    public Pattern getPattern() {
        return p;
    }
}
