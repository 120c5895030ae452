/*
 * Reads the "master" line inside an IWAN domain block and stores where the master controller lives
 * on the IwanDomainContext. The line is taken only while that context is active, and the same
 * context is returned so that later lines keep it.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainBRsMCDefinitionPattern implements IRunningConfigPattern
{
    /**
     * Group 1 is a dotted IPv4 address (group 2) or the word "local" (group 3). Group 1 is
     * optional, so a bare "master" line also matches. "master regional-hub" does not match and is
     * left to the passthrough pattern.
     */
    private static final String REG_EX = "^\\s+master\\s+((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(local))?\\s*$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context != null && context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                // A bare "master" line sets nothing and falls through to return null.
                if (matcher.group(1) != null)
                {
                    String masterLocation = matcher.group(1).trim();
                    ((IwanDomainContext) context).setMasterLocation(masterLocation);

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
