/*
 * Converts NetFlow view settings to and from an XML document stored as NetFlowViewSettings.xml in
 * a given folder. On load, restoreViewSettings reads the file and checks that the root is named
 * netflow. It then picks the 0.3 or 1.0 reader from the root's fileFormatVersion. Each reader
 * walks the systemview, deviceview and historicalview elements and passes their attribute strings
 * to three parse methods, which return null instead of throwing on missing or malformed values. On
 * save, createDocumentFromSettings always writes the 1.0 layout, and saveViewSettings stores it
 * under the same file name the loader reads.
 */
package com.melritix.lanet.client.ui.netflow.persistence;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.device.NFDeviceViewSettings;
import com.melritix.lanet.client.ui.netflow.system.NFSystemViewSettings;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless: every method is static and works only on its arguments plus the column-name constants
 * declared further down.
 */
public class NFViewSettingsPersistence {

	private NFViewSettingsPersistence() {
		// Prevent instantiation
	}

	/**
	 * Builds system view settings from six attribute strings and returns null rather than throwing
	 * when any input is unusable. The two restore readers rely on this to drop a bad systemview
	 * element without aborting the whole load.
	 */
	public static NFViewSettings parseSystemViewSettingsStrings(
			String mergeFlowsString,
			String bidirectionalMergingString,
			String colorMappingString,
			String selectedDisplayFilterUuidString,
			String nFlowSetString,
			String nFlowsString) {

		// Each of the six strings is required: a null (absent attribute) or empty value ends the
		// parse with null before any conversion is tried.
		if (mergeFlowsString == null || "".equals(mergeFlowsString)) {
			return null;
		} else if (bidirectionalMergingString == null || "".equals(bidirectionalMergingString)) {
			return null;
		} else if (colorMappingString == null || "".equals(colorMappingString)) {
			return null;
		} else if (selectedDisplayFilterUuidString == null || "".equals(selectedDisplayFilterUuidString)) {
			return null;
		} else if (nFlowSetString == null || "".equals(nFlowSetString)) {
			return null;
		} else if (nFlowsString == null || "".equals(nFlowsString)) {
			return null;
		}

		try {
			// Boolean.valueOf never throws: only "true", in any letter case, gives true. A value
			// such as "yes" or "1" therefore becomes false instead of rejecting the settings.
			boolean mergeFlows = Boolean.valueOf(mergeFlowsString);
			boolean bidirectionalMerging = Boolean.valueOf(bidirectionalMergingString);

			// Unlike the booleans, this lookup is strict. A name that matches no ColorMappingType
			// constant exactly throws IllegalArgumentException, which the catch below turns into
			// null.
			ColorMappingType colorMappingType = ColorMappingType.valueOf(colorMappingString);

			UUID selectedDisplayFilterUuid = null;
			// A string that is not in UUID form throws here and yields null. The callers
			// substitute the no-filter UUID beforehand when the attribute is absent, so an absent
			// filter never reaches this line.
			selectedDisplayFilterUuid = UUID.fromString(selectedDisplayFilterUuidString);

			// The search text is not persisted, so restored system settings always start with an
			// empty search.
			String searchString = "";

			NFResources.NFlowSetType nFlowSetType = NFResources.NFlowSetType.getEnumFromString(nFlowSetString);

			// A non-numeric count such as "ten" throws NumberFormatException, and the whole
			// settings object is dropped, not just this field.
			int nFlows = Integer.parseInt(nFlowsString);

			NFlowSetValue nFlowSetValue = new NFlowSetValue(nFlowSetType, nFlows);


			// Return a new instance of NFSystemViewSettings only if all parameters are valid
			return  NFSystemViewSettings.newInstance(
					mergeFlows,
					bidirectionalMerging,
					colorMappingType,
					selectedDisplayFilterUuid,
					searchString,
					nFlowSetValue);

		} catch(Exception e) {
			// Any failure in the conversions above, including one thrown from the settings
			// factory, collapses to the same null result. Callers cannot tell which field was bad.
			return null;
		}
	}

