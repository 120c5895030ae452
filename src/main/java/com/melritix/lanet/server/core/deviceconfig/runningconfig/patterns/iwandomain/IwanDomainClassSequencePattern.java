/*
 * Reads "class <name> sequence <n>" lines inside an IWAN domain block and adds each class name and
 * its sequence number to the IwanDomainContext. The line is consumed only when the active context
 * is that domain context and the number parses. Example: "  class voice sequence 10" calls
 * addClassMap("voice", 10).
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanDomainClassSequencePattern implements IRunningConfigPattern
{
    /**
     * Class names allow word characters and hyphens, and the line must end right after the digits,
     * so trailing spaces make it fail to match.
     */
    private static final String REG_EX = "^\\s+class\\s+([\\w\\-]+)\\s+sequence\\s+(\\d+)$";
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
                    String className = matcher.group(1).trim();
                    String sequenceStr = matcher.group(2).trim();
                    try
                    {
                        // A digit run beyond the int range, such as 99999999999, throws here. The
                        // catch logs it and the method returns null, so the line counts as
                        // unhandled.
                        Integer sequence = Integer.valueOf(sequenceStr);
                        ((IwanDomainContext) context).addClassMap(className, sequence);

                        return context;
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("", e);
                    }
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
