/*
 * Reads and writes the NetFlow display filter settings file, NetFlowDisplayFilters.xml, in a
 * folder given by the caller, and moves older content into the current layout.
 * restoreDisplayFilters02 reads the file and hands it to parseDisplayFilterDocument02, which picks
 * a path from the root fileFormatVersion and first saves a backup copy under a name tied to that
 * version. A "0.1" document is read into legacy FilterSettings, turned into display filters and
 * protocol/application definitions by translateLegacySettingsToCurrent, and written straight back
 * in the "0.2" layout. A "0.2" document is parsed element by element through the small parse
 * helpers. Each definition and filter enters a repository set through
 * handleProtocolApplicationDefinitionAdd or handleDisplayFilterAdd, which rename or re-key it
 * until the repository accepts it, and saveDisplayFilters02 writes the "0.2" layout that the
 * parser reads back.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.commons.core.netflow.persistence.XMLHelper;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.netflow.filters.display.CaseInsensitiveString;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;
import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterReference;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinition;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationDefinitionReference;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds only static methods and the shared logger and keeps no state between calls; all state
 * lives in the repository sets and files passed in.
 */
public class NFDisplayFilterPersistence18 {
	
	/**
	 * Shared by every method to record values that could not be parsed and entries that had to be
	 * renamed or re-keyed; many parse failures are logged and replaced by a default rather than
	 * thrown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Builds one port entry of a protocol/application definition from the attribute strings of a
	 * "ports" element. Any null argument yields null, so a missing attribute drops only this entry
	 * and the rest of the file is still read. The protocol must be a decimal protocol number, as
	 * saveDisplayFilters02 writes it: "6" parses to 6 and is passed to IpProtocol.valueOf, while
	 * "tcp" is logged and gives null. The two port strings are handed on exactly as written and
	 * are not checked here.
	 */
	public static L4ProtocolPortsEntry parseProtocolPortsEntry(
			final String isEditableString,
			final String protocolString,
			final String portMatchingString,
			final String sourcePortString,
			final String destPortString
			) {
		if (isEditableString == null) return null;
		if (protocolString == null) return null;
		if (portMatchingString == null) return null;
		if (sourcePortString == null) return null;
		if (destPortString == null) return null;
		
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as "yes" or "1", gives false.
		final boolean isEditable = Boolean.parseBoolean(isEditableString);
		int protocolIndex = 0;
		try{
			protocolIndex = Integer.parseInt(protocolString);
		} catch (final NumberFormatException nfe) {
			LOGGER.error("Unable to parse \"" + protocolString + "\" as a protocol number.");
			return null;
		}
		
		// The match type text must be the same text that saveDisplayFilters02 writes with
		// getMatchType().name().
		final SourceDestinationMatchType portMatching = SourceDestinationMatchType.valueOf(portMatchingString);
		if (portMatching == null) return null;
		
		return L4ProtocolPortsEntry.newInstance(isEditable, IpProtocol.valueOf(protocolIndex), portMatching, sourcePortString, destPortString);
	}
	
	/**
	 * Builds a protocol/application definition from the attributes of a "definition" element plus
	 * the entries already parsed from its children. It returns null when any argument is null,
	 * when the name is empty, or when the UUID text is malformed. An empty entry list is accepted
	 * and gives a definition with no entries.
	 */
	public static ProtocolApplicationDefinition parseProtocolApplicationDefinition(
			final String isEditableString,
			final String uuidString,
			final String name,
			final List<ProtocolApplicationEntry> entryList
			) {
		if (isEditableString == null) return null;
		if (uuidString == null) return null;
		if (name == null) return null;
		if ("".equals(name)) return null;
		if (entryList == null) return null;
		
		final boolean isEditable = Boolean.parseBoolean(isEditableString);
		
		UUID uuid = null;
		try {
			 // UUID.fromString throws IllegalArgumentException for text that is not in the
			 // standard dashed hexadecimal form; that case returns null without logging.
			 uuid = UUID.fromString(uuidString);
		} catch (final IllegalArgumentException iae) {
			return null;
		}
		
		return ProtocolApplicationDefinition.newInstance(isEditable, uuid, name, entryList);
	}

	/**
	 * Turns the comma-separated filterOn attribute into a set of FilterOn flags. The pattern
	 * splits on each comma together with any whitespace around it, so "DSCP , IP" gives "DSCP" and
	 * "IP". A null argument gives an empty set, and an empty string splits into one empty piece
	 * that is skipped, so it also gives an empty set. FilterOn is an enum, as EnumSet requires, so
	 * valueOf throws IllegalArgumentException for an unknown name and that exception leaves this
	 * method. Names that repeat collapse into a single flag.
	 */
	public static Set<FilterOn> parseFilterOnString(
			final String filterOnString
			) {
		final Set<FilterOn> results = EnumSet.noneOf(FilterOn.class);
		
		if (filterOnString != null) {
			final String[] filterOnStrings = filterOnString.split("([\\s]{0,})[,]{1}([\\s]{0,})");
			if (filterOnStrings.length > 0) {
				for (int i = 0; i < filterOnStrings.length; ++i) {
					if (!"".equals(filterOnStrings[i])) {
						final FilterOn filterOn = FilterOn.valueOf(filterOnStrings[i]);
						if (filterOn != null) {
							results.add(filterOn);
						}
					}
				}
			}
		}
		
		return results;
	}

	/**
	 * Builds the IPv4 address filter of a settings entry only when all three attributes are
	 * present. saveDisplayFilters02 writes all three or none, so an entry saved without an address
	 * filter reads back with null here. The match type text is resolved by getEnumFromString, and
	 * the address strings are passed on unparsed.
	 */
	public static Ipv4AddressSourceDestinationFilter parseIpv4AddressFilterStrings(
			final String ipSourceDestinationMatchTypeString,
			final String ipv4AddressSourceString,
			final String ipv4AddressDestString
			) {
		if ((ipSourceDestinationMatchTypeString != null) &&
			(ipv4AddressSourceString != null) &&
			(ipv4AddressDestString != null)
			) {
			final SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(ipSourceDestinationMatchTypeString);
			
			return Ipv4AddressSourceDestinationFilter.newInstance(matchType, ipv4AddressSourceString, ipv4AddressDestString);
		}
		return null;
	}

	/**
	 * Follows the same rule as the IPv4 helper: all three attributes give a country filter, and
	 * any missing one gives null; the country strings are passed on unparsed.
	 */
	public static CountrySourceDestinationFilter parseCountryFilterStrings(
			final String countrySourceDestinationMatchTypeString,
			final String countrySourceString,
			final String countryDestString
			) {
		if ((countrySourceDestinationMatchTypeString != null) &&
				(countrySourceString != null) &&
				(countryDestString != null)
				) {
				final SourceDestinationMatchType matchType = SourceDestinationMatchType.getEnumFromString(countrySourceDestinationMatchTypeString);
				
				return CountrySourceDestinationFilter.newInstance(matchType, countrySourceString, countryDestString);
			}
			return null;
		}

