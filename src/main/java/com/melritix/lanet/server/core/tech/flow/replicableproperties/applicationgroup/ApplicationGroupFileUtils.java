/*
 * Converts application-group mappings between XML files and maps from ApplicationGroupKey to
 * ApplicationGroupDefinition, and can build a new default mapping file from NBAR2 protocol data.
 * loadXMLFile reads "property" elements with their "definition" children, a group-level
 * "app_group_def" element and nested "threshold" elements. saveXMLFile and its write helpers emit
 * the same element and attribute names from the Properties enum, so a saved file can be loaded
 * back. Info element ids are written as a field id plus an enterprise id, with -1 for
 * non-enterprise ids, and getInfoElement turns a negative enterprise id back into a standard IPFIX
 * id. Group ids come from the file or, when absent, from generateNameBasedUuid, which the NBAR2
 * builder also uses, so a given group name always gets the same id.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.PerformanceGroupPropertyDefinition;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinitionIdentifier;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.DscpApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse.ApplicationType;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse.ApplicationTypeFileParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

public class ApplicationGroupFileUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String  XML_FILENAME_V1           = "applicationgroupmappings.xml";
    public static final String  XML_FILENAME_V2           = "applicationgroupmappingsv2.xml";
    public static final String  XML_FILENAME_V3           = "applicationgroupmappingsv3.xml";
    public static final String  XML_FILENAME_V4           = "applicationgroupmappingsv4.xml";
    public static final String  XML_FILENAME_CURRENT      = XML_FILENAME_V4;
    public static final String  DEFAULT_APPLICATION_GROUP = "applicationgroupmappings-default.xml";

    private static final String CONFIG_SCHEMA_URI         = "http://www.schemas.example/xml-schema/xmlns/applicationgroupmappings.xsd";
    private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Prefixes of NBAR2 protocol map keys, which have the form "<prefix> <name>" and are split on
     * a single space.
     */
    private static final String APPLICATION_FAMILY = "application-family";
    private static final String APPLICATION_GROUP = "application-group";
    /**
     * An NBAR2 application group with this name is never used as a grouping, so its applications
     * stay under their family.
     */
    private static final String OTHER_APPLICATION_GROUP = "other";
    /**
     * Fixed prefix put before every name in generateNameBasedUuid, so each name maps to one group
     * id across runs.
     */
    private static final String ROOT_NS = "44d6732b-7a1a-419b-a7ec-5a450b0ee741";

    /**
     * Builds a new default mapping file: it copies the "Pfr" groups of the old file and adds one
     * "Nbar" group for each NBAR2 group or family. Both arguments are file names resolved by
     * getFilePath, and neither may be empty.
     */
    private static void updateApplicationGroupMappingsDefaultFile(String oldDefaultApplicationGroupFile, String newDefaultApplicationGroupFile) {
        ValidationUtils.checkEmptyString(oldDefaultApplicationGroupFile);
        ValidationUtils.checkEmptyString(newDefaultApplicationGroupFile);

        // Holds every application name found under any NBAR2 key; below it filters the members of
        // each group.
        Set<String> nbarAppNames = new HashSet<>();
        addNbarApplications(nbarAppNames);
        
        Map<String, Set<String>> nbar2Protocols = groupApplicationsByAppGroupOrFamily();

        Map<ApplicationGroupKey, ApplicationGroupDefinition> dscpToApplicationGroup = new HashMap<>();

        // Add old PFR definitions to the new mapping file.
        addPfrApplicationType(dscpToApplicationGroup, oldDefaultApplicationGroupFile);
        
        // For each group, every member name also in nbarAppNames becomes an NBAR definition whose
        // value is the name, with no thresholds, the use-thresholds flag set and the identifier
        // "(NBAR) " plus the name, e.g. "(NBAR) http".
        for (Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            List<ApplicationDefinition<?>> definitions = new ArrayList<>();
            for (String value : entry.getValue()) {
                if (nbarAppNames.contains(value)) {
                    definitions.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR, value,
                            new ArrayList<ApplicationThreshold<?>>(),
                            true,
                            new ApplicationDefinitionIdentifier("(NBAR) " + value)));
                }
            }
            String groupName = entry.getKey();
            {
                // The id is derived from the group name, so regenerating the file keeps the same
                // ids. An Nbar entry whose key equals a Pfr key replaces it, because it is put
                // later.
                ApplicationGroupKey applicationGroupKey = new ApplicationGroupKey(generateNameBasedUuid(groupName),
                        groupName, "Nbar");
                dscpToApplicationGroup.put(applicationGroupKey, new ApplicationGroupDefinition(applicationGroupKey, definitions));
            }
        }
        // A write failure is only printed to standard error, and "Done!" is logged in either case.
        try {
            saveXMLFile(new File(getFilePath(newDefaultApplicationGroupFile)), dscpToApplicationGroup);
        } catch (IOException e) {
            System.err.println("Error while writing file = " + e.getMessage());
        }
        LOGGER.info("Done!");
    }
    
    /**
     * Maps each NBAR2 group or family name to its applications, with each application placed under
     * exactly one name.
     */
    private static Map<String, Set<String>> groupApplicationsByAppGroupOrFamily() {
        Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        
        Map<String, String> applicationToFamilyMap = new HashMap<>();
        Map<String, String> applicationToGroupMap = new HashMap<>();

        for (Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            // Keys that don't split into exactly two tokens, such as a name containing a space,
            // are skipped.
            String[] entryKey = entry.getKey().split(" ");
            if (entryKey.length != 2) {
                continue;
            }

            String groupName = entryKey[1];

            if (APPLICATION_FAMILY.equals(entryKey[0])) {
                for (String value : entry.getValue()) {
                    applicationToFamilyMap.put(value, groupName);
                }
            } else if (APPLICATION_GROUP.equals(entryKey[0])) {
                if (!OTHER_APPLICATION_GROUP.equals(groupName)) {
                    for (String value : entry.getValue()) {
                        applicationToGroupMap.put(value, groupName);
                    }
                }
            }
        }

        // Group assignments overwrite family assignments here. An app in family "web" and group
        // "browsing" ends up only under "browsing". An app whose only group is "other" stays under
        // its family.
        applicationToFamilyMap.putAll(applicationToGroupMap);

        // Inverts the app-to-name map. A name gets an empty set on first sight, then each app is
        // added, so no name ends up with an empty set.
        ImmutableMapBuilder<String, Set<String>> builder = new ImmutableMapBuilder<>();
        for (Entry<String, String> entry : applicationToFamilyMap.entrySet()) {
            String appName = entry.getKey();
            String groupName = entry.getValue();
            builder.putIfAbsent(groupName, new HashSet<>());
            builder.get(groupName).add(appName);
        }

        return builder.freeze();
    }
    
    /**
     * Gives a version 3 (MD5) UUID of the UTF-8 bytes of the prefix plus the name. Equal names
     * always give equal UUIDs, and an empty name gives the UUID of the prefix alone.
     */
    protected static UUID generateNameBasedUuid(String name) {
        String source = ROOT_NS + name;
        byte[] bytes = source.getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(bytes);
    }

    /**
     * Adds the old file's "Pfr" groups to the given map. A read failure is logged and leaves the
     * map unchanged, and a file that fails to parse loads as empty, so it adds nothing.
     */
    private static void addPfrApplicationType(Map<ApplicationGroupKey, ApplicationGroupDefinition> dscpToApplicationGroup, String oldDefaultApplicationGroupFile) {
        ValidationUtils.checkNull(dscpToApplicationGroup);
        ValidationUtils.checkEmptyString(oldDefaultApplicationGroupFile);

        Map<ApplicationGroupKey, ApplicationGroupDefinition> pfrApplicationGroup = new HashMap<>();
        try {
            
            Map<ApplicationGroupKey, ApplicationGroupDefinition> loadOldMappingFile;
            loadOldMappingFile = loadXMLFile(new File(getFilePath(oldDefaultApplicationGroupFile)));

            pfrApplicationGroup = extractPfrApplicationType(loadOldMappingFile);
            pfrApplicationGroup.forEach((key, value) -> {
                if (value.getKey().getType().equals("Pfr"))
                    dscpToApplicationGroup.put(key, value);
            });
        } catch (IOException e) {
            LOGGER.error("Error while reading file:" + e.getMessage());
        }
    }
    
    /**
     * Returns a new map holding only the entries whose key type is exactly "Pfr" (case-sensitive);
     * the input map is not changed.
     */
    private static Map<ApplicationGroupKey,ApplicationGroupDefinition> extractPfrApplicationType(Map<ApplicationGroupKey,ApplicationGroupDefinition> mappingFile){
        ValidationUtils.checkNull(mappingFile);

        Map<ApplicationGroupKey,ApplicationGroupDefinition> pfrApplicationGroup = new HashMap<>();
        
        mappingFile.forEach((key, value) -> {
            if (value.getKey().getType().equals("Pfr"))
                pfrApplicationGroup.put(key, value);
        });
        return pfrApplicationGroup;
    }
    
    /**
     * Resolves a bare file name into the source directory of the Nbar2Utils package under the
     * working directory, using backslash separators. For example, "a.xml" becomes user.dir +
     * "\lanet\java\src\com\melritix\lanet\common\core\qos\nbar2\a.xml", since the class name is
     * cut at its last separator.
     */
    private static String getFilePath(String filename) {
        ValidationUtils.checkEmptyString(filename);
        String path = System.getProperty("user.dir") + "\\lanet\\java\\src\\";
        path += Nbar2Utils.class.getName().replace(".", "\\");
        path = path.substring(0, path.lastIndexOf("\\") + 1) + filename;
        return path;
    }
    
    /**
     * Adds every application name under every NBAR2 key, including the "other" group and keys of
     * any shape; the set drops duplicates.
     */
    private static void addNbarApplications(Set<String> applicationNames) {
        Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        
        for (Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            for (String value: entry.getValue()) {
                applicationNames.add(value);
            }
        }
    }
    
    /**
     * Splits NBAR2 group and family names into those that still hold applications after the same
     * group-over-family merge as groupApplicationsByAppGroupOrFamily (left) and all other
     * two-token names (right).
     */
    public static ImmutablePair<Set<String>, Set<String>> getValidAndInvalidGroupNames() {
        Set<String> validGroupNames = new HashSet<>();
        Set<String> invalidGroupNames = new HashSet<>();
        
        Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        
        Map<String, String> applicationToFamilyMap = new HashMap<>();
        Map<String, String> applicationToGroupMap = new HashMap<>();

        for (Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            String[] entryKey = entry.getKey().split(" ");
            if (entryKey.length != 2) {
                continue;
            }

            String groupType = entryKey[0];
            String groupName = entryKey[1];
            
            // Every well-formed key's name starts as invalid, including names under prefixes other
            // than family or group. Names still used after the merge are removed below.
            invalidGroupNames.add(groupName);

            if (APPLICATION_FAMILY.equals(groupType)) {
                for (String value : entry.getValue()) {
                    applicationToFamilyMap.put(value, groupName);
                }
            } else if (APPLICATION_GROUP.equals(groupType)) {
                if (!OTHER_APPLICATION_GROUP.equals(groupName)) {
                    for (String value : entry.getValue()) {
                        applicationToGroupMap.put(value, groupName);
                    }
                }
            }
        }

        // Group assignments win over family ones. For example, family "web" holding only "http"
        // and group "browsing" holding "http" give valid {browsing}.
        applicationToFamilyMap.putAll(applicationToGroupMap);
        
        validGroupNames.addAll(applicationToFamilyMap.values());
        
        // In that example "web" is left as invalid, and so is "other" unless it is also a family
        // name that keeps an application.
        invalidGroupNames.removeAll(validGroupNames);

        return new ImmutablePair<>(validGroupNames, invalidGroupNames);
    }

    /**
     * XML element and attribute names shared by the loader and the writers. Renaming one makes
     * files written with the old name load without that data.
     */
    private enum Properties {
        ROOT_NAME("applicationgroupproperties"),
        PROPERTY_NAME("property"),
        DEFINITION_NAME("definition"),

        DEFINITION_VALUE_NAME("value"),

        DEFINITION_INFO_ELEMENT_FIELD_ID_NAME("infoelement_field_id"),

        DEFINITION_IDENTIFIER_NAME("identifier_name"),

        DEFINITION_INFO_ELEMENT_ENTERPRISE_ID_NAME("infoelement_enterprise_id"),
        DEFINITION_USE_DEFINITION_THRESHOLD_NAME("use_definition_thresholds"),
        APP_DEF_NAME("app_group_def"),
        APP_DEF_BUSINESS_CRITICAL_NAME("is_business_critical"),
        ID_NAME("application_group_id"),
        NAME_NAME("application_group"),
        TYPE_NAME("application_group_type"),
        THRESHOLD_NAME("threshold"),
        THRESHOLD_INFO_ELEMENTS_NAME("thresh_infoelements"),
        THRESHOLD_INFO_ELEMENT_FIELD_ID_NAME("thresh_field_id"),
        THRESHOLD_INFO_ELEMENT_ENTERPRISE_ID_NAME("thresh_enterprise_id"),
        THRESHOLD_NAME_NAME("name"),
        THRESHOLD_ERROR_NAME("error_value"),
        THRESHOLD_WARN_NAME("warn_value"),
        THRESHOLD_ENABLE_LOSS("is_enabled");

        private final String propertyName;

        Properties(String propertyName) {
            this.propertyName = propertyName;
        }

        public String propertyName() {
            return propertyName;
        }
    }

    /**
     * Opens the file and delegates to the stream overload, closing the stream even on failure; a
     * missing file gives an IOException.
     */
    public static Map<ApplicationGroupKey, ApplicationGroupDefinition> loadXMLFile(File applicationGroupXmlFile) throws IOException {
        try (InputStream fileStream = new FileInputStream(applicationGroupXmlFile)) {
            return ApplicationGroupFileUtils.loadXMLFile(fileStream);
        }
    }

    /**
     * Parses a mapping document into a map keyed by group. The caller owns the stream, which is
     * never closed here.
     */
    public static Map<ApplicationGroupKey, ApplicationGroupDefinition> loadXMLFile(InputStream inputStream) throws IOException {
        Map<ApplicationGroupKey, ApplicationGroupDefinition> properties = new HashMap<ApplicationGroupKey, ApplicationGroupDefinition>();

        InputStream       in         = new BufferedInputStream(inputStream);

        try {

            SAXReader reader = new SAXReader();
            // Never resolve external entities or DTDs.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            Document document = reader.read(in);

            // Selects "property" elements that are direct children of an
            // "applicationgroupproperties" element anywhere in the document.
            List<?> nodes = document.selectNodes(String.format("//%s/%s", Properties.ROOT_NAME.propertyName(), Properties.PROPERTY_NAME.propertyName()));

            for (Object node : nodes) {

                Node entry = (Node) node;

                // Missing attributes come back as empty strings from valueOf.
                String applicationGroupId = entry.valueOf("@" + Properties.ID_NAME.propertyName());
                String applicationGroupName  = entry.valueOf("@" + Properties.NAME_NAME.propertyName());
                String type  = entry.valueOf("@" + Properties.TYPE_NAME.propertyName());
                List<ApplicationDefinition<?>> definitions = new ArrayList<ApplicationDefinition<?>>();
                List<?> definitionNodes = entry.selectNodes(Properties.DEFINITION_NAME.propertyName());
                for (Object defObject : definitionNodes) {
                    Node defNode = (Node) defObject;
                    String defValue = defNode.valueOf("@" + Properties.DEFINITION_VALUE_NAME.propertyName());
                    String identifier = defNode.valueOf("@" + Properties.DEFINITION_IDENTIFIER_NAME.propertyName());
                    String defInfoElementFieldId = defNode.valueOf("@" + Properties.DEFINITION_INFO_ELEMENT_FIELD_ID_NAME.propertyName());
                    String defInfoElementEnterpriseId = defNode.valueOf("@" + Properties.DEFINITION_INFO_ELEMENT_ENTERPRISE_ID_NAME.propertyName());
                    String isDefinitionLevelThreshold = defNode.valueOf("@" + Properties.DEFINITION_USE_DEFINITION_THRESHOLD_NAME.propertyName());

                    // Both ids must be integer strings. A missing or non-numeric id throws
                    // NumberFormatException, which this method does not catch.
                    InfoElement<?> infoElement = getInfoElement(defInfoElementEnterpriseId, defInfoElementFieldId);

                    // The info element's data type picks the parser that turns the stored string
                    // into the definition's value.
                    ApplicationType dataType = ApplicationType.enumFromType(infoElement.getFieldDataType().getDataType());
                    ApplicationTypeFileParser<?> parser = dataType.getParser();
                    Object value = parser.getValueFromString(defValue);


                    List<?> thresholdNodes = defNode.selectNodes(Properties.THRESHOLD_NAME.propertyName());
                    List<ApplicationThreshold<?>> thresholds = parseThresholds( thresholdNodes);

                    // A DSCP info element yields a DscpApplicationDefinition, and this branch does
                    // not use the identifier or the use-thresholds attribute.
                    if (SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.equals(infoElement)) {
                        definitions.add(new DscpApplicationDefinition((UnsignedByte) value, thresholds));
                    } else {
                        definitions.add(new ApplicationDefinition((InfoElement) infoElement, value, thresholds,
                                Boolean.parseBoolean(isDefinitionLevelThreshold),
                                new ApplicationDefinitionIdentifier(identifier)));
                    }
                }

                // Group-level settings come from the first "app_group_def" child only. Without
                // one, the group is not business critical and has no group thresholds.
                boolean isBusinessCrit = false;
                List<ApplicationThreshold<?>> thresholds = new ArrayList<>();
                List<?> isBusinessCriticalNode = entry.selectNodes(Properties.APP_DEF_NAME.propertyName());
                if (!isBusinessCriticalNode.isEmpty())
                {
                    Node bizCritNode = (Node) isBusinessCriticalNode.get(0);
                    String isBizCrit  = bizCritNode.valueOf("@" + Properties.APP_DEF_BUSINESS_CRITICAL_NAME.propertyName());
                    isBusinessCrit = Boolean.parseBoolean(isBizCrit);
                    List<?> thresholdNodes = bizCritNode.selectNodes(Properties.THRESHOLD_NAME.propertyName());
                    thresholds.addAll(parseThresholds( thresholdNodes));
                }

                // An empty id is derived from the name: a property named "voice" with no id gets
                // generateNameBasedUuid("voice"), the same id the NBAR2 builder gives that name. A
                // non-empty but malformed id throws IllegalArgumentException from UUID.fromString.
                UUID appGroupId = StringUtils.isNullOrEmptyString(applicationGroupId) ? generateNameBasedUuid(applicationGroupName) : UUID.fromString(applicationGroupId);
                ApplicationGroupKey applicationGroupKey = new ApplicationGroupKey(appGroupId, applicationGroupName, type);
                ApplicationGroupDefinition value = new ApplicationGroupDefinition(applicationGroupKey, definitions, thresholds, isBusinessCrit);

                // A later property with an equal key replaces an earlier one.
                properties.put(applicationGroupKey, value);

            }

            return properties;
        } catch (DocumentException de) {
            // XML that fails to parse is logged and yields the map as filled so far, which is
            // empty when the read itself fails.
            ApplicationGroupFileUtils.LOGGER.warn("File contents are invalid...ignoring.");
            return properties;
        }
    }

    /**
     * Builds one ApplicationThreshold for each "threshold" node, taking its info elements from the
     * "thresh_infoelements" children.
     */
    private static List<ApplicationThreshold<?>> parseThresholds(List<?> thresholdNodes) {
        List<ApplicationThreshold<?>> thresholds = new ArrayList<>();
        for (Object threshObject : thresholdNodes)
        {
            Node threshNode = (Node) threshObject;
            String threshName = threshNode.valueOf("@" + Properties.THRESHOLD_NAME_NAME.propertyName());
            String threshErrorVal = threshNode.valueOf("@" + Properties.THRESHOLD_ERROR_NAME.propertyName());
            String threshWarnVal = threshNode.valueOf("@" + Properties.THRESHOLD_WARN_NAME.propertyName());
            String threshIsEnabled = threshNode.valueOf("@" + Properties.THRESHOLD_ENABLE_LOSS.propertyName());
            List<InfoElement<?>> thresholdInfoElements= new ArrayList<>();
            // It is overwritten on each pass, so the last listed info element decides the parser
            // for the warn and error values.
            InfoElement<?> threshInfoElement = null;
            List<?> thresholdIdNodes = threshNode.selectNodes(Properties.THRESHOLD_INFO_ELEMENTS_NAME.propertyName());
            for (Object threshIdObject : thresholdIdNodes)
            {
                Node threshIdNode = (Node) threshIdObject;

                String threshFieldId = threshIdNode.valueOf("@" + Properties.THRESHOLD_INFO_ELEMENT_FIELD_ID_NAME.propertyName());
                String threshEnterpriseId = threshIdNode.valueOf("@" + Properties.THRESHOLD_INFO_ELEMENT_ENTERPRISE_ID_NAME.propertyName());

                threshInfoElement = getInfoElement(threshEnterpriseId, threshFieldId);
                thresholdInfoElements.add(threshInfoElement);
            }

            // A threshold with no "thresh_infoelements" child fails the whole load, because
            // loadXMLFile does not catch this exception.
            if (threshInfoElement == null) {
                throw new IllegalStateException("No info element for threshold");
            }

            ApplicationType threshDataType = ApplicationType.enumFromType(threshInfoElement.getFieldDataType().getDataType());
            ApplicationTypeFileParser threshParser = threshDataType.getParser();
            // Warn and error values go through the same parser. A missing "is_enabled" attribute
            // parses as false.
            SlaWarningErrorValues slaWarningErrorValues = new SlaWarningErrorValues(threshName, threshParser.getValueFromString(threshWarnVal), threshParser.getValueFromString(threshErrorVal), Boolean.parseBoolean(threshIsEnabled));
            // The value type is only known at run time (from the info element), so the threshold
            // is built raw.
            @SuppressWarnings({"rawtypes", "unchecked"})
            ApplicationThreshold<?> threshold = new ApplicationThreshold(thresholdInfoElements, slaWarningErrorValues);
            thresholds.add(threshold);
        }
        return thresholds;
    }

    /**
     * Turns stored id strings into an info element. For example, "-1" with "8" looks up standard
     * id 8, and "9" with "12" looks up field 12 of enterprise 9; an enterprise id of 0 counts as
     * enterprise-specific.
     */
    private static InfoElement<?> getInfoElement(String defInfoElementEnterpriseId, String defInfoElementFieldId) {
        final int enterpriseId = Integer.parseInt(defInfoElementEnterpriseId);
        final int fieldId = Integer.parseInt(defInfoElementFieldId);
        if (enterpriseId >= 0)
            return SnmpInfoElements.getInfoElement(IpfixInfoElementId.create(enterpriseId, fieldId));
        else
            return SnmpInfoElements.getInfoElement(IpfixInfoElementId.create(fieldId));
    }

    /**
     * Writes the map as a mapping document. An empty path returns without writing and without an
     * exception.
     */
    public static void saveXMLFile(File applicationGroupPropertiesXml, Map<ApplicationGroupKey, ApplicationGroupDefinition> dscpToApplicationGroup) throws IOException
    {
        if (applicationGroupPropertiesXml.getPath().isEmpty())
            return;

        Document doc = DocumentHelper.createDocument();
        Element rootNode = doc.addElement(Properties.ROOT_NAME.propertyName());
        // Declares the XML Schema instance prefix so the schema-location attribute below can use
        // it.
        rootNode.add(new Namespace("xsi", SCHEMA_INSTANCE_NAMESPACE));
        rootNode.addAttribute("xsi:noNamespaceSchemaLocation", CONFIG_SCHEMA_URI);

        // Properties are written in the given map's iteration order.
        for (Entry<ApplicationGroupKey, ApplicationGroupDefinition> p : dscpToApplicationGroup.entrySet())
        {
            UUID applicationGroupId = p.getKey().getApplicationGroupId();
            String applicationGroupname = p.getKey().getApplicationGroupName();
            String type = p.getKey().getType();

            Element property = rootNode.addElement(Properties.PROPERTY_NAME.propertyName());
            property.addAttribute(Properties.ID_NAME.propertyName(), applicationGroupId.toString());
            property.addAttribute(Properties.NAME_NAME.propertyName(), applicationGroupname);
            property.addAttribute(Properties.TYPE_NAME.propertyName(), type);

            // "app_group_def" is always written, even for a group that is not critical and has no
            // thresholds, so the loader reads back false and an empty list.
            writeAppGroupDef(property, p.getValue());


            writeDefinition(property, p.getValue().getDefinitions());
        }

        // Output is pretty-printed, and the writer is closed even when writing fails.
        final OutputFormat format = OutputFormat.createPrettyPrint();
        final XMLWriter writer = new XMLWriter(new FileOutputStream(applicationGroupPropertiesXml), format);
        try {
            writer.write(doc);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes the group's business-critical flag and its group-level thresholds under one
     * "app_group_def" element.
     */
    private static void writeAppGroupDef(Element property, ApplicationGroupDefinition appGroupDef)
    {
        Element appDef = property.addElement(Properties.APP_DEF_NAME.propertyName());
        appDef.addAttribute(Properties.APP_DEF_BUSINESS_CRITICAL_NAME.propertyName, Boolean.toString(appGroupDef.isBusinessCritical()));
        writeThresholdsToDisk(appDef, appGroupDef.getThresholds());
    }

    /**
     * Writes one "definition" element for each definition. value.toString() must be a form that
     * the data type's parser reads back in loadXMLFile.
     */
    private static void writeDefinition(Element property, List<ApplicationDefinition<?>> definitions)
    {
        for (ApplicationDefinition<?> definition : definitions)
        {
            Object value = definition.getValue();

            InfoElementId infoElementId = definition.getInfoElement().getId();

            Element definitionNode = property.addElement(Properties.DEFINITION_NAME.propertyName());
            definitionNode.addAttribute(Properties.DEFINITION_VALUE_NAME.propertyName(), value.toString());
            definitionNode.addAttribute(Properties.DEFINITION_IDENTIFIER_NAME.propertyName(), definition.getIdentifier().getName());
            definitionNode.addAttribute(Properties.DEFINITION_USE_DEFINITION_THRESHOLD_NAME.propertyName(), Boolean.toString(definition.isUseDefinedThresholds()));

            // Only IPFIX ids get id attributes, with -1 as the enterprise id for non-enterprise
            // ids, which getInfoElement maps back to a standard id. A definition with another id
            // kind gets no id attributes, and loadXMLFile then cannot parse those ids.
            if (infoElementId instanceof IpfixInfoElementId)
            {
                int enterpriseNumber = -1;
                if (((IpfixInfoElementId) infoElementId).isEnterpriseSpecific())
                {
                    enterpriseNumber =((IpfixInfoElementId) infoElementId).getEnterpriseNumber();
                }

                int fieldId = ((IpfixInfoElementId) infoElementId).getFieldId();

                definitionNode.addAttribute(Properties.DEFINITION_INFO_ELEMENT_FIELD_ID_NAME.propertyName(), ""+ fieldId);
                definitionNode.addAttribute(Properties.DEFINITION_INFO_ELEMENT_ENTERPRISE_ID_NAME.propertyName(), ""+ enterpriseNumber);
            }

            writeThresholdsToDisk(definitionNode, definition.getThresholds());
        }
    }

    /**
     * Writes each threshold with one "thresh_infoelements" child per IPFIX info element, followed
     * by its values, name and enabled flag.
     */
    private static void writeThresholdsToDisk(Element  parentNode, List<ApplicationThreshold<?>> thresholds)
    {
        for (ApplicationThreshold<?> threshold : thresholds)
        {
            Element thresholdNode = parentNode.addElement(Properties.THRESHOLD_NAME.propertyName());
            for (InfoElement<?> thresholdInfoElement : threshold.getInfoElements())
            {
                InfoElementId id = thresholdInfoElement.getId();
                if (id instanceof IpfixInfoElementId)
                {
                    int enterpriseNumber = -1;
                    if (((IpfixInfoElementId) id).isEnterpriseSpecific())
                    {
                        enterpriseNumber = ((IpfixInfoElementId) id).getEnterpriseNumber();
                    }

                    int fieldId = ((IpfixInfoElementId) id).getFieldId();

                    Element threshInfoElement = thresholdNode.addElement(Properties.THRESHOLD_INFO_ELEMENTS_NAME.propertyName());
                    threshInfoElement.addAttribute(Properties.THRESHOLD_INFO_ELEMENT_FIELD_ID_NAME.propertyName(), ""+ fieldId);
                    threshInfoElement.addAttribute(Properties.THRESHOLD_INFO_ELEMENT_ENTERPRISE_ID_NAME.propertyName(), ""+ enterpriseNumber);
                }
            }

            SlaWarningErrorValues errorValues = threshold.getThreshold();

            // The parser here comes from the runtime class of the error value, while the loader
            // picks it from the last info element's data type. Both must agree for a saved
            // threshold to load back the same.
            ApplicationType enumFromType = ApplicationType.enumFromType(errorValues.getErrorValue().getClass());

            ApplicationTypeFileParser parser = enumFromType.getParser();
            thresholdNode.addAttribute(Properties.THRESHOLD_ERROR_NAME.propertyName(), parser.getStringFromValue(errorValues.getErrorValue()));
            thresholdNode.addAttribute(Properties.THRESHOLD_WARN_NAME.propertyName(), parser.getStringFromValue(errorValues.getWarningValue()));
            thresholdNode.addAttribute(Properties.THRESHOLD_NAME_NAME.propertyName(), errorValues.getName());
            thresholdNode.addAttribute(Properties.THRESHOLD_ENABLE_LOSS.propertyName(), Boolean.toString(errorValues.isEnabled()));
        }
    }

    /**
     * Loads a mapping file and returns one PerformanceGroupPropertyDefinition for each definition
     * identified as "DSCP", paired with its group key and group definition.
     */
    public static List<PerformanceGroupPropertyDefinition> loadMappingFile(File file) throws IOException {
        List<PerformanceGroupPropertyDefinition> defs = new ArrayList<>();

        Map<ApplicationGroupKey, ApplicationGroupDefinition> loadXMLFile = ApplicationGroupFileUtils.loadXMLFile(file);

        for (Entry<ApplicationGroupKey, ApplicationGroupDefinition> entry : loadXMLFile.entrySet()) {
            for (ApplicationDefinition<?> dscp : entry.getValue().getDefinitions()) {
                // Matching uses ApplicationDefinitionIdentifier equality against "DSCP". A group
                // with two matches gives two entries and a group with none gives none, and the
                // cast expects matching values to be UnsignedByte.
                if (dscp.getIdentifier().equals(new ApplicationDefinitionIdentifier("DSCP"))) {
                    defs.add(new PerformanceGroupPropertyDefinition((ApplicationDefinition<UnsignedByte>) dscp, entry.getKey(), false, entry.getValue()));
                }
            }
        }

        return defs;
    }

}
