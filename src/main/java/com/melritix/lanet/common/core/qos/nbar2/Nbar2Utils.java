/*
 * Builds a map from NBAR2 attribute names to the applications that match them, parsed from two
 * bundled text resources, and separately loads protocol descriptions from a third resource.
 * initNbar2Map fills two lists through readFiles, then processNbar2Protocols turns attribute lines
 * into map keys and assigns each match statement to the first key it contains. The finished map is
 * returned read-only through retrieveNbar2Protocols, while descriptions are re-read on each call.
 */
package com.melritix.lanet.common.core.qos.nbar2;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Nbar2Utils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies the map built by initNbar2Map, wrapped by FunctionUtils.lazyCache.
     */
    private static final Supplier<Map<String, Set<String>>> NBAR_2_MAP_SUPPLIER = FunctionUtils.lazyCache(Nbar2Utils::initNbar2Map);

    private Nbar2Utils() {
    }

    public static Map<String, Set<String>> retrieveNbar2Protocols() {
        return NBAR_2_MAP_SUPPLIER.get();
    }

    /**
     * Replaces the contents of both caller lists; each resource is read before its list is
     * cleared, so a failing read leaves that list unchanged.
     */
    public static void readFiles(List<String> attributes, List<String> applications) {
        ValidationUtils.checkNull(attributes);
        ValidationUtils.checkNull(applications);
        // Reads the list of NBAR2 attributes from a file
        List<String> attributes1 = FileUtils.readTextFileResourceToList(Nbar2Utils.class, "show-ip-nbar-attribute-commands.lst");
        attributes.clear();
        attributes.addAll(attributes1);
        // Reads the list of attributes and their mappings from a file
        List<String> applications1 = FileUtils.readTextFileResourceToList(Nbar2Utils.class, "application-groups-commands.lst");
        applications.clear();
        applications.addAll(applications1);
    }

    public static void processNbar2Protocols(List<String> attributes, List<String> matchProtocolStatements, Set<String> mappings, Map<String, Set<String>> nbarGroups) {
        ValidationUtils.checkNull(attributes);
        ValidationUtils.checkNull(matchProtocolStatements);
        ValidationUtils.checkNull(mappings);
        ValidationUtils.checkNull(nbarGroups);
        for (String attr : attributes) {
            String[] words = attr.split("\\s+");
            // Single-word attribute lines are skipped; only multi-word lines become group keys,
            // each starting with an empty insertion-ordered set.
            if (words.length == 1) continue;

            nbarGroups.put(attr, new LinkedHashSet<>());
        }

        for (String app : matchProtocolStatements) {
            // Keys are tried in the map's iteration order, which is sorted when called from
            // initNbar2Map, and only the first key contained in the statement is used.
            for (String attr : nbarGroups.keySet()) {
                if (app.contains(attr)) {
                    String temp = app.substring(app.indexOf(attr));
                    if (!temp.equals(attr)) {
                        // Example: key "category browsing" and statement "match protocol attribute
                        // category browsing http" give temp "category browsing http", whose split
                        // yields "http" as the application.
                        String[] split = temp.split(attr);
                        nbarGroups.get(attr).add(split[1].trim());
                    }
                    // The search stops at the first matching key even when temp equals the key and
                    // nothing is added.
                    break;
                }
            }
        }

        // Holds one summary line per key, built by getApplications.
        mappings.clear();
        for (Map.Entry<String, Set<String>> entry : nbarGroups.entrySet()) {
            mappings.add(getApplications(entry.getKey(), nbarGroups));
        }
    }

    public static Map<String, String> retrieveNbar2ProtocolDescriptions() {
        String nbar2ProtocolDescriptionsFileName = "nbar2descriptions.lst";
        URL url = Nbar2Utils.class.getResource(nbar2ProtocolDescriptionsFileName);
        if (url != null) {
            return processNbar2Descriptions(nbar2ProtocolDescriptionsFileName);
        } else {
            LOGGER.warn("Unable to find the NBAR2 protocol description file, so no NBAR2 protocol descriptions loaded: {}", nbar2ProtocolDescriptionsFileName);
            return new HashMap<>();
        }
    }

    private static Map<String, String> processNbar2Descriptions(String nbar2ProtocolDescriptionsFileName) {
        ValidationUtils.checkNull(nbar2ProtocolDescriptionsFileName);
        Map<String, String> descriptionsMap = new TreeMap<>();
        // A missing resource is caught earlier by retrieveNbar2ProtocolDescriptions.
        try (InputStreamReader inputReader = new InputStreamReader(Nbar2Utils.class.getResourceAsStream(nbar2ProtocolDescriptionsFileName)); BufferedReader reader = new BufferedReader(inputReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting with limit 2 keeps any later colons in the description; a repeated
                // name overwrites the earlier entry.
                String[] parts = line.split(":", 2);
                if (parts.length == 2) {
                    descriptionsMap.put(parts[0].trim(), parts[1].trim());
                } else {
                    LOGGER.warn("Unable to parse the NBAR2 protocol description from this line: {}", line);
                }
            }
        } catch (IOException e) {
            // Lines parsed before the failure stay in the returned map.
            LOGGER.error("Unable to create the NBAR2 protocol description map.", e);
        }

        return descriptionsMap;
    }

    private static String getApplications(String attribute, Map<String, Set<String>> nbar2Map) {
        ValidationUtils.checkEmptyString(attribute);
        ValidationUtils.checkNull(nbar2Map);

        String line = attribute + " : ";
        // Only the first space becomes a separator, so "category browsing" becomes "category :
        // browsing : ".
        line = line.replaceFirst(" ", " : ");
        for (String app : nbar2Map.get(attribute)) {
            line = line + app + ", ";
        }
        // Strips the trailing ", ", turning "category : browsing : http, " into "category :
        // browsing : http"; with no applications there is no comma and the text is returned
        // unchanged.
        return (line.lastIndexOf(',') < 0 ? line : line.substring(0, line.lastIndexOf(',')));
    }

    private static Map<String, Set<String>> initNbar2Map() {
        List<String> attributes = new ArrayList<>();
        List<String> applications = new ArrayList<>();
        Set<String> mappings = new HashSet<>();
        Map<String, Set<String>> nbar2Map = new TreeMap<>();
        readFiles(attributes, applications);
        processNbar2Protocols(attributes, applications, mappings, nbar2Map);

        // Callers get a read-only view, so the shared map cannot be changed through it.
        return Collections.unmodifiableMap(nbar2Map);
    }
}
