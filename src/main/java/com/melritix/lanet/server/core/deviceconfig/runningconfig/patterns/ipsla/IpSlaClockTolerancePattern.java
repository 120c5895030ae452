/*
 * Reads the NTP one-way clock-tolerance line of an IP SLA entry and records its unit and amount,
 * but only on jitter entries. The entry is looked up by the id in the IpSlaTypeContext. A
 * non-matching line, another context type, a missing entry or a non-jitter entry all return null
 * without a change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaClockTolerancePattern implements IRunningConfigPattern {

   /**
    * Group 1 is the unit keyword and group 2 the rest of the line; e.g. "  clock-tolerance ntp
    * oneway percent 10" yields "percent" and "10".
    */
   private static final String REG_EX = "^\\s+clock-tolerance\\sntp\\soneway\\s(absolute|percent)\\s(.*)$";
   private static Pattern pattern = Pattern.compile(REG_EX);


   private static final String ABSOLUTE = "absolute";

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            if (ipSla instanceof JitterIpSla) {
               JitterIpSla jitterIpSla = (JitterIpSla)ipSla;
               String unit = m.group(1).trim();
               // The trimmed text must be a plain integer, since new Integer throws
               // NumberFormatException otherwise.
               Integer rate = new Integer(m.group(2).trim());
               // Unit and rate are applied one after the other, each on the instance the previous
               // setter returned, and only the final object is submitted.
               jitterIpSla = jitterIpSla.setClockUnit(getClockRateUnit(unit));
               jitterIpSla = jitterIpSla.setClockRate(rate);
               changer.performChange(new ReplaceIpSlaOp(jitterIpSla));
               return context;
            }
         }
      }

      return null;
   }

   /**
    * Maps exactly "absolute" to ABSOLUTE and every other string to PERCENT; with the pattern
    * above, the only other possible input is "percent".
    */
   private static JitterIpSla.ClockRateUnit getClockRateUnit(String unit) {

      if (ABSOLUTE.equals(unit)) {
         return JitterIpSla.ClockRateUnit.ABSOLUTE;
      } else {
         return JitterIpSla.ClockRateUnit.PERCENT;
      }
   }

   public Pattern getPattern() {
      return pattern;
   }
}
