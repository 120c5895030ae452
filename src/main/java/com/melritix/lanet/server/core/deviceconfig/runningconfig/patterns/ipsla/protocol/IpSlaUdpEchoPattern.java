/*
 * Parses an indented udp-echo type line inside an IP SLA block into a UdpEchoIpSla entity, applies
 * it with an AddIpSlaOp and returns an IpSlaTypeContext for the same id. Lines are only handled
 * while the context is an IpSlaContext; otherwise the result is null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaUdpEchoPattern implements IRunningConfigPattern {

  /*
   * ip sla monitor 1
   * 
   * (no)
   * 
   * type udp-echo dest-ipaddr 1.2.3.4 dest-port 5000 source-ip 1.2.3.5 source-port 5001 control disable
   */

  private static final String REG_EX = "^\\s+(?:type\\s+)?(?:udp-echo|udpEcho)(?:\\s+dest-ipaddr)?(?:\\s+(\\S+))(?:\\s+dest-port)?(?:\\s+(\\d+))(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?(?:\\s+(?:source-port)\\s(\\S+))?(?:\\s+(control\\sdisable))?(.*)$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
      throws InvalidChangeException {
    final Matcher matcher = pattern.matcher(line);
    if (matcher.matches() && context instanceof IpSlaContext) {
      final String id = ((IpSlaContext) context).getId();

      final String destinationIp = new String(matcher.group(1).trim());
      // Group 2 is not optional, so it is never null after a match.
      final Integer destinationPort = new Integer(matcher.group(2).trim());
      String sourceIp = null;
      Integer sourcePort = null;
      // Control stays on unless the line carries control disable.
      boolean isControl = true;

      if (matcher.group(3) != null) {
        sourceIp = new String(matcher.group(3).trim());
      }
      if (matcher.group(4) != null) {
        // The source port is captured as any non-space token, so a non-numeric value makes new
        // Integer throw NumberFormatException.
        sourcePort = new Integer(matcher.group(4).trim());
      }
      if (matcher.group(5) != null) {
        isControl = false;
      }
      final UdpEchoIpSla udpEchoIpSla = new UdpEchoIpSla(id, destinationIp, destinationPort, sourceIp, sourcePort, isControl);
      changer.performChange(new AddIpSlaOp(udpEchoIpSla));

      final IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
      return typeContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }

}
