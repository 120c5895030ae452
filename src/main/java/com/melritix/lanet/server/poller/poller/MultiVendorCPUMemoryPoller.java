/*
 * Polls a network device over SNMP for CPU load and memory use, choosing a set of MIB objects by
 * vendor, and returns the values in a PollStats keyed by the Cisco CPU and memory-pool OIDs
 * whatever the vendor, so callers read one layout. pollRouterStats first checks that the device is
 * up, then dispatches on the vendor name. Each vendor method loads its OID list and non-repeater
 * count into the shared SnmpTarget, issues one or more GETBULK requests, and picks values out of
 * the response by position and OID prefix. CPU readings over 100 are dropped, an empty result
 * becomes a NO_DATA error and an SnmpException becomes a GENERAL_ERROR. Each method changes the
 * target's OIDs and repetition settings, so the target's state after a call reflects the last
 * request.
 */
package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.mib.AirespaceSwitchingMib;
import com.melritix.lanet.commons.mib.CiscoConfigManMib;
import com.melritix.lanet.commons.mib.CiscoEnhancedMemPoolMib;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.commons.mib.CiscoProcessMib;
import com.melritix.lanet.commons.mib.HostResourcesMib;
import com.melritix.lanet.commons.mib.JuniperMib;
import com.melritix.lanet.commons.mib.NsRootMib;
import com.melritix.lanet.commons.mib.ViptelaOperSystemMib;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

