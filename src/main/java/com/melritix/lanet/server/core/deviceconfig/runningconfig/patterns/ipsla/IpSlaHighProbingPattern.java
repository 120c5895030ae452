/*
 * Recognises either high-priority probe packet line inside an IP SLA entry and turns high probing
 * on for jitter entries. The id in the IpSlaTypeContext selects the entry. The method returns the
 * same context after a ReplaceIpSlaOp, and null for a non-matching line, another context, an
 * unknown id or a non-jitter entry.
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

public class IpSlaHighProbingPattern implements IRunningConfigPattern {
   /**
    * The line carries no value, so only its presence is recorded; nothing here sets the flag back
    * to false.
    */
   private static final String REG_EX = "^\\s+(operation-packet-priority\\shigh|probe-packet\\spriority\\shigh)$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);
      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            if (ipSla instanceof JitterIpSla) {
               JitterIpSla jitterIpSla = (JitterIpSla)ipSla;
               // The instance the setter returns carries the flag and is the one submitted.
               jitterIpSla = jitterIpSla.setHighProbing(true);
               changer.performChange(new ReplaceIpSlaOp(jitterIpSla));
               return context;
            }
         }
      }
      return null;
   }

   public Pattern getPattern() {
      return pattern;
   }
}
