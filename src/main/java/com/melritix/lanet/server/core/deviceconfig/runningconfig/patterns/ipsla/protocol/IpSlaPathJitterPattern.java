/*
 * Parses an indented path-jitter type line inside an IP SLA block into a PathJitterIpSla entity
 * and applies it through the changer as an AddIpSlaOp. The line is only handled when the current
 * context is an IpSlaContext, whose id tags the new entity; on success the parser moves into an
 * IpSlaTypeContext for that same id. Options the line leaves out take the path-jitter defaults
 * from IpSlaConstants.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PathJitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaPathJitterPattern implements IRunningConfigPattern {

  /*
   * ip sla monitor 1
   * 
   * (no)
   * 
   * type path-jitter dest-ipaddr 1.2.3.4 source-ip 1.2.3.5 num-packets 100 interval 20 targetOnly
   */

  private static final String REG_EX = "^\\s+(?:type\\s+)?(?:path-jitter|pathJitter)(?:\\s+dest-ipaddr)?(?:\\s+(\\S+))(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?(?:\\s+(?:num-packets)\\s+(\\d+))?(?:\\s+(?:interval)\\s+(\\d+))?(?:\\s+(targetOnly))?(.*)$";


  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
      throws InvalidChangeException {
    final Matcher matcher = pattern.matcher(line);
    // The cast below only holds for an IpSlaContext, so a non-matching line or any other context
    // yields null.
    if (matcher.matches() && context instanceof IpSlaContext) {
      final String id = ((IpSlaContext) context).getId();

      final String destinationIp = new String(matcher.group(1).trim());
      String sourceIp = null;
      // Defaults used when the line omits num-packets or interval.
      Integer numPackets = IpSlaConstants.PATH_JITTER_PACKETS;
      Integer interval = IpSlaConstants.PATH_JITTER_INTERVAL;
      boolean isTargetOnly = false;

      if (matcher.group(2) != null) {
        sourceIp = new String(matcher.group(2).trim());
      }
      if (matcher.group(3) != null) {
        // Group 3 is digits only, but a run too long for an int makes new Integer throw
        // NumberFormatException.
        numPackets = new Integer(matcher.group(3).trim());
      }
      if (matcher.group(4) != null) {
        interval = new Integer(matcher.group(4).trim());
      }
      if (matcher.group(5) != null) {
        isTargetOnly = true;
      }
      final PathJitterIpSla pathJitterIpSla = new PathJitterIpSla(id, destinationIp, sourceIp, numPackets, interval, isTargetOnly);
      // An InvalidChangeException from the changer propagates, and no type context is returned.
      changer.performChange(new AddIpSlaOp(pathJitterIpSla));

      // Later lines are read under a type context keyed by the same id.
      final IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
      return typeContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }

}
