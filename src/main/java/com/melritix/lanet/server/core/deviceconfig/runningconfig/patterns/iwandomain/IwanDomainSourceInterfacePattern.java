/*
 * Records the source interface of the enclosing domain block. While the current context is an
 * IwanDomainContext, an indented 'source-interface <value>' line stores the trimmed rest of the
 * line and returns that same context.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainSourceInterfacePattern implements IRunningConfigPattern
{
   private static final String REG_EX = "^\\s+source-interface\\s+(.*)$";
   private static final Pattern PATTERN = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
   {
      // Without a domain context the line is not even matched, so a source-interface line anywhere
      // else yields null.
      if (context != null && context instanceof IwanDomainContext)
      {
         final Matcher m = PATTERN.matcher(line);
         if (m.matches() && m.group(1) != null)
         {
            ((IwanDomainContext)context).setSourceInterface(m.group(1).trim());
            return context;
         }
      }
      return null;
   }


   public Pattern getPattern()
   {
      return PATTERN;
   }


}
