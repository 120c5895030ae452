/*
 * Builds an aggregation report that pairs each application's WAN bandwidth with the number of
 * alerts raised for it. execute runs two remote queries in a fixed order: first a flow
 * top-aggregation job through the NF service, then an alerts-by-application query through the QoS
 * query engine. Their option managers are merged into one triple. parseResults turns the flow
 * entries and the alert entries into two recordsets, left-outer-joins them on application name,
 * sets missing alert counts to zero and passes the result to a table parser. cancel may run on
 * another thread; under lockObject it shares isCancelled, flowJobDetail and qosRunId with the
 * running query so that it reaches whichever remote request is current.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryJsonValueExtractor;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * The type argument is the raw result handed from execute to parseResults: flow aggregation data,
 * alert entries and the merged flex option manager. A null first or second element means the run
 * stopped early.
 */
public class AlertsBandwidthByApplicationReport extends AbstractTypedRestReport<Triple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager>> {

  /**
   * These names serve as column names in the two recordsets. The bare names are also what the
   * merged recordset, the zero-fill update and the parser refer to.
   */
  private static final String FLOW_APPLICATION_NAME_FIELD = "ApplicationName";
  private static final String FLOW_APPLICATION_GROUP_FIELD = "ApplicationGroup";
  private static final String FLOW_IN_BIT_RATE_FIELD = "InBitRate";
  private static final String FLOW_OUT_BIT_RATE_FIELD = "OutBitRate";
  /**
   * This is the join key on the alert side and is matched against ApplicationName on the flow
   * side. ApplicationPerformance holds the alert count per application.
   */
  private static final String ALERT_APPLICATION_FIELD = "Application";
  private static final String ALERT_APPLICATION_PERFORMANCE_FIELD = "ApplicationPerformance";

  private static final Logger LOGGER = LogManager.getLogger();

  private final RemoteServerServices remoteServerServices;
  private final UserDefinedEntityProperties userDefinedEntityProperties;
  private final SdfConfigManager configManager;
  private final ReportDefinition reportDefinition;
  private final TotalDataSortBy totalDataSortBy;
  private final FlowTechnologyType flowType;
  private final NFDisplayFilter displayFilter;
  private final DeviceSerial deviceSerial;
  private final String interfaceName;
  private final String direction;
  /**
   * This lock guards flowJobDetail and qosRunId, so that cancel sees either a request it can
   * cancel or a cancelled flag that the query thread will still check.
   */
  private final Object lockObject = new Object();
  /**
   * Set only by cancel. It is read between the flow and alert phases and again after the alert run
   * id exists.
   */
  private final AtomicBoolean isCancelled = new AtomicBoolean();
  /**
   * Assigned when the flow job is queued. cancel uses it only while qosRunId is still null, which
   * means the flow phase is the one in progress.
   */
  private JobDetail flowJobDetail;
  /**
   * Assigned only after the flow phase has returned. Once non-null, cancel targets the QoS query
   * instead of the flow job.
   */
  private String qosRunId;

