/*
 * Routes report requests by ReportCategory to one of eight category factories, both to list
 * available reports as info responses with hrefs and parameter maps and to build an executable
 * RestReport. Building follows one path: look up the ReportResource by category and id, and turn
 * the raw parameters into a Jackson JsonNode. Then resolve only the resource's required parameter
 * types into a QueryParametersContainer and pick the chart type from EXECUTION_TYPE or the
 * resource default. Finally create the RestReport, validate the container against the report's
 * validators, and store the parameters on the report. The parameter map used for resolving and
 * validating always comes from the static getParameterMap lookup for the resource's category.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.rest.controllers.ReportsControllerUtils.generateHrefForReportId;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.controllers.FlowReportsController;
import com.melritix.lanet.server.rest.controllers.QosReportsController;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.qos.QosReportFactory;
import com.melritix.lanet.server.rest.resources.FlowReportResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.reporting.MultipleReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * There are two purposes for the ReportFactory class.
 *
 * This class lists the available report resources through getAllReportResponses.
 *
 * The other purpose is to validate parameters and build complete RestReports based on the
 * report category and id.
 *
 */
public class ReportFactory {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One shared mapper with default settings, used only to turn parameter maps into JSON trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Holds the enum constants in declaration order; getAllReportResponses walks this list, so
     * that order is the order of categories in the combined response.
     */
    private static final ImmutableList<ReportCategory> ALL_REPORT_CATEGORIES = toImmutableList(Arrays.asList(ReportCategory.values()));

    private final QosReportFactory qosReportFactory;
    private final FlowReportFactory flowReportFactory;
    private final ViptelaReportFactory viptelaReportFactory;
    private final IpslaReportFactory ipslaReportFactory;
    private final AlertReportFactory alertReportFactory;
    private final StatusHealthReportFactory statusHealthReportFactory;
    private final AnalyticsReportFactory analyticsReportFactory;
    private final TestingReportFactory testingReportFactory;

    /**
     * Only five factories are null-checked; the Viptela, IPSLA and analytics factories may be
     * null, and only the Viptela and analytics listing branches test for that.
     */
    public ReportFactory(QosReportFactory qosReportFactory, FlowReportFactory flowReportFactory,
            ViptelaReportFactory viptelaReportFactory, IpslaReportFactory ipslaReportFactory,
            AlertReportFactory alertReportFactory, StatusHealthReportFactory statusHealthReportFactory,
            AnalyticsReportFactory analyticsReportFactory, TestingReportFactory testingReportFactory) {
        checkNull(qosReportFactory);
        checkNull(flowReportFactory);
        checkNull(alertReportFactory);
        checkNull(statusHealthReportFactory);
        checkNull(testingReportFactory);

        this.qosReportFactory = qosReportFactory;
        this.flowReportFactory = flowReportFactory;
        this.viptelaReportFactory = viptelaReportFactory;
        this.ipslaReportFactory = ipslaReportFactory;
        this.alertReportFactory = alertReportFactory;
        this.statusHealthReportFactory = statusHealthReportFactory;
        this.analyticsReportFactory = analyticsReportFactory;
        this.testingReportFactory = testingReportFactory;
    }

    // Without the Viptela and analytics report factories
    public ReportFactory(QosReportFactory qosReportFactory, FlowReportFactory flowReportFactory,
            IpslaReportFactory ipslaReportFactory, AlertReportFactory alertReportFactory,
            StatusHealthReportFactory statusHealthReportFactory, TestingReportFactory testingReportFactory) {
        // Viptela and analytics are null here. Resolving those two categories through such an
        // instance dereferences null; listing skips them.
        this(qosReportFactory, flowReportFactory, null, ipslaReportFactory, alertReportFactory,
                statusHealthReportFactory, null, testingReportFactory);
    }

