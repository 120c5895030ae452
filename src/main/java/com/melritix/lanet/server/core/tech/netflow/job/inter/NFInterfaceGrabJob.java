/*
 * Quartz job that runs one interface grab for a device. It reads the request and looks up the
 * device's poll interval, its interface info and the display filter. It then builds an
 * NFInterfaceGrabTask, runs it on the job thread, converts the task return to beans and stores
 * everything in an NFInterfaceGrabResult. interrupt() may arrive from another thread and cancels
 * whatever task the field holds at that moment.
 */
package com.melritix.lanet.server.core.tech.netflow.job.inter;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.netflow.result.inter.NFInterfaceGrabResult;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The job is a wrapper for the actual grab task.
 */
public class NFInterfaceGrabJob extends NFInterfaceJob<NFInterfaceGrabRequest, NFInterfaceGrabResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set during execute so that interrupt() can reach the running task; it is null until then.
     */
    private NFInterfaceGrabTask interfaceGrabTask;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // The flag is set before the task is checked, so an interrupt that arrives before the task
        // exists is still caught by the check in execute.
        super.setInterrupted(true);
        if (interfaceGrabTask != null) {
            LOGGER.debug("NFJob.interrupt cancelling interface task");
            interfaceGrabTask.cancel();
        }
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        super.execute(context);
        final NFInterfaceGrabRequest request = getRequest();

        // The device's poll interval, passed to the task so it can size the query window.
        final long pollInterval = getPollInterval(request.getDeviceSerial());

        final InterfaceInfoMap interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), request.getDeviceSerial());

        final ResolvedNFDisplayFilter displayFilter = NFFilterUtils.getNetflowInterfaceFilter(getServices().getTimeService(),
                getServices().getSdfConfigManager(),
                getServices().getHierarchyMonitorModel(),
                getHistoricalDeviceInfoService(),
                request.getDeviceSerial(),
                request.getInterfaceName(),
                request.getFilterDirection());
        interfaceGrabTask = new NFInterfaceGrabTask(getServices(), request.getDeviceSerial(), request.getDeviceInfoRequestParameters().getDeviceSystemName(),
                request.getQueryTime(), request.getTopNCount(), interfaceInfoMap, displayFilter, request.getAggregateType(), request.getTopNKeys(), pollInterval);
        // Covers an interrupt that came while the field was still null. Cancelling first makes
        // call() skip the node query and return an empty task return.
        if (isInterrupted()) {
            interfaceGrabTask.cancel();
        }
        // Blocks until the distributed query finishes or is cancelled. The task never returns
        // null, so bean construction always has a return to work on.
        final NFInterfaceTaskReturn taskReturn = interfaceGrabTask.call();
        final List<NFInterfaceBean> beans = NFInterfaceBeanUtils.constructInterfaceBeans(taskReturn, getServices().getIpAddressNameResolver());
        setResult(new NFInterfaceGrabResult(request.getDeviceSerial(), request.getInterfaceName(), request.getFilterDirection(), taskReturn, beans));
        LOGGER.debug("finished");
    }
}
