/*
 * Decides whether a test packet is permitted by an ACL, using first-match semantics. The public
 * entry looks up the ACL model by id and dispatches on the ACL type. Standard ACLs compare only
 * the source address. Extended ACLs also check protocol, destination address and TCP/UDP ports. In
 * both cases the commands are walked in list order, and the first rule that matches decides the
 * result. If no rule matches, the packet is denied.
 */
package com.melritix.lanet.client.ui.routing.routemap.acl;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.client.ui.routing.routemap.TestPacket;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

/**
 * Determines whether a {@link TestPacket} is permitted or denied by a given
 * ACL.
 */
public class AclEngine {

   /**
    * Outcome of testing one rule. NO_MATCH tells the caller to go on to the next rule, while
    * PERMIT and DENY end the evaluation.
    */
   private enum RuleResult {
      PERMIT,
      DENY,
      NO_MATCH
   }

   /**
    * The ACL is resolved by id from the config model, and any NoSuchObjectException from that
    * lookup passes to the caller.
    */
   public static boolean isPermitted(ConfigModel configModel, TestPacket testPacket, String aclId) throws NoSuchObjectException {
      AclModel aclModel = configModel.getAclModel(aclId);
      return isPermitted(testPacket, aclModel);
   }

   private static boolean isPermitted(TestPacket testPacket, AclModel aclModel) {
      switch (aclModel.getAcl().getType()) {
         case NUMBERED_STANDARD:
         case NAMED_STANDARD:
            return isPermittedByStandardAcl(testPacket, aclModel);
         case NUMBERED_EXTENDED:
         case NAMED_EXTENDED:
            return isPermittedByExtendedAcl(testPacket, aclModel);
      }
      // An ACL type outside the four handled above is treated as a deny.
      return false;
   }

   private static boolean isPermittedByStandardAcl(TestPacket testPacket, AclModel aclModel) {
      // Rules are tried in the model's command order, so reordering the rules can change the
      // outcome. Commands that are not AclRule instances are skipped.
      for (AclCommand command : aclModel.getAclCommands()) {
         if (command instanceof AclRule) {
            RuleResult result = isPermittedByStandardAclRuleEntry(testPacket, (AclRule) command);
            switch (result) {
               case PERMIT:
                  return true;
               case DENY:
                  return false;
               default:
                  break;
            }
         }
      }
      // Implicit deny.
      return false;
   }

   /**
    * A standard rule looks only at the packet's source address. If it matches, the rule's permit
    * flag picks PERMIT or DENY.
    */
   private static RuleResult isPermittedByStandardAclRuleEntry(TestPacket testPacket, AclRule aclRule) {
      boolean returnVal =
              isAddressInRange(testPacket.getSourceAddress(),
                      aclRule.getSourceAddress());

      if (!returnVal) {
         return RuleResult.NO_MATCH;
      }

      if (aclRule.isPermit()) {
         return RuleResult.PERMIT;
      }

      return RuleResult.DENY;
   }

   /**
    * Same first-match loop as the standard case, but each rule is tested with the extended
    * criteria.
    */
   private static boolean isPermittedByExtendedAcl(TestPacket testPacket, AclModel aclModel) {
      for (AclCommand command : aclModel.getAclCommands()) {
         if (command instanceof AclRule) {
            RuleResult result = isPermittedByExtendedAclRuleEntry(testPacket, (AclRule) command);
            switch (result) {
               case PERMIT:
                  return true;
               case DENY:
                  return false;
               default:
                  break;
            }
         }
      }
      // Implicit deny.
      return false;
   }