    /**
     * Returns whatever the category's factory returns for the id, which may be null; the default
     * branch also yields null, and the builder methods below turn null into a not-found exception.
     */
    public ReportResource getResource(ReportCategory reportCategory, String reportId) {
        checkNull(reportCategory);
        checkNull(reportId);

        ReportResource reportResource = null;
        switch (reportCategory) {
        case FLOW:
            reportResource = flowReportFactory.getReportResource(reportId);
            break;
        case QOS:
            reportResource = qosReportFactory.getReportResource(reportId);
            break;
        case VIPTELA:
            reportResource = viptelaReportFactory.getReportResource(reportId);
            break;
        case IPSLA:
            reportResource = ipslaReportFactory.getReportResource(reportId);
            break;
        case ALERT:
            reportResource = alertReportFactory.getReportResource(reportId);
            break;
        case STATUS_HEALTH:
            reportResource = statusHealthReportFactory.getReportResource(reportId);
            break;
        case ANALYTICS:
            reportResource = analyticsReportFactory.getReportResource(reportId);
            break;
        case TEST:
            reportResource = testingReportFactory.getReportResource(reportId);
            break;
        default:
            LOGGER.info("Unable to get report resource for category: " + reportCategory);
            break;
        }
        return reportResource;
    }

    /**
     * Visits every category. Categories whose factory is absent contribute no reports.
     */
    public MultipleReportInfoResponse getAllReportResponses(ReportHrefGenerator generator) {
        List<ReportInfoResponse> allReportsInfo = new ArrayList<>();

        // Each category's entries are appended in turn, so a category whose factory lists nothing,
        // or whose Viptela or analytics factory is absent, adds nothing.
        for (ReportCategory reportCategory : ALL_REPORT_CATEGORIES) {
            List<ReportInfoResponse> allInfoForCategory = getAllReportResponsesList(reportCategory, generator);
            allReportsInfo.addAll(allInfoForCategory);
        }
        return new MultipleReportInfoResponse(allReportsInfo);
    }

    /**
     * The generator is passed on without a null check, unlike getDynamicReportResponses.
     */
    public MultipleReportInfoResponse getAllReportResponses(ReportCategory reportCategory, ReportHrefGenerator generator) {
        checkNull(reportCategory);

        List<ReportInfoResponse> allReportsInfo = getAllReportResponsesList(reportCategory, generator);
        return new MultipleReportInfoResponse(allReportsInfo);
    }

    /**
     * FLOW, QOS and ANALYTICS contribute getAvailableReportResources, while the other categories
     * contribute getAllReportResources.
     */
    private List<ReportInfoResponse> getAllReportResponsesList(ReportCategory reportCategory, ReportHrefGenerator generator) {
        checkNull(reportCategory);

        List<ReportResource> reportResources = new ArrayList<>();
        switch (reportCategory) {
        case FLOW:
            reportResources.addAll(flowReportFactory.getAvailableReportResources());
            break;
        case QOS:
            reportResources.addAll(qosReportFactory.getAvailableReportResources());
            break;
        case VIPTELA:
            if (viptelaReportFactory != null) {
                reportResources.addAll(viptelaReportFactory.getAllReportResources());
            }
            break;
        case IPSLA:
            reportResources.addAll(ipslaReportFactory.getAllReportResources());
            break;
        case ALERT:
            reportResources.addAll(alertReportFactory.getAllReportResources());
            break;
        case STATUS_HEALTH:
            reportResources.addAll(statusHealthReportFactory.getAllReportResources());
            break;
        case ANALYTICS:
            if (analyticsReportFactory != null) {
                reportResources.addAll(analyticsReportFactory.getAvailableReportResources());
            }
            break;
        case TEST:
            reportResources.addAll(testingReportFactory.getAllReportResources());
            break;
        default:
            LOGGER.info("Provided unsupported report category: " + reportCategory);
            break;
        }

        List<ReportInfoResponse> allReportsInfo = new ArrayList<>();
        for (ReportResource reportResource : reportResources) {
            // Every entry of one category gets the same static parameter map, looked up again for
            // each resource.
            ReportInfoResponse reportInfoResponse = new ReportInfoResponse(reportResource, getParameterMap(reportCategory));
            reportInfoResponse.setHref(generateHrefForReportId(generator, reportResource.getId()));
            allReportsInfo.add(reportInfoResponse);
        }

        return allReportsInfo;
    }

