/*
 * Captures packets with tcpdump for a fixed time and packs the capture into a zip, returning true
 * only when the zip was written. getCommand builds the tcpdump argument list. call starts tcpdump
 * with that list, waits up to the timeout, stops a capture still running, checks that a capture
 * file exists, then zips it. The capture and the process output go to working files named
 * fileNameWithoutExtension plus ".pcap" and ".log" in the zip's folder, and both are deleted on
 * every exit path.
 */
package com.melritix.lanet.server.log;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Captures packets on this machine with tcpdump for a given time and zips the capture: the packets
 * on one network interface to and from one device address and port, optionally of one protocol.
 * Returns true only if the zip was written.
 */
public class TcpdumpExporterTask implements Callable<Boolean> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File zipFile;
    private final String fileNameWithoutExtension;
    private final Ipv4Address deviceIp;
    private final String networkInterface;
    private final int portNumber;
    private final String protocol;
    private final int timeoutSeconds;

    public TcpdumpExporterTask(File zipFile, String fileNameWithoutExtension, Ipv4Address deviceIp, String networkInterface, int portNumber,
            String protocol, int timeoutSeconds) {
        ValidationUtils.checkAllNull(zipFile, fileNameWithoutExtension, deviceIp);
        ValidationUtils.checkEmptyString(networkInterface);
        ValidationUtils.checkNegative(timeoutSeconds);

        this.zipFile = zipFile;
        this.fileNameWithoutExtension = fileNameWithoutExtension;
        this.deviceIp = deviceIp;
        this.networkInterface = networkInterface;
        this.portNumber = portNumber;
        this.protocol = protocol;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The tcpdump command line: capture on the interface into pcapFile, filtered to the device
     * host and port, and to the protocol when one is given.
     */
    List<String> getCommand(File pcapFile) {
        // Each token is a separate element, so ProcessBuilder passes it to tcpdump as one argument
        // with no shell splitting. For port 2055 and protocol " UDP ", the list ends "host", the
        // formatted address, "and", "port", "2055", "and", "udp".
        List<String> command = new ArrayList<>();
        command.add("tcpdump");
        command.add("-i");
        command.add(networkInterface);
        command.add("-w");
        command.add(pcapFile.getPath());
        command.add("host");
        command.add(deviceIp.format());
        command.add("and");
        command.add("port");
        command.add(String.valueOf(portNumber));
        // A null or blank protocol adds nothing, so the filter then matches every protocol for
        // that host and port.
        if (protocol != null && !protocol.trim().isEmpty()) {
            command.add("and");
            command.add(protocol.trim().toLowerCase());
        }
        return command;
    }

    @Override
    public Boolean call() {
        // getAbsoluteFile comes before getParentFile so that a bare relative zip name still yields
        // a folder instead of a null parent.
        File pcapFile = new File(zipFile.getAbsoluteFile().getParentFile(), fileNameWithoutExtension + ".pcap");
        Process process = null;
        try {
            List<String> command = getCommand(pcapFile);
            LOGGER.info("Running {} for {} seconds", command, timeoutSeconds);
            // With the error stream merged, the ".log" file gets both tcpdump's output and its
            // errors, and it only exists until the finally block.
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(zipFile.getAbsoluteFile().getParentFile(), fileNameWithoutExtension + ".log")).start();
            // Running past the timeout is the normal case for a capture. A zero timeout returns
            // false at once if tcpdump is still running.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // The capture runs until it is stopped; stopping it flushes the file.
                process.destroy();
                // The result of this wait is not checked. The capture-file check that follows
                // decides success.
                process.waitFor(10, TimeUnit.SECONDS);
            } else if (process.exitValue() != 0) {
                LOGGER.error("tcpdump ended with exit code {}", process.exitValue());
                return false;
            }
            if (!pcapFile.exists()) {
                LOGGER.error("tcpdump wrote no capture file {}", pcapFile);
                return false;
            }

            // The zip holds one entry, named after the capture file. FileOutputStream replaces any
            // existing zipFile.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
                zip.putNextEntry(new ZipEntry(pcapFile.getName()));
                Files.copy(pcapFile.toPath(), zip);
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            LOGGER.error("Unable to capture packets with tcpdump", e);
            return false;
        } catch (InterruptedException e) {
            // The process is stopped so tcpdump does not outlive an interrupted task. Re-setting
            // the interrupt flag lets the caller see the interruption.
            if (process != null) {
                process.destroy();
            }
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Runs after every return, including success, so only the zip is left behind.
            deleteQuietly(pcapFile);
            deleteQuietly(new File(zipFile.getAbsoluteFile().getParentFile(), fileNameWithoutExtension + ".log"));
        }
    }

    private static void deleteQuietly(File file) {
        // A failed delete is only logged and never fails the task.
        if (file.exists() && !file.delete()) {
            LOGGER.warn("Unable to delete {}", file);
        }
    }
}
