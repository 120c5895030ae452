/*
 * Parses an indented video type line inside an IP SLA block into a VideoIpSla entity, applies it
 * with an AddIpSlaOp and returns an IpSlaTypeContext for the same id. Destination address and port
 * are required; source address, source port and traffic profile are optional. Lines outside an
 * IpSlaContext, or that do not match, give null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaVideoPattern implements IRunningConfigPattern {
  /*
   * ip sla monitor 1
   * 
   * (no)
   * 
   * type video 2.0.0.0 4000 profile voip-g711-wb tos 0 hours-of-statistics-kept 0 hours-of-statistics-kept 2 ip vrf 10.10.2.1:5 schedule-period 10 frequency 15 reaction-configuration connection-loss enable
   */

  private static final String REG_EX = "^\\s+(?:type\\s+)?(?:video)(?:\\s+(\\S+))(?:\\s+(\\d+))(?:\\s+(?:source-ip|source-ipaddr)\\s+(\\S+))?(?:\\s+(?:source-port)\\s(\\S+))?(?:\\s+(?:profile)\\s+(\\S+))?(.*)$";


  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
      throws InvalidChangeException {
    final Matcher matcher = pattern.matcher(line);
    if (matcher.matches() && context instanceof IpSlaContext) {
      final String id = ((IpSlaContext) context).getId();

      final String destinationIp = new String(matcher.group(1).trim());
      // Group 2 is a required digit run, so it is present after any match, though a value beyond
      // int range throws NumberFormatException.
      final Integer destinationPort = new Integer(matcher.group(2).trim());
      String sourceIp = null;
      Integer sourcePort = null;
      String trafficProfile = null;

      if (matcher.group(3) != null) {
        sourceIp = new String(matcher.group(3).trim());
      }
      if (matcher.group(4) != null) {
        // Any non-space token is captured here, so a non-numeric source port makes new Integer
        // throw NumberFormatException.
        sourcePort = new Integer(matcher.group(4).trim());
      }
      if (matcher.group(5) != null) {
        trafficProfile = new String(matcher.group(5).trim());
      }
      // This constructor takes source before destination, unlike the path-jitter and udp-echo
      // ones, and the last two arguments are passed as null.
      final VideoIpSla videoIpSla = new VideoIpSla(id, sourceIp, sourcePort, destinationIp, destinationPort, trafficProfile, null, null);
      changer.performChange(new AddIpSlaOp(videoIpSla));

      final IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
      return typeContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }

}
