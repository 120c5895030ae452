/*
 * Parses the distributions-of-statistics-kept line inside an IP SLA entry and stores the count on
 * the entry named by the IpSlaTypeContext. Every entry type accepts it. The method returns the
 * incoming context after a ReplaceIpSlaOp, and null otherwise.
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

public class IpSlaDistStatsKeptPattern implements IRunningConfigPattern {

   /**
    * The history prefix and the space after it are both optional, so "  history
    * distributions-of-statistics-kept 2" and "  distributions-of-statistics-kept 2" each capture
    * "2".
    */
   private static final String REG_EX = "^\\s+(?:history)?(?:\\s)?(?:distributions-of-statistics-kept)\\s+(\\d+)$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // The returned entity, not the looked-up one, is what the replace operation carries.
            ipSla = ipSla.setDistOfStatsKept(Integer.parseInt(m.group(1)));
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
