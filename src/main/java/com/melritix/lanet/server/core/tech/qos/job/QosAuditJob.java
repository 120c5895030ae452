/*
 * Runs a QoS audit as a Quartz job and merges the per-node answers into one report. execute first
 * reads the services and the request from the job data map, then hands a node request with a fresh
 * request id to the server's node distribution service. Each returned NodeResult is cast to
 * AuditReportData and folded into the data field, which getResult returns. interrupt cancels by
 * the requestId and nodeRequest that execute stored, so it depends on execute having set them.
 */
package com.melritix.lanet.server.core.tech.qos.job;

import com.melritix.lanet.commons.core.qos.QosAuditRequest;
import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.AuditReportDeviceData;
import com.melritix.lanet.commons.core.qos.audit.AuditReportSystemLevelData;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditServiceStatusListener;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.server.core.node.services.QoSServerServices;
import com.melritix.lanet.server.core.scheduler.NotifyingResultJobImpl;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosAuditRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class QosAuditJob extends NotifyingResultJobImpl<QoSAuditServiceStatusListener,AuditReportData> {

    private static final Logger LOGGER = LogManager.getLogger();

    private QoSServerServices services;
    private QosAuditRequest request;
    /**
     * The report starts empty, and every merge adds into this same object, which getResult later
     * returns.
     */
    private AuditReportData data= new AuditReportData();
    private boolean isInterrupted = false;
    private UUID requestId;
    private NodeQosAuditRequest nodeRequest;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        //Clears the interrupt state in order to prevent a previous interrupt request
        //from affecting the state of this job.
        Thread.interrupted();

        // Must run before the service calls below, because it fills in the services and request
        // fields that they read.
        setJobParameters(context.getJobDetail().getJobDataMap());

        // The id is kept in a field so that interrupt can cancel this exact request through the
        // same service.
        requestId = services.getServerNodeDistributionService().generateRequestId();
        nodeRequest = new NodeQosAuditRequest(request);

        try {
            //Passes the request to the NodeDistributionService; the results are copied into a list
            //of AuditReportData because the NodeDistributionService returns generic NodeResults
            Collection<NodeResult> results = services.getServerNodeDistributionService().process(requestId, nodeRequest);
            List<AuditReportData> qosAuditResults=new ArrayList<AuditReportData>();
            for (NodeResult r:results){

                // A node result of any other type throws ClassCastException here, which the catch
                // below wraps in a JobExecutionException.
                qosAuditResults.add((AuditReportData)r);
            }
            combineAuditReportDatas(data,qosAuditResults);


            LOGGER.info("results: " + results);
        } catch (Exception e) {
            // Errors are logged and rethrown, so the job does not end normally with an
            // incomplete report.
            LOGGER.error(e.getMessage(), e);
            throw new JobExecutionException(e);
        }
        LOGGER.debug("qos audit job done");
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        //Sets the interrupted flag, then cancels the request in the NodeDistributionService.
        setInterrupted(true);
        services.getServerNodeDistributionService().cancelRequest(requestId, nodeRequest);
    }

    private void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    private boolean isInterrupted() {
        return this.isInterrupted;
    }

    public void setJobParameters(JobDataMap dataMap) {
        // JobDataMap is a Map, so a missing key leaves the field null rather than failing here.
        services = (QoSServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        request = (QosAuditRequest) dataMap.get(NFJobParams.REQUEST.getName());
    }

    /**
     * For each node result, system-level counters are added first and then new device entries are
     * copied in, in the collection's iteration order.
     */
    public void combineAuditReportDatas(AuditReportData runningData, Collection<AuditReportData> datas) {
        for (AuditReportData ard : datas) {
            combineAuditReportSystemLevelData(runningData.getSystemLevelData(), ard.getSystemLevelData());
            combinedAuditReportDeviceLevelData(runningData, ard);
        }
    }

    private static void combinedAuditReportDeviceLevelData(AuditReportData runningData, AuditReportData data) {
        Collection<AuditReportDeviceData> deviceData = data.getDeviceData();
        for (AuditReportDeviceData ardd : deviceData) {
            //if the data at device level is new, add it to running data
            if(runningData.getDeviceData(ardd.getDeviceSerial())==null) {

                runningData.addDeviceData(ardd.getDeviceSerial(), ardd);
            }//otherwise skip it to avoid duplicated data
        }

    }

    /**
     * Each add call accumulates into the running totals. For example, nodes reporting 3 and 5
     * analyzed devices give 8.
     */
    private static void combineAuditReportSystemLevelData(AuditReportSystemLevelData runningData, AuditReportSystemLevelData data)	{
        runningData.addNumDevicesAnalyzed(data.getNumDevicesAnalyzed());
        runningData.addNumDevicesQosEnabled(data.getNumDevicesQosEnabled());
        runningData.addNumDevicesWithDrops(data.getNumDevicesWithDrops());
        runningData.addNumInInterfaceWithPolicies(data.getNumInInterfaceWithPolicies());
        runningData.addNumOutInterfaceWithPolicies(data.getNumOutInterfaceWithPolicies());
        runningData.addNumInterfaceWithDrops(data.getNumInterfaceWithDrops());
        runningData.addNumPolicies(data.getNumPolicies());
        runningData.addPolicyNames(data.getPolicyNames());
        runningData.addClassNames(data.getClassNames());
        runningData.addAppliedClassNames(data.getAppliedClassNames());
        runningData.addSystemIssues(data.getSystemIssues());
        runningData.addNumDeviceIssues(data.getNumDeviceIssues());


    }

    @Override
    public AuditReportData  getResult() {
        return data;
    }
}
