/*
 * Parses the frequency line of an IP SLA entry and stores the value on the entry named by the
 * IpSlaTypeContext, for every entry type. After submitting a ReplaceIpSlaOp it returns the
 * incoming context. A non-matching line, another context or an unknown id returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaFrequencyPattern implements IRunningConfigPattern {

   /**
    * The whole remainder after one space is captured; e.g. "  frequency 60" gives "60".
    */
   private static final String REG_EX = "^\\s+frequency\\s(.*)$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // parseInt takes the capture untrimmed, so it must be only digits, optionally signed,
            // for the parse to succeed.
            ipSla = ipSla.setFrequency(Integer.parseInt(m.group(1)));
            changer.performChange(new ReplaceIpSlaOp(ipSla));
            return context;
         }
      }

      return null;
   }

   public Pattern getPattern() {
      return pattern;
   }
}
