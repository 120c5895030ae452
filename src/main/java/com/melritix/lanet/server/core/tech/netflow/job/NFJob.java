/*
 * Base class for Quartz jobs that serve NetFlow requests. execute records the running thread and
 * loads the server services, the typed request and the user device access from the job data map.
 * Until execute or setJobParameters has run, the getters that depend on those values return null
 * or fail. interrupt both interrupts the recorded thread and sets a volatile flag that job code
 * can poll through isInterrupted. Results travel through setResult/getResult, and the interface
 * lookup helpers hand work to a new NFJobInterfaceQuery, using collaborators taken from services.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJob;
import com.melritix.lanet.server.core.tech.netflow.job.device.NFJobInterfaceQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public abstract class NFJob<R, V> implements ResultJob<V> {

    private static final Logger LOGGER = LogManager.getLogger();

    private NFServerServices services;
    private R request;
    private V result;
    /**
     * Volatile because interrupt writes it and the running job reads it, and they may be on
     * different threads.
     */
    private volatile boolean isInterrupted = false;
    /**
     * Stays null until execute runs, so an interrupt that arrives earlier only sets the flag.
     */
    private volatile Thread executionThread = null;
    private UserDeviceAccess userDeviceAccess;
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The thread is recorded before parameters load, so an interrupt that arrives during setup
        // can still reach it.
        this.executionThread = Thread.currentThread();

        // Get parameters from job detail.
        setJobParameters(context.getJobDetail().getJobDataMap());
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        LOGGER.debug("INTERRUPT");
        if (executionThread != null) {
            LOGGER.debug("INTERRUPT thread");

            executionThread.interrupt();
        }
        // The flag is set whether or not a thread was recorded. Nothing here clears it except an
        // explicit setInterrupted(false).
        this.setInterrupted(true);
    }

    public void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    public boolean isInterrupted() {
        return isInterrupted;
    }

    /**
     * Keys missing from the map leave the fields null. The cast to R is unchecked, so a request of
     * the wrong type only fails when code uses it as R. The historical device info service is not
     * loaded here.
     */
    public void setJobParameters(JobDataMap dataMap) {
        services = (NFServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        request = (R) dataMap.get(NFJobParams.REQUEST.getName());
        userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }

    public UserDeviceAccess getUserDeviceAccess() {
        return userDeviceAccess;
    }

    public NFServerServices getServices() {
        return services;
    }

    /**
     * Fetched lazily from services on the first call and cached, so services must already be set
     * or this call fails.
     */
    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        if (historicalDeviceInfoService == null) {
            historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        }
        return historicalDeviceInfoService;
    }

    public R getRequest() {
        return request;
    }

    public void setResult(V result) {
        this.result = result;
    }

    @Override
    public V getResult() {
        return result;
    }

    /**
     * This is used to get a Map of all interfaces on device. Some requests need all interfaces, some do not.
     *
     * @return Map of interface keys and InterfaceInfo objects for that device.
     */
    public InterfaceInfoMap getAllInterfaceInfoMap(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceSerial deviceSerial) {
        // Both arguments are rejected when null. The service passed in is used, not the cached
        // field, and services must be set because the hierarchy monitor model comes from it.
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(deviceSerial);
        NFJobInterfaceQuery interfaceQuery = new NFJobInterfaceQuery();
        return interfaceQuery.getAllInterfaceInfoMap(historicalDeviceInfoService, services.getHierarchyMonitorModel(), deviceSerial);
    }

    /**
     * This is used to get all interfaces for the device which have SDFs assigned.
     *
     * @return Map of interface keys and InterfaceInfo objects for that device.
     */
    public InterfaceInfoMap getSelectedInterfaceMap(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(deviceSerial);
        // Unlike the all-interfaces lookup, this also passes the SDF config manager, which the
        // query uses to limit the result to interfaces that have SDFs assigned.
        NFJobInterfaceQuery interfaceQuery = new NFJobInterfaceQuery();
        return interfaceQuery.getSelectedInterfaceMap(historicalDeviceInfoService, services.getSdfConfigManager(), services
                .getHierarchyMonitorModel(), deviceSerial);
    }

    /**
     * This is used to get all interfaces for the device which have SDFs assigned and we already
     * have the list of known interfaces.
     *
     * @return Map of interface keys and InterfaceInfo objects for that device.
     */
    public InterfaceInfoMap getSelectedInterfaceMap(HistoricalDeviceInfoService historicalDeviceInfoService,
                                                    DeviceSerial deviceSerial, InterfaceInfoMap allInterfaceInfoMap, long queryTime) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(deviceSerial);
        // The known allInterfaceInfoMap is handed to the query unchanged and is not null-checked
        // here; queryTime is not passed on.
        NFJobInterfaceQuery interfaceQuery = new NFJobInterfaceQuery();
        return interfaceQuery.getSelectedInterfaceMap(historicalDeviceInfoService, services.getSdfConfigManager(), services
                .getHierarchyMonitorModel(), deviceSerial, allInterfaceInfoMap);
    }
}
