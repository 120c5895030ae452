/*
 * Stores the VRF of the enclosing domain block. While the current context is an IwanDomainContext,
 * an indented 'vrf <value>' line sets the trimmed rest of the line as the context's VRF and
 * returns that context; any other case returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainVrfPattern implements IRunningConfigPattern
{
   /**
    * Everything after 'vrf' and its following whitespace is captured, so a value with several
    * words is stored whole. The leading whitespace keeps top-level vrf lines from matching.
    */
   private static final String REG_EX = "^\\s+vrf\\s+(.*)$";
   private static final Pattern PATTERN = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
   {
      if (context != null && context instanceof IwanDomainContext)
      {
         final Matcher m = PATTERN.matcher(line);
         if (m.matches() && m.group(1) != null)
         {
            ((IwanDomainContext)context).setVrf(m.group(1).trim());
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
