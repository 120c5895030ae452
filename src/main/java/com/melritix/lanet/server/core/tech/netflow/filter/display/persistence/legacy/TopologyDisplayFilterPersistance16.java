/*
 * Restores legacy display filters from the Device graph inside RouterTopology.xml in a folder.
 * findGraphElement locates that graph element, and restoreDisplayFilters checks its version child
 * against 4 before rebuilding FilterSettings from each filterNetflow child and skipping obsolete
 * uneditable standard names. The version check must pass before any filter is read.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.commons.core.netflow.persistence.XMLHelper;
import com.melritix.lanet.netflow.filters.display.StandardNetflowFilterNames;

import java.io.File;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class TopologyDisplayFilterPersistance16 {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Only a version element whose text parses to exactly 4 lets filters be restored; any other
     * number makes restoreDisplayFilters return null.
     */
    private static final int currentXMLVersion = 4;

    /**
     * Scans the root's graph children and returns the first one whose name attribute equals name
     * exactly, case-sensitive; null when the root is missing or none match.
     */
    private static Element findGraphElement(Document doc, String name) {
        Element root = doc.getRootElement();
        if (root != null) {
            for (Object obj : root.elements(GraphXML.GRAPH)) {
                Element e = (Element) obj;
                for (Object att : e.attributes()) {
                    Attribute attribute = (Attribute) att;
                    if (attribute.getName().equals(GraphXML.NAME) && attribute.getValue().equals(name)) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the file cannot be read, when there is no Device graph, when it has no
     * version element, or when the version is not 4; unlike DeviceDisplayViewPersistence16 it has
     * no empty-map fallback.
     */
    public static NetflowDisplayFiltersMap restoreDisplayFilters(File folder) {
        ValidationUtils.checkNull(folder);
        NetflowDisplayFiltersMap netflowDisplayFiltersMap = null;

        Document deviceSettingsDocument = NetflowXml.readXmlFile(folder, "RouterTopology.xml");
        if (deviceSettingsDocument != null) {
            Element root = findGraphElement(deviceSettingsDocument, "Device");
            if (root != null) {

                // Text that is not an integer leaves version at 0, which then fails the check
                // below, so bad text and a wrong number both end in null.
                int version = 0;
                Element versionNo = root.element(GraphXML.VERSION);
                // Without a version element nothing is restored, and the method returns null with
                // no log message.
                if (versionNo != null) {
                    try {
                        version = Integer.parseInt(versionNo.getText());
                    } catch (NumberFormatException e) {
                        LOGGER.error("Error converting XML version number \"" + versionNo.getText() + "\" to a number.", e);
                    }
                    if (version != TopologyDisplayFilterPersistance16.currentXMLVersion) {
                        LOGGER.error("XML configuration file version mismatch. Was expecting version " + TopologyDisplayFilterPersistance16.currentXMLVersion + ", but got version " + version);
                        return null;
                    }

                    // Created only after the version check passes, so callers get either null or a
                    // map holding every filter that is not obsolete.
                    netflowDisplayFiltersMap = NetflowDisplayFiltersMap.newInstance();

                    FilterSettings filterSettings = null;

                    // Same per-element steps as DeviceDisplayViewPersistence16: restore the
                    // settings, skip obsolete uneditable names, and store the rest by filter name,
                    // so a later duplicate replaces an earlier one.
                    for (Iterator i = root.elementIterator(RouterXML.FILTER_NETFLOW); i.hasNext(); ) {
                        Element fsElement = (Element) i.next();
                        filterSettings = new FilterSettings();
                        filterSettings.restoreSettings(fsElement);

                        if (StandardNetflowFilterNames.isObsoleteUneditableFilterName(filterSettings.getFilterName())) {
                            continue;
                        }
                        netflowDisplayFiltersMap.put(filterSettings.getFilterName(), filterSettings);
                    }

                    String netflowFilter = "Top 10 Flows Per Device"; // Safe default.
                    for (Object att : root.attributes()) {
                        Attribute attribute = (Attribute) att;
                        if (attribute.getName().equals(RouterXML.NETFLOW_FILTER)) {
                            netflowFilter = XMLHelper.getValueString(attribute);
                            if (StandardNetflowFilterNames.isObsoleteUneditableFilterName(netflowFilter)) {
                                netflowFilter = "Top 10 Flows Per Device"; // Safe default.
                            }
                            if ("(unnamed filter)".equals(netflowFilter)) {
                                netflowFilter = "[ad hoc filter]";
                            }
                        }
                    }
                }
            } else {
                // Logged only when the file reads but has no Device graph; a null document returns
                // null silently.
                LOGGER.error("root not found in XML configuration file");
            }
        }
        return netflowDisplayFiltersMap;
    }
}
