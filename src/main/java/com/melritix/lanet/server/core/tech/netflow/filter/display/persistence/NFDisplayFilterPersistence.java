/*
 * Reads and writes NetFlow display filter settings as dom4j XML in file format version 1.2, either
 * from a bundled resource or from a user folder. On load, the root and each section must carry
 * fileFormatVersion 1.2. Protocol application definitions are parsed first, then display filters,
 * and each one is added into an NFDisplayFilterRepositorySet. Each filter element becomes an
 * NFDisplayFilter made of settings entries, reference entries and color mapping definitions.
 * Several small parsers and the add handlers delegate to NFDisplayFilterPersistence18. Saving
 * writes the same element and attribute names for editable items only, either inline or through a
 * caller-supplied Executor.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.AsnSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.BooleanMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv6FlowLabelFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.MacAddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinitionReference;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.TcpFlagsFilter;
import com.melritix.lanet.netflow.filters.display.components.model.VlanSourceDestinationFilter;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence18;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds only static methods and a logger, so there is no shared mutable state. The parse side and
 * the save side must use identical element and attribute names; renaming one side without the
 * other makes saved settings unreadable or silently dropped.
 */
public class NFDisplayFilterPersistence {
  /**
   * Used by every parse helper. A bad value is logged and the item is dropped or left null, so one
   * corrupt attribute does not abort the whole load.
   */
  private static final Logger LOGGER = Logger.getLogger(NFDisplayFilterPersistence.class);

