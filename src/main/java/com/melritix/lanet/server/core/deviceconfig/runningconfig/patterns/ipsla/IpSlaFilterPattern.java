/*
 * Reads the history filter line of an IP SLA entry and maps its keyword to an IpSla.FilterType on
 * the entry named by the IpSlaTypeContext. A match against an existing entry ends in a
 * ReplaceIpSlaOp and returns the incoming context. Anything else returns null.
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

public class IpSlaFilterPattern implements IRunningConfigPattern {

   /**
    * Each keyword has its own capture group, so after a match exactly one of groups 1 to 3 is
    * non-null; "overThreshold" must appear in that exact case.
    */
   private static final String REG_EX = "^\\s+(?:(?:history\\sfilter|filter-for-history))\\s+(?:(?:(all)|(failures)|(overThreshold)))$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();

         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // The group that captured decides the type; e.g. "  filter-for-history failures" fills
            // group 2 and so sets FAILURE.
            if(m.group(1) != null) {
               ipSla = ipSla.setFilterType(IpSla.FilterType.ALL);
            } else if (m.group(2) != null) {
               ipSla = ipSla.setFilterType(IpSla.FilterType.FAILURE);
            } else if (m.group(3) != null) {
               ipSla = ipSla.setFilterType(IpSla.FilterType.OVER_THRESHOLD);
            } else {
               ipSla = ipSla.setFilterType(IpSla.FilterType.UNKNOWN);
            }

            // The replace is submitted whichever branch set the type.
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
