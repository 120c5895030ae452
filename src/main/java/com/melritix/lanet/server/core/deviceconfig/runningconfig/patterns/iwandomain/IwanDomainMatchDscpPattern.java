/*
 * Reads "match dscp <value-or-name> policy <policy>" lines inside an IWAN domain block. It
 * resolves the DSCP token to a DSCPType and records the type's description with the policy name as
 * a match statement on the IwanDomainContext.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanDomainMatchDscpPattern implements IRunningConfigPattern
{
    /**
     * Group 1 is a DSCP name or number made of word characters and hyphens. Group 2 admits only
     * the seven listed policy keywords, and nothing may follow the keyword.
     */
    private static final String REG_EX = "^\\s+match\\s+dscp\\s+([-\\w]+)\\s+policy\\s+(best-effort|bulk-data|low-latency-data|real-time-video|scavenger|voice|custom)?$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                if (matcher.group(1) != null)
                {
                    String dscpValueOrName = matcher.group(1).trim();
                    // The token is tried as a name first, and only when no name matches is it
                    // tried as a numeric value.
                    DSCPType dscpType = DSCPType.getTypeByName(dscpValueOrName);
                    if (dscpType == null)
                    {
                        try
                        {
                            dscpType = DSCPType.getTypeByValue(dscpValueOrName);
                        }
                        catch (Exception e)
                        {
                            // A failed value lookup is logged, and the line is reported as
                            // unhandled by returning null.
                            LOGGER.error("", e);
                            return null;
                        }
                    }

                    String policyName = matcher.group(2).trim();
                    if ("best-effort".equals(policyName) ||
                            "bulk-data".equals(policyName) ||
                            "low-latency-data".equals(policyName) ||
                            "real-time-video".equals(policyName) ||
                            "scavenger".equals(policyName) ||
                            "voice".equals(policyName) ||
                            "custom".equals(policyName)) {}

                    ((IwanDomainContext) context).addMatchStatement(dscpType.description(), policyName);

                    return context;
                }
            }
        }
        return null;
    }

    public Pattern getPattern()
    {
        return pattern;
    }
}
