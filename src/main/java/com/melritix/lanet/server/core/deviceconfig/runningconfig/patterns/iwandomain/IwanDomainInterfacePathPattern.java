/*
 * Reads "domain <name> path <path>" lines, with or without a trailing "internet-bound", inside an
 * interface block. When the config model confirms the setup, it issues an
 * AddIwanDomainInterfacePathOp for that interface. Both line forms go through handleMatches, which
 * compares the interface, the model's single IWAN domain entity and its border-router flag before
 * performing the change. A matched line returns the InterfaceContext unchanged even when the model
 * check fails and only an error is logged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIwanDomainInterfacePathOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanDomainInterfacePathPattern implements IRunningConfigPattern
{
    /**
     * Both regexes are anchored at the end, so the plain form cannot match a line that carries the
     * internet-bound suffix. That line falls through to the second pattern.
     */
    private static final String REG_EX = "^\\s+domain\\s+([\\w\\-]+)\\s+path\\s+([\\w\\-]+)$";
    /**
     * Groups 1 and 2 are the same as in REG_EX, so handleMatches can read either matcher the same
     * way. The internet-bound keyword in group 3 is not read by handleMatches.
     */
    private static final String REG_EX2 = "^\\s+domain\\s+([\\w\\-]+)\\s+path\\s+([\\w\\-]+)\\s+(internet-bound)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Pattern internetBoundPattern = Pattern.compile(REG_EX2);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger configChanger, IRunningConfigContext context) throws InvalidChangeException
    {
        if (context instanceof InterfaceContext)
        {
            InterfaceContext interfaceContext = (InterfaceContext)context;
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches())
            {
                handleMatches(matcher, configChanger, interfaceContext);

                // A matched line keeps the interface context so the parser stays inside the same
                // interface block.
                return context;
            }

            Matcher internetBoundMatcher = internetBoundPattern.matcher(line);
            if (internetBoundMatcher.matches())
            {
                handleMatches(internetBoundMatcher, configChanger, interfaceContext);

                return context;
            }
        }


        return null;
    }

    /**
     * Checks the domain name and interface against the config model and fires off
     * the change op for the path
     * @param matcher a matcher that matches either pattern
     * @param configChanger the changer that performs the change op
     * @param interfaceContext the context of the interface being parsed
     * @throws InvalidChangeException if change op is invalid
     */
    private void handleMatches(Matcher matcher, ConfigChanger configChanger, InterfaceContext interfaceContext) throws
            InvalidChangeException
    {
        // Groups 1 and 2 are read, and both patterns define them identically.
        String domainName = matcher.group(1).trim();
        String path = matcher.group(2).trim();
        String interfaceName = interfaceContext.getInterfaceName();

        ConfigModel configModel = configChanger.getConfigModel();
        IwanDomainEntity iwanDomainEntity = configModel.getIwanDomainEntity();

        // The op is issued only when the interface exists in the model and the model's domain
        // entity is present, has the same name and has a border router.
        if (configModel.hasInterface(interfaceName) && iwanDomainEntity != null && iwanDomainEntity.getName().equals(domainName) && iwanDomainEntity.hasBorderRouter())
        {
            configChanger.performChange(new AddIwanDomainInterfacePathOp(domainName, interfaceName, path));
        }
        else
        {
            // Any of the four checks failing is logged as one message that does not say which
            // check failed. The caller still returns the context.
            LOGGER.error(String.format("missing some information. Cannot process AddIwanDomainInterfacePathOp"));
        }
    }

    /**
     * Only the plain pattern is exposed, even though matches also tries internetBoundPattern.
     */
    public Pattern getPattern()
    {
        return pattern;
    }
}
