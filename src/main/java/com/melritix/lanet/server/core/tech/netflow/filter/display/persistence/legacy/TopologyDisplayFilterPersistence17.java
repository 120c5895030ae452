/*
 * Restores topology NetFlow display filters from the legacy "NetFlowTopologyDisplayFilters.xml"
 * file in a given folder. Both public methods read the file on their own, share no state, and
 * accept it only when the root element is named "topology" and its fileversion attribute equals
 * FILE_FORMAT_VERSION; otherwise they return null. getSelectedDisplayFilterName returns the root's
 * displayfilter attribute as stored. restoreDisplayFilters walks each child of the displayfilters
 * element and turns its attributes into a FilterSettings keyed by the filter's name.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.persistence.legacy.Protocol;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.commons.core.netflow.persistence.XMLHelper;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;

import java.io.File;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This is the older persistence library. This is for restoring older filter types.
 *
 */
public class TopologyDisplayFilterPersistence17 {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only files whose fileversion attribute is exactly this text are read; any other value, or no
     * attribute at all, makes both methods return null.
     */
    private static final String FILE_FORMAT_VERSION = "1";

    private static final String ATTRIBUTE_FILE_VERSION = "fileversion";

    private static final String ATTRIBUTE_DISPLAY_FILTER = "displayfilter";

    private static final String ELEMENT_DISPLAY_FILTERS = "displayfilters";

    /**
     * Returns null in three cases: the XML document could not be read, the root is not "topology",
     * or the version does not match. Otherwise it returns the displayfilter attribute, which dom4j
     * gives as null when the attribute is absent.
     */
    public static String getSelectedDisplayFilterName(File folder) {
        ValidationUtils.checkNull(folder);
        String displayFilter = null;

        Document filterSettingsDocument = NetflowXml.readXmlFile(folder, "NetFlowTopologyDisplayFilters.xml");
        if (filterSettingsDocument != null) {
            Element root = filterSettingsDocument.getRootElement();
            if (root != null && "topology".equals(root.getName()) &&
                    FILE_FORMAT_VERSION.equals(root.attributeValue(ATTRIBUTE_FILE_VERSION))) {
                displayFilter = root.attributeValue(ATTRIBUTE_DISPLAY_FILTER);
            }
        }

        return displayFilter;
    }

