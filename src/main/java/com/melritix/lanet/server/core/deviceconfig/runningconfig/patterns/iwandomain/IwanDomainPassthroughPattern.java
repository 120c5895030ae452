/*
 * Accepts IWAN domain sub-commands that the model does not store, so that they count as handled
 * without changing anything. matches tries each regex in order while an IwanDomainContext is
 * active. At the first one that matches the whole line, it logs a warning and returns the same
 * context. Lines that match none of the patterns return null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanDomainPassthroughPattern implements IRunningConfigPattern
{
    private static final Logger LOGGER = LogManager.getLogger();

    // lines that are accepted within the domain context but not applied to the model
    private static final List<Pattern> patterns = Arrays.asList(Pattern.compile("^\\s+(advanced)?$"),
                                                                Pattern.compile("^\\s+(master\\s+regional-hub)?$"),
                                                                Pattern.compile("^\\s+site-prefixes\\s+prefix-list\\s+(.*)$"),
                                                                Pattern.compile("^\\s+smart-probes\\s+(destination-port|source-port)?(.*)$"),
                                                                Pattern.compile("^\\s+enterprise-prefix\\s+prefix-list\\s+(.*)$"),
                                                                Pattern.compile("^\\s+minimum-mask-length\\s+(.*)$"),
                                                                Pattern.compile("^\\s+mitigation-mode\\s+aggressive$"),
                                                                Pattern.compile("^\\s+monitor-interval\\s+(\\d+)\\s+dscp\\s+(.*)$"),
                                                                Pattern.compile("^\\s+threshold-variance\\s+(.*)$"),
                                                                Pattern.compile("^\\s+match\\s+application\\s+([\\-\\w]+)\\s+policy\\s+(best-effort|bulk-data|low-latency-data|real-time-video|scavenger|voice|custom)?$")
    );

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context) throws InvalidChangeException
    {
        if (context != null && context instanceof IwanDomainContext)
        {
            // The order of the list sets which pattern is tried first, but any match gives the
            // same result.
            for (Pattern pattern : patterns)
            {
                Matcher matcher = pattern.matcher(line);
                {
                    if (matcher.matches())
                    {
                        LOGGER.warn("matched '" + line + "' but is passing-through. Not performing any work on parsed line.");
                        return context;
                    }
                }
            }
        }
        return null;
    }

    public Pattern getPattern()
    {
        // the first pattern so that it is not null
        return patterns.get(0);
    }
}
