/*
 * Reads the duration line of an IP SLA entry and sets it on video entries only. The id from the
 * IpSlaTypeContext selects the entry. Any mismatch in line, context, existence or type returns
 * null; a successful update returns the incoming context after submitting a ReplaceIpSlaOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaDurationPattern implements IRunningConfigPattern {

   /**
    * Group 1 holds the digits after one or more spaces; e.g. "  duration 20" gives 20.
    */
   private static final String REG_EX = "^\\s+duration\\s+(\\d*)$";
   private static Pattern pattern = Pattern.compile(REG_EX);

   @Override
   public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
      Matcher m = pattern.matcher(line);

      if (m.matches() && context instanceof IpSlaTypeContext) {
         String id = ((IpSlaTypeContext)context).getId();
         if (changer.getConfigModel().hasIpSla(id)) {
            IpSla ipSla = changer.getConfigModel().getIpSla(id);
            // Entries of any other type leave the line unhandled, so the method falls through to
            // return null.
            if (ipSla instanceof VideoIpSla) {
               VideoIpSla videoIpSla = (VideoIpSla)ipSla;
               videoIpSla = videoIpSla.setDuration(Integer.parseInt(m.group(1)));
               changer.performChange(new ReplaceIpSlaOp(videoIpSla));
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