  /**
   * Parse a color mapping definition from the two individual strings saved to disk.
   *
   * @param label the label of the color mapping
   * @param colorString a string consisting of ints representing RGB colors separated by commas
   *          (ex. 0,255,0)
   */
  private static ColorMappingDefinition parseColorMappingDefinition(String label, String colorString) {
    // The color stays null when the string is missing, empty, not exactly three parts, or
    // non-numeric; a definition with a null color is still returned rather than dropped.
    Color color = null;
    // parse the color ints if they exist
    if (colorString != null && !colorString.isEmpty()) {
      // Example: "0,255,0" splits into three parts and gives Color(0,255,0). "0,255" gives two
      // parts, so the color stays null. "0, 255, 0" fails because split does not trim,
      // Integer.parseInt(" 255") throws, and the warning is logged.
      String[] colorValues = colorString.split(",");
      if (colorValues.length == 3) {
        try {
          color = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]), Integer.parseInt(colorValues[2]));
        } catch (NumberFormatException nfe) {
          LOGGER.warn("Unable to parse " + colorValues[0] + ", " + colorValues[1] + ", " + colorValues[2] + " into valid color RGB values");
        }
      }
    }

    // Every definition built here is marked editable, and a null label becomes an empty string.
    // parseDisplayFilterElement later rebuilds the last definition of each filter as non-editable.
    return ColorMappingDefinition.newInstance(true, (label == null ? "" : label), color);
  }

  /**
   * Parse a protocol/ports entry from the strings saved to disk.
   *
   * @param isEditableString a string representing whether or not the entry is editable (true/false)
   * @param protocolString a string representing the L4 protocol value
   * @param portMatchingString a string representing the port matching type
   * @param sourcePortString a comma-separated string representing the source ports for this entry
   * @param destPortString a comma-separated string representing the destination ports for this
   *          entry
   */
  private static L4ProtocolPortsEntry parseProtocolPortsEntry(String isEditableString, String protocolString, String portMatchingString, String sourcePortString, String destPortString) {
    // Delegates to NFDisplayFilterPersistence18. The caller in
    // parseProtocolApplicationDefinitionElement checks for a null result and drops such entries.
    return NFDisplayFilterPersistence18.parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
  }

  /**
   * Parse a protocol application definition from the individual strings saved to disk.
   *
   * @param isEditableString a string representing whether or not the definition is editable
   *          (true/false)
   * @param uuidString the UUID of the definition
   * @param name the name of this definition
   * @param entryList the list of entries that can be included in this definition
   * @return the ProtocolApplicationDefinition containing the given name and entries
   */
  private static ProtocolApplicationDefinition parseProtocolApplicationDefinition(String isEditableString, String uuidString,
      String name, List<ProtocolApplicationEntry> entryList) {
    // Delegates to NFDisplayFilterPersistence18 with the entries already collected from the
    // definition element.
    return NFDisplayFilterPersistence18.parseProtocolApplicationDefinition(isEditableString, uuidString, name, entryList);
  }

  /**
   * Parse a set of strings representing the set of FilterOn objects from the string saved to disk.
   */
  public static Set<FilterOn> parseFilterOnString(String filterOnString) {
    // Delegates to NFDisplayFilterPersistence18. It reads the comma-joined enum constant names
    // that saveDisplayFilters12 writes for filterOn, ipFilterOn and ipv6FilterOn.
    return NFDisplayFilterPersistence18.parseFilterOnString(filterOnString);
  }

  /**
   * Parse the three strings from the XML into a Ipv4AddressSourceDestinationFilter to be used by a
   * NFDisplayFilterSettingsEntry.
   *
   * @param ipSourceDestinationMatchTypeString a string representation of the
   *          SourceDestinationMatchType enum for this filter
   * @param ipv4AddressSourceString the string list of IPv4 address "source" values for this filter
   * @param ipv4AddressDestString the string list of IPv4 address "destination" values for this
   *          filter
   */
  private static Ipv4AddressSourceDestinationFilter parseIpv4AddressFilterStrings(String ipSourceDestinationMatchTypeString,
      String ipv4AddressSourceString,
      String ipv4AddressDestString) {
    // All three strings are required; if any attribute is missing, the entry gets no IPv4 address
    // filter. Save writes the three attributes only when the filter exists, so an absent filter
    // reloads as null.
    if (ipSourceDestinationMatchTypeString != null && ipv4AddressSourceString != null && ipv4AddressDestString != null) {
      // The match type goes through getEnumFromString here, whereas the ASN match type further
      // down uses valueOf inside a try block.
      SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);

      return Ipv4AddressSourceDestinationFilter.newInstance(matchType, ipv4AddressSourceString, ipv4AddressDestString);
    }
    return null;
  }

  /**
   * Parse the three strings from the XML into a Ipv6AddressSourceDestinationFilter to be used by a
   * NFDisplayFilterSettingsEntry.
   *
   * @param ipSourceDestinationMatchTypeString a string representation of the
   *          SourceDestinationMatchType enum for this filter
   * @param ipv6AddressSourceString the string list of IPv6 address "source" values for this filter
   * @param ipv6AddressDestString the string list of IPv6 address "destination" values for this
   *          filter
   */
  private static Ipv6AddressSourceDestinationFilter parseIpv6AddressFilterStrings(String ipSourceDestinationMatchTypeString,
      String ipv6AddressSourceString,
      String ipv6AddressDestString) {
    // Same all-or-nothing rule as the IPv4 parser. The match type string passed in is the same
    // ipFilterMatchType attribute that the IPv4 filter uses.
    if (ipSourceDestinationMatchTypeString != null && ipv6AddressSourceString != null && ipv6AddressDestString != null) {
      SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);

      return Ipv6AddressSourceDestinationFilter.newInstance(matchType, ipv6AddressSourceString, ipv6AddressDestString);
    }
    return null;
  }

  /**
   * Parse FlowInterfaceFilter from strings representing device serial, interface name, and
   * direction respectively.
   *
   * @param interfaceFilterDeviceString string representing device serial
   * @param interfaceFilterInterfaceString string representing interface name
   * @param interfaceFilterDirectionString string representing direction
   * @return FlowInterfaceFilter created from the parsed strings
   */
  public static FlowInterfaceFilter parseInterfaceFilterStrings(
      String interfaceFilterDeviceString,
      String interfaceFilterInterfaceString,
      String interfaceFilterDirectionString) {

    // Delegates to NFDisplayFilterPersistence18 with the device serial, interface name and
    // direction attributes of a settings entry.
    return NFDisplayFilterPersistence18.parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirectionString);
  }

  /**
   * Builds the MAC address filter only when the match type, source and destination attributes are
   * all present; otherwise it returns null and the entry has no MAC filter.
   */
  public static MacAddressSourceDestinationFilter parseMacAddressFilterStrings(
      String macSourceDestinationMatchTypeString,
      String macAddressSourceString,
      String macAddressDestString) {
    if (macSourceDestinationMatchTypeString != null && macAddressSourceString != null && macAddressDestString != null) {
      SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(macSourceDestinationMatchTypeString);

      return MacAddressSourceDestinationFilter.newInstance(matchType, macAddressSourceString, macAddressDestString);
    }
    return null;
  }

  /**
   * Same all-or-nothing rule as the MAC parser, applied to the three VLAN attributes.
   */
  public static VlanSourceDestinationFilter parseVlanFilterStrings(
      String vlanSourceDestinationMatchTypeString,
      String vlanSourceString,
      String vlanDestString) {
    if (vlanSourceDestinationMatchTypeString != null && vlanSourceString != null && vlanDestString != null) {
      SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(vlanSourceDestinationMatchTypeString);

      return VlanSourceDestinationFilter.newInstance(matchType, vlanSourceString, vlanDestString);
    }
    return null;
  }

  /**
   * Same all-or-nothing rule as the MAC parser, applied to the three country attributes.
   */
  public static CountrySourceDestinationFilter parseCountryFilterStrings(
      String countrySourceDestinationMatchTypeString,
      String countrySourceString,
      String countryDestString) {
    if (countrySourceDestinationMatchTypeString != null && countrySourceString != null && countryDestString != null) {
      SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(countrySourceDestinationMatchTypeString);

      return CountrySourceDestinationFilter.newInstance(matchType, countrySourceString, countryDestString);
    }
    return null;
  }

  /**
   * Handles the addition of the given ProtocolApplicationDefinition, with the given name, to the
   * provided NFDisplayFilterRepositorySet.
   *
   * @param definitionName The name of the definition to add
   * @param definition The ProtocolApplicationDefinition to add to the repository set
   * @param repositorySet The repository set to add the given ProtocolApplicationDefinition to
   */
  public static void handleProtocolApplicationDefinitionAdd(String definitionName, ProtocolApplicationDefinition definition, NFDisplayFilterRepositorySet repositorySet) {
    // Delegates to NFDisplayFilterPersistence18. It is used both while reading a document and when
    // copying the parsed set into a fresh one.
    NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(definitionName, definition, repositorySet);
  }

  /**
   * Handles the addition of the given NFDisplayFilter, with the given name, to the provided
   * NFDisplayFilterRepositorySet.
   *
   * @param displayFilterName the name of the display filter to add
   * @param displayFilter the display filter to add to the NFDisplayFilterRepositorySet
   * @param repositorySet the NFDisplayFilterRepositorySet to add the given NFDisplayFilter to
   */
  public static void handleDisplayFilterAdd(String displayFilterName, NFDisplayFilter displayFilter, NFDisplayFilterRepositorySet repositorySet) {
    // Delegates to NFDisplayFilterPersistence18. Like the definition add, it is called once per
    // filter during document parsing and again during the copy step.
    NFDisplayFilterPersistence18.handleDisplayFilterAdd(displayFilterName, displayFilter, repositorySet);
  }

  /**
   * Parse a protocol application definition from a definition Element in the XML.
   *
   * @param definitionElement the definition Element containing the definition's data to parse
   * @return the parsed ProtocolApplicationDefinition
   */
  private static ProtocolApplicationDefinition parseProtocolApplicationDefinitionElement(Element definitionElement) {
    // This editable string belongs to the definition, but it is also passed to every ports entry
    // parsed below, so the entries share the definition's editability.
    String isEditableString = definitionElement.attributeValue("editable");

    String uuidString = definitionElement.attributeValue("uuid");

    String nameString = definitionElement.attributeValue("name");

    // Only child elements named "entry" are visited; any other children of a definition are
    // ignored.
    Iterator<?> entryIterator = definitionElement.elementIterator("entry");

    List<ProtocolApplicationEntry> entryList = new ArrayList<>();

    while (entryIterator.hasNext()) {
      Element entryElement = (Element) entryIterator.next();

      // Entries with no type attribute, or with a type other than "ports" or "reference", are
      // skipped without logging.
      String typeString = entryElement.attributeValue("type");
      if (typeString != null) {
        if (!typeString.equals("ports")) {
          if (typeString.equals("reference")) {
            String referenceUuidString = entryElement.attributeValue("uuid");
            // A malformed uuid is logged and only that reference is dropped; the rest of the
            // definition still loads.
            try {
              UUID referenceUuid = UUID.fromString(referenceUuidString);
              ProtocolApplicationDefinitionReference reference = ProtocolApplicationDefinitionReference.newInstance(referenceUuid);
              entryList.add(reference);
            } catch (IllegalArgumentException iae) {
              LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
            }
          }
        } else {
          // These four attribute names must match what saveDisplayFilters12 writes for
          // L4ProtocolPortsEntry.
          String protocolString = entryElement.attributeValue("l4Protocol");

          String portMatchingString = entryElement.attributeValue("portMatching");

          String sourcePortString = entryElement.attributeValue("sourceString");

          String destPortString = entryElement.attributeValue("destinationString");

          // The editability passed here comes from the enclosing definition element, not from the
          // entry.
          L4ProtocolPortsEntry entry = parseProtocolPortsEntry(isEditableString, protocolString, portMatchingString, sourcePortString, destPortString);
          if (entry != null) {
            entryList.add(entry);
          }
        }
      }
    }

    // The definition is built even when no entries survived parsing, so it can have an empty entry
    // list.
    return parseProtocolApplicationDefinition(isEditableString, uuidString, nameString, entryList);
  }

  /**
   * Parse a display filter from a filter Element.
   *
   * @return the parsed NFDisplayFilter from the Element
   */
  private static NFDisplayFilter parseDisplayFilterElement(Element filterElement) {
    // May be null if the attribute is absent; it is passed through unchanged to
    // NFDisplayFilter.newInstance.
    String name = filterElement.attributeValue("name");

    String uuidString = filterElement.attributeValue("uuid");
    UUID uuid = null;
    // A missing or empty uuid leaves the value null. A malformed one is logged and also leaves
    // null, and the filter is still built.
    if ((uuidString != null) && (!"".equals(uuidString))) {
      try {
        uuid = UUID.fromString(uuidString);
      } catch (IllegalArgumentException iae) {
        LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
      }

    }

    String isEditableString = filterElement.attributeValue("editable");
    // Boolean.parseBoolean returns true only for "true" in any case, so a missing or unexpected
    // value reads as false. The same flag is applied to the filter and to each of its settings
    // entries.
    boolean isEditable = Boolean.parseBoolean(isEditableString);

    // The entries element is read without a null check; save always writes it, even for a filter
    // with no entries.
    Element entriesElement = filterElement.element("entries");

    Iterator<?> entryIterator = entriesElement.elementIterator("entry");

    List<NFDisplayFilterEntry> entryList = new ArrayList<>();

    while (entryIterator.hasNext()) {
      Element entryElement = (Element) entryIterator.next();

      String typeString = entryElement.attributeValue("type");
      if (typeString != null) {
        // Dispatches on the entry type. Only "settings" and "reference" are handled; entries of
        // any other type are ignored.
        if (entryElement.attributeValue("type").equals("settings")) {
          // get the filtering action for this entry
          String entryActionString = entryElement.attributeValue("action");
          // The action is looked up by enum constant name, matching the name() written by
          // saveDisplayFilters12.
          FilterEntryAction entryAction = FilterEntryAction.valueOf(entryActionString);
          // if nothing could be parsed for the enum, continue the loop
          if (entryAction == null) {
            continue;
          }

          // get and parse the IP version matching type
          String ipVersionMatchTypeString = entryElement.attributeValue("ipVersionMatchType");
          // A settings entry without ipVersionMatchType is dropped entirely, and nothing is
          // logged.
          if (ipVersionMatchTypeString == null) {
            continue;
          }
          IpVersionMatchType ipVersionMatchType = IpVersionMatchType.valueOf(ipVersionMatchTypeString);
          if (ipVersionMatchType == null) {
            LOGGER.warn("Encountered invalid IP version match type setting: " + ipVersionMatchTypeString);
            continue;
          }

          // parse the FilterOn condition sets
          String filterOnString = entryElement.attributeValue("filterOn");
          // Three independent FilterOn sets are parsed from three attributes, each written on save
          // as a comma-joined list of names.
          Set<FilterOn> filterOnSet = NFDisplayFilterPersistence.parseFilterOnString(filterOnString);
          String ipFilterOnString = entryElement.attributeValue("ipFilterOn");
          Set<FilterOn> ipFilterOnSet = NFDisplayFilterPersistence.parseFilterOnString(ipFilterOnString);
          String ipv6FilterOnString = entryElement.attributeValue("ipv6FilterOn");
          Set<FilterOn> ipv6FilterOnSet = NFDisplayFilterPersistence.parseFilterOnString(ipv6FilterOnString);

          // parse the optional ProtocolApplicationDefinition reference
          String protocolApplicationFilterString = entryElement.attributeValue("protocolApplicationFilter");
          // The protocol application reference is optional: missing or empty means null. A
          // malformed value is logged, and the entry is still kept with a null reference.
          UUID protocolApplicationUuid = null;
          if ((protocolApplicationFilterString != null) && (!protocolApplicationFilterString.isEmpty())) {
            try {
              protocolApplicationUuid = UUID.fromString(protocolApplicationFilterString);
            } catch (IllegalArgumentException iae) {
              LOGGER.error("An error occurred while parsing \"" + protocolApplicationFilterString + "\" as a UUID");
            }
          }

          // One match type attribute feeds both the IPv4 and the IPv6 address filters below.
          String ipSourceDestinationMatchTypeString = entryElement.attributeValue("ipFilterMatchType");

          // parse the IPv4 address filter
          String ipv4AddressSourceString = entryElement.attributeValue("ipFilterSourceString");
          String ipv4AddressDestString = entryElement.attributeValue("ipFilterDestinationString");
          // Null unless the match type and both IPv4 source and destination strings are present.
          Ipv4AddressSourceDestinationFilter ipv4AddressSourceDestinationFilter = NFDisplayFilterPersistence.parseIpv4AddressFilterStrings(
              ipSourceDestinationMatchTypeString, ipv4AddressSourceString, ipv4AddressDestString);

          // parse the IPv6 address filter
          String ipv6AddressSourceString = entryElement.attributeValue("ipv6FilterSourceString");
          String ipv6AddressDestString = entryElement.attributeValue("ipv6FilterDestinationString");
          // Null unless the match type and both IPv6 source and destination strings are present.
          Ipv6AddressSourceDestinationFilter ipv6AddressSourceDestinationFilter = NFDisplayFilterPersistence.parseIpv6AddressFilterStrings(
              ipSourceDestinationMatchTypeString, ipv6AddressSourceString, ipv6AddressDestString);

          // parse the DSCP filter
          String dscpFilterString = entryElement.attributeValue("dscpFilter");
          int dscpValue;
          try {
            // Integer.parseInt throws NumberFormatException for both a missing (null) and a
            // non-numeric value. In either case the whole settings entry is dropped by the
            // continue below.
            dscpValue = Integer.parseInt(dscpFilterString);
          } catch (NumberFormatException nfe) {
            LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
            continue;
          }

          // parse the Flow size filter
          FlowSizeFilter flowSizeFilter = FlowSizeFilter.newInstance();

          // Passing null as the default behaves the same as the single-argument attributeValue: a
          // missing attribute yields null.
          String flowSizeTypeString = entryElement.attributeValue("flowSizeType", null);

          String flowSizeMinString = entryElement.attributeValue("flowSizeRateFilterMin", null);
          String flowSizeMaxString = entryElement.attributeValue("flowSizeRateFilterMax", null);

          FlowSizeFilter.FlowSizeFilterSettings flowSizeSettings = null;
          // Both min and max must be present. With only one of them, the rate settings stay null.
          if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
            flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
          }
          // The rate settings are set even when null, so the filter always receives a value for
          // every kind.
          flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.RATE, flowSizeSettings);

          // The same variables are reused for the byte-count limits, so flowSizeSettings is reset
          // to null before the check.
          flowSizeMinString = entryElement.attributeValue("flowSizeBytesFilterMin");
          flowSizeMaxString = entryElement.attributeValue("flowSizeBytesFilterMax");

          flowSizeSettings = null;
          if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
            flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
          }
          flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.BYTE_COUNT, flowSizeSettings);

          // Reused again for the packet-count limits, with the same both-or-neither rule.
          flowSizeMinString = entryElement.attributeValue("flowSizePacketsFilterMin");
          flowSizeMaxString = entryElement.attributeValue("flowSizePacketsFilterMax");

          flowSizeSettings = null;
          if ((flowSizeMinString != null) && (flowSizeMaxString != null)) {
            flowSizeSettings = FlowSizeFilter.FlowSizeFilterSettings.newInstance(flowSizeMinString, flowSizeMaxString);
          }
          flowSizeFilter.setFlowSizeSettings(FlowSizeFilter.FlowSizeType.PACKETS, flowSizeSettings);

          // The selected type is applied after all three settings are set. An unparseable type is
          // logged at debug level, and the filter keeps whatever type newInstance gave it.
          if (flowSizeTypeString != null) {
            try {
              FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.valueOf(flowSizeTypeString);

              flowSizeFilter.setFlowSizeType(flowSizeType);
            } catch (IllegalArgumentException iae) {
              LOGGER.debug("Unable to parse flow size filter type: " + flowSizeTypeString);
            }
          }

          // parse the interface filter
          String interfaceFilterDeviceString = entryElement.attributeValue("interfaceFilterDeviceSerial");
          String interfaceFilterInterfaceString = entryElement.attributeValue("interfaceFilterInterfaceName");
          String interfaceFilterDirection = entryElement.attributeValue("interfaceFilterDirection");
          FlowInterfaceFilter interfaceFilter = NFDisplayFilterPersistence.parseInterfaceFilterStrings(
              interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirection);
          DeviceSerial deviceFilter = null;

          // parse the TCP flags filter
          String tcpFlagsMatchTypeString = entryElement.attributeValue("tcpFlagsFilterMatchType", null);
          String tcpFlagsFilterValueString = entryElement.attributeValue("tcpFlagsFilterValue", null);
          TcpFlagsFilter tcpFlagsFilter = null;
          // Both attributes are required. The inner catch handles a bad number and the outer one a
          // bad match type; since NumberFormatException is an IllegalArgumentException, the inner
          // catch must sit inside so that each failure logs its own message.
          if ((tcpFlagsMatchTypeString != null) && (tcpFlagsFilterValueString != null)) {
            try {
              BooleanMatchType matchType = BooleanMatchType.valueOf(tcpFlagsMatchTypeString);

              try {
                // Example: "18" parses to 18. "70000" exceeds the short range, so parseShort
                // throws, the filter stays null and the failure is logged at debug level.
                short tcpFlagsValue = Short.parseShort(tcpFlagsFilterValueString);

                tcpFlagsFilter = TcpFlagsFilter.newInstance(matchType, tcpFlagsValue);
              } catch (NumberFormatException nfe) {
                LOGGER.debug("Could not parse TCP flags filter value: " + tcpFlagsFilterValueString);
              }
            } catch (IllegalArgumentException iae) {
              LOGGER.debug("Could not parse TCP flags filter match type: " + tcpFlagsMatchTypeString);
            }
          }

          // parse the ASN filter
          String asnFilterMatchTypeString = entryElement.attributeValue("asnFilterMatchType", null);
          String asnFilterSourceString = entryElement.attributeValue("asnFilterSourceString", null);
          String asnFilterDestinationString = entryElement.attributeValue("asnFilterDestinationString", null);

          AsnSourceDestinationFilter asnSourceDestinationFilter = null;
          // All three ASN attributes are required. An unknown match type name makes valueOf throw;
          // this is caught and logged, leaving the ASN filter null.
          if ((asnFilterMatchTypeString != null) && (asnFilterSourceString != null) && (asnFilterDestinationString != null)) {
            try {
              SourceDestinationMatchType sourceDestinationMatchType = SourceDestinationMatchType.valueOf(asnFilterMatchTypeString);

              asnSourceDestinationFilter = AsnSourceDestinationFilter.newInstance(sourceDestinationMatchType, asnFilterSourceString, asnFilterDestinationString);
            } catch (IllegalArgumentException iae) {
              LOGGER.debug("Could not parse ASN filter match type: " + asnFilterMatchTypeString);
            }
          }

          // parse the next hop IPv4 filter
          String nextHopIpv4AddressFilterString = entryElement.attributeValue("nextHopFilterString", null);
          Ipv4AddressFilter nextHopIpv4AddressFilter = null;
          // Each next-hop and flow-label filter comes from a single string; a missing attribute
          // leaves that filter null.
          if (nextHopIpv4AddressFilterString != null) {
            nextHopIpv4AddressFilter = Ipv4AddressFilter.newInstance(nextHopIpv4AddressFilterString);
          }

          // parse the next hop IPv6 filter
          String nextHopIpv6AddressFilterString = entryElement.attributeValue("nextHopIpv6FilterString", null);
          Ipv6AddressFilter nextHopIpv6AddressFilter = null;
          if (nextHopIpv6AddressFilterString != null) {
            nextHopIpv6AddressFilter = Ipv6AddressFilter.newInstance(nextHopIpv6AddressFilterString);
          }

          // parse the IPv6 flow label filter
          String ipv6FlowLabelFilterString = entryElement.attributeValue("ipv6FlowLabelFilterString");
          // Unlike most attributes here, this one is read without an explicit default, which gives
          // the same null result when the attribute is absent.
          Ipv6FlowLabelFilter ipv6FlowLabelFilter = null;
          if (ipv6FlowLabelFilterString != null) {
            ipv6FlowLabelFilter = Ipv6FlowLabelFilter.newInstance(ipv6FlowLabelFilterString);
          }

          // parse the MAC address filter strings
          String macAddressMatchTypeString = entryElement.attributeValue("macAddressFilterMatchType");
          String macAddressSourceFilterString = entryElement.attributeValue("macAddressFilterSourceString");
          String macAddressDestFilterString = entryElement.attributeValue("macAddressFilterDestinationString");
          // The MAC, VLAN and country filters each follow the three-attribute all-or-nothing rule
          // of their helper methods.
          MacAddressSourceDestinationFilter macAddressFilter = NFDisplayFilterPersistence.parseMacAddressFilterStrings(
              macAddressMatchTypeString, macAddressSourceFilterString, macAddressDestFilterString);

          // parse the VLAN filter strings
          String vlanMatchTypeString = entryElement.attributeValue("vlanFilterMatchType");
          String vlanSourceFilterString = entryElement.attributeValue("vlanFilterSourceString");
          String vlanDestFilterString = entryElement.attributeValue("vlanFilterDestinationString");
          VlanSourceDestinationFilter vlanFilter = NFDisplayFilterPersistence.parseVlanFilterStrings(vlanMatchTypeString, vlanSourceFilterString,
              vlanDestFilterString);

          // parse the country filter strings
          String countryMatchTypeString = entryElement.attributeValue("countryFilterMatchType");
          String countrySourceFilterString = entryElement.attributeValue("countryFilterSourceString");
          String countryDestFilterString = entryElement.attributeValue("countryFilterDestinationString");
          CountrySourceDestinationFilter countryFilter = NFDisplayFilterPersistence.parseCountryFilterStrings(countryMatchTypeString, countrySourceFilterString,
              countryDestFilterString);

          // parse the display filter color mapping ID
          String colorMappingIdString = entryElement.attributeValue("colorMappingId");

          // The color mapping id goes through Byte.parseByte, so it must be a number in the range
          // -128 to 127. The ten trailing nulls fill the remaining newInstance parameters, for
          // which this format reads no attributes.
          NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newInstance(
              isEditable, entryAction, ipVersionMatchType, Byte.parseByte(colorMappingIdString),
              filterOnSet, ipFilterOnSet, ipv6FilterOnSet, protocolApplicationUuid, ipv4AddressSourceDestinationFilter,
              ipv6AddressSourceDestinationFilter, dscpValue, flowSizeFilter, interfaceFilter, deviceFilter,
              tcpFlagsFilter, asnSourceDestinationFilter, nextHopIpv4AddressFilter, nextHopIpv6AddressFilter,
              ipv6FlowLabelFilter, macAddressFilter, vlanFilter, countryFilter,
              null, null, null, null, null, null, null, null, null, null);

          // Entries keep the order of their elements in the document.
          entryList.add(settingsEntry);
        } else if (entryElement.attributeValue("type").equals("reference")) {
          // parse the filter reference UUID
          String referenceUuidString = entryElement.attributeValue("uuid");

          String colorMappingIdString = entryElement.attributeValue("colorMappingId");

          // The catch covers both a malformed uuid and a colorMappingId that Byte.parseByte
          // rejects, since NumberFormatException is an IllegalArgumentException. Either failure
          // drops the reference and logs the UUID message.
          try {
            UUID referenceUuid = UUID.fromString(referenceUuidString);
            NFDisplayFilterReference reference = NFDisplayFilterReference.newInstance(referenceUuid, Byte.parseByte(colorMappingIdString));

            entryList.add(reference);
          } catch (IllegalArgumentException iae) {
            LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
          }
        }
      }
    }

    // Read without a null check, like entries; save always writes this element for every filter it
    // stores.
    Element colorMappingsElement = filterElement.element("colorMappingDefinitions");
    Iterator<?> colorMappingIterator = colorMappingsElement.elementIterator("colorMappingDefinition");
    List<ColorMappingDefinition> colorMappingList = new ArrayList<>();
    while (colorMappingIterator.hasNext()) {
      Element colorMappingElement = (Element) colorMappingIterator.next();

      String labelString = colorMappingElement.attributeValue("label");
      String colorString = colorMappingElement.attributeValue("colorRgb");

      ColorMappingDefinition colorMappingDefinition = parseColorMappingDefinition(labelString, colorString);
      if (colorMappingDefinition != null) {
        // the last color mapping definition is not editable
        if (!colorMappingIterator.hasNext()) {
          colorMappingDefinition = ColorMappingDefinition.newInstance(false, colorMappingDefinition.getLabel(), colorMappingDefinition.getColor());
        }
        colorMappingList.add(colorMappingDefinition);
      }

    }

    // The editability of the filter itself comes from its own attribute, independent of its color
    // mapping definitions.
    return NFDisplayFilter.newInstance(name, uuid, entryList, colorMappingList, isEditable);
  }

  /**
   * Parse the display filters settings file document.
   *
   * @return the NFDisplayFilterRepositorySet read from the given document
   */
  private static NFDisplayFilterRepositorySet parseDisplayFilterDocument12(Document filterSettingsFileDocument) {
    // Returns null when the document is null, the root is missing, or the root version is not
    // "1.2"; otherwise it returns a set, possibly empty.
    NFDisplayFilterRepositorySet results = null;

    if (filterSettingsFileDocument != null) {
      Element root = filterSettingsFileDocument.getRootElement();
      if (root != null && root.attributeValue("fileFormatVersion").equals("1.2")) {
        results = NFDisplayFilterRepositorySet.newInstance();
        Element protocolApplicationsElement = root.element("protocolApplications");
        // Each section carries its own version. A section with a different version is skipped
        // while the other section still loads into the same set.
        if (protocolApplicationsElement != null && protocolApplicationsElement.attributeValue("fileFormatVersion").equals("1.2")) {
          // elementIterator with no name visits every child element, so each child of
          // protocolApplications is parsed as a definition.
          Iterator<?> definitionIterator = protocolApplicationsElement.elementIterator();
          while (definitionIterator.hasNext()) {
            Element definitionElement = (Element) definitionIterator.next();

            ProtocolApplicationDefinition definition = parseProtocolApplicationDefinitionElement(definitionElement);

            // Definitions are added before any filter is parsed, so they are already in the set
            // when filters are added.
            handleProtocolApplicationDefinitionAdd(definition.getName(), definition, results);
          }
        }
        // parse the display filters contained in the version 1.2 settings file
        Element displayFiltersElement = root.element("displayfilters");
        if (displayFiltersElement != null && displayFiltersElement.attributeValue("fileFormatVersion").equals("1.2")) {
          // Every child of displayfilters is parsed as a filter element, regardless of its element
          // name.
          Iterator<?> filterIterator = displayFiltersElement.elementIterator();
          while (filterIterator.hasNext()) {
            Element filterElement = (Element) filterIterator.next();
            NFDisplayFilter displayFilter = parseDisplayFilterElement(filterElement);

            handleDisplayFilterAdd(displayFilter.getName(), displayFilter, results);
          }
        }
      }
    }
    return results;
  }

  /**
   * Parses the document and then rebuilds the result by re-adding each definition and then each
   * filter into a new set through the same add handlers. It returns null when the document could
   * not be parsed.
   */
  private static NFDisplayFilterRepositorySet parseDisplayFiltersFile12(Document document) {
    NFDisplayFilterRepositorySet results = null;

    NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument12(document);
    if (filtersSet != null) {
      results = NFDisplayFilterRepositorySet.newInstance();
      // getEntryListCopy is iterated, so adding into the new set never touches the parsed set's
      // lists; definitions again go in before filters.
      for (ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository().getEntryListCopy()) {
        handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
      }
      for (NFDisplayFilter entry : filtersSet.getFilterRepository().getEntryListCopy()) {
        handleDisplayFilterAdd(entry.getName(), entry, results);
      }
    }

    return results;
  }

  /**
   * Parses the default Display Filters resource in file format version 1.2.
   *
   * @return the NFDisplayFilterRepositorySet read from the resource
   */
  public static NFDisplayFilterRepositorySet parseDefaultDisplayFiltersFile12() {
    // Reads the bundled resource and runs it through the same 1.2 parsing path as the user file.
    Document filterSettingsDocument = NetflowXml.readXmlResource("NetFlowDisplayFilterDefaults.xml");

    return parseDisplayFiltersFile12(filterSettingsDocument);
  }

  /**
   * Parses the Display Filters file format version 1.2.
   *
   * @return the NFDisplayFilterRepositorySet read from the file
   */
  public static NFDisplayFilterRepositorySet parseUserDisplayFiltersFile12(File folder) {
    // Rejects a null folder before any file access.
    ValidationUtils.checkNull(folder);

    // This file name must match the one saveDisplayFilters12 writes.
    Document filterSettingsDocument = NetflowXml.readXmlFile(folder, "NetFlowDisplayFilters.xml");

    return parseDisplayFiltersFile12(filterSettingsDocument);
  }

  /**
   * Saves the contents of the given NFDisplayFilterRepositorySet to the Display Filters file.
   *
   * @param folder the directory to store the file in
   * @param repositorySet the repository set to save to disk
   * @param executor an optional executor to write the file with
   */
  public static void saveDisplayFilters12(File folder, NFDisplayFilterRepositorySet repositorySet, Executor executor) {
    // Both arguments are checked up front; the executor may be null.
    ValidationUtils.checkNull(folder);
    ValidationUtils.checkNull(repositorySet);

    Document filterSettingsDocument = DocumentHelper.createDocument();

    // The element tree mirrors what parseDisplayFilterDocument12 expects: a root plus two
    // sections, each tagged with version 1.2.
    Element root = filterSettingsDocument.addElement("netflow");
    root.addAttribute("fileFormatVersion", "1.2");

    Element protocolApplicationsElement = root.addElement("protocolApplications");
    protocolApplicationsElement.addAttribute("fileFormatVersion", "1.2");

    for (ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository().getEntryListCopy()) {
      // Only editable definitions are written; non-editable ones never reach this file.
      if (definition.isEditable()) {
        Element definitionElement = protocolApplicationsElement.addElement("definition");

        definitionElement.addAttribute("name", definition.getName());

        // The alternate id is stored under "uuid", which is the attribute the parser reads back.
        definitionElement.addAttribute("uuid", definition.getAlternateId().toString());

        definitionElement.addAttribute("editable", Boolean.toString(definition.isEditable()));

        if (definition.getEntryList().size() > 0) {
          for (ProtocolApplicationEntry entry : definition.getEntryList()) {
            Element entryElement = definitionElement.addElement("entry");

            if (entry instanceof L4ProtocolPortsEntry) {
              L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry) entry;

              entryElement.addAttribute("type", "ports");

              // The protocol is stored as its numeric value, and the port matching type by enum
              // name.
              entryElement.addAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));

              entryElement.addAttribute("portMatching", portsEntry.getMatchType().name());

              entryElement.addAttribute("sourceString", portsEntry.getSourceValuesString());

              entryElement.addAttribute("destinationString", portsEntry.getDestinationValuesString());
            } else if (entry instanceof ProtocolApplicationDefinitionReference) {
              ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference) entry;

              entryElement.addAttribute("type", "reference");

              // A reference entry stores only the uuid of the definition it points to.
              entryElement.addAttribute("uuid", reference.getUuid().toString());
            }
          }
        }
      }
    }
    Element displayFiltersElement = root.addElement("displayfilters");
    displayFiltersElement.addAttribute("fileFormatVersion", "1.2");

    Iterator<NFDisplayFilter> filterIterator = repositorySet.getFilterRepository().getEntryListCopy().iterator();
    while (filterIterator.hasNext()) {
      NFDisplayFilter displayFilter = filterIterator.next();
      // Only editable filters are written; non-editable filters are left out of the saved file.
      if (displayFilter.isEditable()) {
        Element filterElement = displayFiltersElement.addElement("filter");

        filterElement.addAttribute("name", displayFilter.getName());

        filterElement.addAttribute("uuid", displayFilter.getAlternateId().toString());

        filterElement.addAttribute("editable", Boolean.toString(displayFilter.isEditable()));

        // The entries element is always added, even for a filter with no entries, because
        // parseDisplayFilterElement reads it without a null check.
        Element filterEntriesElement = filterElement.addElement("entries");
        if (displayFilter.getFilterEntries().size() > 0) {
          Iterator<NFDisplayFilterEntry> entryIterator = displayFilter.getFilterEntries().iterator();

          while (entryIterator.hasNext()) {
            NFDisplayFilterEntry entry = entryIterator.next();

            Element filterEntry = filterEntriesElement.addElement("entry");

            if (entry instanceof NFDisplayFilterSettingsEntry) {
              filterEntry.addAttribute("type", "settings");

              NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry) entry;

              filterEntry.addAttribute("action", settingsEntry.getFilterEntryAction().name());

              filterEntry.addAttribute("ipVersionMatchType", settingsEntry.getIpVersionMatchType().name());

              // The names are joined with commas in the set's iteration order. Example: a set
              // holding X and Y becomes "X,Y", and an empty set becomes "". The attribute is
              // always written, so the parser always receives a string.
              StringBuilder filterOnString = new StringBuilder();

              for (FilterOn filterOn : settingsEntry.getFilterOnSet()) {
                if (filterOnString.length() > 0) {
                  filterOnString.append(",");
                }

                filterOnString.append(filterOn.name());
              }
              filterEntry.addAttribute("filterOn", filterOnString.toString());

              StringBuilder ipFilterOnString = new StringBuilder();

              for (FilterOn filterOn : settingsEntry.getIpFilterOnSet()) {
                if (ipFilterOnString.length() > 0) {
                  ipFilterOnString.append(",");
                }

                ipFilterOnString.append(filterOn.name());
              }
              filterEntry.addAttribute("ipFilterOn", ipFilterOnString.toString());

              StringBuilder ipv6FilterOnString = new StringBuilder();

              for (FilterOn filterOn : settingsEntry.getIpv6FilterOnSet()) {
                if (ipv6FilterOnString.length() > 0) {
                  ipv6FilterOnString.append(",");
                }

                ipv6FilterOnString.append(filterOn.name());
              }
              filterEntry.addAttribute("ipv6FilterOn", ipv6FilterOnString.toString());

              // Written only when set; a missing attribute reloads as a null reference.
              if (settingsEntry.getProtocolApplicationFilter() != null) {
                filterEntry.addAttribute("protocolApplicationFilter", settingsEntry.getProtocolApplicationFilter().toString());
              }
              // Writes the shared ipFilterMatchType attribute that both address filters read back.
              if (settingsEntry.getIpv4Filter() != null) {
                filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv4Filter().getMatchType().name());

                filterEntry.addAttribute("ipFilterSourceString", settingsEntry.getIpv4Filter().getSourceValuesString());

                filterEntry.addAttribute("ipFilterDestinationString", settingsEntry.getIpv4Filter().getDestinationValuesString());
              }
              // dom4j addAttribute replaces an existing attribute with the same name. When both
              // address filters are present, the IPv6 match type is the value stored, and both
              // filters read it back on load.
              if (settingsEntry.getIpv6Filter() != null) {
                filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv6Filter().getMatchType().name());

                filterEntry.addAttribute("ipv6FilterSourceString", settingsEntry.getIpv6Filter().getSourceValuesString());

                filterEntry.addAttribute("ipv6FilterDestinationString", settingsEntry.getIpv6Filter().getDestinationValuesString());
              }
              // Always written. The parser drops any settings entry whose dscpFilter attribute is
              // missing or non-numeric.
              filterEntry.addAttribute("dscpFilter", Integer.toString(settingsEntry.getDscpValue()));

              // The type is always written for a non-null flow size filter. Each kind's min and
              // max are written as a pair only when that kind has settings, which matches the
              // parser's both-or-neither rule.
              if (settingsEntry.getFlowSizeFilter() != null) {
                filterEntry.addAttribute("flowSizeType", settingsEntry.getFlowSizeFilter().getFlowSizeType().name());

                FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.RATE;

                FlowSizeFilter.FlowSizeFilterSettings flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                if (flowSizeFilterSettings != null) {
                  filterEntry.addAttribute("flowSizeRateFilterMin", flowSizeFilterSettings.getMinSizeString());

                  filterEntry.addAttribute("flowSizeRateFilterMax", flowSizeFilterSettings.getMaxSizeString());
                }
                flowSizeType = FlowSizeFilter.FlowSizeType.BYTE_COUNT;

                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                if (flowSizeFilterSettings != null) {
                  filterEntry.addAttribute("flowSizeBytesFilterMin", flowSizeFilterSettings.getMinSizeString());

                  filterEntry.addAttribute("flowSizeBytesFilterMax", flowSizeFilterSettings.getMaxSizeString());
                }
                flowSizeType = FlowSizeFilter.FlowSizeType.PACKETS;

                flowSizeFilterSettings = settingsEntry.getFlowSizeFilter().getFlowSizeSettings(flowSizeType);
                if (flowSizeFilterSettings != null) {
                  filterEntry.addAttribute("flowSizePacketsFilterMin", flowSizeFilterSettings.getMinSizeString());

                  filterEntry.addAttribute("flowSizePacketsFilterMax", flowSizeFilterSettings.getMaxSizeString());
                }
              }

              // The device serial, interface name and direction are stored as three attributes,
              // the direction by enum name.
              if (settingsEntry.getInterfaceFilter() != null) {
                filterEntry.addAttribute("interfaceFilterDeviceSerial",
                    settingsEntry.getInterfaceFilter().getDeviceSerial().getSerialString());

                filterEntry.addAttribute("interfaceFilterInterfaceName", settingsEntry.getInterfaceFilter().getInterfaceName());

                filterEntry.addAttribute("interfaceFilterDirection",
                    settingsEntry.getInterfaceFilter().getInterfaceFilterDirection().name());
              }
              if (settingsEntry.getTcpFlagsFilter() != null) {
                // Written as a pair so the parser, which needs both attributes, can rebuild the
                // filter.
                filterEntry.addAttribute("tcpFlagsFilterMatchType", settingsEntry.getTcpFlagsFilter().getMatchType().name());

                filterEntry.addAttribute("tcpFlagsFilterValue", Short.toString(settingsEntry.getTcpFlagsFilter().getTcpFlagsValue()));
              }
              if (settingsEntry.getAsnSourceDestinationFilter() != null) {
                // The ASN match type is written by enum name, which the parser reads back through
                // valueOf.
                filterEntry.addAttribute("asnFilterMatchType", settingsEntry.getAsnSourceDestinationFilter().getMatchType().name());

                filterEntry.addAttribute("asnFilterSourceString", settingsEntry.getAsnSourceDestinationFilter().getSourceValuesString());

                filterEntry.addAttribute("asnFilterDestinationString", settingsEntry.getAsnSourceDestinationFilter().getDestinationValuesString());
              }
              // The next-hop and flow-label filters each store one values string, which the parser
              // feeds back into newInstance.
              if (settingsEntry.getNextHopIpv4Filter() != null) {
                filterEntry.addAttribute("nextHopFilterString", settingsEntry.getNextHopIpv4Filter().getValuesString());
              }
              if (settingsEntry.getNextHopIpv6Filter() != null) {
                filterEntry.addAttribute("nextHopIpv6FilterString", settingsEntry.getNextHopIpv6Filter().getValuesString());
              }
              if (settingsEntry.getIpv6FlowLabelFilter() != null) {
                filterEntry.addAttribute("ipv6FlowLabelFilterString", settingsEntry.getIpv6FlowLabelFilter().getValuesString());
              }
              // The MAC, VLAN and country filters each write all three attributes together,
              // matching the parser's all-or-nothing rule.
              if (settingsEntry.getMacAddressFilter() != null) {
                filterEntry.addAttribute("macAddressFilterMatchType", settingsEntry.getMacAddressFilter().getMatchType().name());
                filterEntry.addAttribute("macAddressFilterSourceString", settingsEntry.getMacAddressFilter().getSourceValuesString());
                filterEntry.addAttribute("macAddressFilterDestinationString", settingsEntry.getMacAddressFilter().getDestinationValuesString());
              }
              if (settingsEntry.getVlanFilter() != null) {
                filterEntry.addAttribute("vlanFilterMatchType", settingsEntry.getVlanFilter().getMatchType().name());
                filterEntry.addAttribute("vlanFilterSourceString", settingsEntry.getVlanFilter().getSourceValuesString());
                filterEntry.addAttribute("vlanFilterDestinationString", settingsEntry.getVlanFilter().getDestinationValuesString());
              }
              if (settingsEntry.getCountryFilter() != null) {
                filterEntry.addAttribute("countryFilterMatchType", settingsEntry.getCountryFilter().getMatchType().name());
                filterEntry.addAttribute("countryFilterSourceString", settingsEntry.getCountryFilter().getSourceValuesString());
                filterEntry.addAttribute("countryFilterDestinationString", settingsEntry.getCountryFilter().getDestinationValuesString());
              }
              // String.valueOf of the id, which must parse back with Byte.parseByte on load.
              filterEntry.addAttribute("colorMappingId", String.valueOf(entry.getColorMappingId()));
            } else if (entry instanceof NFDisplayFilterReference) {
              // A reference entry stores only the target uuid and its color mapping id.
              filterEntry.addAttribute("type", "reference");

              NFDisplayFilterReference reference = (NFDisplayFilterReference) entry;

              filterEntry.addAttribute("uuid", reference.getUuid().toString());

              filterEntry.addAttribute("colorMappingId", String.valueOf(entry.getColorMappingId()));
            }
          }
        }
        // Always added, because the parser reads colorMappingDefinitions without a null check.
        Element colorMappingsElement = filterElement.addElement("colorMappingDefinitions");
        if (displayFilter.getColorMappingDefinitions().size() > 0) {
          Iterator<ColorMappingDefinition> colorMappingIterator = displayFilter.getColorMappingDefinitions().iterator();

          while (colorMappingIterator.hasNext()) {
            ColorMappingDefinition definition = colorMappingIterator.next();

            Element colorMappingDefinitionElement = colorMappingsElement.addElement("colorMappingDefinition");

            // Editability is not stored. On load, every definition comes back editable except the
            // last one.
            colorMappingDefinitionElement.addAttribute("label", definition.getLabel());

            String colorString;
            if (definition.getColor() != null) {
              // Stored as red, green and blue joined by commas. Example: Color(0,255,0) becomes
              // "0,255,0", and a null color becomes "", which the parser turns back into a null
              // color.
              colorString = definition.getColor().getRed() + "," + definition.getColor().getGreen() + "," + definition.getColor().getBlue();
            } else {
              colorString = "";
            }
            colorMappingDefinitionElement.addAttribute("colorRgb", colorString);

          }
        }
      }
    }

    // The fully built document is captured by the write lambda, so building finishes before any
    // write can start.
    Document finalDocument = filterSettingsDocument;
    Runnable write = () -> NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
    // With an executor the write runs on it and this method may return before the file exists;
    // without one the file is written before returning.
    if (executor != null) {
      executor.execute(write);
    } else {
      write.run();
    }
  }
}
