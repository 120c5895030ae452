/*
 * Maps REST parameter names for topology flow queries to flow info elements and back, and marks
 * which names are not info elements. The static block fills a forward map, derives the reverse map
 * (keyed by element id) from it, and builds a separate set of non-element names. All three
 * collections are unmodifiable once the class is initialized. Adding a pair to the forward map
 * therefore updates both lookups.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a holder class for the string identifiers used in locations relating to the topology
 * application flow REST API requests and the information extracted from those requests.
 */
public class TopologyFlowStrings {

    /**
     * START_TIME and END_TIME are in the non-info-element set, so they never resolve to an
     * InfoElement.
     */
    public static final String START_TIME = "start";
    public static final String END_TIME = "end";
    
    public static final String SOURCE_IP_ADDRESS = "srcIp";
    public static final String DESTINATION_IP_ADDRESS = "dstIp";
    public static final String APP_NAME = "applicationName";
    public static final String SOURCE_PORT = "srcPort";
    public static final String DESTINATION_PORT = "dstPort";
    public static final String PROTOCOL = "protocol";
    public static final String SOURCE_SITE = "srcSite";
    public static final String DESTINATION_SITE = "dstSite";
    /**
     * Listed as a non-info-element parameter, like the site names above it.
     */
    public static final String PERFORM_FULL_QUERY = "performFullQuery";

    // flow technology type
    public static final String FLOW_TECHNOLOGY_TYPE = "flowType";

    // AVC related
    public static final String CLIENT_IP = "clientIp";
    public static final String SERVER_IP = "serverIp";
    public static final String SERVER_PORT = "serverPort";
    /**
     * FLOW_TECHNOLOGY_TYPE and USE_ALERTING_THRESHOLDS are in neither collection. They return null
     * from getInfoElementFromApiString and false from isNonInfoElementApiString.
     */
    public static final String USE_ALERTING_THRESHOLDS = "useAlertingThresholds";

    /**
     * Keyed by API string; it holds nine entries, six for basic flow fields and three for AVC
     * fields.
     */
    private static final Map<String, InfoElement<?>> API_STRINGS_TO_INFO_ELEMENTS;
    /**
     * The reverse of the forward map, keyed by element id. If two names ever mapped to elements
     * with the same id, HashMap iteration order would decide which name is kept.
     */
    private static final Map<InfoElementId, String> INFO_ELEMENT_API_STRINGS;
    private static final Set<String> NON_INFO_ELEMENT_STRINGS;

    static {
        final Map<String, InfoElement<?>> stringsToInfoElements = new HashMap<>();
        stringsToInfoElements.put(SOURCE_IP_ADDRESS, SnmpInfoElements.IPV4_SRC_ADDR);
        stringsToInfoElements.put(DESTINATION_IP_ADDRESS, SnmpInfoElements.IPV4_DST_ADDR);
        stringsToInfoElements.put(APP_NAME, SnmpInfoElements.APPLICATION_NAME);
        stringsToInfoElements.put(SOURCE_PORT, SnmpInfoElements.L4_SRC_PORT);
        stringsToInfoElements.put(DESTINATION_PORT, SnmpInfoElements.L4_DST_PORT);
        stringsToInfoElements.put(PROTOCOL, SnmpInfoElements.PROTOCOL);

        stringsToInfoElements.put(CLIENT_IP, SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS);
        stringsToInfoElements.put(SERVER_IP, SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS);
        stringsToInfoElements.put(SERVER_PORT, SnmpInfoElements.SERVER_TRANSPORT_PORT);

        API_STRINGS_TO_INFO_ELEMENTS = Collections.unmodifiableMap(stringsToInfoElements);

        final Map<InfoElementId, String> infoElementStrings = new HashMap<>();
        // Built from the mutable source map after the forward map is wrapped; both share the same
        // entries.
        stringsToInfoElements.forEach((apiString, infoElement) -> infoElementStrings.put(infoElement.getId(), apiString));
        INFO_ELEMENT_API_STRINGS = Collections.unmodifiableMap(infoElementStrings);

        final Set<String> nonInfoElementApiStrings = new HashSet<>();
        nonInfoElementApiStrings.add(START_TIME);
        nonInfoElementApiStrings.add(END_TIME);
        nonInfoElementApiStrings.add(SOURCE_SITE);
        nonInfoElementApiStrings.add(DESTINATION_SITE);
        nonInfoElementApiStrings.add(PERFORM_FULL_QUERY);
        NON_INFO_ELEMENT_STRINGS = Collections.unmodifiableSet(nonInfoElementApiStrings);
    }

    private TopologyFlowStrings() {
        // Private constructor to hide the implicit public non-static one
    }

    /**
     * Returns the {@link InfoElement} associated with the passed in API string, if
     * it exists.
     */
    public static final InfoElement<?> getInfoElementFromApiString(final String apiString) {
        // Returns null for any name not in the map, including null.
        return API_STRINGS_TO_INFO_ELEMENTS.get(apiString);
    }

    /**
     * Returns the API string associated with the passed in {@link InfoElementId}, if
     * it exists.
     */
    public static final String getInfoElementApiString(final InfoElementId infoElementId) {
        // Returns null for an id that has no API string.
        return INFO_ELEMENT_API_STRINGS.get(infoElementId);
    }

    /**
     * Returns true only for the five names added in the static block.
     */
    public static final boolean isNonInfoElementApiString(final String apiString) {
        return NON_INFO_ELEMENT_STRINGS.contains(apiString);
    }
}
