/*
 * Reads an XML file of user-defined entity properties into immutable maps, writes those maps back
 * as XML, and builds the change operations that retag a device or an interface. Reading parses the
 * stream once, with schema validation. It then runs three section parsers over the same Document:
 * tags to entity ids, site tags to IP addresses, and the data-center tag to site tags. A reverse
 * map from entity id to tags is derived from the first map only. Saving emits the same sections
 * with dom4j pretty printing, pointing the file at the schema URI that the reader resolves to the
 * bundled schema. The change-op builders queue a removal of the current tags before any additions,
 * so callers must apply the list in order.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserDefinedEntityPropertiesUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Loaded through the resolver class's getResourceAsStream; a relative name like this resolves
     * against this package on the classpath.
     */
    private static final String CONFIG_SCHEMA_RESOURCE = "entity_properties.xsd";
    /**
     * Written as the saved file's noNamespaceSchemaLocation and matched as the system id in the
     * entity resolver, so files written here validate against the bundled schema when read back.
     */
    private static final String CONFIG_SCHEMA_URI = "http://www.lanvoto.com/xml-schema/xmlns/entity_properties.xsd";
    private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";  
    private static final String ROOT = "entity_properties";
    private static final String ENTITY_TAGS = "entity_tags";
    private static final String ENTITY_TAG = "entity_tag";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String ENTITY_ID = "entity_id";
    private static final String GROUP_ID = "group_id";
    private static final String DEVICE_SERIAL = "device_serial";
    private static final String INTERFACE_NAME = "interface_name";
    private static final String SITE_IP_MAPPINGS = "site_ip_mappings";
    private static final String SITE_IP_MAPPING = "site_ip_mapping";
    private static final String DATA_CENTERS = "data_centers";
    private static final String DATA_CENTER = "data_center";
    private static final String IP_RANGE = "ip_range";
    private static final String SITE_ENTITY_ID = "site_entity_id";
    
    /**
     * Parses the stream once and passes the same Document to all three section parsers.
     * configManager may be null, in which case device and interface ids are kept without checking
     * that they exist. The reverse map is built from the tag map alone, so site IP ranges and
     * data-center membership never appear in it.
     */
    public static EntityPropertyTagMaps readEntityPropertyTagMaps(SdfConfigManager configManager, InputStream inputStream) throws DocumentException, SAXException, IOException {
        ValidationUtils.checkNull(inputStream);
        Document documentFromInputStream = getDocumentFromInputStream(inputStream);
        ImmutableMap<EntityTag, ImmutableSet<EntityId>> tagMap = parseTagsFromDocument(configManager, documentFromInputStream);
        ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> siteMap = parseIpMappingsFromDocument(documentFromInputStream);
        ImmutableMap<EntityTag, ImmutableSet<EntityTag>> dataCenterMap = parseDataCentersFromDocument(documentFromInputStream);
        // Despite its name this is the frozen reverse map, for example tag A on d1 and tag B on d1
        // and d2 give d1 to {A, B} and d2 to {B}.
        ImmutableMap<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMapBuilder = createReverseMap(tagMap);
        EntityPropertyTagMaps readEntityPropertyTagMaps = new EntityPropertyTagMaps(entityIdToTagsMapBuilder, tagMap, siteMap, dataCenterMap);
        return readEntityPropertyTagMaps;
    }

    /**
     * Writes all three sections from the bundle; the id-to-tags map is not stored, since reading
     * rebuilds it from the tag section.
     */
    public static void saveXMLFile(final File file, final EntityPropertyTagMaps entityPropertyTagMaps) throws IOException {
        saveXMLFile(file, entityPropertyTagMaps.getTagToEntityIdsMap(), entityPropertyTagMaps.getSiteToIpMap(),
                entityPropertyTagMaps.getDataCenterToSiteMap());
    }

    /**
     * Turns each entity_tag element with a non-blank name into one or two tags and maps each to
     * the entity ids nested under that element. An unknown type label, or any exception from the
     * label lookup, makes the entry a plain string tag. WAN, XCON and DATA_CENTER use shared
     * instances and ignore the name. Capacity types take the name as a number. An entry whose tag
     * cannot be built keeps none of its ids.
     */
    private static ImmutableMap<EntityTag, ImmutableSet<EntityId>> parseTagsFromDocument(SdfConfigManager configManager, Document document) throws IOException {

        ImmutableMapBuilder<EntityTag, ImmutableSet<EntityId>> tagMap = new ImmutableMapBuilder<>();

        List<?> tagNodes = document.selectNodes(String.format("//%s/%s/%s", ROOT, ENTITY_TAGS, ENTITY_TAG));
        for (Object node : tagNodes) {
            Node tagEntry = (Node) node;
            String name = tagEntry.valueOf("@" + NAME);
            // A blank or missing name drops the whole entry, including every entity_id under it.
            if (name != null && !name.trim().isEmpty()) {
                name = name.trim();

                String type = tagEntry.valueOf("@" + TYPE);
                EntityTag.EntityTagType tagType = null;
                try {
                    tagType = EntityTag.EntityTagType.getEnumForLabel(type);
                } catch (Exception e) {
                    // Falling back to STR keeps entries with misspelled types as string tags
                    // instead of losing them.
                    tagType = EntityTag.EntityTagType.STR;
                }
                // A set rather than a single tag because CAPACITY expands into an input and an
                // output capacity tag.
                Set<EntityTag> entityTagList = new HashSet<>();
                switch (tagType) {
                    case WAN:
                        entityTagList.add(EntityTag.getWanInstance());
                        break;
                    case XCON:
                        entityTagList.add(EntityTag.getXConInstance());
                        break;
                    case DATA_CENTER:
                        entityTagList.add(EntityTag.getDataCenterInstance());
                        break;
                    case SERVICE_PROVIDER:
                        entityTagList.add(EntityTag.newServiceProviderInstance(name));
                        break;
                    case SITE:
                        entityTagList.add(EntityTag.newSiteInstance(name));
                        break;
                    case LABEL:
                        entityTagList.add(EntityTag.newLabelInstance(name));
                        break;
                    case CAPACITY:
                        try {
                            // Both calls parse the same text, so either both tags are added or the
                            // exception fires before either is.
                            entityTagList.add(EntityTag.newInputCapacityInstance(Long.valueOf(name)));
                            entityTagList.add(EntityTag.newOutputCapacityInstance(Long.valueOf(name)));
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Cannot parse capacity from: " + name + ". Trying with digits only", e);
                            // Only a decimal point triggers the retry; text such as "1,000" or
                            // "10M" is logged and the entry is dropped.
                            if (name.contains(".")) {
                                try {
                                    // Truncates rather than rounds: "100.9" becomes 100 for both
                                    // directions, and ".5" becomes an empty string, which fails
                                    // again and is ignored.
                                    name = name.substring(0, name.indexOf("."));
                                    entityTagList.add(EntityTag.newInputCapacityInstance(Long.valueOf(name)));
                                    entityTagList.add(EntityTag.newOutputCapacityInstance(Long.valueOf(name)));

                                } catch (NumberFormatException e1) {
                                    LOGGER.warn("Cannot parse capacity from: " + name + ". Ignoring", e1);
                                }
                            }
                        }
                        break;
                    case INPUT_CAPACITY:
                        try {
                            entityTagList.add(EntityTag.newInputCapacityInstance(Long.valueOf(name)));
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Cannot parse input capacity from: " + name + ". Trying with digits only", e);
                            if (name.contains(".")) {
                                try {
                                    // Same truncation rule as CAPACITY, applied to the input tag
                                    // only.
                                    name = name.substring(0, name.indexOf("."));
                                    entityTagList.add(EntityTag.newInputCapacityInstance(Long.valueOf(name)));
                                } catch (NumberFormatException e1) {
                                    LOGGER.warn("Cannot parse input capacity from: " + name + ". Ignoring", e1);
                                }
                            }
                        }
                        break;
                    case OUTPUT_CAPACITY:
                        try {
                            entityTagList.add(EntityTag.newOutputCapacityInstance(Long.valueOf(name)));
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Cannot parse output capacity from: " + name + ". Trying with digits only", e);
                            if (name.contains(".")) {
                                try {
                                    // Same truncation rule as CAPACITY, applied to the output tag
                                    // only.
                                    name = name.substring(0, name.indexOf("."));
                                    entityTagList.add(EntityTag.newOutputCapacityInstance(Long.valueOf(name)));
                                } catch (NumberFormatException e1) {
                                    LOGGER.warn("Cannot parse output capacity from: " + name + ". Ignoring", e1);
                                }
                            }
                        }
                        break;
                    case STR:
                        entityTagList.add(EntityTag.newStringInstance(name));
                        break;
                    default:
                        // Only logged, so the tag set stays empty and the entry adds nothing to
                        // the map.
                        LOGGER.error("Unsupported tag type: " + tagType);
                }

                for (EntityTag entityTag : entityTagList) {
                    // The ids are re-read for each tag, so the two CAPACITY tags get equal but
                    // separately built sets, and configManager is queried once per tag.
                    List<?> entityIdNodes = tagEntry.selectNodes(ENTITY_ID);
                    ImmutableSetBuilder<EntityId> entityIds = new ImmutableSetBuilder<>();
                    for (Object entity : entityIdNodes) {
                        final Node idEntry = (Node) entity;
                        final String groupIdString = idEntry.valueOf("@" + GROUP_ID);
                        final String deviceSerialString = idEntry.valueOf("@" + DEVICE_SERIAL);
                        final String interfaceNameString = idEntry.valueOf("@" + INTERFACE_NAME);
                        final String siteEntityIdString = idEntry.valueOf("@" + SITE_ENTITY_ID);
                        // Precedence is device_serial, then group_id, then site_entity_id. An
                        // entity_id carrying none of these attributes is skipped without a log
                        // message.
                        if (deviceSerialString != null && !deviceSerialString.isEmpty()) {
                            final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
                            boolean isDeviceInLiveNx = true;
                            if (configManager != null) {
                                // Devices unknown to the config manager are dropped, along with
                                // any interface ids on them.
                                isDeviceInLiveNx = configManager.hasDeviceSerial(deviceSerial);
                            }
                            if (isDeviceInLiveNx) {
                                // Without an interface name the id refers to the whole device.
                                if (interfaceNameString == null || interfaceNameString.isEmpty()) {
                                    entityIds.add(new DeviceEntityId(deviceSerial));
                                } else {
                                    boolean isInterfaceInLiveNx = true;
                                    if (configManager != null) {
                                        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
                                        // An interface is kept only when the device has settings
                                        // and the name is among its selected interfaces; otherwise
                                        // it is dropped.
                                        isInterfaceInLiveNx = deviceSettings != null && deviceSettings.getSelectedInterfaceNames()
                                                .contains(interfaceNameString);
                                    }
                                    if (isInterfaceInLiveNx) {
                                        entityIds.add(new InterfaceEntityId(deviceSerial, interfaceNameString));
                                    }
                                }
                            }
                        } else if (groupIdString != null && !groupIdString.isEmpty()) {
                            entityIds.add(new GroupEntityId(new GroupIdentifier(groupIdString)));
                        } else if (siteEntityIdString != null && !siteEntityIdString.isEmpty()) {
                            entityIds.add(new SiteEntityId(siteEntityIdString));
                        }
                    }
                    // A tag whose ids were all filtered out is still mapped, to an empty set.
                    tagMap.put(entityTag, entityIds.freeze());
                }
            }
        }

        return tagMap.freeze();
    }

    private static ImmutableMap<EntityTag, ImmutableSet<IpAddressRange>> parseIpMappingsFromDocument(Document document) {

        ImmutableMapBuilder<EntityTag, ImmutableSet<IpAddressRange>> siteMap = new ImmutableMapBuilder<>();

        final List<?> sitIpMappingNodes = document.selectNodes(String.format("//%s/%s/%s", ROOT, SITE_IP_MAPPINGS, SITE_IP_MAPPING));
        for (Object node : sitIpMappingNodes) {
            Node tagEntry = (Node) node;
            // skip invalid entries
            String name = tagEntry.valueOf("@" + NAME);
            if (name != null && !name.trim().isEmpty()) {
                // name is not empty
                name = name.trim();
                
                String type = tagEntry.valueOf("@" + TYPE);
                EntityTag.EntityTagType tagType = null;
                try {
                    // On failure tagType stays null, and the SITE check below rejects the entry,
                    // unlike the tag parser, which falls back to STR.
                    tagType = EntityTag.EntityTagType.getEnumForLabel(type);
                } catch (Exception e) {
                    // type is not valid enough
                }
                // ensure we don't accidentaly create sites out of STR or LABEL
                if (EntityTag.EntityTagType.SITE == tagType) {
                    final EntityTag siteEntityTag = EntityTag.newSiteInstance(name);
                    final List<?> entityIdNodes = tagEntry.selectNodes(ENTITY_ID);
                    ImmutableSetBuilder<IpAddressRange> ipRangeIds = new ImmutableSetBuilder<>();
                    for (Object entity : entityIdNodes) {
                        final Node idEntry = (Node) entity;
                        final String valueString = idEntry.valueOf("@" + IP_RANGE);
                        try {
                            // The range is parsed before the hyphen check, so a hyphenated value
                            // that fails both parsers is logged as invalid instead of as a range.
                            IpAddressRange range = IpUtils.parseIpv4AddressRangeStringToValue(valueString);
                            //filter out any ranges
                            if (valueString.contains("-")) {
                                LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                            } else {
                                ipRangeIds.add(range);
                            }
                        } catch (ParseException e) {
                            try {
                                // Reached only after IPv4 parsing throws ParseException; other
                                // exception types are not caught here.
                                IpAddressRange range = IpUtils.parseIpv6AddressRangeStringToValue(valueString);
                                //filter out any ranges
                                if (valueString.contains("-")) {
                                    LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                                } else {
                                    ipRangeIds.add(range);
                                }
                            } catch (ParseException e1) {
                                LOGGER.warn(valueString + " is not a valid IP mapping for site. Skipping.");
                            }
                        }
                    }
                    // A site with no accepted addresses is still mapped, to an empty set.
                    siteMap.put(siteEntityTag, ipRangeIds.freeze());
                }
            }
        }
        return siteMap.freeze();
    }

    /**
     * Reads data_center entries typed DATA_CENTER and collects their nested entity_tag children of
     * type SITE as the member sites. Each accepted element is keyed by the one shared data-center
     * tag, so its name is only checked for being non-blank and is otherwise unused. Children of
     * any other type are ignored, and an exception while reading one child is logged and skips
     * only that child.
     */
    private static ImmutableMap<EntityTag, ImmutableSet<EntityTag>> parseDataCentersFromDocument(Document document) throws IOException {
        ImmutableMapBuilder<EntityTag, ImmutableSet<EntityTag>> dataCenterToSitesMap = new ImmutableMapBuilder<>();

        final List<?> dataCenterNodes = document.selectNodes(String.format("//%s/%s/%s", ROOT, DATA_CENTERS, DATA_CENTER));
        for (Object node : dataCenterNodes) {
            Node tagEntry = (Node) node;
            // skip invalid entries
            String name = tagEntry.valueOf("@" + NAME);
            if (name != null && !name.trim().isEmpty()) {
                // name is not empty
                
                String type = tagEntry.valueOf("@" + TYPE);
                EntityTag.EntityTagType tagType = null;
                try {
                    tagType = EntityTag.EntityTagType.getEnumForLabel(type);
                } catch (Exception e) {
                    // type is not valid enough
                }
                // ensure we don't accidentaly create dataCenters out of STR or LABEL
                if (EntityTag.EntityTagType.DATA_CENTER == tagType) {
                    // The shared instance is used instead of a tag built from the element's name.
                    final EntityTag dataCenterTag = EntityTag.getDataCenterInstance();

                    final ImmutableSetBuilder<EntityTag> dataCenterSites = new ImmutableSetBuilder<>();
                    final List<?> siteTagNodes = tagEntry.selectNodes(ENTITY_TAG);
                    for (Object siteTagNodeObj : siteTagNodes) {
                        final Node idEntry = (Node) siteTagNodeObj;
                        try {
                            String siteName = idEntry.valueOf("@" + NAME);
                            if (siteName != null && !siteName.trim().isEmpty()) {
                                // site name is not null or empty
                                siteName = siteName.trim();
                                
                                String siteType = idEntry.valueOf("@" + TYPE);
                                EntityTag.EntityTagType tagTypeCheck = null;
                                try {
                                    tagTypeCheck = EntityTag.EntityTagType.getEnumForLabel(siteType);
                                } catch (Exception e) {
                                    // site type is not valid enough
                                }
                                // ensure we don't accidentaly create sites out of STR or LABEL
                                if (EntityTag.EntityTagType.SITE == tagTypeCheck) {
                                    final EntityTag siteTag = EntityTag.newSiteInstance(siteName);
                                    dataCenterSites.add(siteTag);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.warn("error parsing data centers from entity_properties xml for: " + siteTagNodeObj, e);
                        }
                    }
                    dataCenterToSitesMap.put(dataCenterTag, dataCenterSites.freeze());
                }
            }
        }
        return dataCenterToSitesMap.freeze();
    }

    /**
     * Builds a validating SAXReader over a buffered view of the caller's stream. The resolver
     * answers only the schema URI, with the bundled resource, and returns null for other ids so
     * the parser applies its default resolution. Rejecting DOCTYPE declarations keeps DTD-declared
     * entities out of the parse, while schema validation still checks the structure.
     */
    private static Document getDocumentFromInputStream(InputStream inputStream) throws SAXException, DocumentException {
        final InputStream in = new BufferedInputStream(inputStream);
        final SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return systemId.equals(CONFIG_SCHEMA_URI)
                        ? new InputSource(this.getClass().getResourceAsStream(CONFIG_SCHEMA_RESOURCE))
                        : null;
            }
        });
        // the documents are validated against the schema, so no DOCTYPE (and no external entities) is needed
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Both the generic validation feature and the Xerces schema feature are turned on, so the
        // document is checked against the XML Schema rather than a DTD.
        reader.setFeature("http://xml.org/sax/features/validation", true);
        reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        final Document document = reader.read(in);
        return document;
    }

    /**
     * For each id, copies the tags already collected for it into a new builder, adds the current
     * tag, and puts the frozen result under that id again. A tag mapped to an empty set adds
     * nothing. For example, {A: {d1}, B: {d1, d2}} yields {d1: {A, B}, d2: {B}}.
     */
    private static ImmutableMap<EntityId, ImmutableSet<EntityTag>> createReverseMap(Map<EntityTag, ? extends Set<EntityId>> tagToEntityIdsMap) {
        ValidationUtils.checkNull(tagToEntityIdsMap);
        ImmutableMapBuilder<EntityId, ImmutableSet<EntityTag>> entityIdToTagsMap = new ImmutableMapBuilder<>();
        for (Map.Entry<EntityTag, ? extends Set<EntityId>> entry : tagToEntityIdsMap.entrySet()) {
            EntityTag entityTag = entry.getKey();
            Set<EntityId> ids = entry.getValue();
            for (EntityId id : ids) {
                ImmutableSetBuilder<EntityTag> tags = new ImmutableSetBuilder<>();
                ImmutableSet<EntityTag> orDefault = entityIdToTagsMap.get(id);
                if (orDefault != null) {
                    tags.addAll(orDefault);
                }
                tags.add(entityTag);
                entityIdToTagsMap.put(id, tags.freeze());
            }
        }

        return entityIdToTagsMap.freeze();
    }

    /**
     * Writes only the entity_tags section, so a file saved this way has no site IP mappings or
     * data centers, and reading it back yields empty maps for both.
     */
    public static void saveXMLFile(final File file, final Map<EntityTag, Set<EntityId>> map) throws IOException {
        final Document doc = DocumentHelper.createDocument();
        final Element rootNode = doc.addElement(ROOT);
        // Declaring the xsi prefix lets the following attribute be a proper schema-location
        // attribute, which the reader resolves to the bundled schema.
        rootNode.add(new Namespace("xsi", SCHEMA_INSTANCE_NAMESPACE));
        rootNode.addAttribute("xsi:noNamespaceSchemaLocation", CONFIG_SCHEMA_URI);

        final Element tagsNode = rootNode.addElement(ENTITY_TAGS);
        for (Map.Entry<EntityTag, Set<EntityId>> entry : map.entrySet()) {
            writeEntityTagNode(tagsNode, entry.getKey(), entry.getValue());
        }

        final OutputFormat format = OutputFormat.createPrettyPrint();
        // FileOutputStream creates the file or truncates an existing one, and try-with-resources
        // closes it when writing ends or fails.
        try (OutputStream out = new FileOutputStream(file)) {
            final XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
        }
    }

    /**
     * Always emits all three section elements, including empty ones when a map has no entries, in
     * the order tags, site IP mappings, data centers.
     */
    private static void saveXMLFile(final File file, final Map<EntityTag, ? extends Set<EntityId>> map,
            final Map<EntityTag, ? extends Set<IpAddressRange>> siteIpMap,
            final Map<EntityTag,? extends Set<EntityTag>> dataCenterToSitesMap) throws IOException {
        final Document doc = DocumentHelper.createDocument();
        final Element rootNode = doc.addElement(ROOT);
        rootNode.add(new Namespace("xsi", SCHEMA_INSTANCE_NAMESPACE));      
        rootNode.addAttribute("xsi:noNamespaceSchemaLocation", CONFIG_SCHEMA_URI);

        final Element tagsNode = rootNode.addElement(ENTITY_TAGS);
        for (Map.Entry<EntityTag, ? extends Set<EntityId>> entry : map.entrySet()) {
            writeEntityTagNode(tagsNode, entry.getKey(), entry.getValue());
        }

        final Element ipMapNode = rootNode.addElement(SITE_IP_MAPPINGS);
        for (Map.Entry<EntityTag, ? extends Set<IpAddressRange>> entry : siteIpMap.entrySet()) {
            writeSiteIpMappingNode(ipMapNode, entry.getKey(), entry.getValue());
        }

        final Element dataCenterSitesNode = rootNode.addElement(DATA_CENTERS);
        for (Map.Entry<EntityTag, ? extends Set<EntityTag>> entry : dataCenterToSitesMap.entrySet()) {
            writeDataCenterSitesNode(dataCenterSitesNode, entry.getKey(), entry.getValue());
        }

        final OutputFormat format = OutputFormat.createPrettyPrint();
        try (OutputStream out = new FileOutputStream(file)) {
            final XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            // Closing the writer flushes its buffered output before the stream is closed by the
            // try block.
            writer.close();
        }
    }

    /**
     * Writes the tag's name and its type's display name, which the reader later passes to the
     * label lookup, followed by one entity_id element per id.
     */
    private static void writeEntityTagNode(Element parent, EntityTag tag, Set<EntityId> ids) {
        final Element tagNode = parent.addElement(ENTITY_TAG);
        tagNode.addAttribute(NAME, tag.getName());
        tagNode.addAttribute(TYPE, tag.getType().getDisplayName());
        for (EntityId entityId : ids) {
            writeEntityIdNode(tagNode, entityId);
        }
    }

    /**
     * InterfaceEntityId is tested before DeviceEntityId so an interface id is written with both
     * its serial and its interface name. An id of any type not listed produces an entity_id
     * element with no attributes.
     */
    private static void writeEntityIdNode(Element parent, EntityId entityId) {
        final Element entityIdNode = parent.addElement(ENTITY_ID);
        if (entityId instanceof InterfaceEntityId) {
            final InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
            entityIdNode.addAttribute(DEVICE_SERIAL, interfaceEntityId.getDeviceSerial().getSerialString());
            entityIdNode.addAttribute(INTERFACE_NAME, interfaceEntityId.getInterfaceName());
        } else if (entityId instanceof DeviceEntityId) {
            final DeviceEntityId deviceEntityId = (DeviceEntityId) entityId;
            entityIdNode.addAttribute(DEVICE_SERIAL, deviceEntityId.getDeviceSerial().getSerialString());
        } else if (entityId instanceof GroupEntityId) {
            final GroupEntityId groupEntityId = (GroupEntityId) entityId;
            entityIdNode.addAttribute(GROUP_ID, groupEntityId.getEntityString());
        } else if (entityId instanceof IpRangeEntityId) {
            final IpRangeEntityId ipRangeEntityId = (IpRangeEntityId) entityId;
            entityIdNode.addAttribute("ip_range", ipRangeEntityId.getEntityString());
        } else if (entityId instanceof SiteEntityId) {
            final SiteEntityId siteEntityId = (SiteEntityId) entityId;
            entityIdNode.addAttribute(SITE_ENTITY_ID, siteEntityId.getEntityString());
        }
    }

    /**
     * Each range is written with format(). On read, any value whose text contains a hyphen is
     * skipped, so only ranges whose formatted text has no hyphen come back.
     */
    private static void writeSiteIpMappingNode(Element parent, EntityTag tag, Set<IpAddressRange> ipRanges) {
        final Element siteIpMapping = parent.addElement(SITE_IP_MAPPING);
        siteIpMapping.addAttribute(NAME, tag.getName());
        siteIpMapping.addAttribute(TYPE, tag.getType().getDisplayName());
        for (IpAddressRange ipRange: ipRanges) {
            final Element entityIdNode = siteIpMapping.addElement(ENTITY_ID);
            entityIdNode.addAttribute(IP_RANGE, ipRange.format());
        }
    }

    private static void writeDataCenterSitesNode(Element parent, EntityTag dataCenterTag, Set<EntityTag> sites) {
        // Iterates a HashSet copy, so the order of the child site elements follows hash order
        // rather than the order of the given set.
        Set<EntityTag> sitesCopy = new HashSet<>(sites);
        final Element dataCenterElement = parent.addElement(DATA_CENTER);
        dataCenterElement.addAttribute(NAME, dataCenterTag.getName());
        dataCenterElement.addAttribute(TYPE, dataCenterTag.getType().getDisplayName());
        for (EntityTag site: sitesCopy) {
            final Element tagNode = dataCenterElement.addElement(ENTITY_TAG);
            tagNode.addAttribute(NAME, site.getName());
            tagNode.addAttribute(TYPE, site.getType().getDisplayName());
        }
    }
    
    /**
     * Replaces a device's site and string tags while leaving its other tag types alone. It returns
     * up to three ops: removal of the current SITE and STR tags (-1), the trimmed site (1), and
     * the comma-separated string tags (1). For example, a device with site HQ and string tag core,
     * called with " Lab " and "a,b", gives [remove {HQ, core}, add {Lab}, add {a, b}]. Passing
     * null for both the site and the tags only clears them.
     */
    public static List<UserDefinedEntityPropertyChangeOp> createDeviceTagSiteChangeOps(final UserDefinedEntityProperties userDefinedEntityProperties, final DeviceSerial serial, final String stringTags, final String siteName) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serial);

        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

        DeviceEntityId deviceEntityId = new DeviceEntityId(serial);
        // These lookups may return null, hence the guards below; an empty union produces no
        // removal op.
        Set<EntityTag> siteTags = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);
        Set<EntityTag> strTags = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.STR);
        Set<EntityTag> siteAndStringTags = new HashSet<>();
        if (siteTags != null) {
            siteAndStringTags.addAll(siteTags);
        }
        if (strTags != null) {
            siteAndStringTags.addAll(strTags);
        }
        if (!siteAndStringTags.isEmpty()) {
            EntityTagChangeOp removeSite = new EntityTagChangeOp(deviceEntityId, siteAndStringTags, -1);
            changeOps.add(removeSite);
        }
        // A blank site name adds no site, but the old site has still been queued for removal.
        if (siteName != null && !siteName.trim().isEmpty()) {
            EntityTag newSiteInstance = EntityTag.newSiteInstance(siteName.trim());
            EntityTagChangeOp newSiteTag = new EntityTagChangeOp(deviceEntityId, newSiteInstance, 1);
            changeOps.add(newSiteTag);
        }
        if (stringTags != null) {
            // An empty tag list produces no op, so an empty string clears the string tags without
            // adding any.
            Set<EntityTag> tags = StringUtils.getStringListFromCommaDelimitedString(stringTags).stream().map(EntityTag::newStringInstance)
                    .collect(Collectors.toSet());
            if (!tags.isEmpty()) {
                EntityTagChangeOp newTags = new EntityTagChangeOp(deviceEntityId, tags, 1);
                changeOps.add(newTags);
            }
        }

        return changeOps;
    }

    /**
     * Replaces every tag on an interface, of any type, with the tags built from the arguments. WAN
     * and XCon are exclusive, and asking for both throws before any op is built. The result is an
     * optional removal of all existing tags followed by one add op that is always present. For
     * example, provider " ISP ", wan true and capacities the validity check rejects give [remove
     * existing, add {provider ISP, WAN}].
     */
    public static List<UserDefinedEntityPropertyChangeOp> createInterfaceTagChangeOps(UserDefinedEntityProperties userDefinedEntityProperties,
            DeviceSerial serial, String interfaceName, String stringTags, String serviceProvider, Long inputCapacity, Long outputCapacity,
            Boolean wan, Boolean xCon, String label) throws InvalidChangeException {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        // make sure wan and xcon are not both set
        if (wan != null && xCon != null && wan && xCon) {
            throw new InvalidChangeException("Cannot assign both WAN and XCon tags to an interface.");
        }

        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

        InterfaceEntityId interfaceId = new InterfaceEntityId(serial, interfaceName);

        // start by removing any existing tags
        Set<EntityTag> existingTags = userDefinedEntityProperties.getTagsForEntityId(interfaceId);
        // No null guard here, unlike the device variant; an interface with no tags simply gets no
        // removal op.
        if (!existingTags.isEmpty()) {
            EntityTagChangeOp removeOp = new EntityTagChangeOp(interfaceId, existingTags, -1);
            changeOps.add(removeOp);
        }

        // now add the new set of tags
        Set<EntityTag> newTags = new HashSet<>();
        
        // Service Provider
        if (serviceProvider != null && !serviceProvider.trim().isEmpty()) {
            newTags.add(EntityTag.newServiceProviderInstance(serviceProvider.trim()));
        }
        
        // Input Capacity
        if (InterfaceHelperUtils.isValidCapacityValue(inputCapacity)) {
            newTags.add(EntityTag.newInputCapacityInstance(inputCapacity));
        }
        
        // Output Capacity
        if (InterfaceHelperUtils.isValidCapacityValue(outputCapacity)) {
            newTags.add(EntityTag.newOutputCapacityInstance(outputCapacity));
        }
        
        // WAN or XCON
        if (wan != null && wan){
            newTags.add(EntityTag.getWanInstance());
        } else if (xCon != null && xCon) {
            newTags.add(EntityTag.getXConInstance());
        }
        
        // Label
        if (label != null && !label.trim().isEmpty()) {
            newTags.add(EntityTag.newLabelInstance(label.trim()));
        }
        
        // User-defined string tags
        if (stringTags != null) {
            Set<EntityTag> tags = StringUtils.getStringListFromCommaDelimitedString(stringTags).stream()
                    .map(EntityTag::newStringInstance).collect(Collectors.toSet());
            newTags.addAll(tags);
        }
        
        // add the new tags
        EntityTagChangeOp addOp = new EntityTagChangeOp(interfaceId, newTags, 1);
        changeOps.add(addOp);

        return changeOps;
    }
    
    /**
     * Maps the WanType onto the two boolean flags: STANDARD sets wan, XCON sets xCon, and NONE
     * sets neither. Because it never sets both, the both-set InvalidChangeException cannot arise
     * through this overload. Any other enum value is rejected with IllegalArgumentException.
     */
    public static List<UserDefinedEntityPropertyChangeOp> createInterfaceTagChangeOps(final UserDefinedEntityProperties userDefinedEntityProperties,
                                                                            final DeviceSerial serial, final String interfaceName, final String stringTags,
                                                                            final String serviceProvider, final Long inputCapacity, final Long outputCapacity,
                                                                            final WanType wanType, final String label) throws InvalidChangeException {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(wanType);

        switch (wanType) {
            case STANDARD:
                return createInterfaceTagChangeOps(userDefinedEntityProperties, serial, interfaceName, stringTags, serviceProvider, inputCapacity,
                                                   outputCapacity, true, false, label);
                
            case XCON:
                return createInterfaceTagChangeOps(userDefinedEntityProperties, serial, interfaceName, stringTags, serviceProvider, inputCapacity, 
                                                   outputCapacity, false, true, label);
                
            case NONE:
                return createInterfaceTagChangeOps(userDefinedEntityProperties, serial, interfaceName, stringTags,serviceProvider, inputCapacity, 
                                                   outputCapacity, false, false, label);
                
            default:
                throw new IllegalArgumentException("Unsupported WAN Type: " + wanType.getDisplayName());
        }
    }

}