	/**
	 * Turns the attributes of one column element into table column settings, or null when the
	 * index, name or width is missing or unparsable. The sort rank and direction are optional;
	 * they decide which of the two factory methods is used.
	 */
	public static NFResources.NetflowTableColumnSettings parseColumnSettingsStrings(
			String columnIndexString,
			String columnName,
			String columnWidthString,
			String columnSortRankString,
			String columnAscendingString) {

		// Only these three strings are mandatory. The two sort strings may be null and are handled
		// in the nested try below.
		if (columnIndexString == null || "".equals(columnIndexString)) {
			return null;
		} else if (columnName == null || "".equals(columnName)) {
			return null;
		} else if (columnWidthString == null || "".equals(columnWidthString)) {
			return null;
		}

		// columnName is known to be non-null here because of the checks above. Because the rename
		// happens on load, the column is written back as "Application" on the next save.
		if (columnName.equals(NFViewSettingsPersistence.PORT_APPLICATION)) {
			// The "Port Application" column is restored as "Application"
			columnName = NFViewSettingsPersistence.APPLICATION;
		}


		try {
			int columnSortRank = 0;
			boolean columnAscending = true;
			// Neither sortRank nor ascending is always present, only if the column is sorted
			boolean includeSortSetting = true;
			// The nested try lets a missing sort rank turn the column into an unsorted one instead
			// of rejecting it. Integer.parseInt(null) throws NumberFormatException, so a column
			// with no sortRank attribute takes the non-sorted branch.
			try {
				columnSortRank = Integer.parseInt(columnSortRankString);
				// Boolean.parseBoolean never throws, so only the rank decides whether sorting is
				// kept. With sortRank "2" and no ascending attribute, parseBoolean(null) returns
				// false and the column is restored as rank 2, descending.
				columnAscending = Boolean.parseBoolean(columnAscendingString);
			} catch (Exception e) {
				includeSortSetting = false;
			}


			// These parses sit in the outer try, so a bad index or width drops the column
			// entirely. For example, width "wide" returns null and the caller leaves that column
			// out.
			int columnIndex = Integer.parseInt(columnIndexString);
			int columnWidth = Integer.parseInt(columnWidthString);


			// Return a new instance of NetflowTableColumnSettings only if all parameters are valid
			if (includeSortSetting) {
				return NFResources.NetflowTableColumnSettings.newSortedInstance(
						columnIndex,
						columnName,
						columnWidth,
						columnSortRank,
						columnAscending);
			} else {
				return NFResources.NetflowTableColumnSettings.newNonSortedInstance(
						columnIndex,
						columnName,
						columnWidth);
			}

		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Builds device view settings from the attributes of a deviceview or historicalview element
	 * and returns null on a failed check or conversion. The display filter is optional here. Table
	 * column settings are not part of the input; callers add them afterwards on the returned
	 * object.
	 */
	public static NFViewSettings parseDeviceViewSettingsStrings(
			String mergeFlowsString,
			String bidirectionalFlowsString,
			String colorMappingTypeString,
			String endPointTypeString,
			String selectedDisplayFilterUuidString) {

		try {
			// An IllegalArgumentException from any of these four checks makes the method return
			// null. The display filter string is not among the checked values.
			ValidationUtils.checkEmptyString(mergeFlowsString);
			ValidationUtils.checkEmptyString(bidirectionalFlowsString);
			ValidationUtils.checkEmptyString(colorMappingTypeString);
			ValidationUtils.checkEmptyString(endPointTypeString);
		} catch(IllegalArgumentException iae) {
			return null;
		}


		try {
			boolean mergeFlows = Boolean.valueOf(mergeFlowsString);
			boolean bidirectionalFlows = Boolean.valueOf(bidirectionalFlowsString);

			ColorMappingType colorMappingType = null;
			// When the string is null, the color mapping stays null and is passed as such to the
			// factory. An unknown name throws, and the outer catch returns null.
			if(colorMappingTypeString != null) {
				colorMappingType = ColorMappingType.valueOf(colorMappingTypeString);
			}

			// The value may be stored either as the enum's own string or as its display name. The
			// second lookup below covers the display name when this one yields null.
			NFResources.EndPointType endPointType = NFResources.EndPointType.getEnumFromString(endPointTypeString);

			// Fall back to parsing the display name
			if (endPointType == null) {
				endPointType = NFResources.EndPointType.getEnumFromDisplayName(endPointTypeString);
			}


			UUID selectedDisplayFilterUuid = null;
			// An absent or empty filter leaves the UUID null rather than failing, unlike the
			// system view, where callers supply the no-filter UUID. A malformed non-empty value
			// still throws and gives null.
			if (selectedDisplayFilterUuidString != null && !"".equals(selectedDisplayFilterUuidString)) {
				selectedDisplayFilterUuid = UUID.fromString(selectedDisplayFilterUuidString);
			}

			// As with the system view, the search text is not stored and restarts empty.
			String searchString = "";

			// Return a new instance of NFDeviceViewSettings only if all parameters are valid
			NFViewSettings result = NFDeviceViewSettings.newInstance(
					mergeFlows,
					bidirectionalFlows,
					colorMappingType,
					endPointType,
					selectedDisplayFilterUuid,
					searchString,
					new HashSet<>());

			// The last factory argument is a new empty set; no part of the file feeds it.
			return result;
		} catch (Exception e) {
			// An exception from the enum lookups, the UUID parse or the factory yields null. The
			// caller then omits this view from its map.
			return null;
		}

	}

	/**
	 * Name given on load to columns stored under PORT_APPLICATION.
	 */
	private static final String APPLICATION = "Application";
	/**
	 * Stored column name that parseColumnSettingsStrings replaces with APPLICATION. The match is
	 * exact and case-sensitive, so "port application" is kept as it is.
	 */
	private static final String PORT_APPLICATION = "Port Application";

	/**
	 * Log4j logger; the no-argument getLogger names it after the calling class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Transform the content of a 0.3 XML file into the system view settings and the device view settings map.
	 * @param root the root element of the document
	 * @return the system view settings paired with the device view settings by view name
	 */
	private static Pair<NFViewSettings, Map<String, NFViewSettings>> restoreViewSettings03(Element root) {
		// Starts null, so the returned pair holds null when the systemview element is absent,
		// carries another version or fails to parse.
		NFViewSettings systemViewSettings = null;
		// Receives at most two entries, "Live Device View" and "Historical Device View". A view
		// that is missing or invalid is simply absent from the map.
		Map<String, NFViewSettings> deviceViewSettingsMap = new HashMap<>();

		Pair<NFViewSettings, Map<String, NFViewSettings>> result = null;

		// Restore SystemViewSettings
		Element systemView = root.element("systemview");
		if (systemView != null) {
			String systemViewVersion = systemView.attributeValue("fileFormatVersion");
			// Each section carries its own fileFormatVersion, checked independently of the root's.
			// A systemview with any value other than "0.3" is ignored, and the system settings
			// stay null.
			if (systemViewVersion.equals("0.3")) {
				// Older version (0.3)

				String mergeFlowsString = systemView.attributeValue("mergeFlows");
				String bidirectionalFlowsString = systemView.attributeValue("bidirectionalMergedFlows");
				String colorMappingString = systemView.attributeValue("colorMapping");
				String selectedDisplayFilterUuidString = systemView.attributeValue("displayFilter");
				String nFlowSetString = systemView.attributeValue("nFlowSet");
				String nFlowsString = systemView.attributeValue("nFlows");



				// Handle a missing display filter
				if (selectedDisplayFilterUuidString == null || "".equals(selectedDisplayFilterUuidString)) {
					// Only the system view gets this default. With it, an absent displayFilter
					// attribute no longer makes parseSystemViewSettingsStrings reject the section.
					selectedDisplayFilterUuidString = NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID.toString();
				}


				// A null here, caused by any bad attribute, is stored as the pair's first element
				// rather than reported.
				systemViewSettings = NFViewSettingsPersistence.parseSystemViewSettingsStrings(
						mergeFlowsString,
						bidirectionalFlowsString,
						colorMappingString,
						selectedDisplayFilterUuidString,
						nFlowSetString,
						nFlowsString);
			}
		}


		// Restore LiveDeviceViewSettings
		Element deviceView = root.element("deviceview");
		if (deviceView != null) {
			String deviceViewVersion = deviceView.attributeValue("fileFormatVersion");
			// Same per-section version gate as for the system view. A deviceview with another
			// version leaves the live entry out of the map.
			if (deviceViewVersion.equals("0.3")) {
				// Older version (0.3)

				String mergeFlowsString = deviceView.attributeValue("mergeFlows");
				String bidirectionalMergedFlowsString = deviceView.attributeValue("bidirectionalMergedFlows");
				String colorMappingTypeString = deviceView.attributeValue("colorMapping");
				String endPointTypeString = deviceView.attributeValue("endPoints");
				String displayFilterUuidString = deviceView.attributeValue("displayFilter");

				// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid

				NFViewSettings deviceViewSettings = NFViewSettingsPersistence.parseDeviceViewSettingsStrings(
						mergeFlowsString,
						bidirectionalMergedFlowsString,
						colorMappingTypeString,
						endPointTypeString,
						displayFilterUuidString);

				// Only store the settings if it is valid
				if (deviceViewSettings != null) {

					// Restore the tables settings for this device
					Map<String, List<NFResources.NetflowTableColumnSettings>> tableMap = new HashMap<>();
					// The tables element is optional. Without it, the map only receives the empty
					// default list for the device table added below.
					Element tablesElement = deviceView.element("tables");
					if (tablesElement != null) {
						// The raw dom4j iterators return Object, hence the casts. Each table
						// element becomes one list keyed by its name attribute.
						for (Iterator tablesIterator = tablesElement.elementIterator("table"); tablesIterator.hasNext(); ) {
							Element table = (Element) tablesIterator.next();
							List<NFResources.NetflowTableColumnSettings> tableColumnList = new ArrayList<>();
							if (table != null) {
								// The name attribute may be null, and HashMap accepts a null key.
								// A later table with the same name replaces the list of an earlier
								// one.
								String tableName = table.attributeValue("name");
								for (Iterator columnIterator = table.elementIterator("column"); columnIterator.hasNext(); ) {
									Element column = (Element) columnIterator.next();
									if (column != null) {
										String columnIndex = column.attributeValue("index");
										String columnName = column.attributeValue("columnName");
										String columnWidth = column.attributeValue("width");
										String columnSortRank = column.attributeValue("sortRank");
										String columnAscending = column.attributeValue("ascending");

										// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid
										NFResources.NetflowTableColumnSettings columnSettings = NFViewSettingsPersistence.parseColumnSettingsStrings(
												columnIndex,
												columnName,
												columnWidth,
												columnSortRank,
												columnAscending);

										// Columns that fail to parse are dropped one at a time, so
										// a table keeps its valid columns. For example, three
										// columns where one has width "x" give a list of two.
										if (columnSettings != null) {
											tableColumnList.add(columnSettings);
										}
									}
								}
								tableMap.put(tableName, tableColumnList);
							}
						}
					}

					// Make sure that there is at least an empty list for the device view.
					if (!tableMap.containsKey(NFViewId.Type.DEVICE.toString())) {
						// The default is added only when the file had no table named after the
						// DEVICE type. A list that was parsed, even an empty one, is left as it
						// is.
						List<NFResources.NetflowTableColumnSettings> emptyColumnSettingsList = new ArrayList<>();
						tableMap.put(NFViewId.Type.DEVICE.toString(), emptyColumnSettingsList);
					}


					// Set the table columns settings in the device view settings
					for (Map.Entry<String, List<NFResources.NetflowTableColumnSettings>> entry : tableMap.entrySet()) {
						// Every parsed table is handed over, including ones whose names differ
						// from the device type, in HashMap iteration order.
						deviceViewSettings.setTableColumnSettingsList(entry.getKey(), entry.getValue());
					}



					// This fixed key must match the one createDocumentFromSettings looks up;
					// otherwise a saved live view would be replaced by defaults on the next save.
					deviceViewSettingsMap.put("Live Device View", deviceViewSettings);

				}
			}
		}


		// Restore HistoricalDeviceViewSettings
		Element historicalView = root.element("historicalview");
		if (historicalView != null) {
			String historicalViewVersion = historicalView.attributeValue("fileFormatVersion");
			// The historical view follows the same steps as the live device view above. It differs
			// only in the element name, the default table key and the map key.
			if (historicalViewVersion.equals("0.3")) {
				// Older version (0.3)

				String mergeFlowsString = historicalView.attributeValue("mergeFlows");
				String bidirectionalMergedFlowsString = historicalView.attributeValue("bidirectionalMergedFlows");
				String colorMappingTypeString = historicalView.attributeValue("colorMapping");
				String endPointTypeString = historicalView.attributeValue("endPoints");
				String displayFilterUuidString = historicalView.attributeValue("displayFilter");

				// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid

				NFViewSettings historicalViewSettings = NFViewSettingsPersistence.parseDeviceViewSettingsStrings(
						mergeFlowsString,
						bidirectionalMergedFlowsString,
						colorMappingTypeString,
						endPointTypeString,
						displayFilterUuidString);

				// Only store the settings if it is valid
				if (historicalViewSettings != null) {

					// Restore the tables settings for this device
					Map<String, List<NFResources.NetflowTableColumnSettings>> tableMap = new HashMap<>();
					Element tablesElement = historicalView.element("tables");
					if (tablesElement != null) {
						for (Iterator tablesIterator = tablesElement.elementIterator("table"); tablesIterator.hasNext(); ) {
							Element table = (Element) tablesIterator.next();
							List<NFResources.NetflowTableColumnSettings> tableColumnList = new ArrayList<>();
							if (table != null) {
								String tableName = table.attributeValue("name");
								for (Iterator columnIterator = table.elementIterator("column"); columnIterator.hasNext(); ) {
									Element column = (Element) columnIterator.next();
									if (column != null) {
										String columnIndex = column.attributeValue("index");
										String columnName = column.attributeValue("columnName");
										String columnWidth = column.attributeValue("width");
										String columnSortRank = column.attributeValue("sortRank");
										String columnAscending = column.attributeValue("ascending");

										// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid
										NFResources.NetflowTableColumnSettings columnSettings = NFViewSettingsPersistence.parseColumnSettingsStrings(
												columnIndex,
												columnName,
												columnWidth,
												columnSortRank,
												columnAscending);

										if (columnSettings != null) {
											tableColumnList.add(columnSettings);
										}
									}
								}
								tableMap.put(tableName, tableColumnList);
							}
						}
					}

					// Make sure that there is at least an empty list for the historical view.
					if (!tableMap.containsKey(NFViewId.Type.HISTORICAL_PLAYBACK.toString())) {
						// Here the guaranteed table is keyed by the HISTORICAL_PLAYBACK type, the
						// list createDocumentFromSettings reads when writing this view.
						List<NFResources.NetflowTableColumnSettings> emptyColumnSettingsList = new ArrayList<>();
						tableMap.put(NFViewId.Type.HISTORICAL_PLAYBACK.toString(), emptyColumnSettingsList);
					}


					// Set the table columns settings in the device view settings
					for (Map.Entry<String, List<NFResources.NetflowTableColumnSettings>> entry : tableMap.entrySet()) {
						historicalViewSettings.setTableColumnSettingsList(entry.getKey(), entry.getValue());
					}



					// Stored under the key createDocumentFromSettings reads for the historical
					// view.
					deviceViewSettingsMap.put("Historical Device View", historicalViewSettings);

				}
			}
		}

		// The system settings in the pair may be null and the map may be empty; the caller
		// receives both as they are.
		result = MutablePair.makePair(systemViewSettings, deviceViewSettingsMap);
		return result;
	}

	/**
	 * Transform the content of a 1.0 XML file into the system view settings and the device view settings map.
	 * @param root the root element of the document
	 * @return the system view settings paired with the device view settings by view name
	 */
	private static Pair<NFViewSettings, Map<String, NFViewSettings>> restoreViewSettings1(
			Element root) {

		// Mirrors restoreViewSettings03 step for step. The only difference is that each section is
		// accepted when its fileFormatVersion is "1.0", the value createDocumentFromSettings
		// writes.
		NFViewSettings systemViewSettings = null;
		Map<String, NFViewSettings> deviceViewSettingsMap = new HashMap<>();

		Pair<NFViewSettings, Map<String, NFViewSettings>> result = null;

		// Restore SystemViewSettings
		Element systemView = root.element("systemview");
		if (systemView != null) {
			String systemViewVersion = systemView.attributeValue("fileFormatVersion");
			// A 1.0 root holding a section marked "0.3" leaves that section unread, because the
			// gates here only match "1.0".
			if (systemViewVersion.equals("1.0")) {
				// Current version (1.0)

				String mergeFlowsString = systemView.attributeValue("mergeFlows");
				String bidirectionalFlowsString = systemView.attributeValue("bidirectionalMergedFlows");
				String colorMappingString = systemView.attributeValue("colorMapping");
				String selectedDisplayFilterUuidString = systemView.attributeValue("displayFilter");
				String nFlowSetString = systemView.attributeValue("nFlowSet");
				String nFlowsString = systemView.attributeValue("nFlows");



				// Handle a missing display filter
				if (selectedDisplayFilterUuidString == null || "".equals(selectedDisplayFilterUuidString)) {
					// As in the 0.3 reader, an absent filter becomes the no-filter UUID, so the
					// system view is not rejected because of it.
					selectedDisplayFilterUuidString = NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID.toString();
				}


				systemViewSettings = NFViewSettingsPersistence.parseSystemViewSettingsStrings(
						mergeFlowsString,
						bidirectionalFlowsString,
						colorMappingString,
						selectedDisplayFilterUuidString,
						nFlowSetString,
						nFlowsString);
			}
		}


		// Restore LiveDeviceViewSettings
		Element deviceView = root.element("deviceview");
		if (deviceView != null) {
			String deviceViewVersion = deviceView.attributeValue("fileFormatVersion");
			// Live device view: same gate, table parsing and DEVICE default as in the 0.3 reader.
			if (deviceViewVersion.equals("1.0")) {
				// Current version (1.0)

				String mergeFlowsString = deviceView.attributeValue("mergeFlows");
				String bidirectionalMergedFlowsString = deviceView.attributeValue("bidirectionalMergedFlows");
				String colorMappingTypeString = deviceView.attributeValue("colorMapping");
				String endPointTypeString = deviceView.attributeValue("endPoints");
				String displayFilterUuidString = deviceView.attributeValue("displayFilter");

				// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid

				NFViewSettings deviceViewSettings = NFViewSettingsPersistence.parseDeviceViewSettingsStrings(
						mergeFlowsString,
						bidirectionalMergedFlowsString,
						colorMappingTypeString,
						endPointTypeString,
						displayFilterUuidString);

				// Only store the settings if it is valid
				if (deviceViewSettings != null) {

					// Restore the tables settings for this device
					Map<String, List<NFResources.NetflowTableColumnSettings>> tableMap = new HashMap<>();
					Element tablesElement = deviceView.element("tables");
					if (tablesElement != null) {
						for (Iterator tablesIterator = tablesElement.elementIterator("table"); tablesIterator.hasNext(); ) {
							Element table = (Element) tablesIterator.next();
							List<NFResources.NetflowTableColumnSettings> tableColumnList = new ArrayList<>();
							if (table != null) {
								String tableName = table.attributeValue("name");
								for (Iterator columnIterator = table.elementIterator("column"); columnIterator.hasNext(); ) {
									Element column = (Element) columnIterator.next();
									if (column != null) {
										String columnIndex = column.attributeValue("index");
										String columnName = column.attributeValue("columnName");
										String columnWidth = column.attributeValue("width");
										String columnSortRank = column.attributeValue("sortRank");
										String columnAscending = column.attributeValue("ascending");

										// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid
										NFResources.NetflowTableColumnSettings columnSettings = NFViewSettingsPersistence.parseColumnSettingsStrings(
												columnIndex,
												columnName,
												columnWidth,
												columnSortRank,
												columnAscending);

										if (columnSettings != null) {
											tableColumnList.add(columnSettings);
										}
									}
								}
								tableMap.put(tableName, tableColumnList);
							}
						}
					}

					// Make sure that there is at least an empty list for the device view.
					if (!tableMap.containsKey(NFViewId.Type.DEVICE.toString())) {
						List<NFResources.NetflowTableColumnSettings> emptyColumnSettingsList = new ArrayList<>();
						tableMap.put(NFViewId.Type.DEVICE.toString(), emptyColumnSettingsList);
					}


					// Set the table columns settings in the device view settings
					for (Map.Entry<String, List<NFResources.NetflowTableColumnSettings>> entry : tableMap.entrySet()) {
						deviceViewSettings.setTableColumnSettingsList(entry.getKey(), entry.getValue());
					}



					// Must match the key createDocumentFromSettings looks up for the live view.
					deviceViewSettingsMap.put("Live Device View", deviceViewSettings);

				}
			}
		}


		// Restore HistoricalDeviceViewSettings
		Element historicalView = root.element("historicalview");
		if (historicalView != null) {
			String historicalViewVersion = historicalView.attributeValue("fileFormatVersion");
			// Historical view: same handling as in the 0.3 reader, stored under "Historical Device
			// View".
			if (historicalViewVersion.equals("1.0")) {
				// Current version (1.0)

				String mergeFlowsString = historicalView.attributeValue("mergeFlows");
				String bidirectionalMergedFlowsString = historicalView.attributeValue("bidirectionalMergedFlows");
				String colorMappingTypeString = historicalView.attributeValue("colorMapping");
				String endPointTypeString = historicalView.attributeValue("endPoints");
				String displayFilterUuidString = historicalView.attributeValue("displayFilter");

				// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid

				NFViewSettings historicalViewSettings = NFViewSettingsPersistence.parseDeviceViewSettingsStrings(
						mergeFlowsString,
						bidirectionalMergedFlowsString,
						colorMappingTypeString,
						endPointTypeString,
						displayFilterUuidString);

				// Only store the settings if it is valid
				if (historicalViewSettings != null) {

					// Restore the tables settings for this device
					Map<String, List<NFResources.NetflowTableColumnSettings>> tableMap = new HashMap<>();
					Element tablesElement = historicalView.element("tables");
					if (tablesElement != null) {
						for (Iterator tablesIterator = tablesElement.elementIterator("table"); tablesIterator.hasNext(); ) {
							Element table = (Element) tablesIterator.next();
							List<NFResources.NetflowTableColumnSettings> tableColumnList = new ArrayList<>();
							if (table != null) {
								String tableName = table.attributeValue("name");
								for (Iterator columnIterator = table.elementIterator("column"); columnIterator.hasNext(); ) {
									Element column = (Element) columnIterator.next();
									if (column != null) {
										String columnIndex = column.attributeValue("index");
										String columnName = column.attributeValue("columnName");
										String columnWidth = column.attributeValue("width");
										String columnSortRank = column.attributeValue("sortRank");
										String columnAscending = column.attributeValue("ascending");

										// No need to handle null and invalid values, the following method will handle it by returning null if they are invalid
										NFResources.NetflowTableColumnSettings columnSettings = NFViewSettingsPersistence.parseColumnSettingsStrings(
												columnIndex,
												columnName,
												columnWidth,
												columnSortRank,
												columnAscending);

										if (columnSettings != null) {
											tableColumnList.add(columnSettings);
										}
									}
								}
								tableMap.put(tableName, tableColumnList);
							}
						}
					}

					// Make sure that there is at least an empty list for the historical view.
					if (!tableMap.containsKey(NFViewId.Type.HISTORICAL_PLAYBACK.toString())) {
						List<NFResources.NetflowTableColumnSettings> emptyColumnSettingsList = new ArrayList<>();
						tableMap.put(NFViewId.Type.HISTORICAL_PLAYBACK.toString(), emptyColumnSettingsList);
					}


					// Set the table columns settings in the device view settings
					for (Map.Entry<String, List<NFResources.NetflowTableColumnSettings>> entry : tableMap.entrySet()) {
						historicalViewSettings.setTableColumnSettingsList(entry.getKey(), entry.getValue());
					}



					deviceViewSettingsMap.put("Historical Device View", historicalViewSettings);

				}
			}
		}

		result = MutablePair.makePair(systemViewSettings, deviceViewSettingsMap);
		return result;
	}

	/**
	 * Reads the settings file from the folder and dispatches on the root's fileFormatVersion.
	 * Returns null when no document is read, when the root is not named netflow, or when the
	 * version is neither "0.3" nor "1.0". Otherwise it returns the pair from the matching reader.
	 */
	public static Pair<NFViewSettings, Map<String, NFViewSettings>> restoreViewSettings(File folder) {
		ValidationUtils.checkNull(folder);

		Pair<NFViewSettings, Map<String, NFViewSettings>> result = null;

		// Read the settings document from the file.
		Document settingsDocument = NetflowXml.readXmlFile(folder, "NetFlowViewSettings.xml");

		// A null document from NetflowXml.readXmlFile leaves the result null rather than raising
		// an exception.
		if (settingsDocument != null) {
			Element root = settingsDocument.getRootElement();
			if (root != null) {
				// Only a root named exactly netflow, the name createDocumentFromSettings writes,
				// is read. Any other root gives null.
				if ("netflow".equals(root.getName())) {
					String rootVersion = root.attributeValue("fileFormatVersion");
					// Dispatch on the root version. The readers still check each section's own
					// version, so both values must agree for a section to load.
					if (rootVersion.equals("0.3")) {
						// Older version (0.3)

						result = NFViewSettingsPersistence.restoreViewSettings03(root);
					} else if (rootVersion.equals("1.0")) {
						// Current version (1.0)

						result = NFViewSettingsPersistence.restoreViewSettings1(root);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds a 1.0 document from the system settings and two entries of the map. Keys other than
	 * "Live Device View" and "Historical Device View" are not written. A missing entry is written
	 * from NFDeviceViewSettings defaults, so the document always has all three sections.
	 */
	public static Document createDocumentFromSettings(
			NFViewSettings systemViewSettings,
			Map<String, NFViewSettings> deviceViewSettingsMap) {

		ValidationUtils.checkNull(systemViewSettings);
		ValidationUtils.checkNull(deviceViewSettingsMap);

		Document settingsDocument = DocumentHelper.createDocument();

		// Build the XML structure
		Element root = settingsDocument.addElement("netflow");
		// Writing 1.0 on the root and on every section keeps the file readable by
		// restoreViewSettings1, whose gates check all four values.
		root.addAttribute("fileFormatVersion", "1.0"); // latest version of the file format

		// System View
		Element systemView = root.addElement("systemview");
		systemView.addAttribute("fileFormatVersion", "1.0"); // latest version of the file format
		systemView.addAttribute("mergeFlows", Boolean.toString(systemViewSettings.shouldUseMergedFlows()));
		systemView.addAttribute("bidirectionalMergedFlows", Boolean.toString(systemViewSettings.shouldUseBidirectionalMerging()));
		// These getters are dereferenced without null checks, so the system settings must supply a
		// color mapping, a display filter UUID and an n-flow set value.
		systemView.addAttribute("colorMapping", systemViewSettings.getColorMappingType().toString());
		systemView.addAttribute("displayFilter", systemViewSettings.getSelectedDisplayFilterUuid().toString());
		systemView.addAttribute("nFlowSet", systemViewSettings.getNFlowSetValue().getNFlowSetType().toString());
		// The set type and the count are written as two attributes, which
		// parseSystemViewSettingsStrings reassembles into one NFlowSetValue.
		systemView.addAttribute("nFlows", Integer.toString(systemViewSettings.getNFlowSetValue().getNFlows()));

		// Live Device view

		NFViewSettings deviceViewSettings = deviceViewSettingsMap.get("Live Device View");
		if(deviceViewSettings == null) {
			// A missing live entry is written from a default instance, so a later load always
			// finds a deviceview section.
			deviceViewSettings = NFDeviceViewSettings.newInstance();
		}

		Element liveDeviceView = root.addElement("deviceview");
		liveDeviceView.addAttribute("fileFormatVersion", "1.0"); // latest version of the file format
		liveDeviceView.addAttribute("mergeFlows", Boolean.toString(deviceViewSettings.shouldUseMergedFlows()));
		liveDeviceView.addAttribute("bidirectionalMergedFlows", Boolean.toString(deviceViewSettings.shouldUseBidirectionalMerging()));
		liveDeviceView.addAttribute("colorMapping", deviceViewSettings.getColorMappingType().toString());
		liveDeviceView.addAttribute("endPoints", deviceViewSettings.getEndPointType().toString());
		// These attribute names are the ones both restore readers read back for a device view.
		liveDeviceView.addAttribute("displayFilter", deviceViewSettings.getSelectedDisplayFilterUuid().toString());



		// Only the list stored under the DEVICE type is written; other table lists held by the
		// live settings are not saved.
		List<NFResources.NetflowTableColumnSettings> tableColumnList = deviceViewSettings.getTableColumnSettingsList(NFViewId.Type.DEVICE.toString());
		if(tableColumnList != null) {
			// For the live view, the tables element is created only when there is a list to put in
			// it.
			Element tables = liveDeviceView.addElement("tables");

			Element table = tables.addElement("table");
			table.addAttribute("name", NFViewId.Type.DEVICE.toString());

			for(NFResources.NetflowTableColumnSettings columnSettings : tableColumnList) {
				Element column = table.addElement("column");
				column.addAttribute("index", Integer.toString(columnSettings.getColumnIndex()));
				column.addAttribute("columnName", columnSettings.getColumnName());
				column.addAttribute("width", Integer.toString(columnSettings.getColumnWidth()));
				// Sort attributes are written only as a pair. A column without them is read back
				// by parseColumnSettingsStrings as non-sorted, because the missing rank fails to
				// parse.
				if(columnSettings.getSortRank() != null && columnSettings.getAscending() != null) {
					column.addAttribute("sortRank", columnSettings.getSortRank().toString());
					column.addAttribute("ascending", columnSettings.getAscending().toString());
				}
			}
		}

		// Historical Device view

		NFViewSettings historicalViewSettings = deviceViewSettingsMap.get("Historical Device View");
		if(historicalViewSettings == null) {
			// Same default as for the live view.
			historicalViewSettings = NFDeviceViewSettings.newInstance();
		}

		Element historicalView = root.addElement("historicalview");
		historicalView.addAttribute("fileFormatVersion", "1.0"); // latest version of the file format
		historicalView.addAttribute("mergeFlows", Boolean.toString(historicalViewSettings.shouldUseMergedFlows()));
		historicalView.addAttribute("bidirectionalMergedFlows", Boolean.toString(historicalViewSettings.shouldUseBidirectionalMerging()));
		historicalView.addAttribute("colorMapping", historicalViewSettings.getColorMappingType().toString());
		historicalView.addAttribute("endPoints", historicalViewSettings.getEndPointType().toString());
		historicalView.addAttribute("displayFilter", historicalViewSettings.getSelectedDisplayFilterUuid().toString());



		// Unlike the live view, the historical tables element is added even when there is no list,
		// leaving it empty. The loader then adds only the default HISTORICAL_PLAYBACK list.
		Element tablesElement = historicalView.addElement("tables");
		// tableColumnList is reused from the live view; here only the HISTORICAL_PLAYBACK list is
		// written.
		tableColumnList = historicalViewSettings.getTableColumnSettingsList(NFViewId.Type.HISTORICAL_PLAYBACK.toString());
		if(tableColumnList != null) {
			Element table = tablesElement.addElement("table");
			table.addAttribute("name", NFViewId.Type.HISTORICAL_PLAYBACK.toString());

			for(NFResources.NetflowTableColumnSettings columnSettings : tableColumnList) {
				Element column = table.addElement("column");
				column.addAttribute("index", Integer.toString(columnSettings.getColumnIndex()));
				column.addAttribute("columnName", columnSettings.getColumnName());
				column.addAttribute("width", Integer.toString(columnSettings.getColumnWidth()));
				// Same pairing rule for sort attributes as in the live table.
				if(columnSettings.getSortRank() != null && columnSettings.getAscending() != null) {
					column.addAttribute("sortRank", columnSettings.getSortRank().toString());
					column.addAttribute("ascending", columnSettings.getAscending().toString());
				}
			}
		}

		return settingsDocument;
	}

	/**
	 * Converts the settings to a document and writes it. saveXmlDocument uses the file name
	 * restoreViewSettings reads, so a save followed by a restore works on the same file.
	 */
	public static void saveViewSettings(
			File folder,
			NFViewSettings systemViewSettings,
			Map<String, NFViewSettings> deviceViewSettingsMap) {

		ValidationUtils.checkNull(folder);
		ValidationUtils.checkNull(systemViewSettings);
		ValidationUtils.checkNull(deviceViewSettingsMap);

		Document settingsDocument = createDocumentFromSettings(systemViewSettings, deviceViewSettingsMap);

		saveXmlDocument(folder, settingsDocument);
	}

	/**
	 * Writes any document under the fixed settings file name in the folder. Reporting of write
	 * errors is left to NetflowXml.saveXmlFile.
	 */
	public static void saveXmlDocument(File folder, Document document) {
		NetflowXml.saveXmlFile(folder, "NetFlowViewSettings.xml", document);
	}
}
