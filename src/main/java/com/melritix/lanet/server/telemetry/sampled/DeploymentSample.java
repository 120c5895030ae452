package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.SystemUtils;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The type Deployment info provide the data of the platform we are running.
 */
public class DeploymentSample implements Sampled {

    /**
     * Labels reported in the platform field.
     */
    private static final String WINDOWS = "Windows";
    private static final String LINUX = "Linux";
    private static final String AIO = "AIO";
    private static final String UNKNOWN = "Unknown";

    @Override
    public TelemetryEvent<DeploymentSampleData> takeSample() {
        return new TelemetryEvent<>("deploymentSampled", obtainDeploymentData());
    }

    /**
     * Obtain deployment info.
     *
     * @return the deployment info
     */
    private DeploymentSampleData obtainDeploymentData() {
        DeploymentSampleData data = new DeploymentSampleData();
        // One two-decimal pattern is shared by all memory and disk strings; a value of 1.5 renders
        // as "1.50".
        DecimalFormat hundredths = new DecimalFormat("0.00");

        // Counts the processors available to the JVM, which can be fewer than the host has.
        data.setNumCpus(Runtime.getRuntime().availableProcessors());
        // maxMemory is the heap ceiling, totalMemory the heap currently allocated, and freeMemory
        // the unused part of that allocation. So free is at most allocated.
        data.setMaxJvmMemory(SystemUtils.getMemorySizeString(Runtime.getRuntime().maxMemory(), hundredths));
        data.setAllocatedJvmMemory(SystemUtils.getMemorySizeString(Runtime.getRuntime().totalMemory(), hundredths));
        data.setFreeJvmMemory(SystemUtils.getMemorySizeString(Runtime.getRuntime().freeMemory(), hundredths));
        data.setPhysicalMemory(SystemUtils.getMemorySizeString(SystemUtils.getOsMemoryBytes(), hundredths));
        // Disk figures cover only the file system holding the root path "/". Usable space can be
        // lower than the raw free space.
        File file = new File("/");
        data.setFreeHddSpace(SystemUtils.getDiskSizeString(file.getUsableSpace(), hundredths));
        data.setTotalHddSpace(SystemUtils.getDiskSizeString(file.getTotalSpace(), hundredths));

        data.setPlatform(getApplicationPlatform());

        return data;
    }

    /**
     * Windows is tested first. A Linux host reports AIO when running inside an OVA and Linux
     * otherwise. Any other OS reports Unknown.
     */
    private String getApplicationPlatform() {
        String platform = UNKNOWN;
        if (OsUtils.isWindowsOs()) {
            platform = WINDOWS;
        } else if (OsUtils.isLinuxOs()) {
            platform = OvaUtils.isInOva() ? AIO : LINUX;
        }
        return platform;
    }

    /**
     * Internal class containing the deployment sample data
     */
    class DeploymentSampleData {

        /**
         * Version string carried with this payload.
         */
        private final String version = "1";
        private int numCpus;
        private String maxJvmMemory;
        private String allocatedJvmMemory;
        private String freeJvmMemory;
        private String physicalMemory;
        private String freeHddSpace;
        private String totalHddSpace;
        private String platform;

        /**
         * Gets version.
         *
         * @return the version
         */
        public String getVersion() {
            return version;
        }

        /**
         * Gets num cpus.
         *
         * @return the num cpus
         */
        public int getNumCpus() {
            return numCpus;
        }

        /**
         * Sets num cpus.
         *
         * @param numCpus the num cpus
         */
        public void setNumCpus(int numCpus) {
            this.numCpus = numCpus;
        }

        /**
         * Gets max jvm memory.
         *
         * @return the max jvm memory
         */
        public String getMaxJvmMemory() {
            return maxJvmMemory;
        }

        /**
         * Sets max jvm memory.
         *
         * @param maxJvmMemory the max jvm memory
         */
        public void setMaxJvmMemory(String maxJvmMemory) {
            this.maxJvmMemory = maxJvmMemory;
        }

        /**
         * Gets allocated jvm memory.
         *
         * @return the allocated jvm memory
         */
        public String getAllocatedJvmMemory() {
            return allocatedJvmMemory;
        }

        /**
         * Sets allocated jvm memory.
         *
         * @param allocatedJvmMemory the allocated jvm memory
         */
        public void setAllocatedJvmMemory(String allocatedJvmMemory) {
            this.allocatedJvmMemory = allocatedJvmMemory;
        }

        /**
         * Gets free jvm memory.
         *
         * @return the free jvm memory
         */
        public String getFreeJvmMemory() {
            return freeJvmMemory;
        }

        /**
         * Sets free jvm memory.
         *
         * @param freeJvmMemory the free jvm memory
         */
        public void setFreeJvmMemory(String freeJvmMemory) {
            this.freeJvmMemory = freeJvmMemory;
        }

        /**
         * Gets physical memory.
         *
         * @return the physical memory
         */
        public String getPhysicalMemory() {
            return physicalMemory;
        }

        /**
         * Sets physical memory.
         *
         * @param physicalMemory the physical memory
         */
        public void setPhysicalMemory(String physicalMemory) {
            this.physicalMemory = physicalMemory;
        }

        /**
         * Gets free hdd space.
         *
         * @return the free hdd space
         */
        public String getFreeHddSpace() {
            return freeHddSpace;
        }

        /**
         * Sets free hdd space.
         *
         * @param freeHddSpace the free hdd space
         */
        public void setFreeHddSpace(String freeHddSpace) {
            this.freeHddSpace = freeHddSpace;
        }

        /**
         * Gets total hdd space.
         *
         * @return the total hdd space
         */
        public String getTotalHddSpace() {
            return totalHddSpace;
        }

        /**
         * Sets total hdd space.
         *
         * @param totalHddSpace the total hdd space
         */
        public void setTotalHddSpace(String totalHddSpace) {
            this.totalHddSpace = totalHddSpace;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }

}
