/*
 * Shared base for parsers of flow report grab requests, turning a request into its report type and
 * an ordered map of REST parameter names to string values. getReportParameters walks the required
 * parameter types, looks up each one's REST key in the flow parameter map and extracts the
 * matching value from the request. Subclasses supply only the request class and the execution type
 * string.
 */
package com.melritix.lanet.server.telemetry.reporting.parsers;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.NFAggregationReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.server.rest.parameters.EndDateParameter;
import com.melritix.lanet.server.rest.parameters.FlowBinDurationParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.StartDateParameter;
import com.melritix.lanet.server.rest.parameters.TotalDataSortByParameter;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public abstract class NFReportGrabRequestParser<T extends NFReportGrabRequest & NFAggregationReportGrabRequest> implements NFRequestParser<T> {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Built once when the class loads and shared by every subclass. It maps each parameter type to
     * its REST key for the FLOW category.
     */
    private final static Map<QueryParameterType<?>, String> parameterMap = ReportFactory.getParameterMap(ReportCategory.FLOW);
    private final Class<T> clazz;

    public NFReportGrabRequestParser(Class<T> clazz) {
        checkNull(clazz);
        this.clazz = clazz;
    }

    @Override
    public Class<T> getType() {
        return clazz;
    }

    @Override
    public ReportTypeDto getReportType(NFRequest request) {
        checkNull(request);
        if (request instanceof NFAggregationReportGrabRequest) {
            return ((NFAggregationReportGrabRequest) request).getReportType();
        }
        return null;
    }

    @Override
    public LinkedHashMap<String, String> getReportParameters(NFRequest request, Set<QueryParameterType<?>> requiredParameters) {
        checkNull(request);
        checkNull(requiredParameters);

        if (request instanceof NFAggregationReportGrabRequest) {
            NFAggregationReportGrabRequest timeSeriesGrabRequest = (NFAggregationReportGrabRequest) request;
            // Insertion order follows the iteration order of requiredParameters, so the output
            // keeps that set's order.
            LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
            for (QueryParameterType<?> type : requiredParameters) {
                String parameterKey = parameterMap.get(type);
                String value = null;
                // Types without a REST key are left out entirely. A type whose extraction throws
                // is kept with a null value: if getDeviceSerial() returned null, the DEVICE_SERIAL
                // entry would be stored as null.
                if (parameterKey != null) {
                    try {
                        value = extractValue(type, timeSeriesGrabRequest);
                    } catch (Exception e) {
                        LOGGER.warn("Problem parsing input value for " + parameterKey, e);
                    }
                    parameters.put(parameterKey, value);
                } else {
                    LOGGER.warn("Missing key for type " + type);
                }
            }
            return parameters;
        }
        // Null, not an empty map, for requests that do not implement
        // NFAggregationReportGrabRequest.
        return null;
    }

    /**
     * Supplies the EXECUTION_TYPE value, the only parameter that differs between subclasses.
     */
    protected abstract String getExecutionTypeString();

    private String extractValue(QueryParameterType<?> type, NFAggregationReportGrabRequest request) {
        // Compared by identity, so each type must be the exact shared instance. BUSINESS_HOURS is
        // always reported as "none", whatever the request holds.
        if (type == QueryParameterType.BUSINESS_HOURS) {
            return "none";
        } else if (type == QueryParameterType.DEVICE_INTERFACE) {
            return request.getInterfaceName();
        } else if (type == QueryParameterType.DEVICE_SERIAL) {
            return request.getDeviceSerial().getSerialString();
        } else if (type == QueryParameterType.DISPLAY_FILTER) {
            return request.getDisplayFilter().getName();
        } else if (type == QueryParameterType.END_DATE) {
            // The request value goes in as the first constructor argument here and for START_DATE,
            // but as the second for the bin duration, direction, flow type and sort parameters.
            return String.valueOf(new EndDateParameter(request.getEndTime(), null).getValidatedInputParameter());
        } else if (type == QueryParameterType.EXECUTION_TYPE) {
            return getExecutionTypeString();
        } else if (type == QueryParameterType.FLEX_SEARCH) {
            return request.getFlexSearchString();
        } else if (type == QueryParameterType.FLOW_BIN_DURATION) {
            return new FlowBinDurationParameter(null, request.getFlowBinDuration()).getValidatedInputParameter();
        } else if (type == QueryParameterType.FLOW_DIRECTION) {
            return new FlowDirectionParameter(null, request.getDirectionType()).getValidatedInputParameter();
        } else if (type == QueryParameterType.FLOW_TYPE) {
            Set<FlowTechnologyType> flowTechnologyTypes = request.getFlowTechnologyTypes();
            Iterator<FlowTechnologyType> iterator = flowTechnologyTypes.iterator();
            // Only the first technology type the set's iterator yields is reported; an empty set
            // gives null.
            if (iterator.hasNext()) {
                FlowTechnologyType flowType = flowTechnologyTypes.iterator().next();
                return new FlowTypeParameter(null, flowType).getValidatedInputParameter();
            }
            return null;
        } else if (type == QueryParameterType.START_DATE) {
            return String.valueOf(new StartDateParameter(request.getStartTime(), null).getValidatedInputParameter());
        } else if (type == QueryParameterType.TOTAL_DATA_SORT_BY) {
            return new TotalDataSortByParameter(null, request.getTotalDataSortBy()).getValidatedInputParameter();
        }
        // Unhandled types give null, which getReportParameters still stores under the type's key.
        return null;
    }
}
