/*
 * Builds the series groups for a QoS report that compares traffic before and after policy on the
 * CLASS_CLASS chart type. resourcesToParse uses the INTERFACE_DIRECTION query value to choose the
 * inbound or outbound policy map and matching chart types. It then adds one entry per named policy
 * to a "Pre-Policy" group and a "Post-Policy" group. A null-named policy serves only as a fallback
 * for a group left empty by that loop.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * QoS pre-policy and post-policy report handling, per policy of the requested interface direction.
 */
public class PrePolicyPostPolicyReport extends QosPolicyBaseReport {
    /**
     * Forwards all dependencies unchanged to the base report and selects the CLASS_CLASS chart
     * type.
     */
    public PrePolicyPostPolicyReport(final RemoteServerServices remoteServerServices,
                                     final SdfConfigManager configManager,
                                     final UserDefinedEntityProperties userDefinedEntityProperties,
                                     final ServerBusinessHoursManager serverBusinessHoursManager,
                                     final HierarchyMonitorModel hierarchyModel,
                                     CapacityService capacityService) {
        super(remoteServerServices,
                configManager,
                userDefinedEntityProperties,
                serverBusinessHoursManager,
                QoSHistoricalChartType.CLASS_CLASS,
                hierarchyModel, capacityService);
    }

    @Override
    protected List<ParsingParameters> resourcesToParse(final QosHistoricalChartDto results) {
        List<ParsingParameters> resultsToParse = new ArrayList<>();
        // The value is read through the base class from the request parameters. INPUT and OUTPUT
        // each map to their own policy map and to a matching pre/post chart-type pair.
        InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);
        QosChartType prePolicyType = null;
        Map<String, QosHistoricalPolicyDto> policyDtos = null;
        QosChartType postPolicyType = null;

        // Each case assigns the map and both chart types together, so every entry built below
        // carries types for the same direction as its data.
        switch (interfaceDirection) {
            case INPUT:
                policyDtos = results.getAllInPolicyDtos();
                prePolicyType = QosChartType.IN_PRE_POLICY;
                postPolicyType = QosChartType.IN_POST_POLICY;
                break;
            case OUTPUT:
                policyDtos = results.getAllOutPolicyDtos();
                prePolicyType = QosChartType.OUT_PRE_POLICY;
                postPolicyType = QosChartType.OUT_POST_POLICY;
                break;
        }

        // Both groups take their data from the same per-policy chart maps; only the chart type
        // attached to each entry tells pre-policy and post-policy apart.
        ParsingParameters prePolicyParameters = new ParsingParameters("Pre-Policy");
        ParsingParameters postPolicyParameters = new ParsingParameters("Post-Policy");

        // Used only when no named policy was found
        ParsingParameters.DataParameters nullPrePolicyParameters = null;
        ParsingParameters.DataParameters nullPostPolicyParameters = null;

        for (Map.Entry<String, QosHistoricalPolicyDto> entry : policyDtos.entrySet()) {
            final String policyName = entry.getKey();
            final QosHistoricalPolicyDto policyDto = entry.getValue();

            // The null-keyed policy is only remembered, never added in the loop, because it is
            // wanted only when no named policy exists. A later null key cannot occur, since map
            // keys are unique.
            if (policyName == null) {
                nullPrePolicyParameters = prePolicyParameters.new DataParameters(
                        policyName,
                        prePolicyType,
                        policyDto.getChartMap()
                );
                nullPostPolicyParameters = postPolicyParameters.new DataParameters(
                        policyName,
                        postPolicyType,
                        policyDto.getChartMap()
                );
            } else {
                prePolicyParameters.addDataParameter(
                        policyName,
                        prePolicyType,
                        policyDto.getChartMap());

                postPolicyParameters.addDataParameter(
                        policyName,
                        postPolicyType,
                        policyDto.getChartMap());
            }
        }

        // Trace: with {"p1" -> X, null -> Y}, each group holds only the p1 entry and Y is unused.
        // With {null -> Y} alone, neither group got a named entry, so each receives the Y-based
        // entry built above.
        if (prePolicyParameters.getDataParameters().isEmpty()) {
            prePolicyParameters.addDataParameter(nullPrePolicyParameters);
        }

        if (postPolicyParameters.getDataParameters().isEmpty()) {
            postPolicyParameters.addDataParameter(nullPostPolicyParameters);
        }

        // The order here, pre-policy then post-policy, is the order of the list returned to the
        // caller.
        resultsToParse.add(prePolicyParameters);
        resultsToParse.add(postPolicyParameters);

        return resultsToParse;
    }
}
