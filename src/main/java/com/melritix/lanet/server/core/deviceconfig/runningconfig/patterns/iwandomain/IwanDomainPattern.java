/*
 * Opens a domain block: a top-level line of the form 'domain <name>' yields a fresh
 * IwanDomainContext holding the trimmed name, whatever context was passed in, and any other line
 * yields null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainPattern implements IRunningConfigPattern
{
   /**
    * No leading whitespace is allowed, so indented sub-lines never open a new block; spaces after
    * the name are removed by the trim below.
    */
   private static final String REG_EX = "^domain\\s+(.*)$";
   private static final Pattern PATTERN = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
   {
      final Matcher m = PATTERN.matcher(line);
      if (m.matches() && m.group(1) != null)
      {
         return new IwanDomainContext(m.group(1).trim());
      }
      return null;
   }


   public Pattern getPattern()
   {
      return PATTERN;
   }


}
