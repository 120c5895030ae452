/*
 * Converts lists of ACL models to an XML file and reads such a file back into ACL models.
 * storeAclProperties turns each rule or remark of each ACL into its own ExtendedAcl or StandardAcl
 * element under an "Access-List" root. Each element gets attributes only for the values that are
 * present. loadDBProperties reads those elements, rebuilds each Acl from the element name and id,
 * and groups the parsed rules and remarks into AclModels keyed by Acl, in the order the elements
 * appear. Both directions share the attribute names, the "true"/"false" encoding and a
 * space-separated port list format, so a change to one side must be mirrored in the other.
 */
package com.melritix.lanet.client.core.acl.util;

import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.acl.AclValues;
import com.melritix.lanet.commons.core.acl.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRemark;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class StoreAcl {

    /**
     * Used only while loading, to report a parser feature that cannot be disabled and entries that
     * fail to parse.
     */
    private static final Logger LOGGER =  LogManager.getLogger();

    /**
     * Each AclRule or AclRemark becomes one element and any other AclCommand subtype is written as
     * nothing. An empty list produces a file holding only the root element. The file is created or
     * overwritten through FileOutputStream.
     */
    public static void storeAclProperties(List<AclModel> acls, File newFile)
            throws UnsupportedEncodingException, IOException {

        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("Access-List");
        for (AclModel aclModel: acls) {
            Acl acl = aclModel.getAcl();
            boolean isExtendedAcl = acl.isExtended();
            for (AclCommand aclCommand : aclModel.getCommands()) {
                // The rendered CLI text is stored with every element so that loading can
                // regenerate the command and compare it with this text.
                String command = aclCommand.getCliCommandString(acl, false);
                if (aclCommand instanceof AclRule) {
                    AclRule rule = (AclRule) aclCommand;
                    Element aclNode;
                    // The element name records whether the ACL is extended; loading derives the
                    // Acl type from this name together with the id.
                    if (isExtendedAcl) {
                        aclNode = root.addElement("ExtendedAcl");
                    }
                    else {
                        aclNode = root.addElement("StandardAcl");
                    }
                    Ipv4WildcardAddress srcAddress =  rule.getSourceAddress();
                    String srcBaseAddress = null, srcWildcardAddress = null, srcFilter = null;
                    // An "any" address stores just "any", a host address stores only its base, and
                    // any other address stores base plus wildcard mask. A null address stores
                    // neither attribute.
                    if (srcAddress != null) {
                        if (srcAddress.isAnyAddress()) {
                            srcBaseAddress = "any";
                        } else if (srcAddress.isHostAddress()) {
                                srcBaseAddress = srcAddress.getBaseAddress().format();
                        } else {
                                srcBaseAddress = srcAddress.getBaseAddress().format();
                                srcWildcardAddress = srcAddress.getWildcardMask().format();
                        }
                    }
                    // The match type is captured for standard ACLs too, but it is only written as
                    // "sourceFilter" in the extended branch below.
                    if (rule.getSourcePortSpec() != null) {
                        srcFilter = rule.getSourcePortSpec().getMatchType().getCliCommand();
                    }
                    // Because addAttributeToElement skips nulls, a null id leaves the element
                    // without an id, and loading ignores elements without one.
                    addAttributeToElement(aclNode, "id", acl.getId());
                    addAttributeToElement(aclNode, "action", rule.isPermit() ? "permit" : "deny");
                    addAttributeToElement(aclNode, "command", command);
                    addAttributeToElement(aclNode, "isNamed", booleanToSchema(acl.isNamed()));
                    addAttributeToElement(aclNode, "sourceAddress", srcBaseAddress);
                    addAttributeToElement(aclNode, "sourceWildCard", srcWildcardAddress);
                    // The enum constant name is stored so that loading can turn it back with
                    // LogType.valueOf.
                    if (rule.getLogType() != null) {
                        addAttributeToElement(aclNode, "logType",
                                rule.getLogType().name());
                    }
                    // Destination, protocol, ports, object groups, DSCP and precedence are written
                    // only for extended ACLs.
                    if (isExtendedAcl) {
                        IpProtocol protocol  = rule.getProtocol();
                        Ipv4WildcardAddress destAddress = rule.getDestAddress();
                        String destBaseAddress = null, destWildcardAddress = null,  destFilter = null,
                                sourcePorts = null, destPorts = null, serviceGroupName = null, sourceGroupName = null,
                                destGroupName = null, serviceGroupType = null, sourceGroupType = null, destGroupType = null;
                        if (destAddress != null) {
                            if (destAddress.isAnyAddress()) {
                                destBaseAddress = "any";
                            } else if (destAddress.isHostAddress()) {
                                destBaseAddress = destAddress.getBaseAddress().format();
                            }
                            else {
                                destBaseAddress = destAddress.getBaseAddress().format();
                                destWildcardAddress = destAddress.getWildcardMask().format();
                            }
                        }
                        // The port list needs the protocol number to choose between the TCP and
                        // UDP port name maps, so source ports are skipped when there is no
                        // protocol.
                        if (protocol != null ) {
                            if (rule.getSourcePortSpec() != null) {
                                sourcePorts = processPortSpec(rule.getSourcePortSpec(), rule.getProtocol().getValue());
                            }
                        }
                        // The destination filter and ports are both gated on the protocol here, so
                        // a rule without a protocol loses its destination port spec in the file.
                        if (protocol != null && rule.getDestPortSpec() != null) {
                            destFilter = rule.getDestPortSpec().getMatchType().getCliCommand();
                            destPorts = processPortSpec(rule.getDestPortSpec(), rule.getProtocol().getValue());
                        }
                        // The protocol is written as the entry in AclValues' protocol map for its
                        // number. When the map has no entry, get returns null and the attribute is
                        // omitted.
                        addAttributeToElement(aclNode, "protocol", protocol != null ? AclValues.getProtocolMap().get(protocol.getValue()) : null);
                        addAttributeToElement(aclNode, "sourceFilter", srcFilter);
                        addAttributeToElement(aclNode, "destAddress", destBaseAddress);
                        addAttributeToElement(aclNode, "destWildCard", destWildcardAddress);
                        addAttributeToElement(aclNode, "destFilter", destFilter);
                        addAttributeToElement(aclNode, "sourcePorts", sourcePorts);
                        addAttributeToElement(aclNode, "destPorts", destPorts);
                        // Each group is stored as a name plus the type's display name, and loading
                        // rebuilds it with ObjectGroup.Type.parseType.
                        if (rule.getServiceGroupObject() != null) {
                            serviceGroupName = rule.getServiceGroupObject().getName();
                            serviceGroupType = rule.getServiceGroupObject().getType().getDisplayName();
                        }
                        addAttributeToElement(aclNode, "serviceGroupName", serviceGroupName);
                        addAttributeToElement(aclNode, "serviceGroupType", serviceGroupType);
                        if (rule.getSourceGroupObject() != null) {
                            sourceGroupName = rule.getSourceGroupObject().getName();
                            sourceGroupType = rule.getSourceGroupObject().getType().getDisplayName();
                        }
                        addAttributeToElement(aclNode, "sourceGroupName", sourceGroupName);
                        addAttributeToElement(aclNode, "sourceGroupType", sourceGroupType);
                        if (rule.getDestGroupObject() != null) {
                            destGroupName = rule.getDestGroupObject().getName();
                            destGroupType = rule.getDestGroupObject().getType().getDisplayName();
                        }
                        addAttributeToElement(aclNode, "destGroupName", destGroupName);
                        addAttributeToElement(aclNode, "destGroupType", destGroupType);
                        // DSCP is stored by description and precedence by simple display name.
                        // Loading rejects an element carrying both.
                        if (rule.getIpDscp() != null) {
                            addAttributeToElement(aclNode, "dscpType", rule.getIpDscp().description());
                        }
                        if (rule.getIpPrecedence() != null) {
                            addAttributeToElement(aclNode, "ipPrecedence", rule.getIpPrecedence().getSimpleDisplayName());
                        }

                    }

                }
                else if (aclCommand instanceof AclRemark) {
                    // A remark element carries only id, text and command, and the presence of
                    // "remark" is what loading uses to tell it from a rule.
                    AclRemark remark = (AclRemark) aclCommand;
                    Element aclNode;
                    if (isExtendedAcl) {
                        aclNode = root.addElement("ExtendedAcl");
                    }
                    else {
                        aclNode = root.addElement("StandardAcl");
                    }
                    addAttributeToElement(aclNode, "id", acl.getId());
                    addAttributeToElement(aclNode, "remark", remark.getText());
                    addAttributeToElement(aclNode, "command", command);
                }
            }
        }
        // XMLWriter.close flushes the written document, and the try-with-resources still closes
        // the stream if write throws.
        OutputFormat format = OutputFormat.createPrettyPrint();  
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            XMLWriter writer = new XMLWriter(out,format); 
            writer.write(doc);
            writer.close();
        }
        
    }
    
    /**
     * Omitting null values keeps absent fields absent, so attributeValue returns null for them on
     * load and the null checks there work.
     */
    private static void addAttributeToElement(Element elementNode, String elementValue, String value) {
        if (value != null) {
            elementNode.addAttribute(elementValue, value);
        }
    }
    
    
    /**
     * Elements with another name or without an id are skipped, and a rule whose fields fail to
     * parse inside the try below is logged and skipped. Other failures propagate and abort the
     * whole load. The result is a HashMap, so the order of ACLs is not kept, though each model's
     * commands keep file order.
     */
    public static Map<Acl, AclModel> loadDBProperties(File file) throws DocumentException {
        Map<Acl, AclModel> acls = new HashMap<>();
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs from the imported file
        try {
            // If the parser rejects a feature, the SAXException is only logged and the file is
            // still read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException ex) {
            LOGGER.warn("could not disable external entities for acl file", ex);
        }
        Document document = reader.read(file);
        // Only direct children of the root are read, and the root's own name is not checked.
        List<Element> configList = document.getRootElement().elements();
        for (int i = 0; i < configList.size(); i++) {
            Element element =  configList.get(i);
            String id = element.attributeValue("id");
            boolean isNamed = schemaToBoolean(element.attributeValue("isNamed"));
            String action = element.attributeValue("action");
            String protocol = element.attributeValue("protocol");
            String sourceAddress = element.attributeValue("sourceAddress");
            String sourceWildCard = element.attributeValue("sourceWildCard");
            String sFilter = element.attributeValue("sourceFilter");
            String sPorts = element.attributeValue("sourcePorts");
            String destAddress = element.attributeValue("destAddress");
            String destWildCard = element.attributeValue("destWildCard");
            String dFilter = element.attributeValue("destFilter");
            String dPorts = element.attributeValue("destPorts");
            String serviceGroupName = element.attributeValue("serviceGroupName");
            String sourceGroupName = element.attributeValue("sourceGroupName");
            String destGroupName = element.attributeValue("destGroupName");
            String serviceGroupType = element.attributeValue("serviceGroupType");
            String sourceGroupType = element.attributeValue("sourceGroupType");
            String destGroupType = element.attributeValue("destGroupType");
            String remark = element.attributeValue("remark");
            String command = element.attributeValue("command");
            String dscpTypeString = element.attributeValue("dscpType");
            String ipPrecedenceString = element.attributeValue("ipPrecedence");
            String logTypeString = element.attributeValue("logType");

            // This check throws out of the method, so one such element aborts the whole import
            // rather than being skipped like other bad entries.
            if (dscpTypeString != null && ipPrecedenceString != null) {
                throw new RuntimeException("Should not have dscpType and ipPrecedence both set for acl: " + id);
            }

            // aclType stays null for any element name other than the two below, which makes the
            // id/type check skip the element.
            Acl.Type aclType = null;
            if (element.getName().equals("ExtendedAcl")) {
                // Named versus numbered is decided from the id alone through
                // AclUtility.isNamedType.
                aclType = AclUtility.isNamedType(id) ? Acl.Type.NAMED_EXTENDED : Acl.Type.NUMBERED_EXTENDED;
            }
            else if (element.getName().equals("StandardAcl")) {
                aclType = AclUtility.isNamedType(id) ? Acl.Type.NAMED_STANDARD : Acl.Type.NUMBERED_STANDARD;
            }
            if (id != null && aclType != null) {
                Acl acl = new Acl(id, aclType);
                // Any remark attribute, even an empty one, is handled as a remark.
                if (remark != null) {
                    AclRemark aclRemark = new AclRemark(remark);
                    AclModel model = acls.get(acl);
                    if (model == null) {
                        model = new AclModel();
                        model.setAcl(acl);
                        acls.put(acl, model);
                    }
                    model.addCommand(aclRemark);
                }
                else {
                    // A missing or unrecognised action yields a deny rule.
                    boolean permit = action != null ? action.equals("permit") : false;
                    // The source address is parsed before the try block, so an exception from this
                    // call is not caught by the per-entry handler and ends the load.
                    Ipv4WildcardAddress dstAddress = null,
                    srcAddress = AclUtility.getAddress(sourceAddress,
                            sourceWildCard);
                    IpProtocol ipProtocol = null;
                    AclRule.PortSpec sourcePortSpec = null, destPortSpec = null;
                    IpPrecedence ipPrecedence = null; DSCPType dscpType = null; AclRule.LogType logType = null;
                    // unknownSettings starts as null and is set only after the rule is built, from
                    // the difference between stored and regenerated commands.
                    String unknownSettings = null;
                    ObjectGroup serviceGroup = null, sourceGroup = null, destGroup = null;
                    try {
                        if (destAddress != null) {
                            dstAddress = AclUtility.getAddress(destAddress, destWildCard);
                        }
                        if (protocol != null) {
                            ipProtocol = AclUtility.getProtocol(protocol);
                        }
                        // Both the filter and the port list must be present. Tokens split on
                        // whitespace, matching processPortSpec's output, e.g. "a 8080 " gives
                        // ["a", "8080"], with the trailing space producing no token. If the
                        // protocol attribute is missing, ipProtocol is null and getValue throws
                        // inside the try, so the entry is logged and skipped.
                        if (sFilter != null && sPorts != null) {
                            AclRule.PortSpec.MatchType matchType = AclUtility
                                    .getMatchType(sFilter);
                            List<String> ports = new ArrayList<String>();
                            StringTokenizer st = new StringTokenizer(sPorts);
                            while (st.hasMoreTokens()) {
                                String port = st.nextToken().trim();
                                if (port != null && !port.equals("")) {
                                    ports.add(port);
                                }
                            }
                            // The last argument is true only for TCP, which presumably lets
                            // createPortSpec resolve named ports from the matching map.
                            sourcePortSpec = AclUtility.createPortSpec(
                                    matchType,
                                    ports,
                                    ipProtocol.getValue() == StandardIpProtocol.TCP.getValue());
                        }
                        // Same tokenizing as for source ports, applied to the destination filter
                        // and list.
                        if (dFilter != null && dPorts != null) {
                            AclRule.PortSpec.MatchType matchType = AclUtility
                                    .getMatchType(dFilter);
                            List<String> ports = new ArrayList<String>();
                            StringTokenizer st = new StringTokenizer(dPorts);
                            while (st.hasMoreTokens()) {
                                String port = st.nextToken().trim();
                                if (port != null && !port.equals("")) {
                                    ports.add(port);
                                }
                            }
                            destPortSpec = AclUtility.createPortSpec(
                                    matchType,
                                    ports,
                                    ipProtocol.getValue() == StandardIpProtocol.TCP.getValue());
                        }
                        if (ipPrecedenceString != null) {
                            // The precedence is matched case-insensitively against display names,
                            // the form storeAclProperties writes.
                            ipPrecedence = IpPrecedence.getEnumforDisplayNameIgnoreCase(ipPrecedenceString);
                        }
                        if (dscpTypeString != null) {
                            dscpType = DSCPType.getTypeByName(dscpTypeString);

                        }
                        if (logTypeString != null) {
                            // valueOf throws IllegalArgumentException for an unknown name, which
                            // the catch below turns into a skipped entry.
                            logType = AclRule.LogType.valueOf(logTypeString);

                        }
                        if (serviceGroupName != null) {
                            // The group type text is passed through even when the type attribute
                            // is absent.
                            serviceGroup = new ObjectGroup(
                                    serviceGroupName,
                                    ObjectGroup.Type.parseType(serviceGroupType));
                        }
                        if (sourceGroupName != null) {
                          sourceGroup = new ObjectGroup(
                                  sourceGroupName,
                                  ObjectGroup.Type.parseType(sourceGroupType));
                      }
                        if (destGroupName != null) {
                          destGroup = new ObjectGroup(
                                  destGroupName,
                                  ObjectGroup.Type.parseType(destGroupType));
                      }
                    }
                    catch (Exception ex) {
                        // Only this element is dropped; remarks and rules already added for the
                        // same ACL stay in the result.
                        LOGGER.error("error parsing acl from file", ex);
                        // continue on to try to import other entries in config file.
                        continue;
                    }

                    AclRule rule = new AclRule(permit, srcAddress, dstAddress, ipProtocol, sourcePortSpec,
                            destPortSpec, dscpType, ipPrecedence, logType, unknownSettings, serviceGroup,
                            sourceGroup, destGroup);
                    // The rule is rendered again and compared with the stored command. For
                    // example, stored "X Y" and generated "X" give unknown settings " Y". replace
                    // removes every occurrence, and when the generated text does not occur at all,
                    // the whole stored command becomes the unknown settings. A missing command
                    // attribute makes equals throw outside the per-entry handler.
                    String generatedCommandString = rule.getCliCommandString(acl, false);
                    if (!command.equals(generatedCommandString)) {
                        rule.setUnknownSettings(command.replace(generatedCommandString, ""));
                    }
                    // Elements with the same id and type resolve to the same Acl key, so their
                    // commands collect into one model in file order.
                    AclModel model = acls.get(acl);
                    if (model == null) {
                        model = new AclModel();
                        model.setAcl(acl);
                        acls.put(acl, model);
                    }
                    model.addCommand(rule);
                }

            }

        }
        return acls;
    }
    
    /**
     * Only the exact string "true" gives true, so null, "TRUE" or any other value reads as false.
     */
    private static boolean schemaToBoolean(String s) {
        if("true".equals(s)) {
            return true;
        } 
            return false;
    }
    
    /**
     * Produces the exact strings that schemaToBoolean accepts.
     */
    private static String booleanToSchema(boolean b) {
        if(b) {
            return "true";
        }
            return "false";
    }
    
    private static String stringToNonNullString(String s) {
        return s != null ? s : "";
    }

    /**
     * Each port is written as its name from the TCP or UDP map for the given protocol number, or
     * as its decimal number when that map has no entry or the protocol is neither. Every port is
     * followed by one space, so the result has a trailing space and an empty port list gives "".
     * For example, ports [80, 8080] under TCP, where only 80 has a name n, give "n 8080 ".
     */
    private static String processPortSpec(AclRule.PortSpec spec, int protocol ) {
        String portString = "";
        for (Integer port : spec.getPorts()) {
            String portId = "" + port;
            if (protocol == StandardIpProtocol.TCP.getValue()) {
                 String tcpPort = AclValues.getTcpPortMap().get(port);
                 if (tcpPort != null) {
                     portId = tcpPort;
                 }
            }
            else if (protocol == StandardIpProtocol.UDP.getValue()) {
                String udpPort = AclValues.getUdpPortMap().get(port);
                if (udpPort != null) {
                    portId = udpPort;
                }

            }
            portString += portId + " ";
         }
        return portString;
    }

}