    public MultipleReportInfoResponse getDynamicReportResponses(ReportHrefGenerator generator) {
        // Unlike the listing methods for fixed categories, this one rejects a null generator up
        // front.
        checkNull(generator);

        List<ReportInfoResponse> dynamicReportsInfo = getDynamicReportResponsesList(generator);
        return new MultipleReportInfoResponse(dynamicReportsInfo);
    }

    private List<ReportInfoResponse> getDynamicReportResponsesList(ReportHrefGenerator generator) {
        checkNull(generator);

        // custom flow report resources
        List<FlowReportResource> dynamicFlowReportResources = flowReportFactory.getFlowCustomReportResources(true);

        List<ReportInfoResponse> allReportsInfo = new ArrayList<>();
        for (FlowReportResource reportResource : dynamicFlowReportResources) {
            ReportInfoResponse reportInfoResponse = new ReportInfoResponse(reportResource, getParameterMap(ReportCategory.FLOW));
            reportInfoResponse.setHref(generateHrefForReportId(generator, reportResource.getId()));
            allReportsInfo.add(reportInfoResponse);
        }

        return allReportsInfo;
    }

    /**
     * Only FLOW reports use the chart type; every other category builds its report from the
     * resource id alone and ignores chartType. An unlisted category yields null after a warning.
     */
    public RestReport getReport(ReportResource resource, ChartType chartType) {
        checkNull(resource);
        switch (resource.getReportCategory()) {
        case FLOW:
            return flowReportFactory.getReport(resource, chartType);
        case QOS:
            return qosReportFactory.getReport(resource.getId());
        case VIPTELA:
            return viptelaReportFactory.getReport(resource.getId());
        case IPSLA:
            return ipslaReportFactory.getReport(resource.getId());
        case ALERT:
            return alertReportFactory.getReport(resource.getId());
        case STATUS_HEALTH:
            return statusHealthReportFactory.getReport(resource.getId());
        case ANALYTICS:
            return analyticsReportFactory.getReport(resource.getId());
        case TEST:
            return testingReportFactory.getReport(resource.getId());
        default:
            LOGGER.warn("Unable to get report for category: " + resource.getReportCategory());
            return null;
        }
    }

    /**
     * Same as getReportWithParameters with validation on; username is not checked and is passed
     * through to setQueryParameters.
     */
    public ReportPackageDto getValidatedReportWithParameters(ReportCategory reportCategory, String reportId, String username,
            Map<String, Object> rawParameters) throws IllegalArgumentException, InvalidParametersException {
        checkNull(reportCategory);
        checkNull(reportId);
        checkNull(rawParameters);
        return getReportWithParameters(reportCategory, reportId, username, rawParameters, true);
    }

    /**
     * With validate false the parameters are still resolved and stored on the report; only the
     * validator check is skipped. An unknown category and id throw NoSuchObjectException here,
     * while the other two lookup methods throw IllegalArgumentException.
     */
    @SuppressWarnings("boxing")
    public ReportPackageDto getReportWithParameters(ReportCategory reportCategory, String reportId, String username,
            Map<String, Object> rawParameters, boolean validate) throws IllegalArgumentException, InvalidParametersException {
        checkNull(reportCategory);
        checkNull(reportId);
        checkNull(rawParameters);

        // The id is looked up only in the factory of the given category.
        ReportResource reportResource = getResource(reportCategory, reportId);
        if (reportResource == null) {
            throw new NoSuchObjectException("Unable to find a report given the report category and id");
        }

        // Jackson converts the map into a JSON tree, so the same resolution code serves both this
        // map overload and the JsonNode overload.
        JsonNode jsonNode = extractParametersIntoJsonNode(rawParameters);
        QueryParametersContainer queryParametersContainer = resolveParametersContainer(jsonNode, reportResource);

        // retrieve best chart type
        ChartType chartType;
        try {
            // When ParameterUtils signals java.security.InvalidParameterException for
            // EXECUTION_TYPE, the resource's default chart type is used instead; other exceptions
            // propagate to the caller.
            chartType = ParameterUtils.getValue(queryParametersContainer, QueryParameterType.EXECUTION_TYPE);
        } catch (InvalidParameterException e) {
            LOGGER.warn("Unable to find a charting/execution type. Using report's default.", e);
            chartType = reportResource.getDefaultChartType();
        }

        // The report has to exist before validation because its required validators are part of
        // the check.
        RestReport restReport = getReport(reportResource, chartType);
        // validate parameters
        if (validate) {
            // Validation uses the category recorded on the resource, not the reportCategory
            // argument.
            Map<QueryParameterType<?>, String> parameterMap = getParameterMap(reportResource.getReportCategory());
            ParameterUtils.validateParameters(parameterMap, queryParametersContainer, restReport.getRequiredValidators());
        }

        // set parameters inside report
        restReport.setQueryParameters(username, queryParametersContainer);

        return new ReportPackageDto(restReport, reportResource);
    }

