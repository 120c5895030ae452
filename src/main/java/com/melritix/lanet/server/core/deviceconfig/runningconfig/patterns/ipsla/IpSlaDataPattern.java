/*
 * Applies the data-pattern line of an IP SLA entry to UDP echo entries in the config model. The
 * entry comes from the id in the IpSlaTypeContext. After replacing the entry the method returns
 * that same context, or null when the line, the context, the entry's presence or its type does not
 * fit.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaDataPattern implements IRunningConfigPattern {

   /**
    * Everything after the single space following the keyword is captured, so a value containing
    * spaces is kept whole.
    */
   private static final String REG_EX = "^\\s+data-pattern\\s(.*)$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            if (ipSla instanceof UdpEchoIpSla) {
               UdpEchoIpSla udpEchoIpSla = (UdpEchoIpSla)ipSla;
               // Trimming removes trailing blanks that the greedy group picks up; e.g. "
               // data-pattern ABCD  " stores "ABCD".
               udpEchoIpSla = udpEchoIpSla.setDataPattern(new String(m.group(1).trim()));
               changer.performChange(new ReplaceIpSlaOp(udpEchoIpSla));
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
