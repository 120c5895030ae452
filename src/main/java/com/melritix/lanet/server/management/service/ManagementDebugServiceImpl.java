package com.melritix.lanet.server.management.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.debug.tools.JavaHeapSanitizer;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.heapdump.HeapDumpException;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs inside the JVM it acts on: heap dumps and log levels affect this process only.
 */
public class ManagementDebugServiceImpl implements ManagementDebugService
{
    private static final Logger LOGGER = LogManager.getLogger();

    public ManagementDebugServiceImpl()
    {
    }

    @Override
    public File sanitizedHeapDump(String fileName) throws Exception
    {
        // Ensure that the heap dump directory exists
        File heapDir = HeapDumpUtils.getHeapDumpDirectory();
        if (heapDir == null)
        {
            throw new HeapDumpException("Unable to find or create the heap dump directory");
        }
        // Generate a heap dump
        File heapDumpFile = HeapDumpUtils.generateRandomHeapDumpFile(heapDir);
        // The raw dump is written first and sanitized into a second random file, so the
        // standardized name is only ever given to sanitized output.
        try
        {
            heapDump(heapDumpFile);
            // Create temporary file for the sanitized heap dump file
            File randomSanitizedHeapDumpFile = HeapDumpUtils.generateRandomHeapDumpFile(heapDir);
            // Sanitize the generated file
            JavaHeapSanitizer.sanitize(heapDumpFile, randomSanitizedHeapDumpFile);
            // Move the sanitized heap dump to a file with standardized name
            File sanitizedHeapDumpFile = new File(heapDir, HeapDumpUtils.generateUniqueHeapDumpFileName());
            // The sanitized dump takes its standardized name only after sanitizing has finished; an
            // existing file with that name is replaced.
            FileUtils.moveFileWithReplace(randomSanitizedHeapDumpFile, sanitizedHeapDumpFile);
            return sanitizedHeapDumpFile;
        }
        finally
        {
            // Remove the generated heap dump
            heapDumpFile.delete();
        }
    }

    /**
     * Generates a heap dump.
     *
     * @param file file in which the heap dump is stored
     * @throws Exception unable to generate the heap dump
     */
    private static void heapDump(File file) throws Exception
    {
        if (file == null)
        {
            throw new IllegalArgumentException("file is null");
        }

        // Get an instance of the MBeanServer
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // Prepare the parameters for the dumpHeap() method invocation
        ObjectName hotSpotDiagnostic = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        String operationName = "dumpHeap"; // Will invoke method com.sun.management.HotSpotDiagnosticMXBean.dumpHeap()
        // TRUE is the "live" argument of dumpHeap: only reachable objects are dumped, which forces
        // a full collection first.
        Object[] params = new Object[] { file.getPath(), Boolean.TRUE }; // This is the dumpHeap() parameter list
        // The signature must name the primitive "boolean", not java.lang.Boolean, or the MBean
        // server will not match the dumpHeap operation.
        String[] signature = new String[] { String.class.getName(), boolean.class.getName() };

        // Invoke the dumpHeap() method using reflection
        server.invoke(hotSpotDiagnostic, operationName, params, signature);
    }

    @Override
    public void setRemoteLogLevel(Level newRootLogLevel)
    {
        // A null level is logged and ignored, so the remote caller receives no error.
        if (newRootLogLevel != null)
        {
            SDFLoggerUtil.setLogLevel(newRootLogLevel);
        }
        else
        {
            LOGGER.error("Cannot set root log level to null");
        }
    }

    @Override
    public void getRemoteLogLevel(AsyncCallback<Level> callback)
    {
        // With a null callback nothing happens. Otherwise a failure while reading the level goes
        // to onFailure instead of the caller.
        if (callback != null)
        {
            try
            {
                callback.onSuccess(LogManager.getRootLogger().getLevel());
            }
            catch (Exception e)
            {
                callback.onFailure(e);
            }
        }
    }

    @Override
    public Level getRemoteLogLevel()
    {
        return LogManager.getRootLogger().getLevel();
    }
}
