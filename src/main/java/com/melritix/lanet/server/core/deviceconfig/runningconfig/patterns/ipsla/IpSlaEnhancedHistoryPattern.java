/*
 * Parses the enhanced-history line of an IP SLA entry, taking an interval and a bucket count and
 * storing both on the entry named by the IpSlaTypeContext. On success the entry is replaced
 * through the changer and the same context is returned; otherwise the method returns null.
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

public class IpSlaEnhancedHistoryPattern implements IRunningConfigPattern {

   /**
    * Both spellings need single spaces between tokens; e.g. "  enhanced-history interval 900
    * buckets 100" gives group 1 "900" and group 2 "100".
    */
   private static final String REG_EX = "^\\s+(?:(?:history\\senhanced|enhanced-history)\\sinterval\\s(\\d+)\\sbuckets\\s(\\d+))$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();

         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // The interval is passed first and the bucket count second, in the same order as the
            // capture groups.
            ipSla = ipSla.setEnhancedHistory(new Integer(m.group(1).trim()), new Integer(m.group(2).trim()));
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