    /**
     * A null result means there was no usable file. A valid file with no displayfilters element,
     * or whose filters all have obsolete names, yields an empty map instead.
     */
    public static NetflowDisplayFiltersMap restoreDisplayFilters(File folder) {
        ValidationUtils.checkNull(folder);
        NetflowDisplayFiltersMap netflowDisplayFiltersMap = null;

        Document filterSettingsDocument = NetflowXml.readXmlFile(folder, "NetFlowTopologyDisplayFilters.xml");
        if (filterSettingsDocument != null) {
            Element root = filterSettingsDocument.getRootElement();
            if (root != null && "topology".equals(root.getName()) &&
                    FILE_FORMAT_VERSION.equals(root.attributeValue(ATTRIBUTE_FILE_VERSION))) {
                netflowDisplayFiltersMap = NetflowDisplayFiltersMap.newInstance();
                String selectedFilter = root.attributeValue(ATTRIBUTE_DISPLAY_FILTER);
                if (StandardNetflowFilterNames.isObsoleteUneditableFilterName(selectedFilter)) {
                    selectedFilter = "Top 10 Flows Per Device";
                }
                if ("(unnamed filter)".equals(selectedFilter)) {
                    selectedFilter = "[ad hoc filter]";
                }

                // elementIterator returns every child element whatever its tag name, so each child
                // is read as a filter.
                Element displayFilters = root.element(ELEMENT_DISPLAY_FILTERS);
                if (displayFilters != null) {
                    Iterator iterator = displayFilters.elementIterator();

                    while (iterator.hasNext()) {
                        Element filter = (Element) iterator.next();

                        FilterSettings filterSettings = new FilterSettings();
                        String name = filter.attributeValue("name");

                        // Filters with obsolete uneditable names are dropped completely and never
                        // reach the map.
                        if (!StandardNetflowFilterNames.isObsoleteUneditableFilterName(name)) {
                            filterSettings.setFilterName(name);
                            filterSettings.setEditable(XMLHelper.getValueBool(filter.attribute("editable")));

                            // Filter By the type
                            String filterByList = XMLHelper.getValueString(filter.attribute("type"));
                            // Look for multiple options
                            for (int pos = filterByList.indexOf(","); pos >= 0; pos = filterByList.indexOf(",")) {
                                // The type attribute is a comma-separated list, and each pass
                                // takes the text before the first comma and keeps the rest. For
                                // "A,B,C" the loop adds "A" and then "B", and leaves "C" for the
                                // check below. In "A,,B" the empty middle segment is passed to
                                // getEnumForName as "".
                                String filterBy = filterByList.substring(0, pos);
                                filterSettings.addFilterBy(FilterBy.getEnumForName(filterBy));
                                filterByList = filterByList.substring(pos + 1);
                            }
                            // Adds the last segment after the final comma. The check skips a
                            // trailing comma ("A," leaves "") and an empty attribute value.
                            if (!filterByList.isEmpty()) {
                                filterSettings.addFilterBy(FilterBy.getEnumForName(filterByList));
                            }

                            // DSCP
                            filterSettings.setDscp(XMLHelper.getValueString(filter.attribute("dscpFilter")));
                            // Application Protocol List
                            filterSettings.setApplicationProtocolString(XMLHelper.getValueString(filter.attribute("portFilter")));
                            // Application Port List
                            filterSettings.setPortListString(XMLHelper.getValueString(filter.attribute("portList")));
                            // IPAddress Filter
                            filterSettings.setIpadString(XMLHelper.getValueString(filter.attribute("ipadFilter")));
                            // IPv4 Protocol Filter
                            filterSettings.setIpv4Protocol(Protocol.getProtocolByName(XMLHelper.getValueString(filter.attribute("ipv4Filter"))));
                            // IPv4 Port Filter
                            filterSettings.setIpv4Port(XMLHelper.getValueBool(filter.attribute("ipv4Port")));
                            // IPv4 Protocol Port List
                            filterSettings.setIpv4portString(XMLHelper.getValueString(filter.attribute("ipv4PortFilter")));
                            // IPv4 Port List
                            filterSettings.setIpv4portListString(XMLHelper.getValueString(filter.attribute("ipv4PortList")));

                            // Interface Filter
                            filterSettings.getInterfaceFilter().setDeviceName(XMLHelper.getValueString(filter.attribute("deviceName")));
                            filterSettings.getInterfaceFilter().setDeviceSerial(XMLHelper.getValueString(filter.attribute("deviceSerial")));
                            filterSettings.getInterfaceFilter().setInterfaceName(XMLHelper.getValueString(filter.attribute("interfaceName")));

                            // Interface Filter Direction
                            String sDirection = XMLHelper.getValueString(filter.attribute("direction"));
                            // Only the exact, case-sensitive text "SOURCE" selects SOURCE.
                            // Anything else, including an empty value, becomes DESTINATION.
                            filterSettings.getInterfaceFilter().setDirection(
                                    sDirection.equals(FilterSettings.Direction.SOURCE.name()) ? FilterSettings.Direction.SOURCE : FilterSettings.Direction.DESTINATION
                            );

                            // Flow Volume Range Filter
                            int bpsMin = XMLHelper.getValueInt(filter.attribute("bpsMin"));
                            // The bpsMin and bpsMax values go into the kbps setters as read, with
                            // no scaling or clamping, unlike the byte bounds below.
                            filterSettings.setKbpsMin(bpsMin);
                            int bpsMax = XMLHelper.getValueInt(filter.attribute("bpsMax"));
                            filterSettings.setKbpsMax(bpsMax);

                            // Bytes Filter
                            int byteMin = XMLHelper.getValueInt(filter.attribute("byteMin"));
                            // A negative minimum is raised to 0, so -5 is stored as 0.
                            if (byteMin < 0) byteMin = 0;
                            filterSettings.setKbMin(byteMin);
                            int byteMax = XMLHelper.getValueInt(filter.attribute("byteMax"));
                            // A maximum below 1 is raised to 1, so 0 or -3 is stored as 1. The
                            // minimum is not compared with this value.
                            if (byteMax < 1) byteMax = 1;
                            filterSettings.setKbMax(byteMax);

                            // The key is the raw name attribute, the same value stored as the
                            // filter name.
                            netflowDisplayFiltersMap.put(name, filterSettings);
                        }
                    }
                }
            }
        }

        return netflowDisplayFiltersMap;
    }
}
