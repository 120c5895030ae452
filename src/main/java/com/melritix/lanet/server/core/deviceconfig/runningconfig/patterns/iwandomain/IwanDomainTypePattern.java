/*
 * Reads the device role line under a domain block and sets border, master hub or master branch on
 * the IwanDomainContext. The same context is returned when a role was set; otherwise null is
 * returned, including when no domain context is active.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainTypePattern implements IRunningConfigPattern
{
   /**
    * Group 1 is optional, so a whitespace-only line matches with a null group and is rejected
    * below.
    */
   private static final String REG_EX = "^\\s+(border|(master\\s+(hub|branch)?))?$";
   private static final Pattern PATTERN = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
   {
      if (context != null && context instanceof IwanDomainContext)
      {
         final Matcher m = PATTERN.matcher(line);
         if (m.matches() && m.group(1) != null)
         {
            final String trim = m.group(1).trim();
            // These are exact string comparisons after trim, so 'master  hub' with two spaces, or
            // a bare 'master', passes the regex but reaches the else branch and returns null.
            if ("master hub".equals(trim))
            {
               ((IwanDomainContext)context).setHubMCType();
            }
            else if ("border".equals(trim))
            {
               ((IwanDomainContext)context).setBRType();
            }
            else if ("master branch".equals(trim))
            {
               ((IwanDomainContext)context).setBranchMCType();
            }
            else
            {
               return null;
            }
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
