/*
 * Builds the lists of fields and values that Flexsearch offers: the top-level attributes, the
 * child fields under the flow and alert naming trees, and the candidate values for a chosen field.
 * getFlexTaxonomy produces the top-level list and caches its names in flexTaxonomy, which
 * isValidAttribute and getValidAttributeDataType read later. getFlexTaxonomyValues sends a field
 * either into the flow or alert tree, where the InfoElement at that path picks the value source,
 * or into an entity type such as groups, sites, tags, devices or interfaces. Values come from the
 * injected services, enum constants and a Viptela DPI application map loaded once at construction.
 * The validity checks walk the same trees through getChildFlexTaxonomy and the naming tree
 * lookups.
 */
package com.melritix.lanet.server.core.flexsearch.taxonomy;

import com.melritix.commons.text.StringSearchUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexAttribute;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingNode;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.regions.NoopRegionManagerImpl;
import com.melritix.lanet.commons.core.site.regions.RegionManager;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.vrf.VxxIdType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.node.services.manager.xml.DpiSupportedApplicationsXmlContainer;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiApplication;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;
import com.maxmind.geoip.Country;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apart from flexTaxonomy and the DPI map, nothing is cached, so each value query calls the
 * injected services again and reflects their current contents.
 */
public class FlexTaxonomyFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final GroupService groupService;
    private final CustomApplicationResolver customApplicationResolver;
    private final SdfConfigManager sdfConfigManager;
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupProperties;
    private final PortAssignmentsManager portAssignmentsManager;
    private final VxxIdManager vxxIdManager;
    private final RegionManager regionManager;
    private final UserAccountManager userAccountManager;
    /**
     * Names of the top-level attributes from the most recent getFlexTaxonomy call. Each call
     * replaces it, so the entityOnly flag of the last call decides whether the flow and alert
     * prefixes are present for isValidAttribute and getValidAttributeDataType. It stays null until
     * the first such call.
     */
    private ArrayList<String> flexTaxonomy;
    private final FlexNamingTree flowNamingTree;
    /**
     * Lowercased name of the flow tree. The bare prefix, without a delimiter, is what
     * getChildFlexTaxonomy and the validity checks match against.
     */
    private final String flowPrefix;
    /**
     * The prefix plus a dot lets getFlexTaxonomyValues send only paths below the tree root into
     * the flow branch. A bare "flow"-style name falls through to the entity comparisons instead.
     */
    private final String flowPrefixWithDelimiter;
    private final FlexNamingTree alertNamingTree;
    private final String alertPrefix;
    private final String alertPrefixWithDelimiter;

    /**
     * Viptela Dpi application names grouped by family long name
     */
    private Map<String, List<String>> viptelaDpiApplications;

    /**
     * Supplies a NoopRegionManagerImpl, so the region values offered by getFlexTaxonomyValues come
     * from that implementation rather than from a configured region source.
     */
    public FlexTaxonomyFactory(
        final HistoricalDeviceInfoService historicalDeviceInfoService,
        final UserDefinedEntityProperties userDefinedEntityProperties,
        final GroupService groupService,
        final CustomApplicationResolver customApplicationResolver,
        final SdfConfigManager sdfConfigManager,
        final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupProperties,
        final UserAccountManager userAccountManager,
        final PortAssignmentsManager portAssignmentsManager,
        final VxxIdManager vxxIdManager) {

        this(historicalDeviceInfoService,
            userDefinedEntityProperties,
            groupService,
            customApplicationResolver,
            sdfConfigManager,
            applicationGroupProperties,
            userAccountManager,
            portAssignmentsManager,
            vxxIdManager,
            new NoopRegionManagerImpl()
        );
    }

    /**
     * Main constructor. It fixes both naming trees and their prefixes and loads the DPI
     * application map once; that map is not reloaded by any later call.
     */
    public FlexTaxonomyFactory(
        final HistoricalDeviceInfoService historicalDeviceInfoService,
        final UserDefinedEntityProperties userDefinedEntityProperties,
        final GroupService groupService,
        final CustomApplicationResolver customApplicationResolver,
        final SdfConfigManager sdfConfigManager,
        final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> applicationGroupProperties,
        final UserAccountManager userAccountManager,
        final PortAssignmentsManager portAssignmentsManager,
        final VxxIdManager vxxIdManager,
        final RegionManager regionManager)
    {
        // historicalDeviceInfoService and vxxIdManager are not part of these checks. vxxIdManager
        // may be null, which the VPN and VXX value methods handle by adding nothing.
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(applicationGroupProperties);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(regionManager);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.groupService = groupService;
        this.customApplicationResolver = customApplicationResolver;
        this.sdfConfigManager = sdfConfigManager;
        this.applicationGroupProperties = applicationGroupProperties;
        this.userAccountManager = userAccountManager;
        this.portAssignmentsManager = portAssignmentsManager;
        this.vxxIdManager = vxxIdManager;
        this.regionManager = regionManager;

        // Both trees are fixed constants, so the prefixes computed here stay valid for the life of
        // the object.
        this.flowNamingTree = FlexNamingTrees.FLOW;
        this.flowPrefix = flowNamingTree.getName().toLowerCase();
        this.flowPrefixWithDelimiter = flowPrefix + '.';
        this.alertNamingTree = FlexNamingTrees.ALERT;
        this.alertPrefix = alertNamingTree.getName().toLowerCase();
        this.alertPrefixWithDelimiter = alertPrefix + '.';
        // If loading fails, this map is empty and every Viptela application and family query
        // yields no values.
        this.viptelaDpiApplications = createDefaultDpiMapping();
    }

    /**
     * Passes null for vxxIdManager and goes through the constructor that installs
     * NoopRegionManagerImpl. Factories built this way therefore offer no VPN ID or VXX ID values.
     */
    public FlexTaxonomyFactory(final ClientServices services) {
        this(
            services.getHistoricalDeviceInfoService(),
            services.getUserDefinedEntityProperties(),
            services.getGroupService(),
            services.getCustomApplicationResolver(),
            services.getSdfConfigManager(),
            services.getApplicationGroupPropertiesService(),
            services.getUserAccountManager(),
            services.getPortAssignmentsManager(),
            null);
    }

    /**
     * Obtain ordered list of possible Flex Syntax attributes.
     *
     * @param entityOnly if true then only include entity flex taxonomy
     * @return a list of the possible Flex Syntax attributes
     */
    public List<FlexAttribute<?>> getFlexTaxonomy(boolean entityOnly) {
        // The result keeps insertion order and is never sorted: the flow and alert prefixes come
        // first, then the system property types in the order getSystemFlexPropertyType returns
        // them.
        final ArrayList<FlexAttribute<?>> list = new ArrayList<>();
        // Rebuilt from scratch on each call, so flexTaxonomy always matches the list returned by
        // the latest call.
        flexTaxonomy = new ArrayList<>();

        // With entityOnly set, the flow and alert trees are left out of both the returned list and
        // flexTaxonomy, so later validity checks also reject them.
        if (!entityOnly) {
            final FlexAttribute<String> flowAttribute = new FlexAttribute<>(flowPrefix, flowPrefix);
            list.add(flowAttribute);
            flexTaxonomy.add(flowPrefix);

            final FlexAttribute<String> alertAttribute = new FlexAttribute<>(alertPrefix, alertPrefix);
            list.add(alertAttribute);
            flexTaxonomy.add(alertPrefix);
        }

        // Each property type appears with its syntax string as both display name and value.
        final List<FlexProperties.FlexPropertyType> systemFlexPropertyType = FlexProperties.FlexPropertyType.getSystemFlexPropertyType();
        for (final FlexProperties.FlexPropertyType propertyType : systemFlexPropertyType) {
            final String syntax = propertyType.getSyntax();

            flexTaxonomy.add(syntax);
            list.add(new FlexAttribute<>(syntax, syntax));
        }

        return list;
    }

    /**
     * Obtain list of possible values for given Flexsearch field. If no such values exist then an empty list will be returned.
     * Also note that the input field can itself be a child of a hierarchical lowest level field in which case no values exist.
     *
     * @param t The Flexsearch field
     * @param historical Whether or not to perform lookups in the historical device db
     * @param entityOnly if true then only include entity flex taxonomy
     * @param username the user whose viewable devices are listed
     * @return the possible values for field or empty list
     */
    public <T> ArrayList<FlexAttribute<?>> getFlexTaxonomyValues(final T t, final boolean historical, final boolean entityOnly, final String username) {

        // The field is compared through toString, so any object whose string form is a Flexsearch
        // path or entity syntax can be passed.
        ValidationUtils.checkNull(t);
        ValidationUtils.checkNull(username);

        // Set to true by branches whose list is already in its final order, so the closing sort
        // does not reorder it.
        boolean sorted = false;
        final String s = t.toString();

        final ArrayList<FlexAttribute<?>> list = new ArrayList<>();

        // The prefix test lowercases the input, but the tree lookup below receives the original
        // string. Matching inside the path is left to the naming tree.
        if (s.toLowerCase().startsWith(flowPrefixWithDelimiter)) {
            // When entityOnly is set, a flow path returns an empty list rather than falling
            // through to the entity comparisons.
            if (!entityOnly) {
                final InfoElement<?> infoElement = flowNamingTree.getInfoElementAtPath(s);
                if (infoElement != null) {
                    sorted = true;
                    list.addAll(getFlowFlexTaxonomy(infoElement, historical, username));
                }
            }
        } else if (s.toLowerCase().startsWith(alertPrefixWithDelimiter)) {
            if (!entityOnly) {
                // The alert values keep their enum declaration order because sorted is set and
                // getAlertFlexTaxonomy never sorts.
                final InfoElement<?> infoElement = alertNamingTree.getInfoElementAtPath(s);
                if (infoElement != null) {
                    sorted =true;
                    list.addAll(getAlertFlexTaxonomy(infoElement));
                }
            }
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.GROUP.getSyntax())) {
            // One entry per group, named by the group name and carrying the Group2 itself. The
            // closing sort orders them.
            final Collection<Group2> groups = groupService.getGroupList();

            for (Group2 group : groups) {
                FlexAttribute<Group2> grp = new FlexAttribute<>(group.getName(), group);
                list.add(grp);
            }
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.SITE.getSyntax())) {
            // Sites are sorted before the unspecified-site entry is appended, and sorted is set,
            // so that entry always stays last even if it would sort elsewhere.
            final Set<EntityTag> sites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
            Iterator<EntityTag> iter = sites.iterator();
            while (iter.hasNext()) {
                EntityTag tag = iter.next();
                FlexAttribute<EntityTag> site = new FlexAttribute<>(tag.getDisplayName(), tag);

                list.add(site);
            }

            Collections.sort(list);
            sorted = true;
            list.add(new FlexAttribute<>(SiteHelperUtils.UNSPECIFIED_SITE, SiteHelperUtils.UNSPECIFIED_SITE));
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.REGION_ID.getSyntax())) {
            // Collecting into a Set first drops regions whose attributes are equal before they
            // reach the list. Each attribute is named by the region id in string form, and the
            // closing sort then orders the result.
            list.addAll(
                this.regionManager.getAllRegions()
                    .stream()
                    .map(region -> new FlexAttribute<>(region.getRegion().getId().toString(), region))
                    .collect(Collectors.toSet()));
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.SERVICE_PROVIDER.getSyntax())) {
            // Service provider tags listed by display name. No duplicate check is done here beyond
            // what the returned Set already ensures.
            final Set<EntityTag> sps = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER);

            Iterator<EntityTag> iter = sps.iterator();
            while (iter.hasNext()) {
                EntityTag tag = iter.next();
                FlexAttribute<EntityTag> sp = new FlexAttribute<>(tag.getDisplayName(), tag);

                list.add(sp);
            }
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.TAG.getSyntax())) {
            final Set<EntityTag> tags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.STR);

            Iterator<EntityTag> iter = tags.iterator();
            while (iter.hasNext()) {
                EntityTag tag = iter.next();
                FlexAttribute<EntityTag> tagData = new FlexAttribute<>(tag.getDisplayName(), tag);

                list.add(tagData);
            }

        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.DEVICE.getSyntax())) {
            // Historical mode lists devices the user can view from the historical store. Current
            // mode lists configured devices filtered by the same viewable set. In both cases the
            // name is the system name and the value is the serial.
            final List<FlexAttribute<DeviceSerial>> devices = historical ?
                    getHistoricalDeviceFlexAttributeList(username) :
                    getCurrentDeviceFlexAttributeList(username);

            list.addAll(devices);
        } else if (s.equalsIgnoreCase(FlexProperties.FlexPropertyType.DEVICE_INTERFACE.getSyntax())) {
            // Interface names are not filtered by username. Both helpers return an already sorted
            // list, which the closing sort sorts again.
            final List<FlexAttribute<String>> interfaces = historical ?
                    getAllHistoricalDeviceInterfaceFlexAttributeList() :
                    getAllCurrentDeviceInterfaceFlexAttributeList();

            list.addAll(interfaces);
        }

        // Reached with sorted still false for groups, regions, service providers, tags, devices
        // and interfaces, and for a flow or alert path whose InfoElement is null, in which case
        // the list is empty.
        if (!sorted) {
            Collections.sort(list);
        }

        return list;
    }

    /**
     * Get a sublist of flex taxonomy objects whose names match the value string.
     * Without a value string, the attributes are sorted by name and limited.
     *
     * @param flexAttributes the attributes to filter
     * @param valueString the string to search for
     * @param limit the maximum number of results, or null for no limit
     * @return the matching attributes
     */
    public static List<FlexAttribute<?>> getFilteredFlexTaxonomyValues(final List<FlexAttribute<?>> flexAttributes, final String valueString, final Long limit) {
        // Static, so it depends only on its arguments and not on any factory state.
        ValidationUtils.checkNull(flexAttributes);

        // A null or empty search string means no filtering, only ordering and truncation.
        if (StringUtils.isNullOrEmptyString(valueString)) {
            // Sorts by name ignoring case and keeps the first limit entries. A null limit uses the
            // list size, which keeps everything. For example, names "b", "A", "c" with limit 2
            // give "A", "b". A negative limit makes Stream.limit throw IllegalArgumentException.
            return flexAttributes
                .stream()
                .sorted(Comparator.comparing(FlexAttribute::getName, String.CASE_INSENSITIVE_ORDER))
                .limit(limit == null ? flexAttributes.size() : limit)
                .collect(Collectors.toList());
        }
        // Matching, ranking and the limit are left to StringSearchUtils.search, which receives the
        // attribute names through FlexAttribute::getName.
        return StringSearchUtils.search(flexAttributes, FlexAttribute::getName, valueString, limit);
    }

    /**
     * Chooses a value source by comparing the InfoElement against known SnmpInfoElements
     * constants. An element with no branch yields an empty list.
     */
    private List<FlexAttribute<?>> getFlowFlexTaxonomy(final InfoElement<?> infoElement, final boolean historical, final String username) {
        // True by default; cleared only by branches that build a deliberate order, namely DSCP and
        // the site elements.
        boolean sort = true;

        final ArrayList<FlexAttribute<?>> list = new ArrayList<>();

        // One entry per StandardIpProtocol constant, named by its display name and carrying the
        // constant.
        if (infoElement.equals(SnmpInfoElements.PROTOCOL)) {
            final StandardIpProtocol[] values = StandardIpProtocol.values();
            for (final StandardIpProtocol value : values) {
                list.add(new FlexAttribute<>(value.getDisplayName(), value));
            }
        } else if (infoElement.equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS)) {
            // The order is kept: named standard DSCP values first in enum order, then the
            // remaining numeric codes in ascending order.
            sort = false;

            final StandardDscp[] values = StandardDscp.values();
            final List<Integer> standardValues = new ArrayList<>();
            Arrays.stream(values).forEach(dscp -> {
                list.add(new FlexAttribute<>(dscp.getDisplayName(), dscp));
                standardValues.add(dscp.getValue());
            });

            // Add all remaining values
            for (int i = 0; i < 64; i++) {
                // DSCP is a 6-bit field, so the loop covers codes 0 to 63 and adds as a plain
                // number each code that no StandardDscp constant uses. For example, if a constant
                // has value 46, the number 46 is skipped and 45 and 47 are added as "45" and "47".
                if (!standardValues.contains(i)) {
                    list.add(new FlexAttribute<>(Integer.toString(i), i));
                }
            }
        } else if (infoElement.equals(SnmpInfoElements.APPLICATION_NAME)) {
            // Four sources are merged in this order: custom, Viptela DPI, NBAR and IANA. Each
            // helper skips an attribute equal to one already in the list, so a name from an
            // earlier source is not repeated. The merged list is sorted afterwards.
            this.addAllCustomApplicationFlexAttributes(list);
            this.addAllViptelaDpiApplicationFlexAttributes(list);
            this.addAllNBarApplicationFlexAttributes(list);
            this.addAllIanaApplicationFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)) {
            this.addAllApplicationGroupFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE)) {
            // The list starts empty here, so the contains check only removes repeats within the
            // business relevance names.
            for (final String businessRelevanceName : DefaultNbarEasyQosExporterIdMapping.getBusinessRelevanceNames()) {
                final FlexAttribute<String> flexAttribute = new FlexAttribute<>(businessRelevanceName, businessRelevanceName);
                if (!list.contains(flexAttribute)) {
                    list.add(flexAttribute);
                }
            }
        } else if (infoElement.equals(SnmpInfoElements.APPLICATION_TRAFFIC_CLASS)) {
            for (String trafficClassName : DefaultNbarEasyQosExporterIdMapping.getTrafficClassNames()) {
                final FlexAttribute<String> flexAttribute = new FlexAttribute<>(trafficClassName, trafficClassName);
                if (!list.contains(flexAttribute)) {
                    list.add(flexAttribute);
                }
            }
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_SITE_COMBINED) ||
                   infoElement.equals(SnmpInfoElements.LIVEACTION_SOURCE_SITE) ||
                   infoElement.equals(SnmpInfoElements.LIVEACTION_DESTINATION_SITE)) {
            // The site helper sorts the real sites itself and then appends the Internet,
            // unspecified and Unknown entries. Sorting again here would move those fixed entries
            // out of the tail.
            sort = false;

            this.addAllSiteWithIpFlexAttribute(list);

        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER)) {
            this.addAllSpFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM)) {
            this.addAllCustomApplicationFlexAttributes(list);
        }  else if (infoElement.equals(SnmpInfoElements.VIPTELA_DPI_APPLICATION)) {
            this.addAllViptelaDpiApplicationFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.VIPTELA_DPI_APPLICATION_FAMILY)) {
            this.addAllViptelaDpiAppFamilyFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.VIPTELA_VPN_ID)) {
            // These produce nothing when the factory was built without a VxxIdManager, as the
            // ClientServices constructor does.
            this.addAllVpnIdFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_VXX_ID)) {
            this.addAllVxxIdFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR)) {
            this.addAllNBarApplicationFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_APPLICATION_IANA)) {
            this.addAllIanaApplicationFlexAttributes(list);
        } else if (infoElement.equals(SnmpInfoElements.LIVEACTION_COUNTRY_COMBINED) ||
                   infoElement.equals(SnmpInfoElements.LIVEACTION_SRC_COUNTRY) ||
                   infoElement.equals(SnmpInfoElements.LIVEACTION_DST_COUNTRY)) {
            // One entry per country from CountryParser, named by country name and carrying the
            // Country object.
            final List<Country> allCountries = CountryParser.getAllCountries();
            for (final Country country : allCountries) {
                list.add(new FlexAttribute<>(country.getName(), country));
            }
        } else if (infoElement.equals(SnmpInfoElements.DIRECTION)) {
            // Both directions are listed; the final sort decides their order.
            list.add(new FlexAttribute<>(NFDataDirection.EGRESS.getDisplayName(), NFDataDirection.EGRESS));
            list.add(new FlexAttribute<>(NFDataDirection.INGRESS.getDisplayName(), NFDataDirection.INGRESS));
        } else if (infoElement.equals(SnmpInfoElements.DEVICE_SYSTEM_NAME)) {
            list.addAll(historical ?
                    getHistoricalDeviceFlexAttributeList(username) :
                    getCurrentDeviceFlexAttributeList(username));
        } else if (infoElement.equals(SnmpInfoElements.INTERFACE_NAME) ||
                   infoElement.equals(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS) ||
                   infoElement.equals(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS)) {

            // The three interface elements share one value list, drawn from historical or current
            // devices according to the flag.
            list.addAll(historical ?
                    getAllHistoricalDeviceInterfaceFlexAttributeList() :
                    getAllCurrentDeviceInterfaceFlexAttributeList());
        }

        // When sort is true, ordering relies on FlexAttribute's natural ordering, which
        // Collections.sort requires.
        if (sort) {
            Collections.sort(list);
        }

        return list;
    }

    /**
     * Only the alert type and alert category elements have values. Any other alert element gives
     * an empty list, and constants keep enum declaration order.
     */
    private List<FlexAttribute<?>> getAlertFlexTaxonomy(final InfoElement<?> infoElement) {
        final ArrayList<FlexAttribute<?>> list = new ArrayList<>();

        if (infoElement.equals(SnmpInfoElements.ALERT_TYPE)) {
            for (final AlertIdentifierType value : AlertIdentifierType.values()) {
                list.add(new FlexAttribute<>(value.getDisplayName(), value));
            }
        } else if (infoElement.equals(SnmpInfoElements.ALERT_CATEGORY)) {
            final AlertCategory[] values = AlertCategory.values();
            for (final AlertCategory value : values) {
                list.add(new FlexAttribute<>(value.getDisplayName(), value));
            }
        }

        return list;
    }

    /**
     * Each custom application is added with its name as both display name and value. The helpers
     * below share this pattern.
     */
    private void addAllCustomApplicationFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        for (final CustomApplication customApp : this.customApplicationResolver.getCustomApplications()) {
            final String name = customApp.getName();
            final FlexAttribute<String> flexAttribute = new FlexAttribute<>(name, name);
            // ArrayList.contains scans the whole list, so merging large sources costs time
            // proportional to the list size for every candidate.
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    /**
     * Adds every application name from all families of the DPI map. A name present in two families
     * is added once.
     */
    private void addAllViptelaDpiApplicationFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        for (final List<String> applications : this.viptelaDpiApplications.values()) {
            for (final String name : applications) {
                final FlexAttribute<String> flexAttribute = new FlexAttribute<>(name, name);
                if (!list.contains(flexAttribute)) {
                    list.add(flexAttribute);
                }
            }
        }
    }

    /**
     * Adds the family long names, which are the keys of the DPI map built in
     * createDefaultDpiMapping.
     */
    private void addAllViptelaDpiAppFamilyFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        for (final String family : viptelaDpiApplications.keySet()) {
            final FlexAttribute<String> flexAttribute = new FlexAttribute<>(family, family);
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    private void addAllVpnIdFlexAttributes(final List<FlexAttribute<?>> list) {
        // A null manager is allowed by the constructors, so this returns before touching the list.
        if (this.vxxIdManager == null) {
            return;
        }

        ValidationUtils.checkNull(list);

        // Only ids of type VPN_ID are listed, each named by its decimal string form and carrying
        // the Integer.
        for (final Integer vpnId : this.vxxIdManager.getVxxIds(VxxIdType.VPN_ID)) {
            final FlexAttribute<Integer> flexAttribute = new FlexAttribute<>(vpnId + "", vpnId);
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    private void addAllVxxIdFlexAttributes(final List<FlexAttribute<?>> list) {
        if (this.vxxIdManager == null) {
            return;
        }

        ValidationUtils.checkNull(list);

        // Unlike the VPN variant, this lists ids of every type the manager returns.
        for (final Integer vxxId : this.vxxIdManager.getVxxIds()) {
            final FlexAttribute<Integer> flexAttribute = new FlexAttribute<>(vxxId + "", vxxId);
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    private void addAllApplicationGroupFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        // Application groups are offered by the group name taken from each key of the replicated
        // properties.
        final Set<ApplicationGroupKey> allKeys = this.applicationGroupProperties.getAllKeys();
        for (final ApplicationGroupKey applicationGroupKey : allKeys) {
            final String name = applicationGroupKey.getApplicationGroupName();
            final FlexAttribute<String> flexAttribute = new FlexAttribute<>(name, name);
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    private void addAllNBarApplicationFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        // A HashSet merges names repeated across NBAR2 protocol sets and the Easy QoS names before
        // they reach the list. Its iteration order is unspecified, and the caller sorts the
        // result.
        final Set<String> applications = new HashSet<>();

        final Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        for (final Set<String> appSet : nbar2Protocols.values()) {
            applications.addAll(appSet);
        }

        // Easy QoS application names are added to the same set, so a name present in both sources
        // appears once.
        applications.addAll(DefaultNbarEasyQosExporterIdMapping.getApplicationNames());

        for (final String application : applications) {
            final FlexAttribute<String> flexAttribute = new FlexAttribute<>(application, application);
            if (!list.contains(flexAttribute)) {
                list.add(flexAttribute);
            }
        }
    }

    private void addAllIanaApplicationFlexAttributes(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        // Iterates the keys and looks each up again, so a key whose assignment is null is still
        // visited and logged.
        final Map<Port, PortAssignment> portAssignmentMap = this.portAssignmentsManager.getPortAssignmentMap();
        for (final Port key : portAssignmentMap.keySet()) {
            final PortAssignment app = portAssignmentMap.get(key);
            // A missing assignment or a missing application name is logged at info level and the
            // port is skipped rather than failing the whole list.
            if (app != null) {
                final String name = app.getApplicationString();
                if (name != null) {
                    final FlexAttribute<String> flexAttribute = new FlexAttribute<>(name, name);
                    if (!list.contains(flexAttribute)) {
                        list.add(flexAttribute);
                    }
                } else {
                    LOGGER.info("No application name found for port key: " + key + " . Skipping for IANA lookup.");
                }
            } else {
                LOGGER.info("Unable to get port assignment for port key: " + key + " . Skipping for IANA lookup.");
            }
        }
    }

    /**
     * The viewable serials come from UserDeviceUtils for this user; the final argument is passed
     * as true.
     */
    private List<FlexAttribute<DeviceSerial>> getHistoricalDeviceFlexAttributeList(final String username) {
        final ArrayList<FlexAttribute<DeviceSerial>> list = new ArrayList<>();

        final Set<DeviceSerial> deviceSerials = UserDeviceUtils.getViewableDeviceSerials(this.userAccountManager, this.historicalDeviceInfoService, this.sdfConfigManager, username, true);
        for (final DeviceSerial serial : deviceSerials) {
            final HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(serial);
            // Serials without a historical record are dropped silently, so the list can be shorter
            // than the viewable set.
            if (historicalDeviceInfo != null) {

                final String systemName = historicalDeviceInfo.getDeviceSystemName();
                final FlexAttribute<DeviceSerial> device = new FlexAttribute<>(systemName, serial);
                list.add(device);

            }
        }

        return list;
    }

    /**
     * Starts from the configured device serials and keeps only those the user may view, so order
     * follows the configuration and the caller sorts.
     */
    private List<FlexAttribute<DeviceSerial>> getCurrentDeviceFlexAttributeList(final String username) {
        final ArrayList<FlexAttribute<DeviceSerial>> list = new ArrayList<>();

        final List<DeviceSerial> deviceSerials = this.sdfConfigManager.getDeviceSerials();

        // The viewable set is computed once before the loop, so each serial costs one Set lookup.
        final Set<DeviceSerial> approvedDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(this.userAccountManager, this.historicalDeviceInfoService, this.sdfConfigManager, username, true);

        for (final DeviceSerial serial : deviceSerials) {
            if (!approvedDeviceSerials.contains(serial)) {
                continue;
            }

            // Configured serials with no DeviceInfo are skipped.
            final DeviceInfo deviceInfo = this.sdfConfigManager.getDeviceInfo(serial);
            if (deviceInfo != null) {

                final String systemName = deviceInfo.getSystemName();
                final FlexAttribute<DeviceSerial> device = new FlexAttribute<>(systemName, serial);
                list.add(device);

            }
        }

        return list;
    }

    /**
     * Collects interface names across all historical devices. The same name on several devices
     * becomes one entry, named and valued by the interface name.
     */
    private List<FlexAttribute<String>> getAllHistoricalDeviceInterfaceFlexAttributeList() {
        final List<FlexAttribute<String>> list = new ArrayList<>();

        final Set<DeviceSerial> deviceSerials = this.historicalDeviceInfoService.getAllHistoricalDeviceSerials();
        for (final DeviceSerial serial : deviceSerials) {
            final Set<String> interfaceNames = this.historicalDeviceInfoService.getHistoricalInterfaceNames(serial);
            for(final String interfaceName: interfaceNames) {
                // Null and empty interface names are dropped, so devices without named interfaces
                // add nothing.
                if (interfaceName != null && !interfaceName.isEmpty()) {
                    final FlexAttribute<String> interfce = new FlexAttribute<>(interfaceName, interfaceName);
                    if (!list.contains(interfce)) {
                        list.add(interfce);
                    }
                }
            }
        }

        // Sorted here so callers get a stable order regardless of device iteration order.
        Collections.sort(list);
        return list;
    }

    /**
     * Device serials come from the configuration, but the interface names are still read from the
     * historical service for each serial.
     */
    private List<FlexAttribute<String>> getAllCurrentDeviceInterfaceFlexAttributeList() {
        final List<FlexAttribute<String>> list = new ArrayList<>();

        final List<DeviceSerial> deviceSerials = this.sdfConfigManager.getDeviceSerials();
        for (final DeviceSerial serial : deviceSerials) {
            final Set<String> interfaceNames = this.historicalDeviceInfoService.getHistoricalInterfaceNames(serial);
            for(final String interfaceName: interfaceNames) {
                if (interfaceName != null && !interfaceName.isEmpty()) {
                    final FlexAttribute<String> interfce = new FlexAttribute<>(interfaceName, interfaceName);
                    if (!list.contains(interfce)) {
                        list.add(interfce);
                    }
                }
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Obtain list of possible child field of given Flexsearch field. If no such list exists then an empty list will be returned.
     *
     * @param t The Flexsearch field
     * @return the possible child values for field or empty list
     */
    public <T> ArrayList<FlexAttribute<?>> getChildFlexTaxonomy(final T t) {
        // Returns the next level of field names under a flow or alert path, or every SNMP info
        // element for "snmp". Any other input yields an empty list.
        final ArrayList<FlexAttribute<?>> list = new ArrayList<>();
        final String path = t.toString();

        // These tests use the prefix without the dot, so the bare tree name also selects that
        // tree.
        final boolean isFlowFlexSearch = startsWithFlowCaseInsensitive(path);
        final boolean isAlertFlexSearch = startsWithAlertCaseInsensitive(path);

        if (isFlowFlexSearch || isAlertFlexSearch) {
            FlexNamingNode parent;

            if (isFlowFlexSearch) {
                parent = flowNamingTree.getChildAtPath(path);
            } else {
                parent = alertNamingTree.getChildAtPath(path);
            }

            // A path with no node in the tree, for example the bare prefix, falls back to the
            // root. The call then lists the top-level children instead of failing.
            if (parent == null) {
                parent = isFlowFlexSearch ? flowNamingTree.getRootNode() : alertNamingTree.getRootNode();
            }

            // Each child carries its InfoElement, which can be absent for intermediate nodes;
            // isValidSubAttribute checks for this separately.
            final List<FlexNamingNode> children = parent.getChildren();
            for (final FlexNamingNode node : children) {
                final FlexAttribute<InfoElement<?>> ft = new FlexAttribute<>(node.getDisplayName(), node.getInfoElement());
                list.add(ft);
            }
        } else if (t.toString().equalsIgnoreCase("snmp")) {
            // The comparison with "snmp" ignores case. The order of the result follows the values
            // of SnmpInfoElements' info element map.
            final Collection<InfoElement<?>> infoElements = SnmpInfoElements.getInfoElementMap().values();
            for (final InfoElement<?> ie : infoElements) {
                final FlexAttribute<InfoElement<?>> ft = new FlexAttribute<>(ie.getName(), ie);
                list.add(ft);
            }
        }

        return list;
    }

    /**
     * Lists only sites that have at least one IP range, since the combined, source and destination
     * site values need an address match.
     */
    private void addAllSiteWithIpFlexAttribute(final List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        final Set<EntityTag> sites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);
        final Iterator<EntityTag> iter = sites.iterator();
        while (iter.hasNext()) {
            final EntityTag tag = iter.next();
            final Set<IpAddressRange> ipRangesForSite = userDefinedEntityProperties.getIpRangesForSite(tag);
            // A null or empty range set counts as no ranges, and that site is left out.
            if (ipRangesForSite == null || ipRangesForSite.isEmpty()) {
                continue;
            }

            final FlexAttribute<EntityTag> site = new FlexAttribute<>(tag.getDisplayName(), tag);
            list.add(site);
        }

        // Sorting happens before the fixed entries are appended, so "Internet", the unspecified
        // site and "Unknown" always end the list in that order.
        Collections.sort(list);

        // Fixed pseudo-sites follow the sorted site list
        list.add(new FlexAttribute<>("Internet", "Internet"));
        list.add(new FlexAttribute<>(SiteHelperUtils.UNSPECIFIED_SITE, SiteHelperUtils.UNSPECIFIED_SITE));
        list.add(new FlexAttribute<>("Unknown", "Unknown"));
    }

    /**
     * Unlike the site variant, service providers are listed without checking IP ranges and without
     * sorting, because the caller sorts.
     */
    private void addAllSpFlexAttributes(List<FlexAttribute<?>> list) {
        ValidationUtils.checkNull(list);

        final Set<EntityTag> sps = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER);
        final Iterator<EntityTag> iter = sps.iterator();
        while (iter.hasNext()) {
            final EntityTag tag = iter.next();
            final FlexAttribute<EntityTag> sp = new FlexAttribute<>(tag.getDisplayName(), tag);
            list.add(sp);
        }
    }

    /**
     * The entityOnly flag matters only when flexTaxonomy has not been built yet. After that, the
     * cached list from the last getFlexTaxonomy call is used as it stands.
     */
    public boolean isValidAttribute(final String attribute, boolean entityOnly) {
        if (flexTaxonomy == null) {
            this.getFlexTaxonomy(entityOnly);
        }

        // The input is lowercased before lookup against the stored names.
        return flexTaxonomy.contains(attribute.toLowerCase());
    }

    /**
     * Valid when subAttr matches, ignoring case, the display name of a child of attr. For flow and
     * alert paths the subAttr string must also resolve in the tree to a node carrying an
     * InfoElement.
     */
    public boolean isValidSubAttribute(final String subAttr, final String attr) {
        final ArrayList<FlexAttribute<?>> subAttrs = this.getChildFlexTaxonomy(attr);

        // The first child whose name matches decides the result, and no later child is examined.
        for (final FlexAttribute<?> ft : subAttrs) {
            if (subAttr.equalsIgnoreCase(ft.getName())) {
                if (startsWithFlowCaseInsensitive(attr)) {
                    return flowNamingTree.hasChildAtPath(subAttr) && flowNamingTree.getChildAtPath(subAttr).hasInfoElement();
                } else if (startsWithAlertCaseInsensitive(attr)) {
                    return alertNamingTree.hasChildAtPath(subAttr) && alertNamingTree.getChildAtPath(subAttr).hasInfoElement();
                } else {
                    // Reached for "snmp", where a name match alone is enough.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts only flow or alert paths that name an existing node with an InfoElement. Entity
     * attributes always give false.
     */
    public boolean isValidMultiAttribute(final String attribute) {

        if (startsWithFlowCaseInsensitive(attribute)) {
            return flowNamingTree.hasChildAtPath(attribute) && flowNamingTree.getChildAtPath(attribute).hasInfoElement();
        } else if (startsWithAlertCaseInsensitive(attribute)) {
            return alertNamingTree.hasChildAtPath(attribute) && alertNamingTree.getChildAtPath(attribute).hasInfoElement();
        } else {
            return false;
        }
    }

    /**
     * Matches the prefix without the delimiter, so any string starting with the flow tree name
     * counts, including the bare name.
     */
    private boolean startsWithFlowCaseInsensitive(String s) {
        return s.toLowerCase().startsWith(flowPrefix);
    }

    private boolean startsWithAlertCaseInsensitive(String prefix) {
        return prefix.toLowerCase().startsWith(alertPrefix);
    }

    /**
     * Returns the value type for a field: String.class for a known entity attribute, the
     * InfoElement's data type for a tree path, or null when neither applies.
     */
    public Class<?> getValidAttributeDataType(final String flexSearchField) {
        final boolean isFlowFlexSearch = startsWithFlowCaseInsensitive(flexSearchField);
        final boolean isAlertFlexSearch = startsWithAlertCaseInsensitive(flexSearchField);

        if (!isFlowFlexSearch && !isAlertFlexSearch) {
            // Reads flexTaxonomy directly, so getFlexTaxonomy or isValidAttribute must have run
            // first. The lookup uses the exact spelling given, without lowercasing.
            return flexTaxonomy.contains(flexSearchField) ? String.class: null;
        }

        // A flow or alert path that does not reach a node with an InfoElement returns null below.
        final InfoElement<?> infoElement = isFlowFlexSearch ? flowNamingTree.getInfoElementAtPath(flexSearchField) : alertNamingTree.getInfoElementAtPath(flexSearchField);

        if (infoElement == null) {
            return null;
        }

        // The type is read from the element's field data type.
        return infoElement.getFieldDataType().getDataType();
    }

    /**
     * Turns the default DPI supported application table into a map from family long name to the
     * application names of that family.
     */
    private Map<String, List<String>> createDefaultDpiMapping() {
        try {
            Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications = DpiSupportedApplicationsXmlContainer.loadDefaultDpiSupportedApplications();
            // groupingBy keeps every application, and one listed under several ids appears that
            // many times in its family list. The add helpers drop those repeats.
            return dpiSupportedApplications.values().stream()
                .collect(
                    Collectors.groupingBy(ViptelaAppDpiApplication::getFamilyLongName,
                        Collectors.mapping(ViptelaAppDpiApplication::getApplication, Collectors.toList()))
                );
        } catch (final Exception e) {
            // Any failure while loading or grouping is logged at info level and replaced by an
            // empty map, so construction still succeeds.
            LOGGER.info("Unable to load DPI supported applications XML file", e);
            return Collections.emptyMap();
        }
    }
}
