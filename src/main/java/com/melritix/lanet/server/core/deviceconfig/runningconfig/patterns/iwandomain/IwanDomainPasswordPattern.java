/*
 * Stores the text after "password" on the IwanDomainContext when such a line appears inside an
 * IWAN domain block. The value is trimmed before it is stored.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainPasswordPattern implements IRunningConfigPattern
{
    /**
     * Group 1 is (.*), so it is never null after a match and can be empty. A line such as "
     * password " stores an empty string after trimming.
     */
    private static final String REG_EX = "^\\s+password\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context != null && context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                if (matcher.group(1) != null)
                {
                    ((IwanDomainContext) context).setPassword(matcher.group(1).trim());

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
