/*
 * Builds the two series groups for a QoS class-drops report. The constructor fixes the base report
 * to the CLASS_CLASS_DROPS chart type. resourcesToParse then reads the INTERFACE_DIRECTION query
 * value to pick the inbound or outbound policy map, and fills a "Pre-Policy" group and a "Class
 * Drops" group with one data entry per named policy. An entry keyed by a null policy name is held
 * aside and added only to a group that ends up with no named entries. The returned list holds the
 * pre-policy group first and the drops group second.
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
 * QoS pre-policy and class drops report handling, per policy of the requested interface direction.
 */
public class PrePolicyPostPolicyDropsReport extends QosPolicyBaseReport {
    /**
     * Passes each collaborator straight to QosPolicyBaseReport; the only choice made here is the
     * chart type.
     */
    public PrePolicyPostPolicyDropsReport(final RemoteServerServices remoteServerServices,
                                          final SdfConfigManager configManager,
                                          final UserDefinedEntityProperties userDefinedEntityProperties,
                                          final ServerBusinessHoursManager serverBusinessHoursManager,
                                          final HierarchyMonitorModel hierarchyModel,
                                          CapacityService capacityService) {
        super(remoteServerServices,
                configManager,
                userDefinedEntityProperties,
                serverBusinessHoursManager,
                QoSHistoricalChartType.CLASS_CLASS_DROPS,
                hierarchyModel, capacityService);
    }

    @Override
    protected List<ParsingParameters> resourcesToParse(final QosHistoricalChartDto results) {
        List<ParsingParameters> resultsToParse = new ArrayList<>();
        // The direction comes from the request's query parameters through the base class. It
        // decides both which policy map is read and which pair of chart types tags the data.
        InterfaceDirection interfaceDirection = getValue(QueryParameterType.INTERFACE_DIRECTION);
        QosChartType prePolicyType = null;
        Map<String, QosHistoricalPolicyDto> policyDtos = null;
        QosChartType dropPolicyType = null;

        // Each branch sets all three locals together, so the pre-policy and drop chart types
        // always match the direction of the map being read.
        switch (interfaceDirection) {
            case INPUT:
                policyDtos = results.getAllInPolicyDtos();
                prePolicyType = QosChartType.IN_PRE_POLICY;
                dropPolicyType = QosChartType.IN_DROP_POLICY;
                break;
            case OUTPUT:
                policyDtos = results.getAllOutPolicyDtos();
                prePolicyType = QosChartType.OUT_PRE_POLICY;
                dropPolicyType = QosChartType.OUT_DROP_POLICY;
                break;
        }

        // These names label the two groups; each named policy later adds one entry to each group,
        // and both entries share the same chart map.
        ParsingParameters prePolicyParameters = new ParsingParameters("Pre-Policy");
        ParsingParameters classDropsParameters = new ParsingParameters("Class Drops");

        // Used only when no named policy was found
        ParsingParameters.DataParameters nullPrePolicyParameters = null;
        ParsingParameters.DataParameters nullDropsPolicyParameters = null;

        for (Map.Entry<String, QosHistoricalPolicyDto> entry : policyDtos.entrySet()) {
            final String policyName = entry.getKey();
            final QosHistoricalPolicyDto policyDto = entry.getValue();

            // A map can hold only one null key, so at most one fallback pair is built. It is
            // created with inner-class syntax bound to its group but is not added yet, unlike
            // named policies, which are added immediately.
            if (policyName == null) {
                nullPrePolicyParameters = prePolicyParameters.new DataParameters(
                        policyName,
                        prePolicyType,
                        policyDto.getChartMap());

                nullDropsPolicyParameters = classDropsParameters.new DataParameters(
                        policyName,
                        dropPolicyType,
                        policyDto.getChartMap());
            } else {
                prePolicyParameters.addDataParameter(
                        policyName,
                        prePolicyType,
                        policyDto.getChartMap());

                classDropsParameters.addDataParameter(
                        policyName,
                        dropPolicyType,
                        policyDto.getChartMap());
            }
        }

        // Example: the map {null -> A, "gold" -> B} leaves only "gold" in each group, and A is
        // dropped. The map {null -> A} leaves both groups empty after the loop, so each group
        // receives here the null-named entry built from A.
        if (prePolicyParameters.getDataParameters().isEmpty()) {
            prePolicyParameters.addDataParameter(nullPrePolicyParameters);
        }

        if (classDropsParameters.getDataParameters().isEmpty()) {
            classDropsParameters.addDataParameter(nullDropsPolicyParameters);
        }

        // The pre-policy group is added before the drops group, so callers receive the two groups
        // in that order.
        resultsToParse.add(prePolicyParameters);
        resultsToParse.add(classDropsParameters);

        return resultsToParse;
    }
}
