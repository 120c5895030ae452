/*
 * Collects JVM and operating-system figures from Runtime, the management beans and system
 * properties, and renders them as short strings with binary units and one-decimal percentages.
 * getStatsString joins the CPU, memory and core readings into the single line that
 * SystemStatsLogger logs. The CPU readers return NaN when no reading exists, which the percentage
 * formatter shows as "???". One static flag limits CPU lookup failures to a single warning. main
 * is a manual test that loads the JVM and logs readings every second.
 */
package com.melritix.commons.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for system-level functions like memory and CPU usage. For more
 * sophisticated measurements, consider using using a separate process such as
 * jconsole, jvisualvm, or a third-party profiling library.
 */
public class SystemUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Unit ladders for the scaling loops: memory stops at GB and disk at TB, so larger values keep
     * counting in the top unit. For example, 2^42 bytes prints as 4096GB for memory but 4TB for
     * disk.
     */
    private static final List<String> MEMORY_UNITS = List.of("B", "KB", "MB", "GB");
    private static final List<String> DISK_UNITS = List.of("B", "KB", "MB", "GB", "TB");
    /**
     * Set when the first CPU lookup failure is logged, and never reset.
     */
    private static boolean LOGGED_CPU_EXCEPTION = false;

    private static final int BINARY_CONVERSION_FACTOR = 1024;

    private SystemUtils() {
    }

    public static long getUsedMemoryBytes() {
        // Used heap is the currently allocated heap minus its free part, not the maximum heap.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static String getMemorySizeString(long memoryBytes) {
        if (memoryBytes >= 0) {
            int unitIndex = 0;
            long usedMemory = memoryBytes;
            // Integer division truncates at each step, and the strict comparison keeps 1024 itself
            // in bytes: 1024 gives "1024B", while 3000 gives 3000/1024 = 2, so "2KB".
            while ((usedMemory > BINARY_CONVERSION_FACTOR) && (unitIndex < MEMORY_UNITS.size() - 1)) {
                unitIndex++;
                usedMemory = usedMemory / BINARY_CONVERSION_FACTOR;
            }
            return usedMemory + MEMORY_UNITS.get(unitIndex);
        } else {
            // Any negative input maps to "Unknown" instead of a number.
            return "Unknown";
        }
    }

    public static String getDiskSizeString(long diskBytes) {
        if (diskBytes >= 0) {
            int unitIndex = 0;
            long usedSpace = diskBytes;
            while ((usedSpace > BINARY_CONVERSION_FACTOR) && (unitIndex < DISK_UNITS.size() - 1)) {
                unitIndex++;
                usedSpace = usedSpace / BINARY_CONVERSION_FACTOR;
            }
            return usedSpace + DISK_UNITS.get(unitIndex);
        } else {
            return "Unknown";
        }
    }

    public static String getMemorySizeStringTenths(long memoryBytes) {
        return getMemorySizeString(memoryBytes, new DecimalFormat("0.0"));
    }

    /**
     * Unlike the whole-unit variant, this keeps fractions and uses >=, so 1024 becomes "1.0KB" and
     * 1536 becomes "1.5KB" with the tenths format. It has no sign check: a negative input skips
     * the loop and prints in bytes, so -5 gives "-5.0B".
     */
    public static String getMemorySizeString(long memoryBytes, DecimalFormat decimalFormat) {
        int unitIndex = 0;
        double memoryBytesDouble = memoryBytes;
        while ((memoryBytesDouble >= BINARY_CONVERSION_FACTOR) && (unitIndex < MEMORY_UNITS.size() - 1)) {
            unitIndex++;
            memoryBytesDouble = memoryBytesDouble / BINARY_CONVERSION_FACTOR;
        }
        return decimalFormat.format(memoryBytesDouble) + MEMORY_UNITS.get(unitIndex);
    }

    public static String getDiskSizeStringTenths(long diskBytes) {
        return getDiskSizeString(diskBytes, new DecimalFormat("0.0"));
    }

    public static String getDiskSizeString(long diskBytes, DecimalFormat decimalFormat) {
        int unitIndex = 0;
        double diskBytesDouble = diskBytes;
        while ((diskBytesDouble >= BINARY_CONVERSION_FACTOR) && (unitIndex < DISK_UNITS.size() - 1)) {
            unitIndex++;
            diskBytesDouble /= BINARY_CONVERSION_FACTOR;
        }
        return decimalFormat.format(diskBytesDouble) + DISK_UNITS.get(unitIndex);
    }

    public static long getOsMemoryBytes() {
        // The cast to the com.sun.management interface exposes physical memory sizes that the
        // standard OperatingSystemMXBean lacks; it throws ClassCastException on a JVM whose bean
        // does not implement it.
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osBean.getTotalPhysicalMemorySize();
    }

    public static long getOsFreeMemoryBytes() {
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return osBean.getFreePhysicalMemorySize();
    }

    public static long getCommittedHeapSize() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
    }

    public static double getProcessCpuLoadPercent() {
        try {
            // Reads the ProcessCpuLoad attribute by name through the platform MBeanServer rather
            // than through the typed bean.
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = ObjectName.getInstance("java.lang:type=OperatingSystem");
            AttributeList list = mbs.getAttributes(name, new String[]{"ProcessCpuLoad"});

            if (list.isEmpty()) {
                return Double.NaN;
            }

            // The value is a fraction of total CPU capacity from 0 to 1. It is scaled by 1000,
            // truncated and divided by 10, so 0.12345 becomes 123.45, then 123, then 12.3.
            Attribute att = (Attribute) list.get(0);
            Double value = (Double) att.getValue();

            // -1 means no value is available yet
            if (value == -1.0) {
                return Double.NaN;
            }
            // returns a percentage value with 1 decimal point precision
            return ((int) (value * 1000) / 10.0);
        } catch (MalformedObjectNameException | InstanceNotFoundException | ReflectionException e) {
            // Only the first failure is logged; later calls return NaN without output.
            if (!LOGGED_CPU_EXCEPTION) {
                LOGGER.warn("An exception occurred while trying obtain the CPU usage statistics. " +
                        "Note that subsequent exceptions will not be logged.", e);
                LOGGED_CPU_EXCEPTION = true;
            }
            return Double.NaN;
        }
    }

    public static double getOsCpuLoadPercent() {
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // getSystemCpuLoad gives the whole machine's load as a 0 to 1 fraction, which is scaled
        // and truncated the same way as the process reading.
        double value = osBean.getSystemCpuLoad();

        // a negative value means no value is available yet
        if (value < 0) {
            return Double.NaN;
        }
        // returns a percentage value with 1 decimal point precision
        return ((int) (value * 1000) / 10.00);
    }

    public static String getProcessCpuLoadPctString(double cpuLoadPercent) {
        if (!Double.isNaN(cpuLoadPercent)) {
            // The pattern prints at least one integer digit and exactly one decimal, so 7 prints
            // as "7.0%" and 100 as "100.0%".
            return new DecimalFormat("##0.0").format(cpuLoadPercent) + "%";
        } else {
            return "???";
        }
    }

    public static String getJavaVmVersion() {
        String javaVersion = System.getProperty("java.version", "unknown version");
        String vmName = System.getProperty("java.vm.name", "unknown VM name");
        String vmVersion = System.getProperty("java.vm.version", "unknown VM version");
        return "Java " + javaVersion + " (" + vmName + " " + vmVersion + ")";
    }

    public static String getCpuArch() {
        return System.getProperty("os.arch", "Unknown");
    }

    public static String getOsName() {
        return System.getProperty("os.name", "Unknown");
    }

    public static boolean isLinuxOs() {
        // The name is lower-cased before the substring test, so "Linux" and "GNU/Linux" both
        // count.
        return getOsName().toLowerCase().contains("linux");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version", "Unknown version");
    }

    public static String getStatsString() {
        // Each reading is taken separately, so OS used memory combines a total and a free reading
        // taken at different moments, and the free reading is fetched twice.
        return "JVM CPU: " + getProcessCpuLoadPctString(getProcessCpuLoadPercent()) + ", " +
                "OS CPU: " + getProcessCpuLoadPctString(getOsCpuLoadPercent()) + ", " +
                "JVM Used Mem: " + getMemorySizeStringTenths(getUsedMemoryBytes()) + ", " +
                "JVM Committed Mem: " + getMemorySizeStringTenths(getCommittedHeapSize()) + ", " +
                "OS Used Mem: " + getMemorySizeStringTenths(getOsMemoryBytes() - getOsFreeMemoryBytes()) + ", " +
                "OS Free Mem: " + getMemorySizeStringTenths(getOsFreeMemoryBytes()) + ", " +
                "OS Total Mem: " + getMemorySizeStringTenths(getOsMemoryBytes()) + ", " +
                "Processor Cores: " + Runtime.getRuntime().availableProcessors();
    }

    public static boolean getExternalUrlReachability(String urlString) {
        ValidationUtils.checkNull(urlString);
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            // The connect attempt may wait up to 10 seconds. Only the connection is opened and no
            // request is sent, so reaching the host counts as success.
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Test main method.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        Log4jUtils.configureConsoleAppender();

        // Two worker threads run a load task that starts after 3 seconds and reruns 10 seconds
        // after each run ends. It builds a long string by repeated concatenation, producing CPU
        // and garbage churn for the readings below.
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2);
        Runnable loader = () -> {
            LOGGER.info("start");
            String string = "";
            for (int i = 0; i < 100000; i++) {
                string += i;
            }
            LOGGER.info("stop");
        };
        scheduledExecutor.scheduleWithFixedDelay(loader, 3, 10, TimeUnit.SECONDS);

        // The loop never ends, so the program runs until it is killed.
        while (true) {
            Thread.sleep(1000);
            Runtime runtime = Runtime.getRuntime();
            LOGGER.info("Used Memory (bytes): " + getMemorySizeString(getUsedMemoryBytes()));
            LOGGER.info("Total Memory: " + getMemorySizeString(runtime.totalMemory()));
            LOGGER.info("Free Memory: " + getMemorySizeString(runtime.freeMemory()));
            LOGGER.info("Java CPU Load: " + getProcessCpuLoadPctString(getProcessCpuLoadPercent()));
            LOGGER.info("OS CPU Load: " + getProcessCpuLoadPctString(getOsCpuLoadPercent()));
            // The parent of the relative "test" file is the working directory, so both log lines
            // report usable space on the working directory's file system, once through File and
            // once through FileStore.
            File root = new File("test");
            LOGGER.info(root.getAbsoluteFile().getParentFile().getAbsolutePath() + ": " +
                    getDiskSizeStringTenths(root.getAbsoluteFile().getParentFile().getUsableSpace()));
            Path rootPath = FileSystems.getDefault().getPath(".").toAbsolutePath().normalize();
            LOGGER.info(rootPath.toString() + ": " +
                    getDiskSizeStringTenths(Files.getFileStore(rootPath).getUsableSpace()));
        }
    }
}
