package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the "collector <IPv4> port <n>" line inside an IWAN domain block and stores the collector
 * address and port on the IwanDomainContext. The address text must pass
 * Ipv4Address.checkIsFormatted before it is turned into an Ipv4Address. A failure while building
 * the address or parsing the port is logged, and the line is then reported as unhandled by
 * returning null.
 */
public class IwanDomainCollectorPattern implements IRunningConfigPattern
{
    /**
     * Group 1 admits any four dot-separated runs of one to three digits, so octets above 255 still
     * match the regex. That is why the address is checked again with checkIsFormatted.
     */
    private static final String REG_EX = "^\\s+collector\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+port\\s+(\\d+)\\s*$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context)
    {
        if (context != null && context instanceof IwanDomainContext)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                String ip = matcher.group(1).trim();
                String port = matcher.group(2).trim();

                // The port group is \d+, so it is never empty once the regex has matched.
                if (Ipv4Address.checkIsFormatted(ip) && !port.isEmpty())
                {
                    try
                    {
                        Ipv4Address ipv4 = new Ipv4Address(ip);
                        // A port such as "2055" parses to 2055, while a digit run too large for
                        // int throws and is caught below.
                        Integer portNumber = Integer.valueOf(port);
                        ((IwanDomainContext) context).setCollector(ipv4, portNumber);

                        return context;
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("unformatted port number " + port, e);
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
