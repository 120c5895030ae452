/*
 * Recognises an indented path-preference line inside a domain block and records its preferred path
 * and one to four fallback paths on the current IwanDomainContext. There are four anchored
 * patterns, one per fallback count, and they are tried from four down to one. At most one can
 * match, because every token is a run of word characters. On a match the same context is returned
 * so parsing stays in the domain block; otherwise the result is null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.iwandomain;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IwanDomainContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IwanDomainPathPreferencePattern implements IRunningConfigPattern
{
   /**
    * Each form needs leading whitespace, so only lines nested under a domain header match. Each
    * captures the preferred path in group 1, then exactly as many fallback words as its number; a
    * hyphen or dot in a path name makes every form fail.
    */
   private static final String REG_EX4 = "^\\s+path-preference\\s+(\\w+)\\s+fallback\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)$";
   private static final String REG_EX3 = "^\\s+path-preference\\s+(\\w+)\\s+fallback\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)$";
   private static final String REG_EX2 = "^\\s+path-preference\\s+(\\w+)\\s+fallback\\s+(\\w+)\\s+(\\w+)$";
   private static final String REG_EX1 = "^\\s+path-preference\\s+(\\w+)\\s+fallback\\s+(\\w+)$";

   private static final Pattern ONE_FALLBACK_PATTERN = Pattern.compile(REG_EX1);
   private static final Pattern TWO_FALLBACK_PATTERN = Pattern.compile(REG_EX2);
   private static final Pattern THREE_FALLBACK_PATTERN = Pattern.compile(REG_EX3);
   private static final Pattern FOUR_FALLBACK_PATTERN = Pattern.compile(REG_EX4);


   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
   {
      // Outside a domain block the line is never inspected, and null is returned even if its text
      // would match.
      if (context instanceof IwanDomainContext)
      {
         // All four matchers are built up front but only evaluated in the if-chain below; a line
         // with five or more fallbacks matches none of them.
         final Matcher matcher4 = FOUR_FALLBACK_PATTERN.matcher(line);
         final Matcher matcher3 = THREE_FALLBACK_PATTERN.matcher(line);
         final Matcher matcher2 = TWO_FALLBACK_PATTERN.matcher(line);
         final Matcher matcher1 = ONE_FALLBACK_PATTERN.matcher(line);
         boolean matched = false;

         // Example: '  path-preference A fallback B C D E' matches here, giving preferred path A
         // and fallbacks [B, C, D, E].
         if (matcher4.matches())
         {
            matched = true;
            final Matcher m = matcher4;
            final String preferredPath = m.group(1).trim();
            final String firstFallback = m.group(2).trim();
            final String secondFallback = m.group(3).trim();
            final String thirdFallback = m.group(4).trim();
            final String fourthFallback = m.group(5).trim();
            // The list keeps the order of the words on the line, so entry 0 is the first fallback.
            final List<String> fallbackPaths = new ArrayList<>();
            fallbackPaths.add(firstFallback);
            fallbackPaths.add(secondFallback);
            fallbackPaths.add(thirdFallback);
            fallbackPaths.add(fourthFallback);
            ((IwanDomainContext)context).setPathPreference(preferredPath, fallbackPaths);
         }
         else if (matcher3.matches())
         {
            matched = true;
            final Matcher m = matcher3;
            final String preferredPath = m.group(1).trim();
            final String firstFallback = m.group(2).trim();
            final String secondFallback = m.group(3).trim();
            final String thirdFallback = m.group(4).trim();
            final List<String> fallbackPaths = new ArrayList<>();
            fallbackPaths.add(firstFallback);
            fallbackPaths.add(secondFallback);
            fallbackPaths.add(thirdFallback);
            ((IwanDomainContext)context).setPathPreference(preferredPath, fallbackPaths);
         }
         else if (matcher2.matches())
         {
            matched = true;
            final Matcher m = matcher2;
            final String preferredPath = m.group(1).trim();
            final String firstFallback = m.group(2).trim();
            final String secondFallback = m.group(3).trim();
            final List<String> fallbackPaths = new ArrayList<>();
            fallbackPaths.add(firstFallback);
            fallbackPaths.add(secondFallback);
            ((IwanDomainContext)context).setPathPreference(preferredPath, fallbackPaths);
         }
         else if (matcher1.matches())
         {
            matched = true;
            final Matcher m = matcher1;
            final String preferredPath = m.group(1).trim();
            final String firstFallback = m.group(2).trim();
            final List<String> fallbackPaths = new ArrayList<>();
            fallbackPaths.add(firstFallback);
            ((IwanDomainContext)context).setPathPreference(preferredPath, fallbackPaths);
         }

         // Returning the incoming context rather than a new one tells the caller the line was
         // consumed without leaving the domain block.
         if (matched)
         {
            return context;
         }
         return null;
      }
      return null;
   }

   /**
    * Exposes only the one-fallback form; the two-, three- and four-fallback forms are checked only
    * inside matches.
    */
   public Pattern getPattern()
   {
      return ONE_FALLBACK_PATTERN;
   }
}
