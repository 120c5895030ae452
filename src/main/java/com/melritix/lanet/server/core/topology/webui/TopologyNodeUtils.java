/*
 * Builds the topology nodes shown in the web UI: sites, devices, subnets, layer-2 clouds, service
 * providers, and placeholder nodes for "Other Sites" and for unknown or internet children of a
 * site. It also converts nodes into REST responses. Each node carries a TopologyNodeProperties
 * made of three lists: keys that identify it, values that describe it, and drilldowns that link to
 * further reports or tools. createTopologyFrom turns the first aggregation report result into
 * nodes using two functions: a key-to-topology converter such as extractCloudOnrampSiteTopology,
 * and a properties extractor such as extractNodeProperties. Both public device factories go
 * through one private builder, which takes suppliers for the status values and the drilldowns.
 * Every method is static, and the only shared state is the logger and the constant field labels.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tech.alerts.task.NxStatusIndicator;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.flow.FieldValuesToKeep;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.flow.OtherAggregationRequest;
import com.melritix.lanet.server.rest.parameters.DisplayFilterParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource.Dataset;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.SiteStatusResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyDrilldownResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyNodePropertiesResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyNodeResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper with no instance state; the methods can be called in any order.
 */
public class TopologyNodeUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Used as the identifying key on site nodes and as an extra value on device nodes whose site is
   * known to the sites manager.
   */
  private static final String SITE_ID = "Site Id";

  /**
   * These strings are the field names a client sees in node keys and values, so renaming one
   * changes the response data.
   */
  private static final String SITE_NAME = "Site Name";
  private static final String DEVICE_TYPE = "Device Type";
  private static final String DEVICE_MODEL = "Model";
  private static final String DEVICE_VENDOR = "Vendor";
  private static final String STATUS = "Status";
  private static final String STATE = "State";
  private static final String UNIT_COUNT = "count";
  private static final String DEVICE_SERIAL = "Device Serial";
  private static final String IP_ADDRESS = "IP Address";
  private static final String WAN = "WAN";

  private static final String CIDR = "CIDR";
  private static final String DEVICE_1 = "Device Name 1";
  private static final String DEVICE_2 = "Device Name 2";
  private static final String INTERFACE_1 = "Interface Name 1";
  private static final String INTERFACE_2 = "Interface Name 2";
  private static final String SERVICE_PROVIDER = "Service Provider";
  /**
   * Joins the two interface names in an L2 cloud label, for example "eth1<->eth0".
   */
  private static final String L2_CLOUD_DELIMITER = "<->";
  private static final String TAGS = "Tags";
  private static final String OTHER_SITES = "Other Sites";
  private static final String DATA_CENTER = "Data Center";
  /**
   * The two placeholder child names serve as node names and are also what getSiteNameFromNodeId
   * returns for the "US" and "IN" prefixes.
   */
  private static final String UNKNOWN_SITE_CHILD = "Unknown";
  private static final String INTERNET_SITE_CHILD = "Internet";
  private static final String PARENT_SITE = "Parent Site";

  private static final String IS_TAGGED_OMNI = "Tagged with Omnipliance";

  /**
   * siteStatus may be null, and then the only value is the data center flag. Otherwise status and
   * state are added, plus one value per status indicator holding its count with the unit "count".
   * The node gets no drilldowns.
   */
  public static TopologyNode createSiteNode(Site site, SiteStatusResponse siteStatus, boolean isDataCenter) {
    ValidationUtils.checkNull(site);

    final String name = site.getSiteName();
    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();

    keys.add(new TopologyFieldValue(SITE_ID, site.getId()));
    values.add(new TopologyFieldValue(DATA_CENTER, isDataCenter));

    if (siteStatus != null) {
      values.add(new TopologyFieldValue(STATUS, siteStatus.getStatus()));
      values.add(new TopologyFieldValue(STATE, siteStatus.getState()));

      for (NxStatusIndicator statusIndicator : siteStatus.getStatusIndicators()) {
        values.add(new TopologyFieldValue(statusIndicator.getIndicatorId(), statusIndicator.getCount(), UNIT_COUNT));
      }
    }

    final TopologyNodeProperties properties = new TopologyNodeProperties(keys, values, Collections.emptyList());
    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForSite(site), name, TopologyNodeType.SITE, properties);
  }

  /**
   * Unlike the other overload, the status result is required. The overall status display name
   * comes before the data center flag, and the node gets a single entity-status drilldown for the
   * site.
   */
  public static TopologyNode createSiteNode(Site site, EntityStatusResult<SiteStatusEntityId> statusResult, boolean isDataCenter) {
    ValidationUtils.checkNull(site);
    ValidationUtils.checkNull(statusResult);

    final String name = site.getSiteName();
    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();

    keys.add(new TopologyFieldValue(SITE_ID, site.getId()));

    values.add(new TopologyFieldValue(STATUS, statusResult.getOverallStatus().getDisplayName()));
    values.add(new TopologyFieldValue(DATA_CENTER, isDataCenter));

    final TopologyNodeProperties properties = new TopologyNodeProperties(
      keys,
      values,
      Collections.singletonList(TopologyDrilldownUtils.createEntityStatusDrilldown(StatusEntityType.SITE, statusResult))
    );

    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForSite(site), name, TopologyNodeType.SITE, properties);
  }

  /**
   * Gathers the kept values of every "Exporter Site" field in the request and ignores all other
   * fields. If no such field exists, the set is empty, and the later hide filter then names no
   * sites.
   */
  private static Set<String> getSelectedSites(OtherAggregationRequest otherAggregationRequest) {
    ValidationUtils.checkNull(otherAggregationRequest);

    Set<String> selectedSites = new HashSet<>();
    for (FieldValuesToKeep fieldValuesToKeep : otherAggregationRequest.getFields()) {
      if (fieldValuesToKeep.getField().equals("Exporter Site")) {
        selectedSites.addAll(fieldValuesToKeep.getValuesToKeep());
      }
    }

    return selectedSites;
  }

  /**
   * Has no keys, values or drilldowns; its drilldown is built separately by
   * createDrilldownForOtherSites.
   */
  public static TopologyNode createOtherSitesNode() {
    return new TopologyNode(
        TopologyNodeIdGenerator.getNodeIdForOtherSites(),
        OTHER_SITES,
        TopologyNodeType.OTHER_SITES,
        new TopologyNodeProperties());
  }

  /**
   * Only the first element of reportResult is read; any further results are ignored.
   * nodePropertiesExtractor may be null, and then every node gets empty properties. The returned
   * TopologyData always has two empty immutable lists next to the topology.
   */
  public static TopologyData createTopologyFrom(List<AggregationResultsResource> reportResult,
                                                Function<AggregationKey, Topology> keyToTopologyComponentsConverter,
                                                BiFunction<Dataset<String, Object>, Map<String, InfoElementResource>, TopologyNodeProperties> nodePropertiesExtractor) {

    ValidationUtils.checkNull(reportResult);
    ValidationUtils.checkNull(keyToTopologyComponentsConverter);

    final Topology.Builder topologyBuilder = Topology.builder();

    // An empty result list gives an empty topology, not an error.
    if (!reportResult.isEmpty()) {
      AggregationResultsResource result = reportResult.get(0);
      // Indexes field metadata by its id so the properties extractor can turn data point ids into
      // display names. Collectors.toMap throws IllegalStateException if two fields share an id.
      final Map<String, InfoElementResource> fieldInformationMap = result.getSummaryData().getFieldInformation()
          .stream()
          .collect(Collectors.toMap(InfoElementResource::getId, Function.identity()));

      final List<Dataset<String, Object>> summaryData = result.getSummaryData().getResults();
      for (Dataset<String, Object> summaryDataEntry : summaryData) {
        final AggregationKey key = summaryDataEntry.getKey();

        final Topology extractedTopology = keyToTopologyComponentsConverter.apply(key);
        // A null topology means the converter could not read this key, so the row adds no nodes.
        if (extractedTopology == null) {
          continue;
        }

        TopologyNodeProperties properties = null;
        if (nodePropertiesExtractor != null) {
          properties = nodePropertiesExtractor.apply(summaryDataEntry, fieldInformationMap);
        }
        // Covers both a missing extractor and an extractor that returns null, so nodes never carry
        // null properties.
        if (properties == null) {
          properties = new TopologyNodeProperties();
        }

        // Each extracted node is rebuilt with its id, name and type but with this row's
        // properties. All nodes from one row therefore share the same properties object.
        for (TopologyNode extractedNode : extractedTopology.getNodes()) {
          final TopologyNode node = new TopologyNode(extractedNode.getId(), extractedNode.getName(), extractedNode.getType(), properties);
          topologyBuilder.add(node);
        }
      }
    }

    return new TopologyData(topologyBuilder.build(), CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());

  }

  /**
   * Uses the first key pair whose value is not null, casts it to String, and returns a one-node
   * application performance topology named after it. A value of another type throws
   * ClassCastException. If there are no pairs or all values are null, it logs an error and returns
   * null, which createTopologyFrom skips.
   */
  public static Topology extractCloudOnrampSiteTopology(AggregationKey key) {
    ValidationUtils.checkNull(key);

    final List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
    for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
      final String siteName = (String) keyInfoElementValuePair.getSecond();
      if (siteName == null) {
        continue;
      }

      final TopologyNode node = new TopologyNode(
          TopologyNodeIdGenerator.getNodeIdForSitePerformance(siteName),
          siteName,
          TopologyNodeType.APPLICATION_PERFORMANCE,
          new TopologyNodeProperties());

      return Topology.builder().add(node).build();
    }

    LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
    return null;
  }

  /**
   * Sorts each data point of a row into keys or values, depending on whether its id is one of the
   * aggregation key's field ids. Each is labelled with the field name from fieldInformationMap, in
   * the data point order of the LinkedHashMap. Example: key fields [f1] and data points {f1: "HQ",
   * f2: 42} give keys [name(f1) = "HQ"] and values [name(f2) = 42].
   */
  public static TopologyNodeProperties extractNodeProperties(Dataset<String, Object> summaryDataEntry,
                                                             Map<String, InfoElementResource> fieldInformationMap) {
    ValidationUtils.checkNull(summaryDataEntry);
    ValidationUtils.checkNull(fieldInformationMap);

    final AggregationKey aggregationKey = summaryDataEntry.getKey();
    final List<ImmutablePair<String, Object>> infoElementValuePairs = aggregationKey.getInfoElementValuePairs();
    final List<String> keyFields = infoElementValuePairs
        .stream()
        .map(Pair::getFirst)
        .collect(Collectors.toList());

    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();
    final LinkedHashMap<String, Object> dataPoints = summaryDataEntry.getDataPointsAsMap();
    for (Entry<String, Object> entry : dataPoints.entrySet()) {
      final String key = entry.getKey();
      // Every data point id must be present in fieldInformationMap; a missing id leaves
      // infoElementResource null and the next line throws.
      final InfoElementResource infoElementResource = fieldInformationMap.get(key);
      final String fieldName = infoElementResource.getName();

      if (keyFields.contains(key)) {
        keys.add(new TopologyFieldValue(fieldName, entry.getValue()));
      } else {
        values.add(new TopologyFieldValue(fieldName, entry.getValue()));
      }
    }

    return new TopologyNodeProperties(keys, values, Collections.emptyList());
  }

  /**
   * Returns null for any node that is not OTHER_SITES, and when the other-aggregation parameter
   * has a null input. Otherwise it builds the exporter-site bandwidth flow report drilldown with
   * the original report parameters, minus the other-aggregation parameter. The display filter is
   * reset and the flex search is narrowed to the sites that were folded into "Other Sites".
   */
  public static TopologyDrilldown createDrilldownForOtherSites(TopologyNode node, TopologyDrilldownInfo drilldownInfo) {
    ValidationUtils.checkAllNull(node, drilldownInfo);

    if (!node.getType().equals(TopologyNodeType.OTHER_SITES)) {
      return null;
    }

    final QueryParametersContainer reportParameter = drilldownInfo.getReportParams();
    // The parameter map must contain OTHER_AGGREGATION_PARAMETER; if it is absent, get returns
    // null and the call throws.
    OtherAggregationRequest otherAggregationRequest = (OtherAggregationRequest) reportParameter.getValues()
        .get(QueryParameterType.OTHER_AGGREGATION_PARAMETER).getInputParameter();
    if (otherAggregationRequest != null) {
      ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
      Set<String> selectedSites = getSelectedSites(otherAggregationRequest);
      // Hides the sites the original request kept individually, so the drilldown report shows only
      // the remaining sites that made up the "Other Sites" node.
      flexSearchBuilder.addHideElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, selectedSites);
      final String excludeSites = flexSearchBuilder.build().getFlexSearchString();

      final ReportId reportId = new ReportId(ReportCategory.FLOW, FlowRestReportType.EXPORTER_SITE_BANDWIDTH.getReportIdString());
      final Map<String, Object> reportParams = new HashMap<>();

      // Parameter names are looked up for the FLOW category, because reportParams is keyed by the
      // target report's parameter names, not by QueryParameterType.
      final Map<QueryParameterType<?>, String> queryParameterTypeMap = ReportFactory.getParameterMap(reportId.getReportCategory());

      for (Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : reportParameter.getValues().entrySet()) {
        QueryParameterType<?> queryParameterType = entry.getKey();
        if (queryParameterType.equals(QueryParameterType.OTHER_AGGREGATION_PARAMETER)) {
          continue;
        } else {
          // Display filtering is turned off in the drilldown, whatever filter the original report
          // used.
          if (queryParameterType.equals(QueryParameterType.DISPLAY_FILTER)) {
            reportParams.put(queryParameterTypeMap.get(QueryParameterType.DISPLAY_FILTER),
                new DisplayFilterParameter("No Display Filtering", null).getValidatedInputParameter());
          } else if (queryParameterType.equals(QueryParameterType.FLEX_SEARCH)) {
            // The original flex search is joined to the exclusion with " & ". The exclusion is
            // added only here, so it applies only when the original parameters include a flex
            // search entry.
            reportParams.put(queryParameterTypeMap.get(QueryParameterType.FLEX_SEARCH),
                new FlexSearchParameter(entry.getValue().getValidatedInputParameter() + " & " + excludeSites, null).getValidatedInputParameter()
            );
          } else {
            reportParams.put(queryParameterTypeMap.get(entry.getKey()), entry.getValue().getValidatedInputParameter());
          }
        }
      }

      return TopologyDrilldownUtils.createSingleReportDrilldown("Other Sites Drilldown", reportId, reportParams);
    }

    return null;
  }

  /**
   * The node id is derived from the parent site name, so each site has at most one distinct
   * unknown-child id. The parent name is stored as the only key.
   */
  public static TopologyNode createUnknownChildSiteNode(final String parentSite) {
    ValidationUtils.checkNull(parentSite);
    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();

    keys.add(new TopologyFieldValue(PARENT_SITE, parentSite));
    TopologyNodeProperties properties = new TopologyNodeProperties(keys, values, Collections.emptyList());

    return new TopologyNode(TopologyNodeIdGenerator.getUnknownChildeSiteNodeIdForSite(parentSite),
        UNKNOWN_SITE_CHILD, TopologyNodeType.UNKNOWN_CHILD_SITE, properties);
  }

  /**
   * Mirrors the unknown-child node but uses the internet child id, name and type.
   */
  public static TopologyNode createInternetChildSiteNode(final String parentSite) {
    ValidationUtils.checkNull(parentSite);
    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();

    keys.add(new TopologyFieldValue(PARENT_SITE, parentSite));
    TopologyNodeProperties properties = new TopologyNodeProperties(keys, values, Collections.emptyList());

    return new TopologyNode(TopologyNodeIdGenerator.getInternetChildSiteNodeIdForSite(parentSite),
        INTERNET_SITE_CHILD, TopologyNodeType.INTERNET_CHILD_SITE, properties);
  }

  /**
   * Keys and values are passed through unchanged. The drilldown and node types are replaced by
   * their display names, and each drilldown keeps its parameters.
   */
  public static TopologyNodeResponse convertToApiResponse(TopologyNode node) {
    ValidationUtils.checkNull(node);

    final List<TopologyDrilldown> drilldowns = node.getProperties().getDrilldown();
    final List<TopologyDrilldownResponse> drilldownResponses = new ArrayList<>();
    for (TopologyDrilldown drilldown : drilldowns) {
      final TopologyDrilldownType type = drilldown.getType();
      drilldownResponses.add(new TopologyDrilldownResponse(type.getDisplayName(), drilldown.getParameters()));
    }

    final TopologyNodePropertiesResponse propertiesResponse = new TopologyNodePropertiesResponse(
        node.getProperties().getKeys(),
        node.getProperties().getValues(),
        drilldownResponses);

    return new TopologyNodeResponse(
        node.getId(),
        node.getName(),
        node.getType().getDisplayName(),
        propertiesResponse);
  }

  /**
   * Prefixes are checked in order, and only "ST" ids carry a site name after the two-character
   * prefix. For example, "STBranch1" gives "Branch1", any "US" id gives "Unknown", any "IN" id
   * gives "Internet", and any other id gives null.
   */
  public static String getSiteNameFromNodeId(String nodeId) {
    ValidationUtils.checkNull(nodeId);

    if (nodeId.startsWith("US")) {
      return UNKNOWN_SITE_CHILD;
    } else if (nodeId.startsWith("IN")) {
      return INTERNET_SITE_CHILD;
    } else if (nodeId.startsWith("ST")) {
      return nodeId.substring("ST".length());
    }

    return null;
  }

  /**
   * deviceStatusResult may be null; then the node has no status value and no status drilldown.
   * Both lambdas are evaluated only inside the private builder, after it has validated its
   * arguments.
   */
  public static TopologyNode createDeviceNode(DeviceInfo deviceInfo,
                                              Extractor<DeviceSerial, String> deviceToSiteOrDefaultLookup,
                                              Extractor<DeviceSerial, Boolean> deviceToWanLookup,
                                              Extractor<DeviceSerial, Set<String>> deviceToTagsLookup,
                                              SitesManager sitesManager,
                                              long startMillis,
                                              long endMillis,
                                              EntityStatusResult<DeviceStatusEntityId> deviceStatusResult) {

    ValidationUtils.checkAllNull(deviceInfo, deviceToSiteOrDefaultLookup, deviceToWanLookup,
      deviceToTagsLookup, sitesManager);

    return createDeviceNode(deviceInfo, deviceToSiteOrDefaultLookup, deviceToWanLookup, deviceToTagsLookup, sitesManager,
      () -> (deviceStatusResult == null) ? Collections.emptyList() : createDeviceStatusFieldValues(deviceStatusResult),
      () -> createDeviceDrilldowns(deviceInfo, deviceToTagsLookup, startMillis, endMillis, deviceStatusResult)
    );
  }

  /**
   * The status drilldown comes first when a status result exists. Next comes an OmniPeek link,
   * added only when "omni.support.enabled" is true (default false) and the device is tagged for
   * Omni. The link uses the device IP as host and the startMillis to endMillis window. freeze
   * returns the immutable list.
   */
  private static List<TopologyDrilldown> createDeviceDrilldowns(DeviceInfo deviceInfo,
                                                                Extractor<DeviceSerial, Set<String>> deviceToTagsLookup,
                                                                long startMillis,
                                                                long endMillis,
                                                                EntityStatusResult<DeviceStatusEntityId> deviceStatusResult) {
    ValidationUtils.checkAllNull(deviceInfo, deviceToTagsLookup);

    final ImmutableListBuilder<TopologyDrilldown> links = new ImmutableListBuilder<>();
    if (deviceStatusResult != null) {
      links.add(TopologyDrilldownUtils.createEntityStatusDrilldown(StatusEntityType.DEVICE, deviceStatusResult));
    }

    final boolean omniSupportEnabled = ApplicationProperties.getBooleanProperty("omni.support.enabled", false);
    if (omniSupportEnabled) {
      // If Omni support is enabled, an OmniPeek web link is added for devices tagged as Omni
      final DeviceSerial deviceSerial = deviceInfo.getSerial();
      if (OmniHelperUtils.isTaggedOmni(deviceSerial, deviceToTagsLookup)) {
        final String host = deviceInfo.getAddress().format();
        links.add(TopologyDrilldownUtils.createOmniPeekWebLink(host, Instant.ofEpochMilli(startMillis), Instant.ofEpochMilli(endMillis)));
      }
    }

    return links.freeze();
  }

  /**
   * Same as the status overload called with a null status result: there are no status values, and
   * the drilldowns can only be the optional OmniPeek link.
   */
  public static TopologyNode createDeviceNode(DeviceInfo deviceInfo,
                                              Extractor<DeviceSerial, String> deviceToSiteOrDefaultLookup,
                                              Extractor<DeviceSerial, Boolean> deviceToWanLookup,
                                              Extractor<DeviceSerial, Set<String>> deviceToTagsLookup,
                                              SitesManager sitesManager,
                                              long startMillis,
                                              long endMillis) {

    ValidationUtils.checkAllNull(deviceInfo, deviceToSiteOrDefaultLookup, deviceToWanLookup,
      deviceToTagsLookup, sitesManager);

    return createDeviceNode(deviceInfo, deviceToSiteOrDefaultLookup, deviceToWanLookup, deviceToTagsLookup, sitesManager,
      Collections::emptyList,
      () -> createDeviceDrilldowns(deviceInfo, deviceToTagsLookup, startMillis, endMillis, null)
    );
  }

  /**
   * Shared builder for both device overloads. The serial is the only key. Values follow in a fixed
   * order: IP address, site name, vendor, model, type, WAN, tags, then the optional Omni flag,
   * site id and status values. The node id and name both come from the system name.
   */
  private static TopologyNode createDeviceNode(DeviceInfo deviceInfo,
                                               Extractor<DeviceSerial, String> deviceToSiteOrDefaultLookup,
                                               Extractor<DeviceSerial, Boolean> deviceToWanLookup,
                                               Extractor<DeviceSerial, Set<String>> deviceToTagsLookup,
                                               SitesManager sitesManager,
                                               Supplier<List<TopologyFieldValue>> statusSupplier,
                                               Supplier<List<TopologyDrilldown>> drilldownSupplier) {
    ValidationUtils.checkAllNull(deviceInfo, deviceToSiteOrDefaultLookup, deviceToWanLookup,
      deviceToTagsLookup, sitesManager, statusSupplier, drilldownSupplier);

    final DeviceSerial deviceSerial = deviceInfo.getSerial();
    final VendorProduct vendorProduct = deviceInfo.getVendorProduct();
    final VendorProduct unknownVendorProduct = VendorProduct.UNKNOWN_VENDOR;

    final DeviceType deviceType;
    final String vendor;
    final String model;
    // A device with no vendor product is described with VendorProduct.UNKNOWN_VENDOR, so vendor,
    // model and type are never taken from a null product.
    if (vendorProduct != null) {
      deviceType = vendorProduct.getDeviceType();
      vendor = vendorProduct.getVendor().getVendorName();
      model = vendorProduct.getModel();
    } else {
      deviceType = unknownVendorProduct.getDeviceType();
      vendor = unknownVendorProduct.getVendor().getVendorName();
      model = unknownVendorProduct.getModel();
    }

    final String systemName = deviceInfo.getSystemName();
    final Ipv4Address deviceIp = deviceInfo.getAddress();
    final String siteName = deviceToSiteOrDefaultLookup.extract(deviceSerial);
    String siteId = null;
    // A site id is recorded only when the sites manager knows the looked-up name and returns a
    // non-null site. Otherwise the node has just the site name value.
    if (sitesManager.hasSiteByName(siteName)) {
      final Site site = sitesManager.getSiteByName(siteName);
      siteId = (site != null) ? site.getId() : null;
    }

    final List<TopologyFieldValue> keys = new ArrayList<>();
    final List<TopologyFieldValue> values = new ArrayList<>();
    keys.add(new TopologyFieldValue(DEVICE_SERIAL, deviceSerial.getSerialString()));
    values.add(new TopologyFieldValue(IP_ADDRESS, deviceIp.format()));
    values.add(new TopologyFieldValue(SITE_NAME, siteName));
    values.add(new TopologyFieldValue(DEVICE_VENDOR, vendor));
    values.add(new TopologyFieldValue(DEVICE_MODEL, model));
    values.add(new TopologyFieldValue(DEVICE_TYPE, deviceType.getDisplayName()));
    values.add(new TopologyFieldValue(WAN, deviceToWanLookup.extract(deviceSerial)));
    values.add(new TopologyFieldValue(TAGS, deviceToTagsLookup.extract(deviceSerial)));
    // The Omni flag is added only as true; an untagged device has no such value rather than a
    // false one.
    if (OmniHelperUtils.isTaggedOmni(deviceSerial, deviceToTagsLookup)) {
      values.add(new TopologyFieldValue(IS_TAGGED_OMNI, true));
    }

    if (siteId != null) {
      values.add(new TopologyFieldValue(SITE_ID, siteId));
    }

    // The suppliers are called here, after validation. This puts status values after all device
    // values and evaluates the drilldowns last.
    final List<TopologyFieldValue> statusFieldValues = statusSupplier.get();
    values.addAll(statusFieldValues);

    final TopologyNodeProperties properties = new TopologyNodeProperties(
      keys,
      values,
      drilldownSupplier.get()
    );

    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForDevice(systemName), systemName, TopologyNodeType.DEVICE, properties);
  }

  /**
   * Produces exactly one value: the display name of the device's overall status.
   */
  private static List<TopologyFieldValue> createDeviceStatusFieldValues(EntityStatusResult<DeviceStatusEntityId> deviceStatusResult) {
    ValidationUtils.checkNull(deviceStatusResult);

    return Collections.singletonList(
      new TopologyFieldValue(STATUS, deviceStatusResult.getOverallStatus().getDisplayName())
    );
  }

  /**
   * The formatted CIDR string is both the node name and its only key; the id comes from the subnet
   * itself.
   */
  public static TopologyNode createSubnetCloud(Ipv4Subnet subnet) {
    ValidationUtils.checkNull(subnet);

    final String subnetString = subnet.format();

    final List<TopologyFieldValue> keys = new ArrayList<>();
    keys.add(new TopologyFieldValue(CIDR, subnetString));
    final TopologyNodeProperties properties = new TopologyNodeProperties(keys, Collections.emptyList(), Collections.emptyList());

    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForSubnet(subnet), subnetString, TopologyNodeType.SUBNET, properties);
  }

  /**
   * Every name must pass the empty-string check, and equal device names are rejected with
   * IllegalArgumentException. Each interface name travels with its device during the swap.
   */
  public static TopologyNode createL2Cloud(String deviceName1, String interfaceName1, String deviceName2, String interfaceName2) {
    ValidationUtils.checkEmptyString(deviceName1);
    ValidationUtils.checkEmptyString(interfaceName1);
    ValidationUtils.checkEmptyString(deviceName2);
    ValidationUtils.checkEmptyString(interfaceName2);

    if (deviceName1.equals(deviceName2)) {
      throw new IllegalArgumentException("Cannot create L2 cloud for a same device.");
    }

    // Always sort the devices so that the labels will be consistent for the same pair of devices
    if (deviceName1.compareTo(deviceName2) < 0) {
      // Swap device1 and device2
      final String tempDeviceName = deviceName1;
      final String tempInterfaceName = interfaceName1;
      deviceName1 = deviceName2;
      interfaceName1 = interfaceName2;
      deviceName2 = tempDeviceName;
      interfaceName2 = tempInterfaceName;
    }

    // After the swap, device 1 holds the lexicographically greater name. Example: ("a", "eth0",
    // "b", "eth1") becomes device 1 "b"/eth1 and device 2 "a"/eth0, with the label "eth1<->eth0".
    // Reversing the arguments gives the same id and label.
    final List<TopologyFieldValue> keys = new ArrayList<>();
    keys.add(new TopologyFieldValue(DEVICE_1, deviceName1));
    keys.add(new TopologyFieldValue(INTERFACE_1, interfaceName1));
    keys.add(new TopologyFieldValue(DEVICE_2, deviceName2));
    keys.add(new TopologyFieldValue(INTERFACE_2, interfaceName2));
    final TopologyNodeProperties properties = new TopologyNodeProperties(keys, Collections.emptyList(), Collections.emptyList());

    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForL2Cloud(deviceName1, interfaceName1, deviceName2, interfaceName2),
      interfaceName1 + L2_CLOUD_DELIMITER + interfaceName2, TopologyNodeType.L2_CLOUD, properties);
  }

  /**
   * The provider string is the node name and its only key, and the id is derived from the same
   * string.
   */
  public static TopologyNode createServiceProvider(String serviceProvider) {
    ValidationUtils.checkEmptyString(serviceProvider);

    final List<TopologyFieldValue> keys = new ArrayList<>();
    keys.add(new TopologyFieldValue(SERVICE_PROVIDER, serviceProvider));
    final TopologyNodeProperties properties = new TopologyNodeProperties(keys, Collections.emptyList(), Collections.emptyList());

    return new TopologyNode(TopologyNodeIdGenerator.getNodeIdForServiceProvider(serviceProvider), serviceProvider, TopologyNodeType.SERVICE_PROVIDER,
      properties);
  }
}
