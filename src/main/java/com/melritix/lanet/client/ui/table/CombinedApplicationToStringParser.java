/*
 * Builds a display name for a CombinedApplication, trying a custom application name first, then an
 * NBAR application name, then the protocol and port. Port names come from either a
 * PortAssignmentsManager or a fixed map, depending on which constructor was used, and the other
 * source stays null. A null value, or one without a protocol application, gives "-".
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.CombinedApplication;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.Map;

public class CombinedApplicationToStringParser implements ToStringParser<CombinedApplication> {

   private final PortAssignmentsManager portAssignmentsManager;
   private final Map<Port, PortAssignment> portAssignmentMap;

   public CombinedApplicationToStringParser(PortAssignmentsManager portAssignmentsManager) {
      ValidationUtils.checkNull(portAssignmentsManager);
      this.portAssignmentsManager = portAssignmentsManager;
      this.portAssignmentMap = null;
   }

   public CombinedApplicationToStringParser(Map<Port, PortAssignment> portAssignmentMap) {
      ValidationUtils.checkNull(portAssignmentMap);
      this.portAssignmentMap = portAssignmentMap;
      this.portAssignmentsManager = null;
   }

   @Override
   public String getNullValueString() {
      return "-";
   }

   @Override
   public String parse(CombinedApplication value) throws Exception {
      if (value == null) {
         return getNullValueString();
      }

      String customAppName = value.getCustomApplication();
      if (customAppName != null) {
         return customAppName;
      }

      String nbarAppName = value.getNbarApplication();
      if (nbarAppName != null) {
         return nbarAppName;
      }

      ProtocolApplication protocolApplication = value.getProtocolApplication();
      if (protocolApplication != null) {
         StandardIpProtocol standardIpProtocol = protocolApplication.getL4Protocol().getStandardIpProtocol();
         if (standardIpProtocol != null) {
            // Only TCP, UDP and DCCP ports are looked up; any other known protocol goes straight
            // to the protocol-only output below.
            if (standardIpProtocol == StandardIpProtocol.TCP || standardIpProtocol == StandardIpProtocol.UDP || standardIpProtocol == StandardIpProtocol.DCCP) {
               Port port = new Port(protocolApplication.getPort(), standardIpProtocol);
               PortAssignment portAssignment = null;
               // The manager is checked first; each constructor sets one source and nulls the
               // other, so at most one of them is used.
               if (portAssignmentsManager != null) {
                  portAssignment = portAssignmentsManager.getPortAssignment(port);
               } else if (portAssignmentMap != null) {
                  portAssignment = portAssignmentMap.get(port);
               }
               if (portAssignment != null) {
                  // A found assignment is used even when the port is not marked valid. For port 80
                  // the result is the application string, then the protocol display name and 80
                  // joined by a slash in parentheses.
                  return portAssignment.getApplicationString() + " (" + standardIpProtocol.getDisplayName() + "/" + protocolApplication.getPort() + ")";
               }
            }
            // Do not display port info if the port is not valid
            if (protocolApplication.isPortValid()) {
               return standardIpProtocol.getDisplayName() + "/" + protocolApplication.getPort();
            } else {
               return standardIpProtocol.getDisplayName();
            }

         } else {
            // A protocol number without a StandardIpProtocol is shown with its raw value.
            return "L4 Protocol " + protocolApplication.getL4Protocol().getValue();
         }

      } else {
         return getNullValueString();
      }
   }
}
