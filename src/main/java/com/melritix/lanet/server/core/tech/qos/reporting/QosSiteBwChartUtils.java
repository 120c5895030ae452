/*
 * Resolves, for one chart and interface direction, which policy side and post-policy chart to read
 * interface bandwidth from. QosSiteBwChartJob calls getInterfaceBwDataset to rank charts and to
 * clear the points of those outside its top ten.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;

public class QosSiteBwChartUtils {

    public static final QosChartType OUT_POST_POLICY = QosChartType.OUT_POST_POLICY;
    public static final QosChartType IN_POST_POLICY = QosChartType.IN_POST_POLICY;

    /**
     * Returns null when the chart has no policy for that direction, which the job's sort places
     * last.
     */
    public static QosDatasetDto getInterfaceBwDataset(QosHistoricalChartDto chartDto, InterfaceDirection direction) {
        // Only INPUT selects the inbound side; OUTPUT and any other value, null included, select
        // the outbound side.
        boolean isIngress = InterfaceDirection.INPUT.equals(direction);
        QosChartType chartType = isIngress ? IN_POST_POLICY : OUT_POST_POLICY;
        QosHistoricalPolicyDto policyDto = isIngress ? chartDto.getInPolicyDto() : chartDto.getOutPolicyDto();
        if(policyDto != null) {
            QosDatasetDto interfaceBw = policyDto.getChartMap().get(chartType).getInterfaceBw();
            return interfaceBw;
        }
        return null;
    }

    /**
     * Same direction rule as above, but returns the whole policy rather than its bandwidth
     * dataset.
     */
    public static QosHistoricalPolicyDto getHistoricalPolicyDto(QosHistoricalChartDto chartDto, InterfaceDirection direction) {
        boolean isIngress = InterfaceDirection.INPUT.equals(direction);
        QosHistoricalPolicyDto policyDto = isIngress ? chartDto.getInPolicyDto() : chartDto.getOutPolicyDto();
        return policyDto;
    }

}
