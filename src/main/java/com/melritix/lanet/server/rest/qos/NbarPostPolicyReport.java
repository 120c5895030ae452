/*
 * QoS policy report that pairs NBAR data with post-policy data for one interface direction. The
 * base report is built with the application-class chart type. resourcesToParse chooses the inbound
 * or outbound chart types and policy map from the direction parameter, and returns two parsing
 * groups in order, "NBAR" then "Post-Policy". A policy stored under a null name is used only when
 * no named policy exists.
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

public class NbarPostPolicyReport extends QosPolicyBaseReport {

    public NbarPostPolicyReport(final RemoteServerServices remoteServerServices,
                                final SdfConfigManager configManager,
                                final UserDefinedEntityProperties userDefinedEntityProperties,
                                final ServerBusinessHoursManager serverBusinessHoursManager,
                                final HierarchyMonitorModel hierarchyModel,
                                final CapacityService capacityService) {
        // The application-class chart type is passed to the base here, placed between the business
        // hours manager and the hierarchy model.
        super(remoteServerServices,
                configManager,
                userDefinedEntityProperties,
                serverBusinessHoursManager,
                QoSHistoricalChartType.APPLICATION_CLASS,
                hierarchyModel,
                capacityService);
    }

    @Override
    protected List<ParsingParameters> resourcesToParse(final QosHistoricalChartDto results) {
        final List<ParsingParameters> resultsToParse = new ArrayList<>();
        // The direction comes from the request and decides whether the inbound or outbound data
        // and chart types are used.
        final InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);

        QosChartType nbarType = null;
        Map<String, QosHistoricalPolicyDto> policyDtos = null;
        QosChartType policyType = null;

        // INPUT picks IN_NBAR, the inbound policy map and IN_POST_POLICY; OUTPUT picks the
        // outbound counterparts, and any other value leaves all three null.
        switch (interfaceDirection) {
            case INPUT:
                nbarType = QosChartType.IN_NBAR;
                policyDtos = results.getAllInPolicyDtos();
                policyType = QosChartType.IN_POST_POLICY;
                break;
            case OUTPUT:
                nbarType = QosChartType.OUT_NBAR;
                policyDtos = results.getAllOutPolicyDtos();
                policyType = QosChartType.OUT_POST_POLICY;
                break;
            default:
                break;
        }

        // The NBAR group takes the top-level chart map of the results, with no policy name.
        final ParsingParameters nbarParameters = new ParsingParameters("NBAR");
        nbarParameters.addDataParameter(null, nbarType, results.getChartMap());
        resultsToParse.add(nbarParameters);

        final ParsingParameters postPolicyParameters = new ParsingParameters("Post-Policy");

        // Keep the policy without a name aside; it is only used when no named policy was found
        ParsingParameters.DataParameters nullPostPolicyParameters = null;

        // Each named policy becomes its own data entry; a map holds at most one null key, so at
        // most one unnamed entry is set aside.
        for (final Map.Entry<String, QosHistoricalPolicyDto> entry : policyDtos.entrySet()) {
            final String policyName = entry.getKey();
            final QosHistoricalPolicyDto policyDto = entry.getValue();

            if (policyName == null) {
                // The entry is created bound to the post-policy group but is not added to it yet.
                nullPostPolicyParameters = postPolicyParameters.new DataParameters(policyName, policyType, policyDto.getChartMap());
            } else {
                postPolicyParameters.addDataParameter(policyName, policyType, policyDto.getChartMap());
            }
        }

        // For example a map of only {null: P} adds P, while {null: P, WAN: Q} adds only Q and
        // drops P.
        if (postPolicyParameters.getDataParameters().isEmpty()) {
            postPolicyParameters.addDataParameter(nullPostPolicyParameters);
        }

        // The list always holds two groups, NBAR first and Post-Policy second.
        resultsToParse.add(postPolicyParameters);

        return resultsToParse;
    }
}
