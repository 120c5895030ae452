package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalPolicyDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.server.core.node.services.QoSServerServices;
import com.melritix.lanet.server.core.qos.QosJobUtil;
import com.melritix.lanet.server.core.qos.QosQueryDeviceContainer;
import com.melritix.lanet.server.core.scheduler.ResultJob;
import com.melritix.lanet.server.core.tech.nodedistro.NodeExceptionNodeResult;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosSiteBwChartRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz job that sends a site bandwidth chart request out to the nodes, merges what comes back,
 * and keeps the top entries ranked by post-policy interface bandwidth.
 */
public class QosSiteBwChartJob implements ResultJob<QosSiteBwChartResolvedDto> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final int TOP_N_TO_CHART = 10;

    private QoSServerServices services;
    private QosSiteBwChartRequest request;
    private UserDeviceAccess userDeviceAccess;
    /**
     * Starts as an empty OUTPUT result, so getResult never returns null, even before execute or
     * after its early return.
     */
    private QosSiteBwChartResolvedDto returnData = new QosSiteBwChartResolvedDto(new ArrayList<QosHistoricalChartDto>(), new ArrayList<>(), InterfaceDirection.OUTPUT);

    // transient values set during execute
    private UUID nodeRequestId;
    /**
     * Both fields are set partway through execute. If interrupt runs before that, it passes nulls
     * to cancelRequest.
     */
    private NodeQosSiteBwChartRequest nodeRequest;

    @Override
    public QosSiteBwChartResolvedDto getResult() {
        return returnData;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOGGER.info("starting qos historical job");
        long start = System.currentTimeMillis();

        setJobParameters(context.getJobDetail().getJobDataMap());

        // With no access data the job stops here, and the empty initial result is what getResult
        // returns.
        if (userDeviceAccess == null) {
            return;
        }

        // check devices the user has access to report on
        Set<DeviceSerial> viewDevices = null;
        // A null set means no device filter, i.e. every device is viewable.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            viewDevices = userDeviceAccess.getViewDevices();
        }

        Map<DeviceSerial, QosQueryDeviceContainer> qosQueryDeviceContainerMap = QosJobUtil.handleSiteDeviceInterfaces(request.getSelectedSite(), request.isWan(), viewDevices, services.getUserDefinedEntityProperties(),
                services.getConfigManager(), services.getHistoricalDeviceInfoService(), services.getFlexSearchDeviceResolver(), request.getFlexSearch());

        nodeRequestId = services.getServerNodeDistributionService().generateRequestId();
        nodeRequest = new NodeQosSiteBwChartRequest(request, qosQueryDeviceContainerMap);

        Collection<NodeResult> nodeResults = services.getServerNodeDistributionService().process(nodeRequestId, nodeRequest);
        LOGGER.info("number of node results: " + nodeResults.size());

        List<QosHistoricalChartDto> allQosHistoricalChartDto = new ArrayList<>();
        QosSiteBwChartDto runningTotal = null;
        if(nodeResults.size() >= 1 ) {
            List<NodeResult> nodeResultList = new ArrayList<NodeResult>(nodeResults);

            allQosHistoricalChartDto.clear();
            // Merge the data from the distributed results, one data item per entry in the list
            try {
                LOGGER.info("merging " + nodeResultList.size() + " results (QosSiteBwChartDto)");
                for (NodeResult nodeResult : nodeResultList) {

                    if (nodeResult instanceof QosSiteBwChartDto) {
                        QosSiteBwChartDto qosSiteBwChartDto = (QosSiteBwChartDto) nodeResult;
                        if (runningTotal == null) {
                            // The first node's DTO becomes the running total itself. Later results
                            // are merged into it, so that object is changed in place.
                            runningTotal = qosSiteBwChartDto;
                        } else {
                            runningTotal.merge(qosSiteBwChartDto);
                        }
                    } else if (nodeResult instanceof NodeExceptionNodeResult) {
                        NodeExceptionNodeResult exceptionResult = (NodeExceptionNodeResult) nodeResult;
                        LOGGER.error(String.format("An exception occurred in processing nodeId=%s", exceptionResult.getNodeId()), exceptionResult.getException());
                    }
                }
            } catch(Exception e) {
                LOGGER.error("An exception occured while merging QosSiteBwChartDto results! Returning an empty result.", e);
                allQosHistoricalChartDto.clear();
                runningTotal = null;
            }

        } else {
            LOGGER.warn("Empty node results! returning an empty QosSiteBwChartDto result.");
            allQosHistoricalChartDto.clear();

        }
        if (runningTotal != null) {
            allQosHistoricalChartDto.addAll(runningTotal.getData());
        }

        long end = System.currentTimeMillis();
        LOGGER.info("qos historical job done " + allQosHistoricalChartDto);

        // getTopN reorders this same list, so the full list in the result is also sorted. Its
        // entries past the top N have their bandwidth points emptied.
        List<QosHistoricalChartDto> topNData = getTopN(allQosHistoricalChartDto, request.getDirection());
        returnData = new QosSiteBwChartResolvedDto(allQosHistoricalChartDto, topNData, request.getDirection());
        // The timing ends before sorting and top-N trimming, so those steps are not included.
        LOGGER.info(String.format("completed in %.3fs", (end - start) / 1000.0d));
    }

    /*
     * Sorts the dataset in descending order by the interface bandwidth 'current' value for the given direction,
     * then by its 'max' value, and clears the data points of the entries outside the top n.
     *
     * @param dataset - the data to sort the list be (direction)
     * @param direction - the direction (in or out) for this data
     * @return the dataset (list of data points) for the top n interfaces to report
     */
    private static List<QosHistoricalChartDto> getTopN(List<QosHistoricalChartDto> dataset, InterfaceDirection direction) {

        // The comparator ranks ascending and reverseOrder flips it to descending. A null dataset
        // or a null current value ranks below any present value.
        dataset.sort( Collections.reverseOrder((o1, o2) -> {
                QosDatasetDto o1InterfaceBw = QosSiteBwChartUtils.getInterfaceBwDataset(o1, direction);
                QosDatasetDto o2InterfaceBw = QosSiteBwChartUtils.getInterfaceBwDataset(o2, direction);
                // null values sort to bottom (lowest priority in reverse)
                if (o1InterfaceBw == null && o2InterfaceBw == null) {
                    return 0; // don't distinguish between two nulls
                } else if ((o1InterfaceBw != null) && o2InterfaceBw == null) {
                    return 1; // bubble o1 to top
                } else if (o1InterfaceBw == null) {
                    return -1;// o2 is greater, so place o2 higher in list
                }
                // main sort on 'current' values comparing o1 to o2 in descending order
                Number o1Current = o1InterfaceBw.getCurrent();
                Number o2Current = o2InterfaceBw.getCurrent();
                if (o1Current == null && o2Current == null) {
                    return 0; // don't distinguish between two nulls
                } else if ((o1Current != null) && o2Current == null) {
                    return 1; // bubble o1 to top
                } else if (o1Current == null) {
                    return -1;// o2 is greater, so place o2 higher in list
                }
                // secondary sort if currents are the same on 'max' values comparing o1 to o2 in descending order
                if (Objects.equals(o1Current, o2Current)) {
                    Number o1MaxNum = o1InterfaceBw.getMax();
                    Number o2MaxNum = o2InterfaceBw.getMax();
                    if (o1MaxNum == null && o2MaxNum == null) {
                        return 0; // don't distinguish between two nulls
                    } else if ((o1MaxNum != null) && o2MaxNum == null) {
                        return 1; // bubble o1 to top
                    } else if (o1MaxNum == null) {
                        return -1;// o2 is greater, so place o2 higher in list
                    }
                    if (Objects.equals(o1MaxNum, o2MaxNum)) {
                        return 0;  // if secondary values are the same, don't change sort
                    }

                    // Max values are compared as floats, so only differences a float can hold
                    // affect the order.
                    float o1Max = o1MaxNum.floatValue();
                    float o2Max = o2MaxNum.floatValue();
                    float maxValue = o1Max - o2Max;
                    if (maxValue == 0.0f) {
                        return 0; // secondary values are the same, do not distinguish one being larger, leave unchanged.
                    } else if (maxValue > 0.0f) {
                        return 1; // if o1 is greater than o2, then place o1 higher up in list
                    } else {
                        return -1; // o2 is greater, so place o2 higher in list
                    }

                }

                // Comparing floats means longs above 2^24 can tie. For example, 16777217 and
                // 16777216 both become 16777216.0f.
                float value = o1Current.floatValue() - o2Current.floatValue();
                if (value == 0.0f) {
                    return 0; // values are the same, do not distinguish one being larger, leave unchanged.
                } else if (value > 0.0f) {
                    return 1; // if o1 is greater than o2, then place o1 higher up in list
                } else {
                    return -1; // o2 is greater, so place o2 higher in list
                }

        }));

        // With ten or fewer entries, a copy of the whole sorted list is returned and no data
        // points are cleared.
        if (dataset.size() <= TOP_N_TO_CHART) {
            return new ArrayList<>(dataset);
        }

        // This copies the top ten. With 14 entries, 10 are returned and the last 4 are trimmed.
        List<QosHistoricalChartDto> topNList = new ArrayList<>(dataset.subList(0, TOP_N_TO_CHART));
        for (int ix = TOP_N_TO_CHART; ix < dataset.size(); ix++) {
            // trim the data samples of the entries outside the top n
            QosHistoricalChartDto notTopNDto = dataset.get(ix);
            QosDatasetDto interfaceBw = QosSiteBwChartUtils.getInterfaceBwDataset(notTopNDto, direction);
            if (interfaceBw != null) {
                // This clears the shared DTO in place, so the trimmed entry keeps its place in the
                // full list but has no bandwidth points.
                interfaceBw.getDataPoints().clear();
            }

        }

        return topNList;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // This cancels the distributed request for this run, using the id and request built in
        // execute.
        services.getServerNodeDistributionService().cancelRequest(nodeRequestId, nodeRequest);
    }

    /**
     * Only a null map is rejected. A missing key leaves its field null, and execute checks only
     * userDeviceAccess for that.
     */
    private void setJobParameters(JobDataMap dataMap) {
        ValidationUtils.checkNull(dataMap);
        services = (QoSServerServices)dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        request = (QosSiteBwChartRequest)dataMap.get(NFJobParams.REQUEST.getName());
        userDeviceAccess = (UserDeviceAccess)dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }

    /**
     * Policy names are logged at info. Per-chart details come from showChartInfo and appear only
     * at debug. Any exception is logged and swallowed.
     */
    private static void debugChart(QosHistoricalChartDto chart) {

        try {
            Collection<String> inPolicies = chart.getInPolicyNames();
            Collection<String> outPolicies = chart.getOutPolicyNames();

            QosHistoricalPolicyDto inPolicy = chart.getInPolicyDto();
            QosHistoricalPolicyDto outPolicy = chart.getOutPolicyDto();

            LOGGER.info(String.format("%s in policies: %s", inPolicies.size(), inPolicies));
            LOGGER.info(String.format("%s out policies: %s", outPolicies.size(), outPolicies));
            showChartInfo("chart", chart.getChartMap());
            if (inPolicy != null) {
                showChartInfo("in policy", inPolicy.getChartMap());
            }
            if (outPolicy != null) {
                showChartInfo("out policy", outPolicy.getChartMap());
            }
        }catch(Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
        }

    }

    /**
     * Nothing is done unless debug is on, so the chart map is never walked otherwise. A failure
     * while walking is logged, not thrown.
     */
    private static void showChartInfo(String name, Map<QosChartType, QosChartDto> chartMap) {

        if (LOGGER.isDebugEnabled()) {
            try {
                LOGGER.debug(String.format("%s has %s charts:", name, chartMap.size()));
                for (Map.Entry<QosChartType, QosChartDto> entry : chartMap.entrySet()) {
                    Collection<QosDatasetDto> datasets = entry.getValue().getDatasets();
                    LOGGER.debug(String.format("  %s has %s datasets:", entry.getKey().name(), datasets.size()));
                    for (QosDatasetDto dataset : datasets) {
                        LOGGER.debug(String.format("    %s has %s points:", dataset.getName(), dataset.getDataPoints().size()));
                    }
                }
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }


}
