/*
 * Reads "priority <n> <metric> threshold <n>" lines inside an IWAN domain block and adds a custom
 * threshold to the IwanDomainContext. The metric is one-way-delay, jitter or loss. Example: "
 * priority 1 loss threshold 5" calls addCustomThreshold(1, "loss", 5).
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

public class IwanDomainCustomThresholdPattern implements IRunningConfigPattern
{
    /**
     * Group 1 is the priority, group 2 the metric keyword and group 3 the threshold value. The
     * line must end right after the threshold digits.
     */
    private static final String REG_EX = "^\\s+priority\\s+(\\d+)\\s+(one-way-delay|jitter|loss)?\\s+threshold\\s+(\\d+)$";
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
                    String priorityValueStr = matcher.group(1).trim();
                    Integer priorityValue = null;
                    // Only NumberFormatException is caught, which covers digit runs too large for
                    // int. It is logged and the method falls through to return null.
                    try
                    {
                        priorityValue = Integer.valueOf(priorityValueStr);
                        String thresholdType = matcher.group(2).trim();
                        String thresholdValueStr = matcher.group(3).trim();
                        Integer thresholdValue = Integer.valueOf(thresholdValueStr);
                        ((IwanDomainContext)context).addCustomThreshold(priorityValue, thresholdType, thresholdValue);

                        return context;
                    }
                    catch (NumberFormatException nfe)
                    {
                        LOGGER.error("", nfe);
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