    /**
     * Runs the same lookup, resolution and validation as getReportWithParameters, but hands
     * nothing back and returns normally when the parameters pass; an unknown report throws
     * IllegalArgumentException. With useReportValidators false, no report is created and null is
     * passed in place of the report's validators.
     */
    @SuppressWarnings("boxing")
    public void validateReportConfigurationOrThrowIllegalArgumentException(ReportCategory reportCategory, String reportId,
            Map<String, Object> rawParameters, boolean useReportValidators) throws IllegalArgumentException, InvalidParametersException {

        checkNull(reportCategory);
        checkNull(reportId);
        checkNull(rawParameters);

        ReportResource reportResource = getResource(reportCategory, reportId);
        if (reportResource == null) {
            throw new IllegalArgumentException("Unable to find a report given the report category and id");
        }

        JsonNode jsonNode = extractParametersIntoJsonNode(rawParameters);
        QueryParametersContainer queryParametersContainer = resolveParametersContainer(jsonNode, reportResource);

        // Looked up once and shared by both validation branches below.
        Map<QueryParameterType<?>, String> parameterMap = getParameterMap(reportResource.getReportCategory());
        if (useReportValidators) {
            // retrieve best chart type
            ChartType chartType;
            try {
                chartType = ParameterUtils.getValue(queryParametersContainer, QueryParameterType.EXECUTION_TYPE);
            } catch (InvalidParameterException e) {
                LOGGER.warn("Unable to find a charting/execution type. Using report's default.", e);
                chartType = reportResource.getDefaultChartType();
            }

            RestReport restReport = getReport(reportResource, chartType);
            ParameterUtils.validateParameters(parameterMap, queryParametersContainer, restReport.getRequiredValidators());
        } else {
            ParameterUtils.validateParameters(parameterMap, queryParametersContainer, null);
        }
    }

    /**
     * Equivalent to the map overload with validation on, but it takes an already built JSON tree
     * and reports an unknown report with IllegalArgumentException.
     */
    @SuppressWarnings("boxing")
    public ReportPackageDto getValidatedReportWithParameters(ReportCategory reportCategory, String reportId, String username,
            JsonNode jsonNode) throws IllegalArgumentException, InvalidParametersException {
        checkNull(reportCategory);
        checkNull(reportId);
        checkNull(jsonNode);

        ReportResource reportResource = getResource(reportCategory, reportId);
        if (reportResource == null) {
            throw new IllegalArgumentException("Unable to find a report given the report category and id");
        }

        QueryParametersContainer queryParametersContainer = resolveParametersContainer(jsonNode, reportResource);

        // retrieve best chart type
        ChartType chartType = null;
        // The null initializer is always overwritten: either the lookup succeeds or the catch
        // assigns the default.
        try {
            chartType = ParameterUtils.getValue(queryParametersContainer, QueryParameterType.EXECUTION_TYPE);
        } catch (InvalidParameterException e) {
            LOGGER.warn("Unable to find a charting/execution type. Using report's default.", e);
            chartType = reportResource.getDefaultChartType();
        }

        RestReport restReport = getReport(reportResource, chartType);
        // validate parameters
        Map<QueryParameterType<?>, String> parameterMap = getParameterMap(reportResource.getReportCategory());
        ParameterUtils.validateParameters(parameterMap, queryParametersContainer, restReport.getRequiredValidators());

        // set parameters inside report
        restReport.setQueryParameters(username, queryParametersContainer);

        return new ReportPackageDto(restReport, reportResource);
    }