  /**
   * Every setting except dates and site is fixed here: the APPLICATION_IN_AND_OUT definition, all
   * devices, all interfaces, NetFlow, sort by bit rate, no display filtering and both directions
   * combined. Callers can only vary the parameters listed in getRequiredParameterTypes.
   */
  public AlertsBandwidthByApplicationReport(final RemoteServerServices remoteServerServices, final UserDefinedEntityProperties userDefinedEntityProperties,
      final SdfConfigManager configManager) {
    this.remoteServerServices = remoteServerServices;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.configManager = configManager;
    final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    this.reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.APPLICATION_IN_AND_OUT);
    this.deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
    this.interfaceName = "All Interfaces";
    this.flowType = FlowTechnologyType.NETFLOW;
    this.totalDataSortBy = TotalDataSortBy.BIT_RATE;
    this.displayFilter = NFDisplayFilter.newInstance("No Display Filtering");
    this.direction = "Inbound and Outbound Combined";
  }

  /**
   * Start date, end date, site and execution type are the only caller inputs. getFlowData and
   * getAlertsData read the first three through getValue.
   */
  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes() {
    final Set<QueryParameterType<?>> types = new HashSet<QueryParameterType<?>>();
    types.add(QueryParameterType.START_DATE);
    types.add(QueryParameterType.END_DATE);
    types.add(QueryParameterType.SITE);
    types.add(QueryParameterType.EXECUTION_TYPE);
    return types;
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    return Collections.singletonList(ChartType.AGGREGATION);
  }

  /**
   * The execution type is checked against getSupportedChartTypes, so only the AGGREGATION chart
   * type passes.
   */
  @Override
  public List<ParameterValidator> getRequiredValidators() {
    final List<ParameterValidator> validators = new ArrayList<ParameterValidator>();
    validators.add(new TimeRangeValidator());
    validators.add(new SiteValidator(userDefinedEntityProperties, true));
    validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
    return validators;
  }

  /**
   * The flow query runs before the alerts query, and cancellation is checked between them. When
   * cancelled, a triple with null data comes back, and parseResults then yields an empty list
   * rather than failing.
   */
  @Override
  protected Triple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager> execute() {

    final FlexFlowOptionsManager optionsManager = new FlexFlowOptionsManager();
    final NFTopAggregationGrabResult flowData = getFlowData();
    if (isCancelled.get()) {
      return new ImmutableTriple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager>(null, null, optionsManager);
    }
    final Pair<List<FlexDataEntry>, FlexFlowOptionsManager> alertsData = getAlertsData();
    // getAlertsData returns null when it sees the cancelled flag after generating its run id. That
    // case is handled the same way as a cancellation after the flow phase.
    if (alertsData == null) {
      return new ImmutableTriple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager>(null, null, optionsManager);
    }

    // A fresh manager collects the options from both sources, so the returned triple carries the
    // flow options and the alert options together.
    optionsManager.merge(flowData.getFlexFlowOptionsManager());
    optionsManager.merge(alertsData.getSecond());

    return new ImmutableTriple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager>(flowData, alertsData.getFirst(), optionsManager);
  }

  /**
   * The flag is set before taking the lock, so a phase that has not yet reached its own locked
   * section will see it and stop. qosRunId is checked first because it is only assigned after the
   * flow job has returned.
   */
  @Override
  public void cancel() {
    isCancelled.set(true);
    synchronized (lockObject) {
      if (qosRunId != null) {
        remoteServerServices.getQosQueryEngine().cancelRequest(qosRunId);
      } else if (flowJobDetail != null) {
        remoteServerServices.getNFService().cancel(flowJobDetail);
      }
    }
  }

  /**
   * Resolves the site to the device serials the user may view, then queries alert counts per
   * application for those devices over the requested time span in epoch milliseconds.
   */
  private Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getAlertsData() {
    final Date startDate = getValue(QueryParameterType.START_DATE);
    final Date endDate = getValue(QueryParameterType.END_DATE);
    final String site = getValue(QueryParameterType.SITE);

    final Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(site, getUsername(), remoteServerServices.getUserAccountManager(),
        remoteServerServices.getHistoricalDeviceInfoService(), userDefinedEntityProperties, configManager);

    // The run id is published under the lock before the flag is tested. Either cancel runs first
    // and this returns null, or cancel runs afterwards, finds qosRunId and cancels the QoS
    // request.
    synchronized (lockObject) {
      qosRunId = remoteServerServices.getQosQueryEngine().generateId();
      if (isCancelled.get()) {
        return null;
      }
    }
    final LiveActionUser liveActionUser = new LiveActionUser(this.getUsername());
    try {
      return remoteServerServices.getQosQueryEngine().getAlertsByApplicationDataImmediately(liveActionUser, qosRunId, deviceSerialsToQueryFor, startDate.getTime(),
          endDate.getTime());
    } catch (final NoSuchUserException e) {
      // A missing user becomes a user-facing report exception carrying the original message,
      // instead of surfacing as a checked exception.
      throw ReportExceptionUtils.createUserFacingException(e.getMessage());
    }
  }

  /**
   * Queues and runs a top-aggregation flow job restricted to WAN interfaces. It returns the
   * result, or throws a JsonRestApiException when the result is an error or has an unexpected
   * type.
   */
  private NFTopAggregationGrabResult getFlowData() {

    final Date startDate = getValue(QueryParameterType.START_DATE);
    final Date endDate = getValue(QueryParameterType.END_DATE);
    final String site = getValue(QueryParameterType.SITE);

    // The flex search always starts with "wan". For site Branch1 it becomes: wan & site="Branch1".
    // A null, empty or "All Sites (All Devices)" site leaves it as plain "wan".
    String flexSearchString = "wan";
    if (site != null && !site.isEmpty() && !"All Sites (All Devices)".equals(site)) {
      flexSearchString += " & site=\"" + site + '\"';
    }

    final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(deviceSerial);
    // Currently we're only getting data for historical device serials
    final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = remoteServerServices.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
    final List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
    // deviceSerial is always ALL_DEVICES_SERIAL (set in the constructor), so every historical
    // device in the map is passed to the system query.
    if (deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
      devicesForSystemQuery.addAll(historicalDeviceInfos.values());
    }

    final NFTopAggregationGrabRequest request = new NFTopAggregationGrabRequest(this, NFCommands.GRAB_TOP_AGGREGATION_DATA, reportDefinition.getReportType(),
        reportDefinition, Collections.singleton(flowType), deviceInfoRequestParameters, devicesForSystemQuery, startDate.getTime(), endDate.getTime(),
        FlowBinDuration.FIVE_MINUTES, BusinessHoursRange.NONE, totalDataSortBy, displayFilter, this.interfaceName, this.direction, flexSearchString);
    // Queuing happens under the lock so that cancel can find flowJobDetail and cancel this job
    // while it is running.
    synchronized (lockObject) {
      flowJobDetail = remoteServerServices.getNFService().queue(request);
    }

    final LiveActionUser liveActionUser = new LiveActionUser(this.getUsername());
    // This call blocks until the job finishes or is cancelled. The CommandResult is then checked
    // for type and for errors.
    final CommandResult commandResult = remoteServerServices.getNFService().startCancellableImmediately(liveActionUser, flowJobDetail, null);
    if (commandResult instanceof NFTopAggregationGrabResult) {
      final NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;
      if (aggregationResult.isError()) {

        // Every error message is joined with newline separators. The flag records whether any
        // error came from the flex search expression, which decides the response text below.
        final List<Throwable> errorList = aggregationResult.getErrorList();
        final StringBuilder stringBuilder = new StringBuilder();
        boolean flexSearchProblem = false;
        for (final Throwable throwable : errorList) {
          stringBuilder.append(throwable.getMessage()).append("\n");
          if (throwable instanceof InvalidFlexExpressionException || throwable instanceof UnsupportedFlexAttributeException) {
            flexSearchProblem = true;
          }
        }

        if (flexSearchProblem) {
          // When the WAN filter matched no devices or interfaces, the response carries a fixed,
          // readable message alongside the joined error text. Other flex errors repeat the joined
          // text in both positions.
          if (stringBuilder.toString().contains("Unable to resolve the filter string to any devices or interfaces for ")) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), "No valid WAN devices or interfaces were found.",
                HttpRestApiBundleActivator.getSwaggerPath());
          } else {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), stringBuilder.toString(), HttpRestApiBundleActivator.getSwaggerPath());
          }
        } else {
          // Errors not caused by the flex search still give BAD_REQUEST, but only the joined text
          // is passed.
          throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), HttpRestApiBundleActivator.getSwaggerPath());
        }
      }
      return aggregationResult;
    } else {
      // Any result that is not an NFTopAggregationGrabResult is reported as NOT_FOUND with a fixed
      // message.
      throw new JsonRestApiException(Response.Status.NOT_FOUND,
          "The results of the report were an unexpected type and could not be parsed. Please contact Acme Networks", HttpRestApiBundleActivator.getSwaggerPath());
    }

  }

  /**
   * A null flow or alert element, as execute produces on cancellation, gives an empty result list.
   * Otherwise the merged recordset goes through the table parser.
   */
  @Override
  protected List<AggregationResultsResource> parseResults(final Triple<NFTopAggregationGrabResult, List<FlexDataEntry>, FlexFlowOptionsManager> results) {

    final NFTopAggregationGrabResult flowData = results.getFirst();
    final List<FlexDataEntry> alertsData = results.getSecond();
    if (flowData == null || alertsData == null) {
      return new ArrayList<AggregationResultsResource>();
    }
    final Recordset recordset = createdMergedRecordset(flowData, alertsData);
    final RestReportTableRecordsetParser parser = createParser();
    final List<AggregationResultsResource> parsedResults = parser.parse(recordset);
    return parsedResults;
  }

  /**
   * Builds the alert and bandwidth recordsets separately, then joins them with the bandwidth side
   * as the driving table.
   */
  private Recordset createdMergedRecordset(final NFTopAggregationGrabResult flowData, final List<FlexDataEntry> alertsData) {
    ValidationUtils.checkNull(flowData);
    ValidationUtils.checkNull(alertsData);

    final Recordset alertRecordset = createAlertRecordset(alertsData);
    final Recordset flowBandwidthRecordset = createFlowBandwidthRecordset(flowData);
    final Recordset mergedRecordset = mergeRecordsets(flowBandwidthRecordset, alertRecordset);
    return mergedRecordset;
  }

  /**
   * The bandwidth recordset is the left side, so every application with flow data appears, whether
   * or not it has alerts. Alert applications with no flow data are dropped.
   */
  private Recordset mergeRecordsets(final Recordset bandwidthRecordset, final Recordset alertRecordset) {
    ValidationUtils.checkNull(bandwidthRecordset);
    ValidationUtils.checkNull(alertRecordset);

    // Four columns come from the flow side r2 and only the alert count comes from r1. The selected
    // columns are then addressed by their bare names in the update and in the parser.
    final String[] fields = new String[] { addAlias("r2", FLOW_APPLICATION_NAME_FIELD), addAlias("r2", FLOW_APPLICATION_GROUP_FIELD),
        addAlias("r2", FLOW_IN_BIT_RATE_FIELD), addAlias("r2", FLOW_OUT_BIT_RATE_FIELD), addAlias("r1", ALERT_APPLICATION_PERFORMANCE_FIELD) };

    // Example: the flow rows (HTTP, 120.0 in, 80.0 out) and (DNS, …) joined with an alert row
    // (HTTP, 3) give HTTP with 3 alerts and DNS with null, which the update below turns into 0.
    final Recordset mergedRecordset = RecordsetQuery.//
        select(fields).//
        from(bandwidthRecordset, "r2").//
        leftOuterJoin(alertRecordset, "r1").
        onEquals(addAlias("r2", FLOW_APPLICATION_NAME_FIELD), addAlias("r1", ALERT_APPLICATION_FIELD)).//
        toRecordset();

    // For flow items that may not have any corresponding alerts,
    // instead of showing up as null, set the number of alerts to be 0
    mergedRecordset.update().//
        set(ALERT_APPLICATION_PERFORMANCE_FIELD, 0L).//
        where("ApplicationPerformance = ?", (Long) null).//
        execute();

    return mergedRecordset;
  }

  /**
   * Rows are keyed by application name plus group. In and out rates are labelled Kbps and the
   * count is labelled alerts. Rows are sorted by out bit rate descending, ties broken by in bit
   * rate, and the chart is drawn from out bit rate.
   */
  private RestReportTableRecordsetParser createParser() {
    return new RestReportTableRecordsetParser.Builder().//
        keyFields(FLOW_APPLICATION_NAME_FIELD, FLOW_APPLICATION_GROUP_FIELD).//
        addFieldDisplaySchema(FLOW_IN_BIT_RATE_FIELD, "Kbps").//
        addFieldDisplaySchema(FLOW_OUT_BIT_RATE_FIELD, "Kbps").//
        addFieldDisplaySchema(ALERT_APPLICATION_PERFORMANCE_FIELD, "alerts").descending(FLOW_OUT_BIT_RATE_FIELD, FLOW_IN_BIT_RATE_FIELD).//
        chartByField(FLOW_OUT_BIT_RATE_FIELD).//
        build();
  }

  /**
   * Qualifies a column with a join alias; for example, "r2" and "ApplicationName" give
   * "r2.ApplicationName", as the join condition and select list require.
   */
  private static String addAlias(final String alias, final String field) {
    ValidationUtils.checkNull(alias);
    ValidationUtils.checkNull(field);
    return alias + '.' + field;
  }

  /**
   * Holds one row per alert entry, with the application name and its alert count. The primary
   * index is on the application name.
   */
  private Recordset createAlertRecordset(final List<FlexDataEntry> alertsData) {
    ValidationUtils.checkNull(alertsData);

    final Recordset alertRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
    alertRecordset.addField(new FieldDef(ALERT_APPLICATION_FIELD, "string"));
    alertRecordset.addField(new FieldDef(ALERT_APPLICATION_PERFORMANCE_FIELD, "long", true));
    alertRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("appIndex", Collections.singletonList(ALERT_APPLICATION_FIELD), true));

    final RecordWriter appender = alertRecordset.createAppender();
    // The count is read from the entry's data record as the alerts information element and
    // converted from unsigned long to long by the truncating converter.
    final Extractor<FlexDataEntry, Long> countExtractor = Extractor.extractOrNull(FlexDataEntry::getDataRecord)
        .andThen(DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_AVC_MEDIANET_ALERTS)).
        andThen(GeneralExtractors.UNSIGNED_LONG_TO_LONG_TRUNCATED);
    for (final FlexDataEntry alertsDatum : alertsData) {
      final String applicationName = getApplicationName(alertsDatum);
      final Long count = countExtractor.extract(alertsDatum);
      // Entries whose application name cannot be read, or that lack a count, are skipped, so the
      // join never sees a null key from the alert side.
      if (applicationName != null && count != null) {
        appender.setFieldValues(applicationName, count);
        appender.commit();
      }
    }

    return alertRecordset;
  }

  /**
   * Holds one row per top-N flow entry, with the application name, group, in bit rate and out bit
   * rate. The primary index is on name plus group.
   */
  private Recordset createFlowBandwidthRecordset(final NFTopAggregationGrabResult flowData) {
    ValidationUtils.checkNull(flowData);

    final Recordset bandwidthRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
    bandwidthRecordset.addField(new FieldDef(FLOW_APPLICATION_NAME_FIELD, "string"));
    bandwidthRecordset.addField(new FieldDef(FLOW_APPLICATION_GROUP_FIELD, "string"));
    bandwidthRecordset.addField(new FieldDef(FLOW_IN_BIT_RATE_FIELD, "double"));
    bandwidthRecordset.addField(new FieldDef(FLOW_OUT_BIT_RATE_FIELD, "double"));
    bandwidthRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("appIndex", Arrays.asList(FLOW_APPLICATION_NAME_FIELD, FLOW_APPLICATION_GROUP_FIELD), true));
    final RecordWriter appender = bandwidthRecordset.createAppender();

    // The template configuration "ALL" supplies the field definitions for group, in bit rate and
    // out bit rate. The JSON value extractor reads each of them from an entry.
    final FlexDataEntryJsonValueExtractor extractor = new FlexDataEntryJsonValueExtractor(remoteServerServices.getPortAssignmentsManager(), null, null);
    final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = new FlexFlowTemplateConfigurationManager().getFlexFlowTemplateConfiguration("ALL");
    final FlexFlowTemplateField applicationGroupField = flexFlowTemplateConfiguration
        .getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId());
    final FlexFlowTemplateField inBitRateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getId());
    final FlexFlowTemplateField outBitRateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());

    // keyed by result index; only the entries themselves are needed
    final Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = flowData.getTopNFlexDataEntries();
    // Entries from every result index are flattened into one recordset. Unlike the alert rows, a
    // row is appended even when getApplicationName returns null.
    for (final List<FlexDataEntry> flowEntriesForResultIndex : topNFlexDataEntries.values()) {
      for (final FlexDataEntry dataEntry : flowEntriesForResultIndex) {
        final String applicationName = getApplicationName(dataEntry);

        appender.setFieldValues(applicationName, extractor.getValue(applicationGroupField, dataEntry), extractor.getValue(inBitRateField, dataEntry),
            extractor.getValue(outBitRateField, dataEntry));
        appender.commit();
      }
    }

    return bandwidthRecordset;
  }

  /**
   * Reads the application name from the entry's data record. A read failure is logged and returns
   * null, so one bad record does not abort the report.
   */
  private String getApplicationName(final FlexDataEntry flexDataEntry) {
    try {
      return flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.APPLICATION_NAME);
    } catch (final InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
      LOGGER.error("Unable to read application name", e);
      return null;
    }
  }

}
