/*
 * Reads and writes the system view settings file NetFlowSystemViewSettings.xml in a given folder.
 * restoreSytemViewSettings accepts a netflow root at format 0.1, where the display filter is
 * stored by name and resolved through the display filter manager, or 0.2, where it is stored as a
 * UUID string; both pass the four attribute strings to parseSystemViewSettingsStrings. Settings
 * restored from 0.1 are written straight back through saveSystemViewSettings, which builds a 0.2
 * document with createDocumentFromSettingsMap, so the next read takes the 0.2 branch. Another
 * version or root name, a missing systemview element, or a value the parser rejects yields null.
 */
package com.melritix.lanet.client.ui.netflow.persistence.legacy;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.system.NFSystemViewSettings;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.persistence.NetflowXml;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;

import java.io.File;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NetflowSystemViewSettingsPersistence1802 {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All four strings must be non-null and non-empty, or null is returned before any parsing.
     * Example: "true", a UUID string, a set-type string and "25" give merged flows on, that filter
     * UUID, and an NFlowSetValue of that type with 25 flows.
     */
    public static NFViewSettings parseSystemViewSettingsStrings(String mergeFlowsString,
            String selectedDisplayFilterUuidString, String nFlowSetString, String nFlowsString) {
        if (mergeFlowsString == null || "".equals(mergeFlowsString)) {
            return null;
        }
        if (selectedDisplayFilterUuidString == null || "".equals(selectedDisplayFilterUuidString)) {
            return null;
        }
        if (nFlowSetString == null || "".equals(nFlowSetString)) {
            return null;
        }
        if (nFlowsString == null || "".equals(nFlowsString)) {
            return null;
        }
        // Any exception while parsing, such as a malformed UUID or a flow count like "ten", is
        // swallowed and turns into a null result.
        try {
            // Boolean.valueOf yields true only for "true" in any letter case; other text such as
            // "yes" becomes false rather than failing.
            boolean mergeFlows = Boolean.valueOf(mergeFlowsString);
            UUID selectedDisplayFilterUuid = null;
            selectedDisplayFilterUuid = UUID.fromString(selectedDisplayFilterUuidString);
            String searchString = "";
            NFResources.NFlowSetType nFlowSetType = NFResources.NFlowSetType.getEnumFromString(nFlowSetString);
            int nFlows = Integer.parseInt(nFlowsString);
            NFlowSetValue nFlowSetValue = new NFlowSetValue(nFlowSetType, nFlows);

            // Only four values come from the strings; the second flag is always false, colour
            // mapping is always BYTE_COUNT and the search string is always empty, so these are
            // never taken from the file.
            return NFSystemViewSettings.newInstance(mergeFlows, false, ColorMappingType.BYTE_COUNT,
                    selectedDisplayFilterUuid, searchString, nFlowSetValue);
        } catch (Exception e) {
            return null;
        }
    }

    public static NFViewSettings restoreSytemViewSettings(File folder,
            NFDisplayFilterClientManager displayFilterManager) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(displayFilterManager);

        // Result is assigned only when a matching branch parses successfully; every other path
        // falls through and returns null.
        NFViewSettings result = null;

        Document deviceViewSettingsDocument = NetflowXml.readXmlFile(folder, "NetFlowSystemViewSettings.xml");

        if (deviceViewSettingsDocument != null) {
            Element root = deviceViewSettingsDocument.getRootElement();
            if (root != null && "netflow".equals(root.getName())) {
                String rootVersion = root.attributeValue("fileFormatVersion");
                if (rootVersion.equals("0.1")) {
                    Element systemView = root.element("systemview");
                    if (systemView != null) {
                        String systemViewVersion = systemView.attributeValue("fileFormatVersion");
                        if (systemViewVersion.equals("0.1")) {
                            // Create system view settings from xml
                            String mergeFlowsString = systemView.attributeValue("mergeFlows");
                            String selectedDisplayFilterName = systemView.attributeValue("displayFilter");
                            String nFlowSetString = systemView.attributeValue("nFlowSet");
                            String nFlowsString = systemView.attributeValue("nFlows");
                            // The 0.1 format stores the filter by name; an unknown name falls back
                            // to the no-filtering UUID instead of failing the parse.
                            UUID selectedDisplayFilterUuid = displayFilterManager
                                    .getFilterUuid(selectedDisplayFilterName);
                            String selectedDisplayFilterUuidString = null;
                            if (selectedDisplayFilterUuid != null) {
                                selectedDisplayFilterUuidString = selectedDisplayFilterUuid.toString();
                            }
                            else {
                                selectedDisplayFilterUuidString = NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID
                                        .toString();
                            }

                            result = parseSystemViewSettingsStrings(mergeFlowsString, selectedDisplayFilterUuidString,
                                    nFlowSetString, nFlowsString);

                            if (result != null) {
                                // Writing back at once rewrites the file in the 0.2 layout with
                                // the resolved UUID, so the name lookup is needed only on the
                                // first restore.
                                saveSystemViewSettings(folder, result);
                            }
                        }
                    }
                } else if (rootVersion.equals("0.2")) {
                    Element systemView = root.element("systemview");
                    if (systemView != null) {
                        String systemViewVersion = systemView.attributeValue("fileFormatVersion");
                        if (systemViewVersion.equals("0.2")) {
                            // Create system view settings from xml
                            String mergeFlowsString = systemView.attributeValue("mergeFlows");
                            // In 0.2 the displayFilter attribute already holds a UUID string; it
                            // goes to the parser unchanged and nothing is written back.
                            String selectedDisplayFilterUuid = systemView.attributeValue("displayFilter");
                            String nFlowSetString = systemView.attributeValue("nFlowSet");
                            String nFlowsString = systemView.attributeValue("nFlows");

                            result = parseSystemViewSettingsStrings(mergeFlowsString, selectedDisplayFilterUuid,
                                    nFlowSetString, nFlowsString);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Produces the layout read by the 0.2 branch of restoreSytemViewSettings: root and systemview
     * both carry fileFormatVersion 0.2, and systemview holds, as strings, the four attributes
     * parseSystemViewSettingsStrings needs.
     */
    public static Document createDocumentFromSettingsMap(NFViewSettings netflowSystemViewSettings) {
        if (netflowSystemViewSettings == null) {
            throw new IllegalArgumentException("netflowSystemViewSettings is null");
        }
        Document systemViewSettingsDocument = DocumentHelper.createDocument();
        Element root = systemViewSettingsDocument.addElement("netflow");
        root.addAttribute("fileFormatVersion", "0.2");

        Element systemView = root.addElement("systemview");
        systemView.addAttribute("fileFormatVersion", "0.2");
        systemView
                .addAttribute("mergeFlows", Boolean.toString(netflowSystemViewSettings.shouldUseMergedFlows()));
        systemView.addAttribute("displayFilter",
                netflowSystemViewSettings.getSelectedDisplayFilterUuid().toString());
        systemView.addAttribute("nFlowSet",
                netflowSystemViewSettings.getNFlowSetValue().getNFlowSetType().toString());
        systemView.addAttribute("nFlows",
                Integer.toString(netflowSystemViewSettings.getNFlowSetValue().getNFlows()));

        return systemViewSettingsDocument;
    }

    public static void saveSystemViewSettings(File folder, NFViewSettings netflowSystemViewSettings) {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(netflowSystemViewSettings);

        Document systemViewSettingsDocument = createDocumentFromSettingsMap(netflowSystemViewSettings);
        saveXmlDocument(folder, systemViewSettingsDocument);
    }

    /**
     * Uses the same file name that restoreSytemViewSettings reads, so a saved document is what the
     * next restore picks up.
     */
    public static void saveXmlDocument(File folder, Document document) {
        NetflowXml.saveXmlFile(folder, "NetFlowSystemViewSettings.xml", document);
    }
}