    /**
     * Given the map of parameters, resolve that map to a Json Node
     */
    private JsonNode extractParametersIntoJsonNode(Map<String, Object> parameters) {
        checkNull(parameters);

        // valueToTree maps each key to a field of an object node and converts nested values
        // recursively; an empty map yields an empty object node.
        JsonNode jsonObject = MAPPER.valueToTree(parameters);
        return jsonObject;
    }

    /**
     * Given the report resource and the input Json Node object, resolves the
     * required parameters into a container
     */
    public QueryParametersContainer resolveParametersContainer(JsonNode jsonObject, ReportResource reportResource) {
        // Only the resource's required parameter types are resolved; JSON fields for any other
        // type are never read.
        checkNull(jsonObject);
        checkNull(reportResource);

        Map<QueryParameterType<?>, String> parameterMap = getParameterMap(reportResource.getReportCategory());

        QueryParametersContainer container = new QueryParametersContainer();
        // The loop runs once per required type, so a resource with no required parameters yields
        // an empty container.
        Set<QueryParameterType<?>> requiredParameterTypes = reportResource.getRequiredParameters();

        // for every type of parameter, resolve the query parameter into the
        // parameter container
        for (QueryParameterType<?> requiredParameterType : requiredParameterTypes) {
            // The factory receives the JSON tree, the category's parameter map and the resource's
            // default values for each required type.
            QueryParameter<?, ?> queryParameter = QueryParameterFactory.getInstance().createQueryParameter(requiredParameterType, jsonObject,
                    parameterMap, reportResource.getDefaultValues());
            // A null result leaves that type out of the container instead of storing a null entry.
            if (queryParameter != null) {
                container.uncheckedPut(requiredParameterType, queryParameter);
            }
        }

        return container;
    }

    /**
     * Returns null instead of a response when the category's parameter map is empty, which
     * includes the default branch of getParameterMap.
     */
    public static ReportInfoResponse getResponse(ReportResource reportResource) {
        checkNull(reportResource);
        ReportInfoResponse reportInfoResponse = null;
        Map<QueryParameterType<?>, String> parameterMap = getParameterMap(reportResource.getReportCategory());
        if (parameterMap != null && !parameterMap.isEmpty()) {
            reportInfoResponse = new ReportInfoResponse(reportResource, parameterMap);
        }
        return reportInfoResponse;
    }

    /**
     * Returns the static PARAMETER_MAP field itself for each known category, so all callers share
     * that map instance; only the default branch builds a fresh empty map.
     */
    public static Map<QueryParameterType<?>, String> getParameterMap(ReportCategory reportCategory) {
        checkNull(reportCategory);

        switch (reportCategory) {
        case FLOW:
            return FlowReportsController.PARAMETER_MAP;
        case QOS:
            return QosReportsController.PARAMETER_MAP;
        case VIPTELA:
            return ViptelaReportFactory.PARAMETER_MAP;
        case IPSLA:
            return IpslaReportFactory.PARAMETER_MAP;
        case ALERT:
            return AlertReportFactory.PARAMETER_MAP;
        case STATUS_HEALTH:
            return StatusHealthReportFactory.PARAMETER_MAP;
        case ANALYTICS:
            return AnalyticsReportFactory.PARAMETER_MAP;
        case TEST:
            return TestingReportFactory.PARAMETER_MAP;
        default:
            LOGGER.info("Unsupported parameter map lookup for report category: " + reportCategory);
            return new HashMap<>();
        }
    }
}
