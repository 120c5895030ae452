/*
 * Sets the load-balance flag on the IwanDomainContext when a "load-balance" line, optionally
 * followed by spaces, appears inside an IWAN domain block. It returns that context on a match and
 * null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainLoadBalancePattern implements IRunningConfigPattern
{
    private static final String REG_EX = "^\\s+load-balance\\s*$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context != null && context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                ((IwanDomainContext) context).setLoadBalance(true);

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
