/*
 * Serves a REST report of WAN bandwidth per application by wrapping an internal flow aggregation
 * report, not by querying directly. The constructor builds that inner report once, for the
 * standard application report definition, and forces it onto the long-term store. Each run of
 * execute reads the caller's start date, end date, site, interface direction and flex search,
 * narrows the search to WAN interfaces and the site, and validates it. It then fills a fixed
 * parameter set for the inner report and returns that report's aggregation resources unchanged.
 * Cancel and the parameter validators both act on this same shared inner report and the declared
 * parameter types.
 */
package com.melritix.lanet.server.rest.qos;

import com.google.common.base.Strings;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.flow.FlowAggregationReport;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.parameters.BusinessHoursParameter;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.DeviceInterfaceParameter;
import com.melritix.lanet.server.rest.parameters.DeviceSerialParameter;
import com.melritix.lanet.server.rest.parameters.DisplayFilterParameter;
import com.melritix.lanet.server.rest.parameters.EndDateParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.FlowBinDurationParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.StartDateParameter;
import com.melritix.lanet.server.rest.parameters.TotalDataSortByParameter;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WanBandwidthByApplicationReport extends QosSingleFlexTableReport<List<AggregationResultsResource>>
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Resources for the application name and bit rate info elements, resolved once per instance; the
   * first is the table key and both form the summary columns.
   */
  private final InfoElementResource applicationNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.APPLICATION_NAME.getId());
  private final InfoElementResource bandwidthInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());

  private final FlowAggregationReport flowReport;
  private final SdfConfigManager configManager;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final UserDefinedEntityProperties userDefinedEntityProperties;
  private final GroupService groupService;
  private final FlexFilterEvaluator evaluator;

  /**
   * Only the seven services passed to checkNull are null-checked here; the rest are stored or
   * handed to the inner report as given.
   */
  public WanBandwidthByApplicationReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties userDefinedEntityProperties, GroupService groupService,
                                         NFDisplayFilterServerManager displayFilterManager,
                                         WanService wanService,
                                         PortAssignmentsManager portAssignmentsManager, UserAccountManager userAccountManager,
                                         FlexFilterEvaluator flexFilterEvaluator,
                                         CapacityService capacityService, TimeRangeRestrictionManager timeRangeRestrictionManager)
  {
    super(remoteServerServices);

    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(displayFilterManager);
    ValidationUtils.checkNull(wanService);
    ValidationUtils.checkNull(portAssignmentsManager);
    ValidationUtils.checkNull(userAccountManager);
    ValidationUtils.checkNull(capacityService);
    ValidationUtils.checkNull(timeRangeRestrictionManager);

    this.configManager = configManager;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.userDefinedEntityProperties = userDefinedEntityProperties;
    this.groupService = groupService;
    this.evaluator = flexFilterEvaluator;

    // Describes the inner report: the standard application report definition, its default params,
    // an empty name and group, and aggregation as the only chart type.
    ReportConfigurationManager manager = new ReportConfigurationManager();
    ReportTypeDto reportTypeDto = ReportTypeDto.APPLICATION;
    ReportDefinition reportDefinition = manager.getReportDefinition(reportTypeDto);
    String id = FlowReportFactory.getIdForStandardReport(reportTypeDto);
    String name = "";
    String group = "";
    NetFlowReportParams reportParams = FlowReportFactory.createDefaultParams(reportDefinition);
    DefaultParameterValueContainer defaultValues = new DefaultParameterValueContainer();
    Set<QueryParameterType<?>> requiredTypes = FlowReportFactory.getRequiredParameterTypes(reportDefinition);
    ParameterOptionsContainer parameterOptionsContainer = new ParameterOptionsContainer();

    FlowReportResource reportResource = new FlowReportResource(id, name, group, reportTypeDto, reportDefinition, reportParams, ChartType.AGGREGATION, Collections.singletonList(ChartType.AGGREGATION), requiredTypes, false, defaultValues, parameterOptionsContainer);
    this.flowReport = new FlowAggregationReport(this.configManager, this.historicalDeviceInfoService,
                                                remoteServerServices.getNFService(), displayFilterManager, wanService,
                                                this.userDefinedEntityProperties, this.groupService, null,
                                                reportResource, flexFilterEvaluator, null,
                                                portAssignmentsManager, userAccountManager,
                                                capacityService, timeRangeRestrictionManager);
    // Makes the inner flow report read from the long-term store on every execution.
    this.flowReport.setForceLongTermStore(true);
  }

  /**
   * These six types are what callers of this report must supply; the parameters of the inner flow
   * report are built separately in execute, not taken from the caller.
   */
  @Override
  public Set<QueryParameterType<?>> getRequiredParameterTypes()
  {
    Set<QueryParameterType<?>> types = new HashSet<>();
    types.add(QueryParameterType.START_DATE);
    types.add(QueryParameterType.END_DATE);
    types.add(QueryParameterType.SITE);
    types.add(QueryParameterType.INTERFACE_DIRECTION);
    types.add(QueryParameterType.EXECUTION_TYPE);
    types.add(QueryParameterType.FLEX_SEARCH);
    return types;
  }

  /**
   * Application name is the single key element, so each result row is identified by an
   * application.
   */
  @Override
  protected List<InfoElementId> getKeyInfoElementIds()
  {
    List<InfoElementId> keyInfoElements = new ArrayList<>();
    keyInfoElements.add(applicationNameInfoElementResource.getInfoElementId());
    return keyInfoElements;
  }

  /**
   * Summary columns are the application name followed by its bit rate.
   */
  @Override
  protected Collection<InfoElementId> getSummaryInfoElementIds()
  {
    return Arrays.asList(applicationNameInfoElementResource.getInfoElementId(), bandwidthInfoElementResource.getInfoElementId());
  }

  /**
   * No field mappers are used; a new empty list is returned on each call.
   */
  @Override
  protected List<FlexFieldMapper> getMappers()
  {
    return new ArrayList<>();
  }

  /**
   * Returns null because this report produces no time series element.
   */
  @Override
  protected InfoElementId getTimeSeriesInfoElementId()
  {
    return null;
  }

  /**
   * Builds a WAN-scoped flex search from the caller's values, checks it, then runs the inner
   * aggregation report with fixed settings. Bad expressions are reported before any flow query is
   * made.
   */
  @Override
  protected List<AggregationResultsResource> execute()
  {
    Date startDate = getValue(QueryParameterType.START_DATE);
    Date endDate =  getValue(QueryParameterType.END_DATE);
    String site =  getValue(QueryParameterType.SITE);
    InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);
    String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);

    // With no user search the expression is built from scratch, e.g. site "HQ" gives wan &
    // site="HQ", and an unset or all-sites value gives just wan.
    if (Strings.isNullOrEmpty(flexSearchString))
    {
      flexSearchString = "wan";
      flexSearchString += getSiteFlexSearchString(site);
    }
    else
    {
      // The "wan" clause is always appended, since repeating it does not change the result. The
      // site clause is appended unless the user string already holds a site= term.
      flexSearchString += " & wan";
      // Example: the string device="r1" & site = "HQ" & wan matches, so no second site clause is
      // added. In website=x the letters before site block the word boundary, so it does not match
      // and the site clause is appended.
      if (!flexSearchString.matches("(?s).*\\bsite\\s*=.*"))
        flexSearchString += getSiteFlexSearchString(site);
    }

    // Evaluation is done here only to validate the expression; its result is discarded and the
    // same string is passed on to the inner report.
    try {
      evaluator.evaluateFlexSearchString(flexSearchString);
    }
    catch (InvalidFlexExpressionException e) {
      // A valid expression that selects no devices or interfaces becomes a 400 with a message
      // meant for the user. Any other parse failure becomes a 400 carrying the exception's own
      // message.
      if (e.isUnableToResolveToDevicesOrInterfaces())
      {
        String errorMessage = String.format("No WAN interfaces found for the current site");
        String userMessage = "No WAN interfaces found for the current site.";
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
      }
      else
        throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
    } catch (ConversionException e) {
      // A conversion failure is treated as a server fault: it is logged with its stack trace and
      // returned as a 500.
      LOGGER.error("", e);
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
    }

    // Only INPUT maps to inbound; OUTPUT, null or any other direction gives outbound.
    String flowDirection = InterfaceDirection.INPUT.equals(interfaceDirection) ? "inbound" : "outbound";

    FlexSearchParameter flexSearchParameter = new FlexSearchParameter(flexSearchString, null);
    FlowDirectionParameter flowDirectionParameter = new FlowDirectionParameter(flowDirection, null);
    // All devices are requested by serial, so the flex search alone limits the flows to WAN
    // interfaces at the chosen site.
    DeviceSerialParameter deviceSerialParameter = new DeviceSerialParameter(null, ReportingConstants.ALL_DEVICES_SERIAL);

    // Apart from the dates, flex search and direction, every parameter is fixed: basic flows, all
    // interfaces, no display filter, sorted by bit rate, no business hours and five-minute bins.
    QueryParametersContainer flowQueryParameters = new QueryParametersContainer();
    flowQueryParameters.put(QueryParameterType.START_DATE, new StartDateParameter(null, startDate));
    flowQueryParameters.put(QueryParameterType.END_DATE, new EndDateParameter(null, endDate));
    flowQueryParameters.put(QueryParameterType.FLOW_TYPE, new FlowTypeParameter("basic", null));
    flowQueryParameters.put(QueryParameterType.DEVICE_SERIAL, deviceSerialParameter);
    flowQueryParameters.put(QueryParameterType.DEVICE_INTERFACE, new DeviceInterfaceParameter("All Interfaces", null));
    flowQueryParameters.put(QueryParameterType.FLEX_SEARCH, flexSearchParameter);
    flowQueryParameters.put(QueryParameterType.FLOW_DIRECTION, flowDirectionParameter);
    flowQueryParameters.put(QueryParameterType.DISPLAY_FILTER, new DisplayFilterParameter("No Display Filtering", null));
    flowQueryParameters.put(QueryParameterType.TOTAL_DATA_SORT_BY, new TotalDataSortByParameter(null, TotalDataSortBy.BIT_RATE));
    flowQueryParameters.put(QueryParameterType.BUSINESS_HOURS, new BusinessHoursParameter(null, BusinessHoursRange.NONE));
    flowQueryParameters.put(QueryParameterType.FLOW_BIN_DURATION, new FlowBinDurationParameter(null, FlowBinDuration.FIVE_MINUTES));

    // Parameters must be set, with the caller's username, before executeAndCreateResources,
    // because the inner report keeps them as state between the two calls.
    flowReport.setQueryParameters(getUsername(), flowQueryParameters);

    return flowReport.executeAndCreateResources();
  }

  /**
   * Forwards cancellation to the shared inner flow report, which is the one doing the query.
   */
  @Override
  public void cancel()
  {
    if (flowReport != null)
      flowReport.cancel();
  }

  /**
   * The inner report already returns finished aggregation resources, so they are returned as
   * received.
   */
  @Override
  protected List<AggregationResultsResource> parseResults(List<AggregationResultsResource> response)
  {
    return response;
  }

  /**
   * Returns a clause to append to a flex search, beginning with " & ", or an empty string when the
   * site should not narrow the search.
   */
  private String getSiteFlexSearchString(String site)
  {
    String flexSearchString = "";

    // Null, empty and the all-sites value "All Sites (All Devices)" all add no clause. Any other
    // value is quoted as is, e.g. Branch 2 gives & site="Branch 2".
    if (site != null && !site.isEmpty() && !"All Sites (All Devices)".equals(site))
      flexSearchString += " & site=\"" + site + "\"";

    return flexSearchString;
  }

  /**
   * Aggregation is the only supported chart type; the execution type validator is checked against
   * this list.
   */
  @Override
  public List<ChartType> getSupportedChartTypes()
  {
    return Arrays.asList(ChartType.AGGREGATION);
  }

  /**
   * Builds a new validator list on each call: time range, site, and execution type limited to the
   * supported chart types.
   */
  @Override
  public List<ParameterValidator> getRequiredValidators()
  {
    List<ParameterValidator> validators = new ArrayList<>();
    validators.add(new TimeRangeValidator());
    validators.add(new SiteValidator(this.userDefinedEntityProperties, true));
    validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
    return validators;
  }
}