	/**
	 * Builds the flow size filter when the type, minimum and maximum attributes all exist. The
	 * type text must be the name of a FlowSizeFilter.FlowSizeType constant, as
	 * saveDisplayFilters02 writes it, and both bounds are handed to FlowSizeFilter.newInstance as
	 * strings.
	 */
	public static FlowSizeFilter parseFlowSizeFilterStrings(
			final String flowSizeTypeString,
			final String flowSizeMinString,
			final String flowSizeMaxString
			) {
		if ((flowSizeTypeString != null) &&
			(flowSizeMinString != null) &&
			(flowSizeMaxString != null)
			) {
			final FlowSizeFilter.FlowSizeType flowSizeType = FlowSizeFilter.FlowSizeType.valueOf(flowSizeTypeString);
			
			return FlowSizeFilter.newInstance(flowSizeType, flowSizeMinString, flowSizeMaxString);
		}
		return null;
	}

	/**
	 * Builds an interface filter only when the device serial and interface name are both non-empty
	 * and the direction attribute is present. Unlike the other helpers, this one treats an empty
	 * string the same as a missing value. The direction text must name an NFFlowInterface
	 * constant, matching what saveDisplayFilters02 writes with name().
	 */
	public static FlowInterfaceFilter parseInterfaceFilterStrings(
			final String interfaceFilterDeviceString,
			final String interfaceFilterInterfaceString,
			final String interfaceFilterDirectionString
			) {
		if ((interfaceFilterDeviceString != null) && !"".equals(interfaceFilterDeviceString) &&
				(interfaceFilterInterfaceString != null) && !"".equals(interfaceFilterInterfaceString) &&
				(interfaceFilterDirectionString != null)
				) {
			final DeviceSerial deviceSerial = new DeviceSerial(interfaceFilterDeviceString);
			final NFFlowInterface interfaceFilterDirection= NFFlowInterface.valueOf(interfaceFilterDirectionString); 
			if (interfaceFilterDirection != null) {
				return FlowInterfaceFilter.newInstance(deviceSerial, interfaceFilterInterfaceString, interfaceFilterDirection);
			}
		}
		return null;
	}

	/**
	 * Adds a definition to the set's definition repository and retries until the repository
	 * accepts it. On a duplicate name, the next candidate is built from definitionName and not
	 * from the name tried last, so the tries run "name 1", "name 2" and so on. On a duplicate
	 * UUID, the definition is replaced by a copy with a random UUID and the current name. There is
	 * no retry limit: the loop ends only when addEntry returns normally, and any other exception
	 * from addEntry leaves the method.
	 */
	public static void handleProtocolApplicationDefinitionAdd(
			final String definitionName,
			ProtocolApplicationDefinition definition,
			final NFDisplayFilterRepositorySet repositorySet
			) {
		boolean addedSuccessfully = false;
		
		int number = 0;
		do {
			try{
				repositorySet.getDefinitionRepository().addEntry(definition);
				addedSuccessfully = true;
			} catch (final DuplicateNameException dne) {
				LOGGER.error("Duplicate protocol/application definition name \"" + dne.getDuplicateName() + "\" encountered. Generating a new one.");
				number += 1;
				final String numberString = Integer.toString(number);
				String newName = definitionName;
				// The candidate length counts the base name, one space and the digits, and names
				// are kept to 30 characters. With a 29-character name and number 1, nameLength is
				// 29 + 1 + 1 = 31, so the base is cut to 28 characters and base plus " 1" is
				// exactly 30 long.
				final int nameLength = definitionName.length() + 1 + numberString.length();
				if (nameLength > 30) {
					newName = definitionName.substring(0, (definitionName.length() - (nameLength - 30)));
				}
				// setName renames the object in place, so after a conflict the caller's definition
				// object carries the numbered name.
				definition.setName(newName + " " + numberString);
			} catch (final DuplicateAlternateIdException daie) {
				LOGGER.error("Unexpected duplicate UUID \"" + daie.getDuplicateAlternateId() + "\" encountered. Generating a new one.");
				// The replacement is a new object, so any renaming after this point acts on the
				// copy and not on the object the caller passed in.
				definition = ProtocolApplicationDefinition.newInstance(definition.isEditable(), UUID.randomUUID(), definition.getName(), definition.getEntryList());
			}
		} while (!addedSuccessfully);
	}

	/**
	 * Uses the same retry scheme as handleProtocolApplicationDefinitionAdd, applied to the filter
	 * repository: numbered names cut to 30 characters on a duplicate name, a random UUID on a
	 * duplicate UUID, and no retry limit.
	 */
	public static void handleDisplayFilterAdd(
			final String displayFilterName,
			NFDisplayFilter displayFilter,
			final NFDisplayFilterRepositorySet repositorySet
			) {
		boolean addedSuccessfully = false;
		
		int number = 0;
		do {
			try{
				repositorySet.getFilterRepository().addEntry(displayFilter);
				addedSuccessfully = true;
			} catch (final DuplicateNameException dne) {
				LOGGER.error("Duplicate display filter name \"" + dne.getDuplicateName() + "\" encountered. Generating a new one.");
				number += 1;
				final String numberString = Integer.toString(number);
				String newName = displayFilterName;
				final int nameLength = displayFilterName.length() + 1 + numberString.length();
				if (nameLength > 30) {
					newName = displayFilterName.substring(0, (displayFilterName.length() - (nameLength - 30)));
				}
				displayFilter.setName(newName + " " + numberString);
			} catch (final DuplicateAlternateIdException daie) {
				LOGGER.error("Unexpected duplicate UUID \"" + daie.getDuplicateAlternateId() + "\" encountered. Generating a new one.");
				// The re-keyed copy keeps the current name, entries and color mappings, but it is
				// always created with editable set to true, whatever the original flag was.
				displayFilter = NFDisplayFilter.newInstance(displayFilter.getName(), UUID.randomUUID(), displayFilter.getFilterEntries(), displayFilter.getColorMappingDefinitions(), true);
			}
		} while (!addedSuccessfully);
	}

