/*
 * Builds a per-site table that pairs each site's status indicators with alert and utilization
 * statistics for a requested time range. execute resolves the user's viewable devices for the
 * chosen site and optionally narrows them with a flex search expression. It then queries site
 * status and the QoS engine with the same devices and times, optionally adds DnaC health scores
 * and issue counts to the status rows, and left-joins the two recordsets on SiteName. parseResults
 * trims rows to the requested site and formats them through a table parser. cancel shares the
 * volatile runId and isCancelled fields with execute so a running query can be stopped from
 * another thread.
 */
package com.melritix.lanet.server.rest.qos;

import com.google.common.base.Strings;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.tasks.SiteStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmConfiguration;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.apicem.DnaCAssuranceMapper;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCEntityHealthScore;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCSiteHealth;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AlertsUtilizationBySiteReport extends AbstractTypedRestReport<Recordset> {


  /**
   * Unit and display-name strings below are handed to the field display schemas built in
   * createParser.
   */
  private static final String NO_UNITS = "";
  private static final String PERCENTAGE_UNITS = "%";
  private static final String HEALTH_SCORE = "% Healthy Devices";
  private static final String ISSUE_COUNT_DISPLAY = "Issue Count";
  private static final String DEVICE_COUNT_UNITS = "devices";

  private final RemoteServerServices remoteServerServices;
  private final UserDefinedEntityProperties userDefinedEntityProperties;
  private final SdfConfigManager configManager;
  private final EntityStatusManager entityStatusManager;
  private final ApicEmManagerImpl apicEmManager;
  private final ApicEmConfigManager apicEmConfigManager;
  private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
  private final SitesManager sitesManager;

  /**
   * Set by execute just before the statistics query and read then cleared by cancel; volatile so a
   * cancel on another thread sees the current id.
   */
  private volatile String runId;
  /**
   * Checked once in execute, after the status query; nothing resets it, so a cancelled instance
   * stays cancelled.
   */
  private volatile boolean isCancelled = false;

  public AlertsUtilizationBySiteReport(RemoteServerServices remoteServerServices,
      UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager configManager,
      EntityStatusManager entityStatusManager, SitesManager sitesManager, ApicEmManagerImpl apicEmManager,
      ApicEmConfigManager apicEmConfigManager, FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {

    this.remoteServerServices = remoteServerServices;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.configManager = configManager;
    this.entityStatusManager = entityStatusManager;
    this.sitesManager = sitesManager;
    this.apicEmManager = apicEmManager;
    this.apicEmConfigManager = apicEmConfigManager;
    this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
  }

  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {

    // LinkedHashSet keeps the parameters in the order they are added here.
    Set<QueryParameterType<?>> types = new LinkedHashSet<>();
    types.add(QueryParameterType.START_DATE);
    types.add(QueryParameterType.END_DATE);
    types.add(QueryParameterType.SITE);
    types.add(QueryParameterType.EXECUTION_TYPE);
    types.add(QueryParameterType.FLEX_SEARCH);
    return types;
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {

    return Collections.singletonList(ChartType.AGGREGATION);
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {

    List<ParameterValidator> validators = new ArrayList<>();
    validators.add(new TimeRangeValidator());
    validators.add(new SiteValidator(userDefinedEntityProperties, true));
    // Receives the single AGGREGATION chart type from getSupportedChartTypes.
    validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
    validators.add(new FlexSearchEntityExpressionOnlyValidator());
    return validators;
  }

  @Override
  protected Recordset execute() {

    Date startDate = getValue(QueryParameterType.START_DATE);
    Date endDate = getValue(QueryParameterType.END_DATE);
    String site = getValue(QueryParameterType.SITE);
    String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);

    long validatedStartTime = startDate.getTime();
    long validatedEndTime = endDate.getTime();

    // Fails with a user-facing message before any device lookup when no site exists at all.
    if (sitesManager.getSites().isEmpty()) {
      String userMessage = "No sites are configured";
      throw ReportExceptionUtils.createUserFacingException(userMessage);
    }

    // get the viewable device serials for the selected site(s)
    Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(site, getUsername(),
        remoteServerServices.getUserAccountManager(), remoteServerServices.getHistoricalDeviceInfoService(),
        userDefinedEntityProperties, configManager);

    // apply flex search filter if necessary
    if (!Strings.isNullOrEmpty(flexSearch)) {
      // If the resolved set shares no serial with the viewable set, the report fails instead of
      // returning an empty table. Otherwise retainAll narrows the viewable set in place, e.g.
      // viewable {A,B,C} and resolved {B,D} leave {B} for every later query and site filter.
      Set<DeviceSerial> filteredDeviceSerials = flexSearchStringDeviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor);
      if (!CollectionUtils.setIntersects(deviceSerialsToQueryFor, filteredDeviceSerials)) {
        throw ReportExceptionUtils.createUserFacingException("No devices found for query");
      }
      deviceSerialsToQueryFor.retainAll(filteredDeviceSerials);
    }

    LiveActionUser liveActionUser = new LiveActionUser(getUsername());
    // Status is queried over the same device set and time range as the statistics below, so both
    // sides of the join describe the same devices.
    MultipleEntityStatusResults<SiteStatusEntityId> siteStatusResults = entityStatusManager.query(StatusEntityType.SITE,
        deviceSerialsToQueryFor, new TimeRange(validatedStartTime, validatedEndTime));
    Recordset siteStatusRecordset = SiteStatusEntityIndicatorGenerationTask.createRecordset(sitesManager, siteStatusResults);

    // A cancel that arrived during the status query ends the report with null, which parseResults
    // turns into an empty list.
    if (isCancelled) {
      return null;
    }

    // The id is published in the field before the engine call so cancel can target this request
    // while it runs.
    String runId = remoteServerServices.getQosQueryEngine().generateId();
    this.runId = runId;
    Recordset siteStatisticsRecordset;
    try {
      siteStatisticsRecordset = remoteServerServices.getQosQueryEngine().getAlertsUtilizationBySiteDataImmediately(liveActionUser, runId,
          deviceSerialsToQueryFor, validatedStartTime, validatedEndTime);
    } catch (NoSuchUserException e) {
      // A missing user becomes a user-facing error carrying the exception's message.
      throw ReportExceptionUtils.createUserFacingException(e.getMessage());
    }
    // A null statistics recordset ends the report with null, mapped to an empty list by
    // parseResults.
    if (siteStatisticsRecordset == null) {
      return null;
    }
    // DnaC data is added only when enabled and configured. Issue counts are fetched only after
    // health scores are non-null. Both are written into the status recordset before the field list
    // is read, so any columns they add are carried into the join.
    if (apicEmManager.isDnacEnabled()) {
      ApicEmConfiguration configuration = apicEmConfigManager.getConfiguration();

      if (configuration != null) {
        DnaCAssuranceMapper dnaCAssuranceMapper = new DnaCAssuranceMapper(apicEmManager.getDeviceSerialToDnaCIdMap(), configuration);

        List<DnaCSiteHealth> siteHealthScores = apicEmManager.getSiteHealthScores(validatedEndTime);
        if (siteHealthScores != null) {
          // Only health entries whose site type is "area" are mapped onto the status rows.
          List<DnaCEntityHealthScore> dnaCEntityHealthScores = siteHealthScores.stream()
              .filter(healthScore -> "area".equals(healthScore.getSiteType()))
              .collect(Collectors.toList());
          dnaCAssuranceMapper.mapHealthScores("SiteName", siteStatusRecordset, dnaCEntityHealthScores);

          List<DnaCIssue> issues = apicEmManager.getIssues(validatedStartTime, validatedEndTime, null);
          if (issues != null) {
            dnaCAssuranceMapper.mapSiteIssueCounts("SiteName", siteStatusRecordset, issues, remoteServerServices, userDefinedEntityProperties,
                configManager, getUsername());
          }
        }
      }
    }
    // Every status field is selected under alias r1 and four statistics fields under r2. The r2
    // SiteName is not selected, so the result has one SiteName column.
    List<String> fields = new ArrayList<>();
    for (String field : siteStatusRecordset.getFieldNames()) {
      fields.add(addAlias("r1", field));
    }
    fields.add(addAlias("r2", "Importance"));
    fields.add(addAlias("r2", "PeakUtilizationIn"));
    fields.add(addAlias("r2", "PeakUtilizationOut"));
    fields.add(addAlias("r2", "InterfaceErrors"));

    // A left outer join keeps each status row even when the statistics recordset has no row with
    // the same SiteName.
    Recordset mergedRecordset = RecordsetQuery.select(fields.toArray(new String[fields.size()])).from(siteStatusRecordset, "r1")
        .leftOuterJoin(siteStatisticsRecordset, "r2").onEquals(addAlias("r1", "SiteName"), addAlias("r2", "SiteName")).toRecordset();

    // With a flex search, rows are deleted for sites that hold none of the remaining devices. The
    // site names are the values of the device-to-site map, collected into a set for lookup.
    if (mergedRecordset != null && !Strings.isNullOrEmpty(flexSearch)) {
      Set<String> sites = new HashSet<>(SiteHelperUtils.getSitesForDeviceList(deviceSerialsToQueryFor, liveActionUser.getUsername(),
          remoteServerServices.getUserAccountManager(), remoteServerServices.getHistoricalDeviceInfoService(),
          userDefinedEntityProperties, configManager).values());
      mergedRecordset.delete().where("SiteName", siteName -> !sites.contains(siteName)).execute();
    }

    return mergedRecordset;
  }

  private String addAlias(String alias, String field) {
    // Both parts must be non-null; ("r1", "SiteName") yields "r1.SiteName".
    ValidationUtils.checkNull(alias);
    ValidationUtils.checkNull(field);
    return alias + "." + field;
  }

  @Override
  public void cancel() {
    // The flag is set first so an execute that has not yet reached the statistics query returns
    // early.
    isCancelled = true;
    // The field is copied to a local so the null check and the cancel call use the same id even if
    // execute changes it meanwhile.
    String runId = this.runId;
    if (runId != null) {
      remoteServerServices.getQosQueryEngine().cancelRequest(runId);
      this.runId = null;
    }
  }

  @Override
  protected List<AggregationResultsResource> parseResults(Recordset results) {

    if (results == null) {
      return Collections.emptyList();
    }

    // If the user specified a specific site, filter the results to only include that site.
    String userSpecifiedSite = getValue(QueryParameterType.SITE);
    // Any site value other than the all-sites label keeps only rows whose SiteName equals it
    // exactly; for example "East" deletes every row not named "East".
    if (!"All Sites (All Devices)".equals(userSpecifiedSite)) {
      results.delete().where("SiteName", siteName -> !siteName.equals(userSpecifiedSite)).execute();
    }

    RestReportTableRecordsetParser parser = createParser();

    return parser.parse(results);
  }

  private RestReportTableRecordsetParser createParser() {

    // The parser uses SiteName as the key and shows StatusIndicator values by their display names.
    // It fixes the column order, sorts ascending by SiteName and hides crossLaunch.
    return new RestReportTableRecordsetParser.Builder().keyFields("SiteName")
        .addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("SiteName").type("SiteName")
            .build())
        .addFieldDisplaySchema(
            new RecordsetFieldDisplaySchema.Builder("DeviceCpuMemory").displayName("Device CPU/Memory").build())
        .addFieldDisplaySchema("PeakUtilizationIn", PERCENTAGE_UNITS)
        .addFieldDisplaySchema("PeakUtilizationOut", PERCENTAGE_UNITS)
        .addFieldDisplaySchema("TotalDeviceCount", DEVICE_COUNT_UNITS)
        .addFieldDisplaySchema("healthScore", HEALTH_SCORE, PERCENTAGE_UNITS)
        .addFieldDisplaySchema("issueCount", ISSUE_COUNT_DISPLAY, NO_UNITS)
        .order("SiteName", "SiteStatus", "Importance",
            "DeviceReachability", "DeviceCpuMemory",
            "PeakUtilizationIn", "PeakUtilizationOut",
            "CongestionDrops", "healthScore",
            "issueCount")
        .ascending("SiteName").hideField("crossLaunch").build();
  }
}