   /**
    * All five checks must pass for the rule to match. A null protocol or destination on the rule
    * matches any packet. Port specs only count when the rule's protocol is TCP or UDP.
    */
   private static RuleResult isPermittedByExtendedAclRuleEntry(TestPacket testPacket, AclRule aclRule) {
      // 1. Does protocol match?
      boolean isProtocol;
      if (aclRule.getProtocol() != null) {
         isProtocol = isIpProtocol(testPacket.getIpProtocol(), aclRule.getProtocol());
      } else {
         isProtocol = true;
      }

      // 2. Is the source address within the allowed address range?
      boolean isSourceAddress = isAddressInRange(testPacket.getSourceAddress(), aclRule.getSourceAddress());

      // 3. Is the source port within the allowed l4 port range?
      boolean isSourcePort = true;
      // For protocols other than TCP and UDP, and for rules without a protocol, any source port
      // spec is ignored.
      if (aclRule.getProtocol() != null &&
              (aclRule.getProtocol().getStandardIpProtocol() == StandardIpProtocol.TCP ||
              aclRule.getProtocol().getStandardIpProtocol() == StandardIpProtocol.UDP)) {
         if (aclRule.getSourcePortSpec() != null) {
            Integer sourcePort = testPacket.getSourcePort();
            // A packet without a source port cannot match a rule that has a source port spec.
            isSourcePort = sourcePort != null && isL4Port(sourcePort, aclRule.getSourcePortSpec());
         }
      }

      // 4. Does the destination address match?
      boolean isDestinationAddress;
      // A rule without a destination address accepts any destination.
      if (aclRule.getDestAddress() != null) {
         isDestinationAddress = isAddressInRange(testPacket.getDestinationAddress(), aclRule.getDestAddress());
      } else {
         isDestinationAddress = true;
      }

      // 5. Does the destination port match?
      boolean isDestinationPort = true;
      if (aclRule.getProtocol() != null &&
              (aclRule.getProtocol().getStandardIpProtocol() == StandardIpProtocol.TCP ||
              aclRule.getProtocol().getStandardIpProtocol() == StandardIpProtocol.UDP)) {
         if (aclRule.getDestPortSpec() != null) {
            Integer destinationPort = testPacket.getDestinationPort();
            // A packet without a destination port cannot match a rule that has a destination port
            // spec.
            isDestinationPort = destinationPort != null && isL4Port(destinationPort,
                    aclRule.getDestPortSpec());
         }
      }

      // Is it permitted?
      boolean returnVal =
              isProtocol &&
                      isSourceAddress &&
                      isSourcePort &&
                      isDestinationAddress &&
                      isDestinationPort;

      // An incomplete match is NO_MATCH rather than DENY, so evaluation goes on to later rules.
      if (!returnVal) {
         return RuleResult.NO_MATCH;
      }

      if (aclRule.isPermit()) {
         return RuleResult.PERMIT;
      }

      return RuleResult.DENY;
   }

   private static boolean isAddressInRange(Ipv4Address testAddress, Ipv4WildcardAddress addressRange) {
      int testAddressValue = testAddress.getValue();
      int baseAddressValue = addressRange.getBaseAddress().getValue();
      int wildCardMaskValue = addressRange.getWildcardMask().getValue();

      // Only the bits not covered by the wildcard mask have to match the
      // base address.
      return (testAddressValue & ~wildCardMaskValue) ==
              (baseAddressValue & ~wildCardMaskValue);
   }

   private static boolean isIpProtocol(IpProtocol testIpProtocol,
                                       IpProtocol aclIpProtocol) {
      // equals is called on the rule's protocol, so a packet protocol of null gives false here
      // instead of a NullPointerException.
      return aclIpProtocol.equals(testIpProtocol);
   }

   private static boolean isL4Port(int testPort, AclRule.PortSpec aclRulePorts) {
      switch (aclRulePorts.getMatchType()) {
         case EQUAL:
            // EQUAL matches when any listed port equals the test port.
            for (int i = 0; i < aclRulePorts.getPorts().size(); i++) {
               if (aclRulePorts.getPorts().get(i) == testPort) {
                  return true;
               }
            }
            return false;
         case NOT_EQUAL:
            // NOT_EQUAL matches only when none of the listed ports equals the test port.
            for (int i = 0; i < aclRulePorts.getPorts().size(); i++) {
               if (aclRulePorts.getPorts().get(i) == testPort) {
                  return false;
               }
            }
            return true;
         case GREATER_THAN:
            // GREATER_THAN and LESS_THAN use only the first listed port and are strict. For
            // example, "gt 1023" rejects 1023 and accepts 1024.
            return testPort > aclRulePorts.getPorts().get(0);
         case LESS_THAN:
            return testPort < aclRulePorts.getPorts().get(0);
         case RANGE:
            // RANGE is inclusive and does not depend on order. Ports 1000 and 500 accept 500
            // through 1000, and so do 500 and 1000. Two equal ports match nothing.
            Integer firstPort = aclRulePorts.getPorts().get(0);
            Integer secondPort = aclRulePorts.getPorts().get(1);

            int firstComparedToSecond = firstPort.compareTo(secondPort);

            // If first is greater...
            if (firstComparedToSecond > 0) {
               return testPort <= firstPort && testPort >= secondPort;
            }

            // If second is greater
            if (firstComparedToSecond < 0) {
               return testPort <= secondPort && testPort >= firstPort;
            }
            // Else both are equal, this is invalid.
            return false;
      }

      // Match types not handled above never match.
      return false;
   }
}