	/**
	 * Turns a parsed settings document into a new repository set based on the root's
	 * fileFormatVersion. It returns null when the document or its root is null, or when the
	 * version is neither "0.1" nor "0.2". An unknown version leaves the files untouched.
	 */
	private static NFDisplayFilterRepositorySet parseDisplayFilterDocument02(
			final File folder,
			final Document filterSettingsFileDocument
			) {
		NFDisplayFilterRepositorySet results = null;
		
		if (filterSettingsFileDocument != null) {
			final Element root = filterSettingsFileDocument.getRootElement();
			if (root != null) {
				// Only the exact texts "0.1" and "0.2" are recognised.
				if (root.attributeValue("fileFormatVersion").equals("0.1")) {
					results = NFDisplayFilterRepositorySet.newInstance();
					
					// The "0.1" document is copied to NetFlowDisplayFilters01.xml before anything
					// else, because this branch later overwrites NetFlowDisplayFilters.xml in the
					// new layout.
					NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters01.xml", filterSettingsFileDocument);
					
					// parse legacy display filters
					final Element displayFilters = root.element("displayfilters");
					
					// If the displayfilters child is absent, the result stays an empty set and no
					// translation or rewrite takes place.
					if (displayFilters != null && displayFilters.attributeValue("fileFormatVersion").equals("0.1")) {
						// Legacy filters are first gathered by name into a
						// NetflowDisplayFiltersMap and translated in one pass only after every
						// element has been read.
						NetflowDisplayFiltersMap netflowDisplayFiltersMap = NetflowDisplayFiltersMap.newInstance();
						
						Iterator<?> iterator = displayFilters.elementIterator();
						while (iterator.hasNext()) {
							Element filter = (Element) iterator.next();
							FilterSettings filterSettings = new FilterSettings();
							
							String name = filter.attributeValue("name");
							filterSettings.setFilterName(name);
							
							String filterByList = XMLHelper.getValueString(filter.attribute("filterBy"));
							// The filterBy attribute is a comma list with no spaces, as
							// saveDisplayFilters01 writes it. For "DSCP,PORT" the loop takes
							// "DSCP" at pos 4 and keeps "PORT", which the check after the loop
							// adds. A trailing comma leaves an empty remainder, which is skipped.
							int pos = filterByList.indexOf(",");
							while (pos >= 0) {
								String filterBy = filterByList.substring(0, pos);
								filterSettings.addFilterBy(FilterBy.getEnumForName(filterBy));
								filterByList = filterByList.substring(pos+1);
								pos = filterByList.indexOf(",");
							}
							if (!filterByList.isEmpty()) {
								filterSettings.addFilterBy(FilterBy.getEnumForName(filterByList));
							}
							
							String protocolString = filter.attributeValue("l4ProtocolFilter");
							IpProtocol protocol = Protocol.getProtocolByName(protocolString);
							// A protocol name that is missing or not found falls back to the
							// protocol found under "TCP".
							if (protocol == null) protocol = Protocol.getProtocolByName("TCP");
							filterSettings.setIpv4Protocol(protocol);
							
							String ipProtocolPortEnabledString = filter.attributeValue("l4ProtocolFilterPort");
							boolean ipProtocolPortEnabled = Boolean.parseBoolean(ipProtocolPortEnabledString);
							filterSettings.setIpv4Port(ipProtocolPortEnabled);
							
							String portString = filter.attributeValue("l4ProtocolPortFilter");
							// Only the check matters here. The string is stored as written when it
							// parses as one integer; otherwise it is replaced by "0", so a missing
							// value or a list such as "80,443" becomes "0".
							try {
								Integer.parseInt(portString);
							} catch (final Exception ex) {
								LOGGER.error("An error occurred while attempting to parse \"" +
										portString +
										"\" for the protocol port setting. Assigning 0."
										);
								portString = "0";
							}
							filterSettings.setIpv4portListString(portString);
							
							// The plain port setting gets the same single-integer check and the
							// same fallback to "0".
							portString = filter.attributeValue("portFilter");
							try {
								Integer.parseInt(portString);
							} catch (final Exception ex) {
								LOGGER.error("An error occurred while attempting to parse \"" +
										portString +
										"\" for the port setting. Assigning 0."
										);
								portString = "0";
							}
							filterSettings.setPortListString(portString);
							
							String ipString = filter.attributeValue("ipV4Filter");
							filterSettings.setIpadString(ipString);
							
							String dscpString = filter.attributeValue("dscpFilter");
							filterSettings.setDscp(dscpString);
	
							// The bit rate bounds are stored as read, without the clamping applied
							// to the byte counts below.
							filterSettings.setKbpsMin(XMLHelper.getValueInt(filter.attribute("bitRateFilterMin")));
							filterSettings.setKbpsMax(XMLHelper.getValueInt(filter.attribute("bitRateFilterMax")));
							
							int byteMin = XMLHelper.getValueInt(filter.attribute("byteCountFilterMin"));
							// Byte counts are clamped so the minimum is at least 0 and the maximum
							// at least 1; a stored maximum of 0 becomes 1.
							if (byteMin < 0 ) {
								byteMin = 0;
							}
							filterSettings.setKbMin(byteMin);
							int byteMax = XMLHelper.getValueInt(filter.attribute("byteCountFilterMax"));
							if (byteMax < 1 ) {
								byteMax = 1;
							}
							filterSettings.setKbMax(byteMax);
	
							filterSettings.getInterfaceFilter().setDeviceSerial(XMLHelper.getValueString(filter.attribute("interfaceFilterDeviceSerial")));
							filterSettings.getInterfaceFilter().setInterfaceName(XMLHelper.getValueString(filter.attribute("interfaceFilterInterfaceName")));
							final String sDirection = XMLHelper.getValueString(filter.attribute("interfaceFilterDirection"));
							// Only the exact text of Direction.SOURCE selects SOURCE; any other
							// text, including an empty one, selects DESTINATION.
							filterSettings.getInterfaceFilter().setDirection(sDirection.equals(FilterSettings.Direction.SOURCE.toString()) ? FilterSettings.Direction.SOURCE : FilterSettings.Direction.DESTINATION);
	
							netflowDisplayFiltersMap.put(name, filterSettings);
						}
	
						// Translation and the rewrite of NetFlowDisplayFilters.xml happen only
						// when at least one legacy filter was read; otherwise the empty set is
						// returned and the file keeps its "0.1" content.
						if (netflowDisplayFiltersMap.size() > 0) {
							results = translateLegacySettingsToCurrent(netflowDisplayFiltersMap, results);
							
							// Because the executor is null, the new layout is written before this
							// method returns, so the next restore reads the file as version "0.2".
							saveDisplayFilters02(folder, results, null);
						}
					}
				} else if (root.attributeValue("fileFormatVersion").equals("0.2")) {
					results = NFDisplayFilterRepositorySet.newInstance();
					
					// The "0.2" document is copied to NetFlowDisplayFilters_1_8.xml before it is
					// parsed.
					NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters_1_8.xml", filterSettingsFileDocument);
					
					// parse definitions
					final Element protocolApplicatonsElement = root.element("protocolApplications");
					// Definitions are read before display filters, in the order
					// saveDisplayFilters02 writes them. Each child is taken as a definition
					// without its element name being checked.
					if (protocolApplicatonsElement != null && protocolApplicatonsElement.attributeValue("fileFormatVersion").equals("0.2")) {
						final Iterator<?> definitionIterator = protocolApplicatonsElement.elementIterator();
						while (definitionIterator.hasNext()) {
							final Element definitionElement = (Element) definitionIterator.next();
							
							final String isEditableString = definitionElement.attributeValue("editable");
							final String uuidString = definitionElement.attributeValue("uuid");
							final String nameString = definitionElement.attributeValue("name");
							
							// parse entries
							final Iterator<?> entryIterator = definitionElement.elementIterator("entry");
							final List<ProtocolApplicationEntry> entryList = new ArrayList<ProtocolApplicationEntry>();
							while (entryIterator.hasNext()) {
								final Element entryElement = (Element) entryIterator.next();
								
								final String typeString = entryElement.attributeValue("type");
								if (typeString != null) {
									if (typeString.equals("ports")) {
										final String protocolString = entryElement.attributeValue("l4Protocol");
										final String portMatchingString = entryElement.attributeValue("portMatching");
										final String sourcePortString = entryElement.attributeValue("sourceString");
										final String destPortString = entryElement.attributeValue("destinationString");
										
										// Each port entry takes the editable flag of its parent
										// definition, because the definition's editable string is
										// passed in. An entry that fails to parse is dropped, and
										// the rest of the definition is kept.
										final L4ProtocolPortsEntry entry = NFDisplayFilterPersistence18.parseProtocolPortsEntry(isEditableString,
												protocolString, portMatchingString, sourcePortString, destPortString);
										if (entry != null) {
											entryList.add(entry);
										}
									} else if (typeString.equals("reference")) {
										final String referenceUuidString = entryElement.attributeValue("uuid");
										UUID referenceUuid = null;
										try{
											// A reference whose UUID text is malformed is logged
											// and dropped; the referenced definition is not looked
											// up here.
											referenceUuid = UUID.fromString(referenceUuidString);
											final ProtocolApplicationDefinitionReference reference = ProtocolApplicationDefinitionReference.newInstance(referenceUuid);
											entryList.add(reference); 
										} catch (final IllegalArgumentException iae) {
											LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
										}
									}
								}
							}
							
							// The definition is built only after all of its entries are parsed,
							// and is then added with renaming or re-keying if it conflicts.
							final ProtocolApplicationDefinition definition = NFDisplayFilterPersistence18.parseProtocolApplicationDefinition(isEditableString, uuidString, nameString, entryList);
							
							NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(nameString, definition, results);
						}
					}
					
					final Element displayFiltersElement = root.element("displayfilters");
					if (displayFiltersElement != null && displayFiltersElement.attributeValue("fileFormatVersion").equals("0.2")) {
						// Each child of the displayfilters element is taken as a filter, again
						// without its element name being checked.
						final Iterator<?> filterIterator = displayFiltersElement.elementIterator();
						while (filterIterator.hasNext()) {
							final Element filterElement = (Element) filterIterator.next();
							
							final String name = filterElement.attributeValue("name");
							final String uuidString = filterElement.attributeValue("uuid");
							
							UUID uuid = null;
							// A missing, empty or malformed UUID leaves uuid null, and null is
							// passed on to NFDisplayFilter.newInstance.
							if (uuidString != null && !"".equals(uuidString)) {
								try {
									uuid = UUID.fromString(uuidString);
								} catch (final IllegalArgumentException iae) {
									LOGGER.error("An error occurred while parsing \"" + uuidString + "\" as a UUID");
								}
							}
							
							final String isEditableString = filterElement.attributeValue("editable");
							// The filter's editable flag is reused for every settings entry inside
							// it.
							final boolean isEditable = Boolean.parseBoolean(isEditableString);
							
							// parse entries
							final Iterator<?> entryIterator = filterElement.elementIterator("entry");
							final List<NFDisplayFilterEntry> entryList = new ArrayList<NFDisplayFilterEntry>();
							
							while (entryIterator.hasNext()) {
								final Element entryElement = (Element) entryIterator.next();
								
								final String typeString = entryElement.attributeValue("type");
								if (typeString != null) {
									if (typeString.equals("settings")) {
										final String entryActionString = entryElement.attributeValue("action");
										final FilterEntryAction entryAction = FilterEntryAction.valueOf(entryActionString);
										if (entryAction != null) {
											final String filterOnString = entryElement.attributeValue("filterOn");
											// filterOn lists the active flags only. The component
											// filters below are read and kept even when their flag
											// is absent, so a component that is switched off keeps
											// its values.
											Set<FilterOn> filterOnSet = NFDisplayFilterPersistence18.parseFilterOnString(filterOnString);
				
											final String protocolApplicationFilterString = entryElement.attributeValue("protocolApplicationFilter");
											UUID protocolApplicationUuid = null;
											// An empty or malformed protocol/application UUID
											// leaves the entry without that filter; it does not
											// drop the entry.
											if (protocolApplicationFilterString != null && !"".equals(protocolApplicationFilterString)) {
												try{
													protocolApplicationUuid = UUID.fromString(protocolApplicationFilterString);
												} catch (final IllegalArgumentException iae) {
													LOGGER.error("An error occurred while parsing \"" + protocolApplicationFilterString + "\" as a UUID");
												}
											}
				
											final String ipMatchTypeString = entryElement.attributeValue("ipFilterMatchType");
											final String ipSourceString = entryElement.attributeValue("ipFilterSourceString");
											final String ipDestString = entryElement.attributeValue("ipFilterDestinationString");
											final Ipv4AddressSourceDestinationFilter ipv4Filter = NFDisplayFilterPersistence18.parseIpv4AddressFilterStrings(ipMatchTypeString, ipSourceString, ipDestString);
				
											final String dscpFilterString = entryElement.attributeValue("dscpFilter");
											// DSCP is the one setting that must parse. A missing
											// or non-numeric value skips only this entry, through
											// continue, and the next entry element is read.
											int dscpValue = 0;
											try {
												dscpValue = Integer.parseInt(dscpFilterString);
											} catch (final NumberFormatException nfe) {
												LOGGER.error("The DSCP filter setting (" + dscpFilterString + ") is invalid.");
												continue;
											}
				
											final String flowSizeTypeString = entryElement.attributeValue("flowSizeType");
											final String flowSizeMinString = entryElement.attributeValue("flowSizeFilterMin");
											final String flowSizeMaxString = entryElement.attributeValue("flowSizeFilterMax");
											final FlowSizeFilter flowSizeFilter = NFDisplayFilterPersistence18.parseFlowSizeFilterStrings(flowSizeTypeString, flowSizeMinString, flowSizeMaxString);
				
											final String interfaceFilterDeviceString = entryElement.attributeValue("interfaceFilterDeviceSerial");
											final String interfaceFilterInterfaceString = entryElement.attributeValue("interfaceFilterInterfaceName");
											final String interfaceFilterDirection = entryElement.attributeValue("interfaceFilterDirection");
											final FlowInterfaceFilter interfaceFilter = NFDisplayFilterPersistence18.parseInterfaceFilterStrings(interfaceFilterDeviceString, interfaceFilterInterfaceString, interfaceFilterDirection);
				
											final String countryMatchTypeString = entryElement.attributeValue("countryFilterMatchType");
											final String countrySourceString = entryElement.attributeValue("countryFilterSourceString");
											final String countryDestString = entryElement.attributeValue("countryFilterDestinationString");
											final CountrySourceDestinationFilter countryFilter = NFDisplayFilterPersistence18.parseCountryFilterStrings(countryMatchTypeString, countrySourceString, countryDestString);
				
											// Entries read from the file are always built as IPv4
											// entries with a fixed color mapping; the many null
											// arguments supply no value for the settings this
											// layout does not store.
											final NFDisplayFilterSettingsEntry settingsEntry = NFDisplayFilterSettingsEntry.newFixedColorMappingInstance(isEditable,
													entryAction,
													IpVersionMatchType.IPv4,
													filterOnSet,
													null, null, protocolApplicationUuid, ipv4Filter,
													null, dscpValue, flowSizeFilter, interfaceFilter,
													null, null, null, null,
													null, null, null, null,
													countryFilter,
													null, null, null, null, null, null,
													null, null, null, null
													);
											entryList.add(settingsEntry);
										}
									} else if (typeString.equals("reference")) {
										final String referenceUuidString = entryElement.attributeValue("uuid");
										UUID referenceUuid = null;
										try{
											referenceUuid = UUID.fromString(referenceUuidString);
											// A filter reference with a malformed UUID is logged
											// and dropped, the same as a definition reference.
											final NFDisplayFilterReference reference = NFDisplayFilterReference.newInstance(referenceUuid, (byte) 0); 
											entryList.add(reference);
										} catch (final IllegalArgumentException iae) {
											LOGGER.error("Could not parse \"" + referenceUuidString + "\" as a UUID");
										}
									}
								}
							}
							// Each filter gets a fresh list of default color mappings, and the
							// first mapping is labelled with the filter name; get(0) needs the
							// list to be non-empty.
							final List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
							colorMappingDefinitions.get(0).setLabel(name);
							final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(name, uuid, entryList, colorMappingDefinitions, isEditable);
							
							// Added with the same conflict handling as definitions, so a filter
							// may end up under a numbered name or a new UUID.
							NFDisplayFilterPersistence18.handleDisplayFilterAdd(name, displayFilter, results);
						}
					}
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Restore display filter file (NetFlowDisplayFilters.xml), merge them and return them in a set.
	 * 
	 * @param folder : folder containing the file
	 * @return the repository with the restored filters or null if there is none.
	 */
	public static NFDisplayFilterRepositorySet restoreDisplayFilters02(
			final File folder
			) {
		ValidationUtils.checkNull(folder);
		
		NFDisplayFilterRepositorySet results = null;
		
		// parse new file
		final Document filterSettingsDocument = NetflowXml.readXmlFile(folder, "NetFlowDisplayFilters.xml");
		// The parsed set is not returned directly. Each of its definitions and filters is added
		// again into a fresh set, so every one passes through the rename and re-key handling and
		// the placeholder rename below.
		final NFDisplayFilterRepositorySet filtersSet = parseDisplayFilterDocument02(folder, filterSettingsDocument);
		// When the document could not be read or has an unknown version, parsing gives null, and
		// null is returned.
		if (filtersSet != null) {
			if (results == null) {
				results = NFDisplayFilterRepositorySet.newInstance();
			}
			// merge definitions
			for (final ProtocolApplicationDefinition entry : filtersSet.getDefinitionRepository().getEntryListCopy()) {
				// Definitions are merged first, so they are in the repository before the filters
				// whose settings entries may name them by UUID.
				NFDisplayFilterPersistence18.handleProtocolApplicationDefinitionAdd(entry.getName(), entry, results);
			}
			
			// merge display filters
			for (final NFDisplayFilter entry : filtersSet.getFilterRepository().getEntryListCopy()) {
				// The placeholder name "(unnamed filter)" is replaced by "[ad hoc filter]" on the
				// entry itself before it is added.
				if ("(unnamed filter)".equals(entry.getName())) {
					entry.setName("[ad hoc filter]");
				}
				NFDisplayFilterPersistence18.handleDisplayFilterAdd(entry.getName(), entry, results);
			}
		}
		
		return results;
	}
	
	/**
	 * Transform legacy filter into generic filter
	 * 
	 * @param netflowDisplayFiltersMap : legacy filter map
	 * @param filterRepositorySet : filter repository (used as initial result)
	 * @return new filter repository (based on filterRepositorySet)
	 */
	public static NFDisplayFilterRepositorySet translateLegacySettingsToCurrent(
			final NetflowDisplayFiltersMap netflowDisplayFiltersMap,
			final NFDisplayFilterRepositorySet filterRepositorySet
			) {
		ValidationUtils.checkNull(netflowDisplayFiltersMap);
		ValidationUtils.checkNull(filterRepositorySet);
		
		// The result is built on the repositories of the given set, so definitions and filters
		// already there take part in the duplicate checks below.
		final NFDisplayFilterRepositorySet result = NFDisplayFilterRepositorySet.newInstance(
				filterRepositorySet.getDefinitionRepository(),
				filterRepositorySet.getFilterRepository()
				);
		
		// Each legacy filter becomes up to two settings entries. Each entry holds one flow size
		// filter and one protocol/application filter, so entry1 takes the first of each and entry2
		// takes the second when the legacy filter asked for both a bit rate and a byte range, or
		// for both a port list and an L4 protocol. Each FilterBy flag that was on becomes the
		// matching FilterOn flag, and component values are translated even when their flag was
		// off.
		for (final FilterSettings filterSettings : netflowDisplayFiltersMap.values()) {
			// translate the legacy filter into a new one
			final List<NFDisplayFilterEntry> entriesList = new ArrayList<NFDisplayFilterEntry>();
			final NFDisplayFilterSettingsEntry entry1 = NFDisplayFilterSettingsEntry.newInstance();
			final NFDisplayFilterSettingsEntry entry2 = NFDisplayFilterSettingsEntry.newInstance();
			
			// DSCP
			if (filterSettings.getFilterBySet().contains(FilterBy.DSCP)) {
				entry1.getFilterOnSet().add(FilterOn.DSCP);
			}
			final String dscpString = filterSettings.getDscpListString();
			// parseDscpDisplayName throws IllegalArgumentException for a null, empty or
			// non-numeric string. That value is logged and 0 is used, so the translation goes on.
			int dscpValue = 0;
			try {
				dscpValue = NFDisplayFilterPersistence18.parseDscpDisplayName(dscpString);
			} catch (final IllegalArgumentException iae) {
				LOGGER.error("The DSCP filter setting (" + dscpString + ") is invalid. Assigning 0.");
			}
			entry1.setDscpValue(dscpValue);
			
			// Interfaces
			if (filterSettings.getFilterBySet().contains(FilterBy.INTERFACE)) {
				entry1.getFilterOnSet().add(FilterOn.INTERFACE);
			}
			FlowInterfaceFilter flowInterfaceFilter = null;
			if (filterSettings.getInterfaceFilter() != null) {
				// An empty interface name means no interface filter; the device serial is not
				// checked. A legacy SOURCE maps to INPUT, and every other direction maps to
				// OUTPUT.
				if (!"".equals(filterSettings.getInterfaceFilter().getInterfaceName())) {
					NFFlowInterface interfaceFilterDirection = null;
					final FilterSettings.Direction direction = filterSettings.getInterfaceFilter().getDirection();
					switch (direction) {
						case SOURCE:
							interfaceFilterDirection = NFFlowInterface.INPUT;
							break;
						default:
							interfaceFilterDirection = NFFlowInterface.OUTPUT;
							break;
					}
					
					flowInterfaceFilter = FlowInterfaceFilter.newInstance(
							filterSettings.getInterfaceFilter().getSerial(),
							filterSettings.getInterfaceFilter().getInterfaceName(),
							interfaceFilterDirection
							);
				}
			}
			entry1.setInterfaceFilter(flowInterfaceFilter);
			
			// IP address
			if (filterSettings.getFilterBySet().contains(FilterBy.IPADDRESS)) {
				entry1.getFilterOnSet().add(FilterOn.IP);
			}
			Ipv4AddressSourceDestinationFilter ipv4Filter = null;
			// A blank address string means no address filter. Otherwise the whole legacy string
			// becomes the source list, with SOURCE_OR_DESTINATION matching and an empty
			// destination. getIpadString must not return null here, because trim is called on it.
			if (!"".equals(filterSettings.getIpadString().trim())) {
				ipv4Filter = Ipv4AddressSourceDestinationFilter.newInstance(
						SourceDestinationMatchType.SOURCE_OR_DESTINATION,
						filterSettings.getIpadString(),
						""
						);
			}
			entry1.setIpv4Filter(ipv4Filter);
			
			// Bit rate range
			FlowSizeFilter bitRateFilter = null;
			boolean createBitRateFilter = false;
			// A bit rate filter is built when BITRATERANGE was on. It is also built when the flag
			// was off but the range differs from the default, meaning the minimum is not 0 and the
			// maximum is not the RATE maximum. With a minimum of 0, the range counts as default
			// even if the maximum was changed.
			if (filterSettings.getFilterBySet().contains(FilterBy.BITRATERANGE)) {
				entry1.getFilterOnSet().add(FilterOn.FLOW_SIZE);
				createBitRateFilter = true;
			} else if ((filterSettings.getKbpsMin() != 0) && (filterSettings.getKbpsMax() != FlowSizeFilter.FlowSizeType.RATE.getMaximumSize())) {
				createBitRateFilter = true;
			}
			if (createBitRateFilter) {
				bitRateFilter = FlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.RATE, Integer.toString(filterSettings.getKbpsMin()), Integer.toString(filterSettings.getKbpsMax()));
				if (bitRateFilter != null) {
					entry1.setFlowSizeFilter(bitRateFilter);
				}
			}
			
			// Byte count range
			FlowSizeFilter byteCountFilter = null;
			boolean createByteCountFilter = false;
			// The byte count filter goes to entry1 only when entry1 holds no flow size yet;
			// otherwise it goes to entry2. With both BITRATERANGE and BYTERANGE on, entry1 gets
			// the rate range with FLOW_SIZE, and entry2 gets the byte range with its own FLOW_SIZE
			// flag.
			if (!entry1.getFilterOnSet().contains(FilterOn.FLOW_SIZE) && (entry1.getFlowSizeFilter() == null)) {
				if (filterSettings.getFilterBySet().contains(FilterBy.BYTERANGE)) {
					entry1.getFilterOnSet().add(FilterOn.FLOW_SIZE);
					createByteCountFilter = true;
				} else if ((filterSettings.getKbMin() != 0) && (filterSettings.getKbMax() != FlowSizeFilter.FlowSizeType.BYTE_COUNT.getMaximumSize())) {
					createByteCountFilter = true;
				}
				if (createByteCountFilter) {
					byteCountFilter = FlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, Integer.toString(filterSettings.getKbMin()), Integer.toString(filterSettings.getKbMax()));
					entry1.setFlowSizeFilter(byteCountFilter);
				}
			} else {
				if (filterSettings.getFilterBySet().contains(FilterBy.BYTERANGE)) {
					entry2.getFilterOnSet().add(FilterOn.FLOW_SIZE);
					createByteCountFilter = true;
				} else if ((filterSettings.getKbMin() != 0) && (filterSettings.getKbMax() != FlowSizeFilter.FlowSizeType.BYTE_COUNT.getMaximumSize())) {
					createByteCountFilter = true;
				}
				if (createByteCountFilter) {
					byteCountFilter = FlowSizeFilter.newInstance(FlowSizeFilter.FlowSizeType.BYTE_COUNT, Integer.toString(filterSettings.getKbMin()), Integer.toString(filterSettings.getKbMax()));
					entry2.setFlowSizeFilter(byteCountFilter);
				}
			}
			
			// Port
			UUID portFilter = null;
			// The legacy port list becomes a TCP and a UDP entry, each matching source or
			// destination ports. Both are held in a new definition named from the filter name plus
			// " Ports", which generateUniqueName keeps to 30 characters and apart from the names
			// already in the result.
			if (filterSettings.getFilterBySet().contains(FilterBy.PORT)) {
				final L4ProtocolPortsEntry tcpPortsEntry = L4ProtocolPortsEntry.newInstance(true, StandardIpProtocol.TCP.getIpProtocol(), SourceDestinationMatchType.SOURCE_OR_DESTINATION, filterSettings.getPortListString(), "");
				final L4ProtocolPortsEntry udpPortsEntry = L4ProtocolPortsEntry.newInstance(true, StandardIpProtocol.UDP.getIpProtocol(), SourceDestinationMatchType.SOURCE_OR_DESTINATION, filterSettings.getPortListString(), "");
				
				// create a protocol/application to hold those entries
				final List<ProtocolApplicationEntry> entryList = new ArrayList<ProtocolApplicationEntry>();
				entryList.add(tcpPortsEntry);
				entryList.add(udpPortsEntry);
				final String definitionName = DisplayFilterUiUtilities.generateUniqueName(filterSettings.getFilterName(), " Ports", 30, result.getDefinitionRepository().getEntriesNameSet());
				final ProtocolApplicationDefinition definition = ProtocolApplicationDefinition.newInstance(true, UUID.randomUUID(), definitionName, entryList);
				// Name and UUID conflicts are only logged here, not retried, because the name was
				// just checked against the repository and the UUID is random. The UUID is taken
				// from the definition even if adding it failed.
				try{
					result.getDefinitionRepository().addEntry(definition);
				} catch (final DuplicateNameException dne) {
					// this error should not happen; log 
					LOGGER.error("Unexpected duplicate name \"" + dne.getDuplicateName() + "\" encountered when adding a protocol/application definition.");
				} catch (final DuplicateAlternateIdException daie) {
					// this error should not happen; log 
					LOGGER.error("Unexpected duplicate UUID \"" + daie.getDuplicateAlternateId() + "\" encountered when adding a protocol/application definition.");
				}
				portFilter = definition.getAlternateId(); 
			}
			if (filterSettings.getFilterBySet().contains(FilterBy.PORT)) {
				entry1.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
			}
			entry1.setProtocolApplicationFilter(portFilter);
			
			// Protocol
			UUID l4ProtocolFilter = null;
			// The L4 protocol becomes its own definition. With port filtering on, the legacy
			// protocol port list is matched as source or destination; with it off, the entry
			// matches the protocol on any port, with empty port strings.
			if (filterSettings.getFilterBySet().contains(FilterBy.L4PROTOCOL)) {
				if (filterSettings.getIpv4Protocol() != null) {
					L4ProtocolPortsEntry protocolPortEntry = null;
					if (filterSettings.isIpv4Port()) {
						protocolPortEntry = L4ProtocolPortsEntry.newInstance(true, filterSettings.getIpv4Protocol(), SourceDestinationMatchType.SOURCE_OR_DESTINATION, filterSettings.getIpv4portListString(), "");
					} else {
						protocolPortEntry = L4ProtocolPortsEntry.newInstance(true, filterSettings.getIpv4Protocol(), SourceDestinationMatchType.ANY, "", "");
					}
					
					// create a protocol/application to hold that entry
					final List<ProtocolApplicationEntry> entryList = new ArrayList<ProtocolApplicationEntry>();
					entryList.add(protocolPortEntry);
	
					final String definitionName = DisplayFilterUiUtilities.generateUniqueName(filterSettings.getFilterName(), " L4Ports", 30, result.getDefinitionRepository().getEntriesNameSet());
					final ProtocolApplicationDefinition definition = ProtocolApplicationDefinition.newInstance(true, UUID.randomUUID(), definitionName, entryList);
					try{
						result.getDefinitionRepository().addEntry(definition);
					} catch (final DuplicateNameException dne) {
						// this error should not happen; log 
						LOGGER.error("Unexpected duplicate name \"" + dne.getDuplicateName() + "\" encountered when adding a protocol/application definition.");
					} catch (final DuplicateAlternateIdException daie) {
						// this error should not happen; log 
						LOGGER.error("Unexpected duplicate UUID \"" + daie.getDuplicateAlternateId() + "\" encountered when adding a protocol/application definition.");
					}
					l4ProtocolFilter = definition.getAlternateId(); 
				}
			}
			// The L4 protocol definition goes to entry1 only when entry1 has no
			// protocol/application flag or filter from the port step; otherwise it goes to entry2.
			// When L4PROTOCOL was off, l4ProtocolFilter is null and null is what gets set.
			if (!entry1.getFilterOnSet().contains(FilterOn.PROTOCOL_APPLICATION) &&
					(entry1.getProtocolApplicationFilter() == null)) {
				if (filterSettings.getFilterBySet().contains(FilterBy.L4PROTOCOL)) {
					entry1.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
				}
				entry1.setProtocolApplicationFilter(l4ProtocolFilter);
			} else {
				if (filterSettings.getFilterBySet().contains(FilterBy.L4PROTOCOL)) {
					entry2.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
				}
				entry2.setProtocolApplicationFilter(l4ProtocolFilter);
			}
			
			// An entry is kept only if it has a flag or some component filter, so the DSCP value
			// alone does not keep an entry. A legacy filter with nothing set becomes a display
			// filter with no entries.
			if ((entry1.getFilterOnSet().size() > 0) ||
					(entry1.getFlowSizeFilter() != null) ||
					(entry1.getInterfaceFilter() != null) ||
					(entry1.getIpFilter() != null) ||
					(entry1.getProtocolApplicationFilter() != null)
					) {
				entriesList.add(entry1);
			}
			if ((entry2.getFilterOnSet().size() > 0) ||
					(entry2.getFlowSizeFilter() != null) ||
					(entry2.getInterfaceFilter() != null) ||
					(entry2.getIpFilter() != null) ||
					(entry2.getProtocolApplicationFilter() != null)
					) {
				entriesList.add(entry2);
			}
			
			// add new display filter
			String filterName = filterSettings.getFilterName();
			// Applies the same placeholder rename as restoreDisplayFilters02, so legacy and
			// restored filters share one name.
			if ("(unnamed filter)".equals(filterName)) {
				filterName = "[ad hoc filter]";
			}
			
			final List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
			colorMappingDefinitions.get(0).setLabel(filterName);
			// Translated filters get a random UUID and are always editable, which means
			// saveDisplayFilters02 writes them out.
			final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance(filterName, UUID.randomUUID(), entriesList, colorMappingDefinitions, true);
			NFDisplayFilterPersistence18.handleDisplayFilterAdd(filterName, displayFilter, result);
		}
		
		return result;
	}
	
	/**
	 * Writes the legacy "0.1" layout, one filter element per map entry, with all settings as
	 * attributes and filterBy as a comma list without spaces that the legacy parser's split loop
	 * reads back. Filters with a standard uneditable name are left out. It writes
	 * NetFlowDisplayFilters.xml, the same file saveDisplayFilters02 writes, so each replaces the
	 * other's output.
	 */
	@Deprecated
	public static void saveDisplayFilters01(
			final File folder,
			final NetflowDisplayFiltersMap netflowDisplayFiltersMap
			) {
		ValidationUtils.checkNull(folder);
		ValidationUtils.checkNull(netflowDisplayFiltersMap);

		final Document filterSettingsDocument = DocumentHelper.createDocument();
		final Element root = filterSettingsDocument.addElement("netflow");
		root.addAttribute("fileFormatVersion", "0.1");
		
		final Element displayFiltersElement = root.addElement("displayfilters");
		displayFiltersElement.addAttribute("fileFormatVersion", "0.1");
		for (final  Map.Entry<CaseInsensitiveString, FilterSettings> filterEntry : netflowDisplayFiltersMap.entrySet()) {
			if (!StandardNetflowFilterNames.isStandardUneditableFilterName(filterEntry.getKey().toString())) {
				final Element displayFilterElement = displayFiltersElement.addElement("filter");
				displayFilterElement.addAttribute("name", filterEntry.getKey().toString());
				
				final FilterSettings settings = filterEntry.getValue();
				
				final StringBuilder filterBys = new StringBuilder();
				for (final FilterBy filterBy : settings.getFilterBySet()) {
					if (filterBys.length() > 0) {
						filterBys.append(",");
					}
					filterBys.append(filterBy.name());
				}
				XMLHelper.addAttribute(displayFilterElement, "filterBy", filterBys.toString());
				
				// The protocol is stored by its display name; on reading, the legacy parser looks
				// that text up with Protocol.getProtocolByName and falls back to TCP when the
				// lookup finds nothing.
				XMLHelper.addAttribute(displayFilterElement, "l4ProtocolFilter", settings.getIpv4Protocol().getStandardIpProtocol().getDisplayName());
				XMLHelper.addAttribute(displayFilterElement, "l4ProtocolFilterPort", settings.isIpv4Port());
				XMLHelper.addAttribute(displayFilterElement, "l4ProtocolPortFilter", settings.getIpv4portListString());
				XMLHelper.addAttribute(displayFilterElement, "portFilter", settings.getPortListString());
				XMLHelper.addAttribute(displayFilterElement, "ipV4Filter", settings.getIpadString());
				XMLHelper.addAttribute(displayFilterElement, "dscpFilter", settings.getDscpListString());
				
				XMLHelper.addAttribute(displayFilterElement, "bitRateFilterMin", settings.getKbpsMin());
				XMLHelper.addAttribute(displayFilterElement, "bitRateFilterMax", settings.getKbpsMax());
				
				XMLHelper.addAttribute(displayFilterElement, "byteCountFilterMin", settings.getKbMin());
				XMLHelper.addAttribute(displayFilterElement, "byteCountFilterMax", settings.getKbMax());
				
				// The interface direction is stored by toString, which the legacy parser compares
				// against Direction.SOURCE.toString() to choose SOURCE or DESTINATION.
				XMLHelper.addAttribute(displayFilterElement, "interfaceFilterDeviceSerial", settings.getInterfaceFilter().getDeviceSerial());
				XMLHelper.addAttribute(displayFilterElement, "interfaceFilterInterfaceName", settings.getInterfaceFilter().getInterfaceName());
				XMLHelper.addAttribute(displayFilterElement, "interfaceFilterDirection", settings.getInterfaceFilter().getDirection().toString());
			}
		}
		
		NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", filterSettingsDocument);
	}
	
	/**
	 * Writes the repository set in the "0.2" layout that parseDisplayFilterDocument02 reads. Only
	 * editable definitions and editable filters are written. When executor is null, the file is
	 * written before returning; otherwise the write is submitted as a task, the method returns at
	 * once, and the Future returned by submit is discarded.
	 */
	public static void saveDisplayFilters02(
			final File folder,
			final NFDisplayFilterRepositorySet repositorySet,
			final ExecutorService executor
			) {
		ValidationUtils.checkNull(folder);
		ValidationUtils.checkNull(repositorySet);
		
		final Document filterSettingsDocument = DocumentHelper.createDocument();
		final Element root = filterSettingsDocument.addElement("netflow");
		root.addAttribute("fileFormatVersion", "0.2");
		
		//create an element for the definitions
		final Element protocolApplicationsElement = root.addElement("protocolApplications");
		protocolApplicationsElement.addAttribute("fileFormatVersion", "0.2");
		
		//add protocol/application entries
		for (final ProtocolApplicationDefinition definition : repositorySet.getDefinitionRepository().getEntryListCopy()) {
			if (definition.isEditable()) {
				final Element definitionElement = protocolApplicationsElement.addElement("definition");
				
				definitionElement.addAttribute("name", definition.getName());
				// The UUID is written so that references in other definitions and in filter
				// settings entries can be resolved after reading.
				definitionElement.addAttribute("uuid", definition.getAlternateId().toString());
				definitionElement.addAttribute("editable", Boolean.toString(definition.isEditable()));
				
				if (definition.getEntryList().size() > 0) {
					// Port entries store the protocol as its numeric value and the match type by
					// name, and references store only their UUID. Any other entry type gets an
					// empty entry element with no type, which the parser skips.
					for (final ProtocolApplicationEntry entry : definition.getEntryList()) {
						final Element entryElement = definitionElement.addElement("entry");
						
						if (entry instanceof L4ProtocolPortsEntry) {
							final L4ProtocolPortsEntry portsEntry = (L4ProtocolPortsEntry) entry;
							
							entryElement.addAttribute("type", "ports");
							entryElement.addAttribute("l4Protocol", Integer.toString(portsEntry.getProtocol().getValue()));
							entryElement.addAttribute("portMatching", portsEntry.getMatchType().name());
							entryElement.addAttribute("sourceString", portsEntry.getSourceValuesString());
							entryElement.addAttribute("destinationString", portsEntry.getDestinationValuesString());
						}
						else if (entry instanceof ProtocolApplicationDefinitionReference) {
							final ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference) entry;
							
							entryElement.addAttribute("type", "reference");
							entryElement.addAttribute("uuid", reference.getUuid().toString());
						}
					}
				}
			}
		}
		
		//create an element for the display filters
		final Element displayFiltersElement = root.addElement("displayfilters");
		displayFiltersElement.addAttribute("fileFormatVersion", "0.2");
		
		//add filter entries
		for (final  NFDisplayFilter displayFilter : repositorySet.getFilterRepository().getEntryListCopy()) {
			// Filters that are not editable are not written, so they are absent from the file on
			// the next restore.
			if (displayFilter.isEditable()) {
				final Element filterElement = displayFiltersElement.addElement("filter");
				
				filterElement.addAttribute("name", displayFilter.getName());
				filterElement.addAttribute("uuid", displayFilter.getAlternateId().toString());
				filterElement.addAttribute("editable", Boolean.toString(displayFilter.isEditable()));
				
				if (displayFilter.getFilterEntries().size() > 0) {
					for (final NFDisplayFilterEntry entry : displayFilter.getFilterEntries()) {
						final Element filterEntry = filterElement.addElement("entry");
						
						if (entry instanceof NFDisplayFilterSettingsEntry) {
							filterEntry.addAttribute("type", "settings");
							
							final NFDisplayFilterSettingsEntry settingsEntry = (NFDisplayFilterSettingsEntry) entry;
							
							filterEntry.addAttribute("action", settingsEntry.getFilterEntryAction().name());
							
							// filterOn is written as names joined by commas, the form
							// parseFilterOnString splits.
							final StringBuilder filterOnString = new StringBuilder();
							for (final FilterOn filterOn : settingsEntry.getFilterOnSet()) {
								if (filterOnString.length() > 0) {
									filterOnString.append(",");
								}
								filterOnString.append(filterOn.name());
							}
							filterEntry.addAttribute("filterOn", filterOnString.toString());
							
							// Optional components are written only when present. The parser's
							// helpers return null when their attributes are missing, so an absent
							// component reads back as absent.
							if (settingsEntry.getProtocolApplicationFilter() != null) {
								filterEntry.addAttribute("protocolApplicationFilter", settingsEntry.getProtocolApplicationFilter().toString());
							}
							if (settingsEntry.getIpFilter() != null) {
								filterEntry.addAttribute("ipFilterMatchType", settingsEntry.getIpv4Filter().getMatchType().name());
								filterEntry.addAttribute("ipFilterSourceString", settingsEntry.getIpv4Filter().getSourceValuesString());
								filterEntry.addAttribute("ipFilterDestinationString", settingsEntry.getIpv4Filter().getDestinationValuesString());
							}
							
							// dscpFilter is always written, because the parser drops any settings
							// entry without a numeric DSCP. No IP version is written; the parser
							// builds every entry as IPv4.
							filterEntry.addAttribute("dscpFilter", Integer.toString(settingsEntry.getDscpValue()));
							
							if (settingsEntry.getFlowSizeFilter() != null) {
								filterEntry.addAttribute("flowSizeType", settingsEntry.getFlowSizeFilter().getFlowSizeType().name());
								filterEntry.addAttribute("flowSizeFilterMin", settingsEntry.getFlowSizeFilter().getMinSizeString());
								filterEntry.addAttribute("flowSizeFilterMax", settingsEntry.getFlowSizeFilter().getMaxSizeString());
							}
							
							if (settingsEntry.getInterfaceFilter() != null) {
								// The device serial is written as its serial string, which
								// parseInterfaceFilterStrings wraps in a new DeviceSerial on
								// reading.
								filterEntry.addAttribute("interfaceFilterDeviceSerial", settingsEntry.getInterfaceFilter().getDeviceSerial().getSerialString());
								filterEntry.addAttribute("interfaceFilterInterfaceName", settingsEntry.getInterfaceFilter().getInterfaceName());
								filterEntry.addAttribute("interfaceFilterDirection", settingsEntry.getInterfaceFilter().getInterfaceFilterDirection().name());
							}
						} else if (entry instanceof NFDisplayFilterReference) {
							
							filterEntry.addAttribute("type", "reference");
							final NFDisplayFilterReference reference = (NFDisplayFilterReference) entry;

							filterEntry.addAttribute("uuid", reference.getUuid().toString());
						}
					}
				}
			}
		}
		
		// The document is complete before it is handed to the executor, so later changes to the
		// repositories do not change what the task writes.
		final Document finalDocument = filterSettingsDocument;
		if (executor != null) {
			executor.submit(new Runnable() {
				
				@Override
				public void run() {
					NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
				}
			});
		} else {
			NetflowXml.saveXmlFile(folder, "NetFlowDisplayFilters.xml", finalDocument);
		}
	}
	
	/**
	 * Parses a DSCP display string into an integer
	 * 
	 * @param dscpDisplayName
	 * @return the integer value of the DSCP IANA display string
	 * 
	 * @throws IllegalArgumentException -- if the dscpDisplayName cannot be parsed
	 */
	public static int parseDscpDisplayName(String dscpDisplayName) throws IllegalArgumentException {
		if (dscpDisplayName == null) {
			throw new IllegalArgumentException("dscpDisplayName is null");
		}
		if ("".equals(dscpDisplayName)) {
			throw new IllegalArgumentException("dscpDisplayName is an empty string");
		}
		
		int result = 0;
		
		//check for an ( at the end of the display name
		int pos = dscpDisplayName.indexOf("(");
		// Text from "(" onward is removed together with the one character just before it, and the
		// rest is trimmed. "34 (name)" gives pos 3, keeps "34" and returns 34; a plain "34" has no
		// "(" and is parsed as is.
		if (pos > -1) {
			dscpDisplayName = dscpDisplayName.substring(0, (pos - 1)).trim();
		}
		
		try {
			// Integer.parseInt accepts a leading sign, so "-1" gives -1; no range check is made on
			// the result.
			result = Integer.parseInt(dscpDisplayName);
		} catch (final NumberFormatException nfe) {
			throw new IllegalArgumentException("dscpDisplayName (" + dscpDisplayName + ") cannot be parsed to an integer");
		}
		
		return result;
	}
}
