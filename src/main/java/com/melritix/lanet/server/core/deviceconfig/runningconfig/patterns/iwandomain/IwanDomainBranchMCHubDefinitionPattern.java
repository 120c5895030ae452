/*
 * Records the hub address of an IWAN domain on the IwanDomainContext itself rather than submitting
 * a change, so the changer is left untouched. Any IwanDomainContext is accepted. Other contexts
 * and unmatched lines give null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "hub <ipv4>" inside the branch master controller part of an IWAN domain block and stores it
 * as the hub location.
 */
public class IwanDomainBranchMCHubDefinitionPattern implements IRunningConfigPattern
{
    private static final String REG_EX = "^\\s+hub\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s*$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                ((IwanDomainContext) context).setHubLocation(new Ipv4Address(matcher.group(1)));

                // Returning the same context keeps the following lines in the domain block.
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern()
    {
        return pattern;
    }
}