class MultiVendorCPUMemoryPoller {
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
    /**
     * Gathers the addresses of devices whose CPU reading exceeded 100 and logs them together at
     * INFO on the polling logger, configured with a one-minute interval given in milliseconds.
     */
    private static final BatchingItemLogger INVALID_CPU_STATISTIC_BATCH_LOGGER = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.INFO,
      "Ignoring CPU utilization value exceeding 100% for the following devices: {}", Duration.ofMinutes(1).toMillis()).build());
    /**
     * Compared by exact string equality with the value of each hrStorageType entry, so it must
     * match that text form, leading dot included.
     */
    private static final String HR_STORAGE_RAM = ".1.3.6.1.2.1.25.2.1.2";
    /**
     * Matched case-insensitively against jnxOperatingDescr to pick the one row whose CPU and
     * memory are reported.
     */
    private static final String ROUTING_ENGINE = "Routing Engine";
    /**
     * 1024 × 1024 = 1,048,576; turns the megabyte counts from NetScaler and Juniper into bytes.
     */
    private static final long MEGA_BYTES_TO_BYTES_MULTIPLIER = 1024L * 1024;
    /**
     * PROCESSOR and SYSTEM_MEMORY are the lower-case pool names that isMainMemory accepts as main
     * memory.
     */
    private static final String PROCESSOR = "processor";
    private static final String SYSTEM_MEMORY = "system memory";

    /**
     * Order is relied on: with one non-repeater, hrProcessorLoad comes back once at index 0, and
     * the four storage columns follow as interleaved rows of type, allocation units, size and
     * used.
     */
    private static final List<Oid> HOST_RESOURCES_ROUTER_STATS = Arrays.asList(
            HostResourcesMib.hrProcessorLoad.getOid(),
            HostResourcesMib.hrStorageType.getOid(),
            HostResourcesMib.hrStorageAllocationUnits.getOid(),
            HostResourcesMib.hrStorageSize.getOid(),
            HostResourcesMib.hrStorageUsed.getOid()
    );

    /**
     * Three scalars fetched as non-repeaters with zero repetitions, so the response holds CPU,
     * total memory and free memory at indexes 0, 1 and 2.
     */
    private static final List<Oid> CISCO_WLC_STATS = Arrays.asList(
            AirespaceSwitchingMib.agentCurrentCPUUtilization.getOid(),
            AirespaceSwitchingMib.agentTotalMemory.getOid(),
            AirespaceSwitchingMib.agentFreeMemory.getOid()
    );

    /**
     * Fetched with no non-repeaters, so the response interleaves rows as description, CPU, buffer,
     * memory; pollJuniperRouter reads the three entries after a matching description.
     */
    private static final List<Oid> JUNIPER_ROUTER_STATS = Arrays.asList(
            JuniperMib.jnxOperatingDescr.getOid(),
            JuniperMib.jnxOperatingCPU.getOid(),
            JuniperMib.jnxOperatingBuffer.getOid(),
            JuniperMib.jnxOperatingMemory.getOid()
    );

    /**
     * The first five entries are non-repeaters read at indexes 0 to 4; the last three pool columns
     * repeat as name, free, used triplets from index 5, which pollCiscoRouter walks in steps of
     * three.
     */
    private static final List<Oid> CISCO_ROUTER_STATS = Arrays.asList(
            Snmp4jPollerObjectIds.SYS_UP_TIME_OID,
            CiscoProcessMib.cpmCPUTotal1minRev.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid(),
            CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid(),
            CiscoEnhancedMemPoolMib.cempMemPoolName.getOid(),
            CiscoEnhancedMemPoolMib.cempMemPoolHCFree.getOid(),
            CiscoEnhancedMemPoolMib.cempMemPoolHCUsed.getOid()
    );

    /**
     * Same shape and positions as CISCO_ROUTER_STATS, with the older memory-pool columns in place
     * of the enhanced ones, so the same parsing serves both.
     */
    private static final List<Oid> CISCO_ROUTER_STATS2 = Arrays.asList(
            Snmp4jPollerObjectIds.SYS_UP_TIME_OID,
            CiscoProcessMib.cpmCPUTotal1minRev.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid(),
            CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid(),
            CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid(),
            CiscoMemoryPoolMib.ciscoMemoryPoolName.getOid(),
            CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(),
            CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid()
    );

    /**
     * Fetched with no non-repeaters; the first repetition of the five columns lands at indexes 0
     * to 4, which pollViptelaDevice reads directly.
     */
    private static final List<Oid> VIPTELA_ROUTER_STATS = Arrays.asList(
            Snmp4jPollerObjectIds.SYS_UP_TIME_OID,
            ViptelaOperSystemMib.systemStatusCpuUser.getOid(),
            ViptelaOperSystemMib.systemStatusCpuSystem.getOid(),
            ViptelaOperSystemMib.systemStatusMemTotal.getOid(),
            ViptelaOperSystemMib.systemStatusMemUsed.getOid()
    );

    /**
     * Like the WLC list, three scalars at indexes 0 to 2: CPU percent, total memory in MB and
     * memory used in percent.
     */
    private static final List<Oid> NETSCALER_ROUTER_STATS = Arrays.asList(
            NsRootMib.resCpuUsage.getOid(),
            NsRootMib.memSizeMB.getOid(),
            NsRootMib.resMemUsage.getOid()
    );
    
    /**
     * Error text for an empty result, shared by the Meraki branch and most vendor methods; the WLC
     * and NetScaler methods use their own text.
     */
    private static String NO_DATA_CPU_MEMORY_STATS_MESSAGE = "No data for CPU and memory statistics.";

    /**
     * Rejects null arguments, then returns a device-down error if the up check fails, before any
     * statistics request is made. Vendor names are compared case-insensitively, and any name not
     * listed falls through to the Host Resources MIB.
     */
    static PollStats pollRouterStats(SnmpTarget target, Vendor vendor) {
        if (target == null) {
            throw new IllegalArgumentException("target cannot be null");
        }
        if (vendor == null) {
            throw new IllegalArgumentException("vendor cannot be null");
        }

        // First thing we want to do is see if the current device supports snmp
        Snmp4jPollerUtils.DeviceCheckResult deviceUpResult = Snmp4jPollerUtils.checkDeviceUp(target);
        if (!deviceUpResult.isDeviceUp()) {
        	PollStats routerMap = new PollStats();
            // The error text comes from the exception held by the check result and is timestamped
            // with the current wall-clock time.
            routerMap.setError(deviceUpResult.getException()
                    .getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.DEVICE_DOWN_ERROR);
            return routerMap;
        }
        if (vendor.getVendorName().equalsIgnoreCase("Cisco")) {
        	PollStats pollStats = pollCiscoRouter(target);
            // When the router poll put no statistics, the device is retried with the wireless
            // controller's OIDs, and that result is returned instead.
            if (pollStats.isEmpty()) {
                return pollCiscoWLC(target);
            }
            return pollStats;
        }
        else if (vendor.getVendorName().equalsIgnoreCase("Juniper")) {
            return pollJuniperRouter(target);
        } else if (vendor.getVendorName().equalsIgnoreCase("Meraki")) {
        	// Meraki gets a NO_DATA error without any statistics request.
        	PollStats routerMap = new PollStats();
            routerMap.setError(NO_DATA_CPU_MEMORY_STATS_MESSAGE, System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            return routerMap;
        } else if (vendor.getVendorName().equalsIgnoreCase("Viptela")) {
            return pollViptelaDevice(target);
        } else if (vendor.getVendorName().equalsIgnoreCase("NetScaler")) {
            return pollNetScalerDevice(target);
        } else {
            return pollHostResourcesStats(target);
        }
    }

    /**
     * Polls only when the device answers for processor load or storage type; otherwise it goes
     * straight to the NO_DATA error. upTime stays 0 here, so every stat carries 0.
     */
    private static PollStats pollHostResourcesStats(SnmpTarget target) {
        long upTime = 0;
        PollStats routerMap = new PollStats();
        try {
            if (Snmp4jPollerUtils.isPopulated(HostResourcesMib.hrProcessorLoad.getOid(), target) || Snmp4jPollerUtils.isPopulated(HostResourcesMib.hrStorageType.getOid(), target)) {
                target.setOids(HOST_RESOURCES_ROUTER_STATS);
                // With one non-repeater, hrProcessorLoad returns a single value, the first
                // processor's load, and the storage columns repeat as rows. Max-repetitions is
                // left as the target already holds it.
                target.setNonRepeaters(1);
                List<SnmpVarBind> routerBulkStats = target.getBulkVarBinds();

                //cpu
                if (routerBulkStats.get(0).getOid().startsWith(HostResourcesMib.hrProcessorLoad.getOid())) {
                    Long processorLoad = Snmp4jPollerUtils.extractLongFromSnmpVarBind("hrProcessorLoad", routerBulkStats.get(0));
                    if (processorLoad != null) { //some devices return number > 100%.
                        // Values over 100 are not stored; the address is queued on the batched
                        // INFO logger instead. A reading of exactly 100 is kept.
                        if (processorLoad <= 100L) {
                            StatObject<Integer> cpuStat = new StatObject<Integer>(processorLoad.intValue(), upTime);
                            routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                        } else {
                        	logInvalidCpuStatistic(target.getDestinationAddress());
                        }
                    }
                }

                //get memory size
                for (int i = 1; i < routerBulkStats.size(); i++) {
                    if (routerBulkStats.get(i)
                            .getOid().startsWith(HostResourcesMib.hrStorageType.getOid())) {
                        String storageType = Snmp4jPollerUtils.extractStringFromSnmpVarBind("hrStorageType", routerBulkStats.get(i));
                        if (!StringUtils.isNullOrEmptyString(storageType) && storageType.equals(HR_STORAGE_RAM)) {
                            // Each neighbour entry is read only if it lies inside the list and
                            // carries the expected column prefix; otherwise that value is null and
                            // no memory is stored.
                            Long allocationUnits = isInRange((i + 1), routerBulkStats.size()) && routerBulkStats.get(i + 1)
                                    .getOid()
                                    .startsWith(HostResourcesMib.hrStorageAllocationUnits.getOid()) ? Snmp4jPollerUtils.extractLongFromSnmpVarBind("hrStorageAllocationUnits", routerBulkStats.get(i + 1)) : null;

                            Long total = isInRange((i + 2), routerBulkStats.size()) && routerBulkStats.get(i + 2)
                                    .getOid()
                                    .startsWith(HostResourcesMib.hrStorageSize.getOid()) ? Snmp4jPollerUtils.extractLongFromSnmpVarBind("hrStorageSize", routerBulkStats.get(i + 2)) : null;
                            Long used = isInRange((i + 3), routerBulkStats.size()) && routerBulkStats.get(i + 3)
                                    .getOid()
                                    .startsWith(HostResourcesMib.hrStorageUsed.getOid()) ? Snmp4jPollerUtils.extractLongFromSnmpVarBind("hrStorageUsed", routerBulkStats.get(i + 3)) : null;
                            if (total != null && used != null && allocationUnits != null) {
                                // Sizes are counted in allocation units, so bytes are units times
                                // the size. Example: size 1000, used 400 and units 4096 give free
                                // (1000 − 400) × 4096 = 2,457,600 and used 1,638,400.
                                StatObject<Long> freeStat = new StatObject<Long>((total - used) * allocationUnits, upTime);
                                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), freeStat);

                                StatObject<Long> memUsedStat = new StatObject<Long>(used * allocationUnits, upTime);
                                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
                            }
                            break;
                        }

                        i = i + 3;
                    }
                }
            }

            // Empty when neither probe matched, or when the CPU was missing or over 100 and no
            // complete RAM row was found.
            if (routerMap.isEmpty()) {
                routerMap.setError(NO_DATA_CPU_MEMORY_STATS_MESSAGE, System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
        } catch (SnmpException se) {
            // Partial results are discarded, so a failed poll reports only the error.
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }

        return routerMap;
    }

    /**
     * Polls the three controller scalars in one request. Positions 0 to 2 are read without a size
     * check, so the response must hold at least three entries. upTime stays 0.
     */
    private static PollStats pollCiscoWLC(SnmpTarget target) {
        Long upTime = 0L;
        PollStats routerMap = new PollStats();
        target.setOids(CISCO_WLC_STATS);
        target.setNonRepeaters(3);
        // Zero repetitions with three non-repeaters make the request return one value per OID, as
        // three GETNEXT requests would.
        target.setMaxRepetitions(0);
        try {
            List<SnmpVarBind> routerBulkStats = target.getBulkVarBinds();

            //cpu
            if (routerBulkStats.get(0).getOid().startsWith(AirespaceSwitchingMib.agentCurrentCPUUtilization.getOid())) {
                Long processorLoad = Snmp4jPollerUtils.extractLongFromSnmpVarBind("agentCurrentCPUUtilization", routerBulkStats.get(0));
                if (processorLoad != null) { //some devices return number > 100%.
                    if (processorLoad <= 100) {
                        StatObject<Integer> cpuStat = new StatObject<Integer>(processorLoad.intValue(), upTime);
                        routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                    } else {
                        // Here an over-100 reading is logged at WARN at once rather than batched.
                        POLLING_LOGGER.warn("Router Stats Polling: invalid cpu value larger than 100% for " + target.getDestinationAddress().getDisplayName());
                    }
                }
            }

            //memory
            Long memFreeValue = null; //in KB
            Long memTotalValue = null; //in KB

            //get memory size
            if (routerBulkStats.get(1).getOid().startsWith(AirespaceSwitchingMib.agentTotalMemory.getOid())) {
                memTotalValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("agentTotalMemory", routerBulkStats.get(1));
            }

            if (routerBulkStats.get(2).getOid().startsWith(AirespaceSwitchingMib.agentFreeMemory.getOid())) {
                memFreeValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("agentFreeMemory", routerBulkStats.get(2));
            }

            if (memTotalValue != null && memFreeValue != null) {
                // Both values are in KB and are converted with × 1024. Example: total 1,000,000
                // and free 250,000 give free 256,000,000 bytes and used 750,000 × 1024 =
                // 768,000,000 bytes.
                StatObject<Long> freeStat = new StatObject<Long>(memFreeValue * 1024, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), freeStat);

                Long memUsedValue = memTotalValue - memFreeValue;
                StatObject<Long> memUsedStat = new StatObject<Long>(memUsedValue * 1024, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
            }

            if (routerMap.isEmpty()) {
                routerMap.setError("No data for RouterDataObject", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
        } catch (SnmpException se) {
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }
        return routerMap;
    }

    /**
     * Same request shape as the WLC poll: three scalars, one value each, read by position with no
     * size check. upTime stays 0.
     */
    private static PollStats pollNetScalerDevice(SnmpTarget target) {
        Long upTime = 0L;
        PollStats routerMap = new PollStats();
        target.setOids(NETSCALER_ROUTER_STATS);
        target.setNonRepeaters(3);
        target.setMaxRepetitions(0);
        try {
            List<SnmpVarBind> routerBulkStats = target.getBulkVarBinds();

            //cpu
            if (routerBulkStats.get(0).getOid().startsWith(NsRootMib.resCpuUsage.getOid())) {
                Long processorLoad = Snmp4jPollerUtils.extractLongFromSnmpVarBind("resCpuUsage", routerBulkStats.get(0));
                if (processorLoad != null) { //some devices return number > 100%.
                    if (processorLoad <= 100) {
                        StatObject<Integer> cpuStat = new StatObject<Integer>(processorLoad.intValue(), upTime);
                        routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                    } else {
                        POLLING_LOGGER.warn("Router Stats Polling: invalid cpu value larger than 100% for " + target.getDestinationAddress().getDisplayName());
                    }
                }
            }

            //memory
            Long memTotalMb = null; //in MB
            Long memUsedPercentage = null; //in %

            //get memory size
            if (routerBulkStats.get(1).getOid().startsWith(NsRootMib.memSizeMB.getOid())) {
                memTotalMb = Snmp4jPollerUtils.extractLongFromSnmpVarBind("memSizeMB", routerBulkStats.get(1));
            }

            if (routerBulkStats.get(2).getOid().startsWith(NsRootMib.resMemUsage.getOid())) {
                memUsedPercentage = Snmp4jPollerUtils.extractLongFromSnmpVarBind("resMemUsage", routerBulkStats.get(2));
            }

            if (memTotalMb != null && memUsedPercentage != null) {
                // The percentage is multiplied before dividing, so integer division truncates only
                // once. Example: 8192 MB at 37% gives 303,104 / 100 = 3031 MB used and 5161 MB
                // free, then × 1,048,576 for bytes.
                Long memUsedMb = memUsedPercentage * memTotalMb / 100;
                Long memFreeMb = memTotalMb - memUsedMb;

                StatObject<Long> freeStat = new StatObject<Long>(memFreeMb * MEGA_BYTES_TO_BYTES_MULTIPLIER, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), freeStat);

                StatObject<Long> memUsedStat = new StatObject<Long>(memUsedMb * MEGA_BYTES_TO_BYTES_MULTIPLIER, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
            }

            if (routerMap.isEmpty()) {
                routerMap.setError("No data for RouterDataObject", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
        } catch (SnmpException se) {
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }
        return routerMap;
    }

    /**
     * Finds the first operating row described as Routing Engine and takes its CPU, buffer and
     * memory. Max-repetitions is left as the target holds it, and that setting bounds how many
     * rows the scan sees. upTime stays 0.
     */
    private static PollStats pollJuniperRouter(SnmpTarget target) {
        Long upTime = 0L;
        PollStats routerMap = new PollStats();
        target.setOids(JUNIPER_ROUTER_STATS);
        target.setNonRepeaters(0);
        try {
            List<SnmpVarBind> routerBulkStats = target.getBulkVarBinds();

            Long cpuUtilization = null;
            Long operatingBuffer = null;
            Long operatingMemory = null;

            for (int i = 0; i < routerBulkStats.size(); i++) {
                SnmpVarBind varBind = routerBulkStats.get(i);

                // A matching description reads the next three entries as that row's CPU, buffer
                // and memory, each only if it is in range and carries its column prefix, and then
                // stops the scan. A non-matching description skips its three values with i += 3
                // plus i++, landing on the next description.
                if (varBind.getOid().startsWith(JuniperMib.jnxOperatingDescr.getOid())) {
                    String operatingDescr = Snmp4jPollerUtils.extractStringFromSnmpVarBind(
                            "jnxOperatingDescr",
                            varBind
                    );
                    if (operatingDescr != null && operatingDescr.equalsIgnoreCase(ROUTING_ENGINE)) {
                        if (isInRange((i + 1), routerBulkStats.size()) && routerBulkStats.get(i + 1)
                                .getOid()
                                .startsWith(JuniperMib.jnxOperatingCPU.getOid())) {
                            cpuUtilization = Snmp4jPollerUtils.extractLongFromSnmpVarBind("jnxOperatingCPU", routerBulkStats.get(i + 1));
                        }

                        if (isInRange((i + 2), routerBulkStats.size()) && routerBulkStats.get(i + 2)
                                .getOid()
                                .startsWith(JuniperMib.jnxOperatingBuffer.getOid())) {
                            operatingBuffer = Snmp4jPollerUtils.extractLongFromSnmpVarBind("jnxOperatingBuffer", routerBulkStats.get(i + 2));
                        }

                        if (isInRange((i + 3), routerBulkStats.size()) && routerBulkStats.get(i + 3)
                                .getOid()
                                .startsWith(JuniperMib.jnxOperatingMemory.getOid())) {
                            operatingMemory = Snmp4jPollerUtils.extractLongFromSnmpVarBind("jnxOperatingMemory", routerBulkStats.get(i + 3));
                        }

                        break;
                    }
                    i = i + 3;
                }
            }

            if (cpuUtilization != null) {
                if (cpuUtilization <= 100) {
                    StatObject<Integer> cpuStat = new StatObject<Integer>(cpuUtilization.intValue(), upTime);
                    routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                } else {
                	logInvalidCpuStatistic(target.getDestinationAddress());
                }
            }

            if (operatingBuffer != null && operatingMemory != null) {
                // The buffer value is a percentage of memory, which is in MB. Example: memory 2048
                // and buffer 45 give used 92,160 / 100 = 921 and free 1127, then × 1,048,576 for
                // bytes.
                Long used = operatingMemory * operatingBuffer / 100;
                Long free = operatingMemory - used;

                StatObject<Long> freeStat = new StatObject<Long>(free * MEGA_BYTES_TO_BYTES_MULTIPLIER, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), freeStat);

                StatObject<Long> memUsedStat = new StatObject<Long>(used * MEGA_BYTES_TO_BYTES_MULTIPLIER, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
            }

            if (routerMap.isEmpty()) {
                routerMap.setError(NO_DATA_CPU_MEMORY_STATS_MESSAGE, System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
            
            // Returns inside the try on success; the later return is reached only after an
            // SnmpException.
            return routerMap;
        } catch (SnmpException se) {
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }

        return routerMap;
    }

    /**
     * Reads the first repetition of each column by fixed position, with no size check, parsing the
     * numbers from string values. Unlike most other methods, it reads sysUpTime and attaches it to
     * each stat.
     */
    private static PollStats pollViptelaDevice(SnmpTarget target) {
        Long upTime = 0L;
        PollStats routerMap = new PollStats();
        target.setOids(VIPTELA_ROUTER_STATS);
        target.setNonRepeaters(0);
        try {
            List<SnmpVarBind> routerBulkStats = target.getBulkVarBinds();

            Long cpuUser = null;
            Long cpuSystem = null;
            Long memUsedValue = null; //in KB
            Long memTotalValue = null; //in KB

            if (routerBulkStats.get(0).getOid().startsWith(Snmp4jPollerObjectIds.SYS_UP_TIME_OID)) {
                upTime = Snmp4jPollerUtils.extractLongFromSnmpVarBind("sysUpTime", routerBulkStats.get(0));
                if (upTime == null) {
                    // An uptime that cannot be parsed returns an empty PollStats with no error
                    // set, so no NO_DATA error is attached.
                    return new PollStats();
                }
            }

            if (routerBulkStats.get(1).getOid().startsWith(ViptelaOperSystemMib.systemStatusCpuUser.getOid())) {
                cpuUser = Snmp4jPollerUtils.extractLongFromStringSnmpVarBind("systemStatusCpuUser", routerBulkStats.get(1));
            }

            if (routerBulkStats.get(2).getOid().startsWith(ViptelaOperSystemMib.systemStatusCpuSystem.getOid())) {
                cpuSystem = Snmp4jPollerUtils.extractLongFromStringSnmpVarBind("systemStatusCpuSystem", routerBulkStats.get(2));
            }

            if (routerBulkStats.get(3).getOid().startsWith(ViptelaOperSystemMib.systemStatusMemTotal.getOid())) {
                memTotalValue = Snmp4jPollerUtils.extractLongFromStringSnmpVarBind("systemStatusMemTotal", routerBulkStats.get(3));
            }

            if (routerBulkStats.get(4).getOid().startsWith(ViptelaOperSystemMib.systemStatusMemUsed.getOid())) {
                memUsedValue = Snmp4jPollerUtils.extractLongFromStringSnmpVarBind("systemStatusMemUsed", routerBulkStats.get(4));
            }

            if (cpuUser != null && cpuSystem != null) {
                // CPU is user plus system time. Example: 12 + 30 = 42 is stored; 60 + 55 = 115 is
                // over 100 and is only logged.
                Long cpuUtilization = cpuUser + cpuSystem;
                if (cpuUtilization <= 100) {
                    StatObject<Integer> cpuStat = new StatObject<Integer>(cpuUtilization.intValue(), upTime);
                    routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                } else {
                	logInvalidCpuStatistic(target.getDestinationAddress());
                }
            }

            if (memUsedValue != null && memTotalValue != null) {
                // Memory values are in KB. Example: total 4,000,000 and used 1,500,000 give free
                // 2,500,000 × 1024 = 2,560,000,000 bytes.
                StatObject<Long> freeStat = new StatObject<Long>((memTotalValue - memUsedValue) * 1024, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), freeStat);

                StatObject<Long> memUsedStat = new StatObject<Long>(memUsedValue * 1024, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
            }

            if (routerMap.isEmpty()) {
                routerMap.setError(NO_DATA_CPU_MEMORY_STATS_MESSAGE, System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
        } catch (SnmpException se) {
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }

        return routerMap;
    }

    /**
     * Guards neighbour lookups: true only for 0 ≤ value < upperBound, so with 8 entries index 8 is
     * rejected.
     */
    private static boolean isInRange(int value, int upperBound) {
        return value >= 0 && value < upperBound;
    }

    /**
     * Chooses among up to three GETBULK requests, then parses uptime, CPU and three config history
     * timestamps from positions 0 to 4 and sums the main memory pools from index 5 on. Positions 0
     * to 4 are read without a size check.
     */
    private static PollStats pollCiscoRouter(SnmpTarget target) {
        ValidationUtils.checkNull(target);

        Long upTime = 0L;
        Long memUsedValue = null;
        PollStats routerMap = new PollStats();
        List<SnmpVarBind> routerBulkStats = null;
        try {
            // The enhanced pool table is tried first. Index 7 is the first pool row's used value,
            // probed to decide whether this table can be used.
            if (Snmp4jPollerUtils.isPopulated(CiscoEnhancedMemPoolMib.cempMemPoolHCUsed.getOid(), target)) {
                target.setOids(CISCO_ROUTER_STATS);
                // Max-repetitions is not set on the first two requests, so the number of pool rows
                // returned follows the target's current setting.
                target.setNonRepeaters(5);
                routerBulkStats = target.getBulkVarBinds();

                if (routerBulkStats.get(7).getOid().startsWith(CiscoEnhancedMemPoolMib.cempMemPoolHCUsed.getOid())) {
                    memUsedValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("cempMemPoolHCUsed", routerBulkStats.get(7));
                }
            }

            // Falls back to the older pool table when the enhanced table is absent or its first
            // row reports null or 0 used; the new response replaces the earlier one.
            if ((memUsedValue == null || memUsedValue.equals(0L)) && Snmp4jPollerUtils.isPopulated(CiscoMemoryPoolMib.ciscoMemoryPoolName.getOid(), target)) {
                target.setOids(CISCO_ROUTER_STATS2);
                target.setNonRepeaters(5);
                routerBulkStats = target.getBulkVarBinds();
            }

            // Reached only when neither pool table was fetched. With five non-repeaters and zero
            // repetitions, GETBULK returns just the five scalars, so the memory loop below finds
            // no triplets and only uptime, CPU and config stats can be stored.
            if (routerBulkStats == null) {
                target.setOids(CISCO_ROUTER_STATS);
                target.setNonRepeaters(5);
                target.setMaxRepetitions(0);
                routerBulkStats = target.getBulkVarBinds();
            }

            //route up time
            if (routerBulkStats.get(0).getOid().startsWith(Snmp4jPollerObjectIds.SYS_UP_TIME_OID)) {
                upTime = Snmp4jPollerUtils.extractLongFromSnmpVarBind("sysUpTime", routerBulkStats.get(0));
                if (upTime == null) {
                    // An uptime that cannot be parsed returns a fresh PollStats with no error;
                    // pollRouterStats then sees it empty and retries the device as a WLC.
                    return new PollStats();
                }
            }

            //cpu
            if (routerBulkStats.get(1).getOid().startsWith(CiscoProcessMib.cpmCPUTotal1minRev.getOid())) {
                Long cpuValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("cpmCPUTotal1minRev", routerBulkStats.get(1));
                if (cpuValue != null) { //some devices return number > 100%.
                    if (cpuValue <= 100) {
                        StatObject<Integer> cpuStat = new StatObject<Integer>(cpuValue.intValue(), upTime);
                        routerMap.put(CiscoProcessMib.cpmCPUTotal1minRev.getOid(), cpuStat);
                    } else {
                    	logInvalidCpuStatistic(target.getDestinationAddress());
                    }
                }
            }

            //config changes
            if (routerBulkStats.get(2)
                    .getOid().startsWith(CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid())) {
                // The three config history values are stored as read, each paired with sysUpTime
                // under its own OID; a missing or null value is skipped.
                Long lastRunningConfigChanged = Snmp4jPollerUtils.extractLongFromSnmpVarBind("ccmHistoryRunningLastChanged", routerBulkStats.get(2));
                if (lastRunningConfigChanged != null) {
                    StatObject<Long> lastChangedStat = new StatObject<Long>(lastRunningConfigChanged, upTime);
                    routerMap.put(CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid(), lastChangedStat);
                }
            }

            //config save
            if (routerBulkStats.get(3)
                    .getOid().startsWith(CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid())) {
                Long lastRunningConfigSaved = Snmp4jPollerUtils.extractLongFromSnmpVarBind("ccmHistoryRunningLastSaved", routerBulkStats.get(3));
                if (lastRunningConfigSaved != null) {
                    StatObject<Long> lastSavedStat = new StatObject<Long>(lastRunningConfigSaved, upTime);
                    routerMap.put(CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid(), lastSavedStat);
                }
            }

            //config start
            if (routerBulkStats.get(4)
                    .getOid().startsWith(CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid())) {
                Long lastRunningStartupChanged = Snmp4jPollerUtils.extractLongFromSnmpVarBind("ccmHistoryStartupLastChanged", routerBulkStats.get(4));
                if (lastRunningStartupChanged != null) {
                    StatObject<Long> lastStartupChangedStat = new StatObject<Long>(lastRunningStartupChanged, upTime);
                    routerMap.put(CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid(), lastStartupChangedStat);
                }
            }

            Long totalMemFree = null;
            Long totalMemUsed = null;

            // Walks name, free, used triplets from index 5 and sums every pool whose name
            // isMainMemory accepts, with no unit conversion. Example: pools Processor (free 100,
            // used 50), I/O (free 20, used 10) and Processor 2 (free 30, used 5) give totals of
            // 130 free and 55 used; I/O is skipped.
            for (int i = 5; i < routerBulkStats.size(); i = i + 3) {
                SnmpVarBind memNameVarBind = routerBulkStats.get(i);
                if (memNameVarBind != null && memNameVarBind.getOid() != null &&
                        ((memNameVarBind.getOid().startsWith(CiscoMemoryPoolMib.ciscoMemoryPoolName.getOid()) ||
                                memNameVarBind.getOid()
                                        .startsWith(CiscoEnhancedMemPoolMib.cempMemPoolName.getOid())))) {
                    String oidName;
                    // The label passed for extraction follows the pool table the name came from.
                    if (memNameVarBind.getOid().startsWith(CiscoMemoryPoolMib.ciscoMemoryPoolName.getOid())) {
                        oidName = "ciscoMemoryPoolName";
                    } else {
                        oidName = "cempMemPoolName";
                    }
                    String memName = Snmp4jPollerUtils.extractStringFromSnmpVarBind(oidName, memNameVarBind);

                    if (memName == null) {
                        POLLING_LOGGER.warn("Cannot retrieve Memory Pool Name from device " + target.getDestinationAddress().format());
                    } else if (isMainMemory(memName)) {
                        Long memFreeValue = null;
                        // memUsedValue still holds the probe value from the enhanced table, so it
                        // is reset for each pool; otherwise a missing used entry would add an
                        // earlier value.
                        memUsedValue = null;
                        SnmpVarBind memFreeVarBind = null;
                        SnmpVarBind memUsedVarBind = null;
                        if ((i + 1) < routerBulkStats.size() && routerBulkStats.get(i + 1) != null) {
                            memFreeVarBind = routerBulkStats.get(i + 1);
                        }
                        if ((i + 2) < routerBulkStats.size() && routerBulkStats.get(i + 2) != null) {
                            memUsedVarBind = routerBulkStats.get(i + 2);
                        }

                        if (memFreeVarBind != null && memFreeVarBind.getOid() != null) {
                            // Any free or used entry that lacks the older table's prefix is read
                            // under the enhanced-table label.
                            if (memFreeVarBind.getOid().startsWith(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid())) {
                                memFreeValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("ciscoMemoryPoolFree", memFreeVarBind);
                            } else {
                                memFreeValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("cempMemPoolHCFree", memFreeVarBind);
                            }
                        }
                        // Totals start as null, so pools with no readable values leave memory
                        // unstored rather than reported as 0.
                        if (memFreeValue != null) {
                            if (totalMemFree != null) {
                                totalMemFree = memFreeValue + totalMemFree;
                            } else {
                                totalMemFree = memFreeValue;
                            }
                        }

                        if (memUsedVarBind != null && memUsedVarBind.getOid() != null) {
                            if (memUsedVarBind.getOid().startsWith(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid())) {
                                memUsedValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("ciscoMemoryPoolUsed", memUsedVarBind);
                            } else {
                                memUsedValue = Snmp4jPollerUtils.extractLongFromSnmpVarBind("cempMemPoolHCUsed", memUsedVarBind);
                            }
                        }
                        if (memUsedValue != null) {
                            if (totalMemUsed != null) {
                                totalMemUsed = memUsedValue + totalMemUsed;
                            } else {
                                totalMemUsed = memUsedValue;
                            }
                        }
                    }
                }
            }

            // Memory is stored only when both totals were found.
            if (totalMemFree != null && totalMemUsed != null) {
                StatObject<Long> memFreeStat = new StatObject<Long>(totalMemFree, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid(), memFreeStat);

                StatObject<Long> memUsedStat = new StatObject<Long>(totalMemUsed, upTime);
                routerMap.put(CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid(), memUsedStat);
            }

            if (routerMap.isEmpty()) {
                routerMap.setError(NO_DATA_CPU_MEMORY_STATS_MESSAGE, System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
            }
        } catch (SnmpException se) {
            routerMap.clear();
            routerMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }

        return routerMap;
    }

    /**
     * Queues the address text on the batched logger, which, going by its configured message,
     * reports over-100 CPU readings for many devices in one INFO line.
     */
    private static void logInvalidCpuStatistic(IpAddress targetAddress) {
    	ValidationUtils.checkNull(targetAddress);
    	INVALID_CPU_STATISTIC_BATCH_LOGGER.addItem(targetAddress.format());
    }
    
    /**
     * Main memory is any pool whose lower-cased name contains processor or equals system memory;
     * empty names are rejected. Examples: Processor gives true, System Memory gives true, system
     * memory pool gives false and I/O gives false. The caller must pass a non-null name.
     */
    private static boolean isMainMemory(String memName) {
        if (!memName.isEmpty()) {
            String lowerMemName = memName.toLowerCase();
            return lowerMemName.equals(PROCESSOR) || lowerMemName.contains(PROCESSOR) || lowerMemName.equals(SYSTEM_MEMORY);
        }

        return false;
    }
}
