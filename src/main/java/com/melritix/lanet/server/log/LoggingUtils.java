/*
 * Each method writes one line about the running process or its JVM to the logger it is given.
 * Warnings appear only when the SSL protocols cannot be read. No state is kept, so callers pick
 * which lines to log and in what order.
 */
package com.melritix.lanet.server.log;

import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.Logger;

/**
 * Start-up log lines shared by the server, node, client and console programs: version, appliance
 * type, Java runtime, heap, heap dump directory and the TLS settings in force.
 */
public final class LoggingUtils {

    private LoggingUtils() {
    }

    public static void logLiveNxVersion(Logger logger) {
        logger.info("LiveNX version: " + new AppVersionManagerImpl().getVersionString());
    }

    public static void logLiveNXApplianceType(Logger logger) {
        logger.info("LiveNX appliance type: " + LiveNxApplianceUtils.getLiveNxAppliance());
    }

    public static void logJavaVersionInformation(Logger logger) {
        logger.info(String.format("Java: %s (%s), VM: %s %s, home: %s",
                System.getProperty("java.version"), System.getProperty("java.vendor"),
                System.getProperty("java.vm.name"), System.getProperty("java.vm.version"), System.getProperty("java.home")));
    }

    public static void logHeapSize(Logger logger) {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole megabytes: 1,610,612,736 bytes gives 1,536 MB. The
        // %,d format adds grouping separators. Free memory is counted within the committed heap,
        // not within the maximum.
        logger.info(String.format("Heap: max %,d MB, committed %,d MB, free %,d MB",
                runtime.maxMemory() / (1024 * 1024), runtime.totalMemory() / (1024 * 1024), runtime.freeMemory() / (1024 * 1024)));
    }

    public static void logHeapDumpDirectory(Logger logger) {
        File dir = HeapDumpUtils.getHeapDumpDirectory();
        // A null directory from HeapDumpUtils is logged as "not configured" instead of failing.
        logger.info("Heap dump directory: " + (dir != null ? dir.getAbsolutePath() : "not configured"));
    }

    public static void logDisabledCiphers(Logger logger) {
        // An unset security property gives null, which string concatenation prints as "null".
        logger.info("Disabled TLS algorithms: " + Security.getProperty("jdk.tls.disabledAlgorithms"));
    }

    public static void logEnabledSslProtocols(Logger logger) {
        try {
            // These are the default protocols of the JVM's default SSLContext. If that context
            // cannot be created, a warning is logged and start-up goes on.
            logger.info("Enabled SSL protocols: " + Arrays.toString(SSLContext.getDefault().getDefaultSSLParameters().getProtocols()));
        } catch (NoSuchAlgorithmException e) {
            logger.warn("Unable to read the enabled SSL protocols", e);
        }
    }
}
