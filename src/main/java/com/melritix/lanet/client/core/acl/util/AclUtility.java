package com.melritix.lanet.client.core.acl.util;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.acl.ParseAclUtils;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AclUtility {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String acl = "acl";
    /**
     * This has all 32 bits set and is used to invert a wildcard mask.
     */
    private static final int ANY_MASK = 0xffffffff;
    public static final String REMARK = "remark";
    public static final String PERMIT = "permit";
    public static final String DENY = "deny";
    public static final String IP = "ip";
    public static final String REMARKS_WITH_SAME_NAMES_IN_GRPS_ERR_MSG =
        "Router doesn't allow remarks paired with a rule/orphaned remarks to have same names."
            + " Please correct this and try again.";

    public static final List<ImmutablePair<String, IpProtocol>> protocolNames = Arrays.asList(
        ImmutablePair.<String, IpProtocol>makePair("ahp", StandardIpProtocol.AH.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("eigrp", StandardIpProtocol.EIGRP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("esp", StandardIpProtocol.ESP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("gre", StandardIpProtocol.GRE.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("icmp", StandardIpProtocol.ICMP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("igmp", StandardIpProtocol.IGMP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("ip", null),
        ImmutablePair.<String, IpProtocol>makePair("ipinip", StandardIpProtocol.IP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("nos", StandardIpProtocol.IPIP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("ospf", StandardIpProtocol.OSPFIGP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("pcp", StandardIpProtocol.IPCOMP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("pim", StandardIpProtocol.PIM.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("tcp", StandardIpProtocol.TCP.getIpProtocol()),
        ImmutablePair.<String, IpProtocol>makePair("udp", StandardIpProtocol.UDP.getIpProtocol()));

    public static String[] protocolDescriptions = {
        "Authentication Header Protocol",
        "Cisco's EIGRP routing protocol",
        "Encapsulation Security Payload",
        "Cisco's GRE tunneling",
        "Internet Control Message Protocol",
        "Internet Gateway Message Protocol",
        "Any Internet Protocol",
        "IP in IP tunneling",
        "KA9Q NOS-compatible IP over IP tunneling",
        "OSPF routing protocol",
        "Payload Compression Protocol",
        "Protocol Independent Multicast",
        "Transmission Control Protocol",
        "User Datagram Protocol"
    };

    public static final String SOURCE = "Source";
    public static final String DESTINATION = "Destination";
    /**
     * This is the upper bound for the per-octet sum in checkWildCardMaskBits.
     */
    public static final int MAX_IP_VALUE = 255;

    private static final String EQUALS = "eq";
    private static final String NOT_EQUAL = "neq";
    private static final String GREATHER_THAN = "gt";
    private static final String LESS_THAN = "lt";
    private static final String RANGE = "range";

    /**
     * The four capture groups are the octets, and checkWildCardMaskBits reads them by index. With
     * matches() the whole string must be a dotted quad of values 0 to 255, and leading zeros such
     * as "010" are accepted.
     */
    public static final String ADDRESS_OR_MASK = "\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
    public static final String NUMBER = "\\d+";

    private static Pattern ADDRESS_PATTERN = Pattern.compile(ADDRESS_OR_MASK);
    private static Pattern NUMBER_PATTERN = Pattern.compile(NUMBER);

    public static Pattern getAddressPattern() {
        return ADDRESS_PATTERN;
    }

    public static Pattern getNumberPattern() {
        return NUMBER_PATTERN;
    }

    /**
     * The text before the first "(" is kept. For "80 (www)" this gives "80". Input without "("
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String getPortFromList(String port) {
        int start = 0;
        int end = port.indexOf("(");
        return port.substring(start, end).trim();
    }

    /**
     * This method checks to see if the string matches a valid IP address format
     * @param address
     * @return
     */
    public static boolean getAddressMatch(String address) {
        Matcher match = AclUtility.getAddressPattern().matcher(address);

        if (match.matches())
            return true;

        return false;
    }

    /**
     * Blank or empty text has no tokens and so counts as all-numbered. Signed tokens such as "-1"
     * also pass parseInt.
     */
    public static boolean hasAllNumberedPorts(String portText) {
        boolean numberedPorts = true;
        StringTokenizer parser = new StringTokenizer(portText);

        while (parser.hasMoreTokens()) {
            try {
                Integer.parseInt(parser.nextToken());
            }
            catch (NumberFormatException nfe) {
                numberedPorts = false;
                break;
            }
        }

        return numberedPorts;
    }

    /**
     * This returns a list of ports. Since the documented rule is that there
     * should only be a space separated string, I just parse each token to
     * build a list.
     * @param portText
     * @return
     */
    public static List<String> getPortsAsList(String portText) {
        List<String> portList = new ArrayList<>();
        StringTokenizer parser = new StringTokenizer(portText);
        while (parser.hasMoreTokens()) {
            portList.add(parser.nextToken());
        }
        return portList;
    }

    /**
     * This is a formatting utility for the ports string.  All we want is
     * the space separated ports to be formatted.
     * @param portList
     * @return
     */
    public static String getPortsAsString(List<String> portList) {
        String portText = "";
        for (String port : portList) {
            portText = portText + " " + port + " ";
        }
        portText = portText.trim();
        return portText;
    }

    public static boolean checkWildCardMaskBits(String address, String wildCard) {
        Matcher matchSource = AclUtility.getAddressPattern().matcher(address);
        Matcher matchWild = AclUtility.getAddressPattern().matcher(wildCard);

        boolean ipMatch = matchSource.matches();
        boolean wildMatch = matchWild.matches();

        if (ipMatch && wildMatch) {
            int sourceFirstOctet = Integer.parseInt(matchSource.group(1));
            int sourceSecondOctet = Integer.parseInt(matchSource.group(2));
            int sourceThirdOctet = Integer.parseInt(matchSource.group(3));
            int sourceFourthOctet = Integer.parseInt(matchSource.group(4));

            int wildFirstOctet = Integer.parseInt(matchWild.group(1));
            int wildSecondOctet = Integer.parseInt(matchWild.group(2));
            int wildThirdOctet = Integer.parseInt(matchWild.group(3));
            int wildFourthOctet = Integer.parseInt(matchWild.group(4));

            if (((sourceFirstOctet + wildFirstOctet) > MAX_IP_VALUE) ||
                ((sourceSecondOctet + wildSecondOctet) > MAX_IP_VALUE) ||
                ((sourceThirdOctet + wildThirdOctet) > MAX_IP_VALUE) ||
                ((sourceFourthOctet + wildFourthOctet) > MAX_IP_VALUE)) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Standard numbered ACLs are 1 to 99 and 1300 to 1999. getAclType repeats these ranges, so a
     * change here must be mirrored there.
     */
    public static boolean isNumberStandard(int number) {
        boolean isNumbered = false;

        if ((number >= 1) && (number <= 99)) {
            isNumbered = true;
        }
        else if ((number >= 1300) && (number <= 1999)) {
            isNumbered = true;
        }

        return isNumbered;
    }

    /**
     * Extended numbered ACLs are 100 to 199 and 2000 to 2699. getAclType repeats these ranges, so
     * a change here must be mirrored there.
     */
    public static boolean isNumberExtended(int number) {
        boolean isNumbered = false;

        if ((number >= 100) && (number <= 199)) {
            isNumbered = true;
        }
        else if ((number >= 2000) && (number <= 2699)) {
            isNumbered = true;
        }

        return isNumbered;
    }

    /**
     * Fractional values between the ranges, such as 99.5, match neither this check nor
     * isNumberExtended.
     */
    public static boolean isNumberStandard(double number) {
        boolean isNumbered = false;

        if ((number >= 1) && (number <= 99)) {
            isNumbered = true;
        }
        else if ((number >= 1300) && (number <= 1999)) {
            isNumbered = true;
        }

        return isNumbered;
    }

    public static boolean isNumberExtended(double number) {
        boolean isNumbered = false;

        if ((number >= 100) && (number <= 199)) {
            isNumbered = true;
        }
        else if ((number >= 2000) && (number <= 2699)) {
            isNumbered = true;
        }

        return isNumbered;
    }

    /**
     * Only unsigned digits are accepted, so "-5" is false here although isNumberedType accepts it.
     */
    public static boolean isNumber(String number) {
        Matcher match = AclUtility.getNumberPattern().matcher(number);

        if (match.matches())
            return true;

        return false;
    }

 /**
    * A number based id means this id holds an int within its range
    * @param id
    * @return
    */
   public static boolean isNumberedType(String id) {
      boolean isNumbered = true;

      try {
         Integer.parseInt(id);
      }
      catch (NumberFormatException nfe) {
         isNumbered = false;
      }

      return isNumbered;
   }

   /**
    * A name based id can be anything except the int type.
    * @param id
    * @return
    */
   public static boolean isNamedType(String id) {
      boolean isNamed = true;

      try {
         Integer.parseInt(id);
         isNamed = false;
      }
      catch (NumberFormatException nfe) {
         isNamed = true;
      }

      return isNamed;
   }

    /**
    * This returns the CLI command string of the set of command lines,
    * one command per line.
    * @param aclCommands
    * @param acl
    * @param usePortNames
    * @return
    */
   public static String getConcatenatedCommandString(List<AclCommand> aclCommands,
      Acl acl,
      boolean usePortNames)
   {
      ValidationUtils.checkNull(aclCommands);
      ValidationUtils.checkNull(acl);

      StringBuilder stringBuilder = new StringBuilder();

      for (AclCommand aclCommand : aclCommands) {
         stringBuilder.append(aclCommand.getCliCommandString(acl, usePortNames));
         stringBuilder.append('\n');
      }

      return stringBuilder.toString();
   }


   /**
    * Returns a file extension or null if no such thing exists
    * @param f
    * @return
    */
   public static String getExtension(File f) {
        String ext = null;
        String fileName = f.getName();
        int dotIndex = fileName.lastIndexOf('.');

        if ((dotIndex > 0) && (dotIndex < fileName.length() - 1)) {
            ext = fileName.substring(dotIndex + 1).toLowerCase();
        }

        return ext;
    }

   /**
    * Returns an ACL type based on the value of identifier and type. It will default
    * to null if the value is not recognizable.
    * @param id
    * @param type
    * @return
    */
   public static Acl.Type getAclType(String id, String type) {
       //Result is null if the input is unrecognizable
       //...Discover type via the identifier value
       try {
           int number = Integer.parseInt(id);

           if (((number >= 1) && (number <= 99)) || ((number >= 1300) && (number <= 1999))) {
               return Acl.Type.NUMBERED_STANDARD;
           }
           else if (((number >= 100) && (number <= 199)) || ((number >= 2000) && (number <= 2699))) {
               return Acl.Type.NUMBERED_EXTENDED;
           }
       }
       catch (NumberFormatException nfe) {
           //...Perhaps we're a named ACL; use type passed along as an indicator
           if ("Extended".equals(type)) {
               return Acl.Type.NAMED_EXTENDED;
           }
           //Type can either be extended or standard, so calling this 'else' at this point,
           // is safe enough because we know we ruled out the extended in the conditional argument
           else if ("Standard".equals(type)) {
               return Acl.Type.NAMED_STANDARD;
           }
       }
       return null;
   }

   /**
    * Returns an AclRule.address from the given string. This assumes the string is:
    *    "host" <address>
    *     <address> <wildcard>
    * @param address
    * @return
    */
   public static Ipv4WildcardAddress getAddress(String address, String mask) {
      Ipv4WildcardAddress ipAddress = null;

      if (address == null) {
         return null;
      }

      int hostIndex = address.indexOf("host");
      if (hostIndex != -1) {

         //Skip past "host " -- its length is 5
         address = address.substring(hostIndex + (1 * "host ".length()));
      }

      if ("any".equals(address)) {
         ipAddress = new Ipv4WildcardAddress();
      }
      else if (address != null) {
          //TODO: THIS IS FRAGILE. mask below is not the standard nomenclature
          //The reason this may be bad is that this function can take in
          //subnet masks or the wildcard mask.  Design this better.
          Ipv4Address baseAddress = new Ipv4Address(address);
          if (mask != null) {
            ipAddress = new Ipv4WildcardAddress(baseAddress, new Ipv4Address(mask));
          }
          else {
            ipAddress = new Ipv4WildcardAddress(baseAddress);
          }
      }

      return ipAddress;
   }

   /**
    * This method creates a port spec from the range type passed in, the ports seem a list of port numbers as
    * strings.  Any matched TCP/UDP port will be put out the range list of ints.
    * @param type @See AclRule.PortSpec.MatchType
    * @param ports
    * @return
    */
   public static AclRule.PortSpec createPortSpec(AclRule.PortSpec.MatchType type, List<String> ports, boolean tcp) {
      List<Integer> portList = new ArrayList<Integer>();
      for (String port : ports) {
          port = port.trim();
          try {
              Integer portNum = new Integer(port);
              portList.add(portNum);
          }
          catch (NumberFormatException nfe) {
              //...Try to find out if its a well-known name
              if (tcp) {
                  try {
                      int value = ParseAclUtils.getTcpPortNumber(port);
                      portList.add(value);
                  }
                  catch (NoSuchObjectException e) {
                      //ignore the error and just go on
                  }
              }
              else {
                  try {
                      int value = ParseAclUtils.getUdpPortNumber(port);
                      portList.add(value);
                  }
                  catch (NoSuchObjectException e) {
                    //ignore the error and just go on
                  }
              }
          }
      }

      //Now just create a list out the value
      return new AclRule.PortSpec(type, portList);
   }

   /**
    * A null filter returns null silently. An unrecognised filter is logged and also returns null,
    * so callers must handle a null match type.
    */
   public static AclRule.PortSpec.MatchType getMatchType(String filter) {
      AclRule.PortSpec.MatchType type = null;

      if (filter != null) {

         if (EQUALS.equals(filter)) {
            return AclRule.PortSpec.MatchType.EQUAL;
         }
         else if (NOT_EQUAL.equals(filter)) {
            return AclRule.PortSpec.MatchType.NOT_EQUAL;
         }
         else if (GREATHER_THAN.equals(filter)) {
            return AclRule.PortSpec.MatchType.GREATER_THAN;
         }
         else if (LESS_THAN.equals(filter)) {
            return AclRule.PortSpec.MatchType.LESS_THAN;
         }
         else if (RANGE.equals(filter)) {
            return AclRule.PortSpec.MatchType.RANGE;
         }
         else {
            LOGGER.warn("Unknown filter detected: " + filter);
         }
      }

      return type;
   }

    /**
     * This method simply parses an ip protocol string name, and returns an integer
     * value.  This integer value will be null if the protocol was the wildcard,
     * which means any protocol.
     * @param protocol It is either an integer value or it is a standard protocol
     *        name as defined by our constants in this file.
     * @return
     */
    public static IpProtocol getProtocol(String protocol) {
       int protocolNumber;
       IpProtocol ipProtocol = null;

       //...First check for ip;  this is a wildcard that catches all protocols
       if (!protocol.equals(IP)) {
          //...Try to parse it as a number
          try {
             protocolNumber = Integer.parseInt(protocol);
          }
          catch (NumberFormatException nfe) {
             protocolNumber = ParseAclUtils.getProtocolNumber(protocol);
          }
          ipProtocol = new IpProtocol(protocolNumber);
       }

       return ipProtocol;
    }

   /**
    * This returns the integer value of the subnet mask given the address and the
    * wild card address.
    * @param networkAddress
    * @param wildCardAddress
    * @return
    */
   public static int getSubnetMaskFromWildCardMask(Ipv4Address networkAddress,
      Ipv4Address wildCardAddress)
   {
      int wildCardValue = wildCardAddress.getValue();
      int newValue = ANY_MASK ^ wildCardValue;
      Ipv4Address newAddress = new Ipv4Address(newValue);
      Ipv4SubnetAddress subnetAddress = new Ipv4SubnetAddress(networkAddress, newAddress);

      return subnetAddress.getSubnetMaskBitCount();
   }

   /**
    * This returns whether the IOS supports multiple (enumerated) ports in Extended ACLs.
    */
   public static boolean iosSupportsMultiplePorts(CiscoOS iosVersion)
   {
      if (iosVersion.getMajorNumber() < 12) return false;
      if (iosVersion.getMajorNumber() == 12)
      {
         switch (iosVersion.getMinorNumber()) {
            case 0:
            case 1:
               return false;
            case 2:
               if (iosVersion.getIndivNumber() != null) {
                  try {
                     ////// 25.xyz -> just 25
                     return Float.parseFloat(iosVersion.getIndivNumber()) >= 25;
                  } catch (NumberFormatException nfe) {
                     return true; /// unreadable subversion.  attempt assumption
                  }
               }
               else {
                  return false;
               }
            case 3:
               if (iosVersion.getIndivNumber() != null) {
                  try {
                     ////// 7.xyz -> just 7
                     return Float.parseFloat(iosVersion.getIndivNumber()) >= 7;
                  } catch (NumberFormatException nfe) {
                     return true; /// unreadable subversion.  attempt assumption
                  }
               }
               else {
                  return false;
               }
         }
      }

      return true;
   }

    /**
     * Returns true only when the device accepted the change. On any failure the user is shown a
     * dialog and false is returned, and the wait cursor is reset on every path.
     * ConnectionUnconfiguredException is passed on to the caller instead of being reported here.
     */
    public static boolean saveToRouter(final ClientServices services, final Dialog frame, final DeviceInfo deviceInfo,
                                       final ConfigEditor editor, final Logger logger) throws ConnectionUnconfiguredException {
        try {
            frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            final ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindow(
                new Callable<ImmutablePair<ConfigModel, Exception>>() {
                    @Override
                    public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException,
                        ConnectionUnavailableException, ConnectionUnconfiguredException {
                        try {
                            services.getDeviceConfigManager().updateConfig("Save ACL Configuration", frame,
                                deviceInfo.getSerial(), editor.getCleanConfigModel(), editor.getConfigModel(),
                                false, false, false);
                            // A null result is the success signal checked below. Failures return a
                            // pair of the freshly reloaded device model and the cause.
                            return null;
                        } catch (ConnectionUnconfiguredException cue) {
                            throw cue;
                        } catch (StaleConfigException sce) {
                            logger.error("failed to save config to router", sce);
                            // The device changed underneath the editor, so its current config is
                            // reloaded. That model becomes the new clean baseline below, and later
                            // diffs are then taken against what the device really holds.
                            ConfigModel routerModel =
                                ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceInfo
                                    .getSerial(), false);
                            return (ImmutablePair.makePair(routerModel, new Exception(
                                "The device configuration has changed since you began making changes")));
                        } catch (Exception e) {
                            logger.error("failed to save config to router", e);
                            ConfigModel routerModel =
                                ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceInfo
                                    .getSerial(), false);
                            return (ImmutablePair.makePair(routerModel, e));
                        }
                    }
                }, frame, "Saving to device...");
            if (result == null) {
                editor.markClean();
                frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return true;
            } else {
                // The reloaded device model replaces the clean baseline while the user's pending
                // edits stay in the editor model.
                editor.setCleanConfigModel(result.getFirst());
                final Exception exception = result.getSecond();
                if (exception != null) {
                    String title = "Save to Device";
                    String message = "Could not save changes to the device.";
                    ExpandableDetailsDialog.showDetailsDlg(frame, title, message, exception);
                }
                else {
                    String title = "Save to Device";
                    String message = "Could not save changes to the device.";
                    JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
                }
                frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return false;
            }
        } catch (ConnectionUnconfiguredException cue) {
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            throw cue;
        } catch (Exception e) {
            logger.error("failed to reload router config", e);
            String title = "Save to Device";
            String message = "Could not save changes to device.  Manage ACL dialog could not be re-synchronized with the current device state, and must be closed.";
            JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
            scrollPane.setBorder(null);
            scrollPane.setPreferredSize(new Dimension(100, 75));
            JOptionPane.showMessageDialog(frame, scrollPane, title, JOptionPane.ERROR_MESSAGE);
            frame.setVisible(false);
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return false;
        }
    }

    /**
     * Updates the specified config editor from the specified old and new ACL models.
     */
    public static void applyChangesToConfigModel(AclModel existingAclModel, AclModel aclModel,
                                                 ConfigEditor configEditor) throws InvalidChangeException {
        ValidationUtils.checkNull(aclModel);
        ValidationUtils.checkNull(configEditor);

        ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

        // If this was an existing ACL, remember the service ACLs that use it and remove the ACL, then
        // recreate them after we rebuild the ACL.
        List<ServiceAcl> serviceAcls = new ArrayList<>();
        if (existingAclModel != null) {
            String existingAclId = existingAclModel.getAcl().getId();
            serviceAcls = configEditor.getConfigModel().getServiceAclsForAcl(existingAclId);
            // Removal is skipped when the editor model no longer holds the old id, so a repeated
            // apply does not fail on a missing ACL.
            if (configEditor.getConfigModel().hasAcl(existingAclId)) {
                configEditor.performChange(opFactory.makeRemoveAclOp(existingAclId));
            }
        }

        // Add the ACL (if it's new)
        Acl acl = aclModel.getAcl();        
        // When the old ACL was removed above under the same id, this always adds it back. The
        // commands that follow are appended in list order.
        if (!configEditor.getConfigModel().hasAcl(acl.getId())) {
            configEditor.performChange(opFactory.makeAddAclOp(acl));
        }

        // Add the commands
        for (AclCommand command : aclModel.getCommands()) {
            configEditor.performChange(opFactory.makeAddAclCommandOp(acl, command));
        }

        // Re-add any service ACLs (if we collected them above)
        for (ServiceAcl serviceAcl : serviceAcls) {
            configEditor.performChange(opFactory.makeAddServiceAclOp(serviceAcl));
        }
    }

    /**
     * Returns true if 2 or more remarks in any group of consecutive remarks are equal.
     */
    public static boolean hasRemarksWithSameNamesInGrps(AclModel aclModel) {
        ValidationUtils.checkAllNull(new Object[] { aclModel });
        
        List<AclCommand> aclCommandsList = aclModel.getCommands();
        List<AclCommand> remarks = new ArrayList<>();
        for (AclCommand command : aclCommandsList) {
            if (command instanceof AclRemark) {
                if (remarks.contains(command)) return true;
                remarks.add(command);
            } else {
                // Clearing here limits duplicate detection to the current run.
                remarks.clear();
            }
        }
        
        return false;
    }
}
