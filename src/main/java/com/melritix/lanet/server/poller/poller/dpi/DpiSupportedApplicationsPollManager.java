/*
 * Fetches the DPI supported-applications table from Viptela devices over SNMP and passes it, as
 * applications keyed by app id, to the consumer given at construction. A run starts right away and
 * then every 60 minutes on this class's own single-thread scheduler. Each run walks the device
 * serials from the config manager and skips devices whose info or settings are null, whose vendor
 * is not "Viptela" or whose polling is off. It polls the five table columns of each remaining
 * device in turn. The first device that yields at least one app id is delivered and the run stops.
 * close() cancels the task and stops the scheduler.
 */
package com.melritix.lanet.server.poller.poller.dpi;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.mib.ViptelaOperVpnMib;
import com.melritix.lanet.server.core.snmp.CachingSnmpTargetManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.poller.data.StatMapUtil;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.poller.PollerUtils;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DpiSupportedApplicationsPollManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Period between run starts; with scheduleAtFixedRate a run that takes longer than this delays
     * the next start rather than overlapping it.
     */
    private static final int POLL_INTERVAL_MINUTES = 60;

    private static final Duration POLL_PERMIT_WARNING_INTERVAL = Duration.ofMinutes(1);

    /**
     * Columns are polled in this order, and poll() stops at the first one without valid data, so
     * later columns are then not fetched; createDpiSupportedApplications also sorts returned OIDs
     * by these same prefixes.
     */
    private static final List<Oid> VIPTELA_DPI_OIDS = Arrays.asList(
            ViptelaOperVpnMib.appDpiSupportedApplicationsApplication.getOid(),
            ViptelaOperVpnMib.appDpiSupportedApplicationsFamily.getOid(),
            ViptelaOperVpnMib.appDpiSupportedApplicationsAppLongName.getOid(),
            ViptelaOperVpnMib.appDpiSupportedApplicationsFamilyLongName.getOid(),
            ViptelaOperVpnMib.appDpiSupportedApplicationsAppId.getOid()
    );

    private final SdfConfigManager sdfConfigManager;
    private final CachingSnmpTargetManager snmpTargetManager;

    /**
     * A single thread, so two runs never execute at once; this executor belongs to this instance
     * and is shut down in close(), unlike the shared executor handed to the target manager.
     */
    private final ScheduledExecutorService scheduledExecutorService =
            ThreadManagement.createScheduledExecutorService(1, "DpiSupportedApplicationsPollManager.scheduledExecutorService");
    private final ScheduledFuture<?> schedulePollingTask;
    private final Consumer<DpiSupportedApplicationsPollResults> pollDataProcessor;

    public DpiSupportedApplicationsPollManager(SdfConfigManager sdfConfigManager,
                                               ConnectionSettingsManager connectionSettingsManager,
                                               SnmpManager snmpManager,
                                               Consumer<DpiSupportedApplicationsPollResults> pollDataProcessor) {
        ValidationUtils.checkAllNull(sdfConfigManager, connectionSettingsManager, snmpManager, pollDataProcessor);

        this.sdfConfigManager = sdfConfigManager;
        // The target manager is created here and owned by this instance; poll() pairs every
        // getSnmpTarget with a releaseSnmpTarget on it.
        this.snmpTargetManager = new CachingSnmpTargetManager(sdfConfigManager,
                connectionSettingsManager,
                snmpManager,
                POLL_PERMIT_WARNING_INTERVAL,
                new SystemClock(),
                ThreadManagement.getSharedScheduledExecutorService());
        this.pollDataProcessor = pollDataProcessor;
        // Scheduling comes last because the first run has zero delay and may start at once on the
        // scheduler thread, reading fields that must already be assigned.
        this.schedulePollingTask = schedulePollingTask();
    }

    /**
     * The wrapper catches RuntimeException because scheduleAtFixedRate suppresses all later runs
     * once an exception escapes a run; logging it keeps the hourly schedule going. An Error still
     * ends the schedule.
     */
    private ScheduledFuture<?> schedulePollingTask() {
        final Runnable pollTask = createPollTask();
        return scheduledExecutorService.scheduleAtFixedRate(
                () -> {
                    try {
                        pollTask.run();
                    } catch (RuntimeException e) {
                        LOGGER.error("DPI supported applications poll failed", e);
                    }
                },
                0,
                POLL_INTERVAL_MINUTES, // period between the starts of successive executions
                TimeUnit.MINUTES);
    }

    private Runnable createPollTask() {
        return () -> {
            final List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();

            for (DeviceSerial deviceSerial : deviceSerials) {
                final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
                final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
                // the config manager may return null for a device
                if (deviceInfo == null || deviceSettings == null) {
                    continue;
                }
                // The vendor check runs first; it walks getVendorProduct().getVendor(), so a null
                // at either step throws and ends this run through the wrapper.
                if (!isSupportedDevice(deviceInfo) || !shouldPoll(deviceSettings)) {
                    continue;
                }
                // Only these two exceptions are caught here. Any other runtime exception ends
                // this run and is logged by the scheduled wrapper; later runs still happen.
                try {
                    final PollStats pollStats = poll(deviceSerial);
                    // A null result means the device gave no app ids; the loop then tries the next
                    // device instead of delivering an empty map.
                    DpiSupportedApplicationsPollResults dpiSupportedApplications = createDpiSupportedApplications(pollStats, System.currentTimeMillis());
                    if (dpiSupportedApplications == null) {
                        continue;
                    }

                    pollDataProcessor.accept(dpiSupportedApplications);
                    // Only one successfully polled device is used
                    break;
                } catch (ConnectionUnconfiguredException | NoSuchDeviceException e) {
                    LOGGER.warn("Unable to poll device: {}", e.getMessage());
                }
            }
        };
    }

    /**
     * Exact, case-sensitive match; calling equals on the literal makes a null vendor name give
     * false instead of throwing.
     */
    private static boolean isSupportedDevice(DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        return "Viptela".equals(deviceInfo.getVendorProduct().getVendor().getVendorName());
    }

    private static boolean shouldPoll(DeviceSettings deviceSettings) {
        ValidationUtils.checkNull(deviceSettings);
        return deviceSettings.isEnablePoll();
    }

    /**
     * Returns the merged columns when every column has valid data. Otherwise it returns only the
     * failing column's result, with earlier columns discarded, so the caller never gets a partial
     * table that looks complete.
     */
    private PollStats poll(DeviceSerial deviceSerial) throws NoSuchDeviceException,
            ConnectionUnconfiguredException {
        ValidationUtils.checkNull(deviceSerial);

        PollStats pollStats = new PollStats();
        try {
            // The acquire sits inside the try, so the finally block releases the target even when
            // getSnmpTarget itself throws.
            final SnmpTarget snmpTarget = snmpTargetManager.getSnmpTarget(deviceSerial);
            for (Oid oid : VIPTELA_DPI_OIDS) {
                final PollStats tempMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(oid, snmpTarget, false);
                if (PollerUtils.hasValidData(tempMap)) {
                    pollStats.putAll(tempMap);
                } else {
                    pollStats = tempMap;
                    break;
                }
            }
        } finally {
            snmpTargetManager.releaseSnmpTarget(deviceSerial);
        }

        return pollStats;
    }

    /**
     * Strips each column prefix from the returned OID so that the remaining row suffix joins the
     * five columns. For example, values at appId-column.7 and application-column.7 both land under
     * key .7 and make one application. Rows are driven by the app id column: a row without an app
     * id is dropped, and a row missing any other column gets null for that field.
     */
    private DpiSupportedApplicationsPollResults createDpiSupportedApplications(PollStats pollStats, long pollTime) {
        ValidationUtils.checkNull(pollStats);

        Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications = new HashMap<>();
        Map<Oid, String> appMap = new HashMap<>();
        Map<Oid, String> familyMap = new HashMap<>();
        Map<Oid, String> appLongNameMap = new HashMap<>();
        Map<Oid, String> familyLongNameMap = new HashMap<>();
        Map<Oid, Integer> appIdMap = new HashMap<>();

        // Each OID goes into at most one map, the first prefix it starts with in this chain; OIDs
        // under none of the five prefixes are ignored, and values read back as null are dropped.
        for (Oid oid : pollStats.keySet()) {
            if (oid.startsWith(ViptelaOperVpnMib.appDpiSupportedApplicationsApplication.getOid())) {
                String app = StatMapUtil.getString(oid, pollStats);
                if (app != null) {
                    appMap.put(oid.removeHead(ViptelaOperVpnMib.appDpiSupportedApplicationsApplication.getOid()), app);
                }
            } else if (oid.startsWith(ViptelaOperVpnMib.appDpiSupportedApplicationsFamily.getOid())) {
                String family = StatMapUtil.getString(oid, pollStats);
                if (family != null) {
                    familyMap.put(oid.removeHead(ViptelaOperVpnMib.appDpiSupportedApplicationsFamily.getOid()), family);
                }
            } else if (oid.startsWith(ViptelaOperVpnMib.appDpiSupportedApplicationsAppLongName.getOid())) {
                String appLongName = StatMapUtil.getString(oid, pollStats);
                if (appLongName != null) {
                    appLongNameMap.put(oid.removeHead(ViptelaOperVpnMib.appDpiSupportedApplicationsAppLongName.getOid()), appLongName);
                }
            } else if (oid.startsWith(ViptelaOperVpnMib.appDpiSupportedApplicationsFamilyLongName.getOid())) {
                String familyLongName = StatMapUtil.getString(oid, pollStats);
                if (familyLongName != null) {
                    familyLongNameMap.put(oid.removeHead(ViptelaOperVpnMib.appDpiSupportedApplicationsFamilyLongName.getOid()), familyLongName);
                }
            } else if (oid.startsWith(ViptelaOperVpnMib.appDpiSupportedApplicationsAppId.getOid())) {
                Long appId = StatMapUtil.getLong(oid, pollStats);
                if (appId != null) {
                    // intValue narrows the long, so an app id outside the int range wraps to a
                    // different key.
                    appIdMap.put(oid.removeHead(ViptelaOperVpnMib.appDpiSupportedApplicationsAppId.getOid()), appId.intValue());
                }
            }
        }

        if (appIdMap.isEmpty()) {
            return null;
        } else {
            for (Oid oid : appIdMap.keySet()) {
                Integer appId = appIdMap.get(oid);
                String app = appMap.get(oid);
                String appLongName = appLongNameMap.get(oid);
                String family = familyMap.get(oid);
                String familyLongName = familyLongNameMap.get(oid);

                ViptelaAppDpiSupportedApplication application = new ViptelaAppDpiSupportedApplication(app, family, appLongName, familyLongName, appId);
                // Results are keyed by app id, so two rows with the same id keep only whichever
                // one HashMap iteration visits last.
                dpiSupportedApplications.put(appId, application);
            }

            return new DpiSupportedApplicationsPollResults(dpiSupportedApplications);
        }
    }

    /**
     * cancel(true) interrupts a run in progress; shutdown() then refuses new tasks and returns
     * without waiting for that run to finish.
     */
    public void close() {
        schedulePollingTask.cancel(true);
        scheduledExecutorService.shutdown();
    }
}
