/*
 * Parses an indented buckets-kept line under an IP SLA entry and stores the number on that entry
 * in the config model. The context must be an IpSlaTypeContext naming an entry that already
 * exists. When the line does not match, or either of those checks fails, matches returns null and
 * nothing changes.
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

public class IpSlaBucketsKeptPattern implements IRunningConfigPattern {

   /**
    * Either spelling is accepted, followed by one or more spaces and a digits-only count; e.g. "
    * history buckets-kept 50" captures "50" in group 1.
    */
   private static final String REG_EX = "^\\s+(?:(?:history\\sbuckets-kept|buckets-of-history-kept)\\s+(\\d+))$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext ) {
         String id = ((IpSlaTypeContext)context).getId();

         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // The setter's return value is what gets submitted, not the looked-up entity; parseInt
            // throws NumberFormatException for a count beyond int range.
            ipSla = ipSla.setBucketsKept(Integer.parseInt(m.group(1)));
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
