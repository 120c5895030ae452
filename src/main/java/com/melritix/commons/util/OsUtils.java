/*
 * Answers questions about the host OS, mostly from JVM system properties. Name checks compare the
 * start of os.name with the simple names of OperatingSystem constants, and getOs combines that
 * with sun.arch.data.model to pick a 32- or 64-bit constant or throw UnsupportedOsException.
 * CentOS and Ubuntu are detected by running a command and searching its output, wrapped in
 * FunctionUtils.lazyCache suppliers.
 */
package com.melritix.commons.util;

import com.melritix.commons.ex.UnsupportedOsException;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.process.ProcessAccessUtils;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for OS-related actions.
 *
 * @see java.lang.System
 */
public class OsUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    public static boolean isWindowsOs() {
        String osName = System.getProperty("os.name");
        return osName.startsWith(OperatingSystem.WIN_64.getSimpleName());
    }

    /**
     * Null gives false, and only the two Windows constants count.
     */
    public static boolean isWindowsOs(OperatingSystem os) {
        if (os != null) {
            return os == OperatingSystem.WIN_32 || os == OperatingSystem.WIN_64;
        }

        return false;
    }

    public static boolean isLinuxOs() {
        String osName = System.getProperty("os.name");
        return osName.startsWith(OperatingSystem.LINUX_64.getSimpleName());
    }

    public static boolean isLinuxOs(OperatingSystem os) {
        if (os != null) {
            return os == OperatingSystem.LINUX_32 || os == OperatingSystem.LINUX_64;
        }

        return false;
    }

    public static boolean isMacOs() {
        String osName = System.getProperty("os.name");
        return osName.startsWith(OperatingSystem.MAC_64.getSimpleName());
    }

    /**
     * The property holds the data model as text such as '64'; if it is absent, parseByte gets null
     * and throws NumberFormatException, so the message reads 'null cannot be parsed'.
     */
    public static byte getOsArchitectureBits() throws UnsupportedOsException {
        String osArch = System.getProperty("sun.arch.data.model");
        try {
            return Byte.parseByte(osArch);
        } catch (NumberFormatException nfe) {
            throw new UnsupportedOsException(osArch + " cannot be parsed into a numeric value");
        }
    }

    public static OperatingSystem getOs() throws UnsupportedOsException {
        String osArch = System.getProperty("sun.arch.data.model");
        String osName = System.getProperty("os.name");
        // Windows is tested before Linux, and any architecture other than exactly '32' or '64' is
        // rejected for both.
        if (osName.startsWith(OperatingSystem.WIN_64.getSimpleName())) {
            if (osArch.equals("32")) {
                return OperatingSystem.WIN_32;
            } else if (osArch.equals("64")) {
                return OperatingSystem.WIN_64;
            } else {
                throw new UnsupportedOsException(osArch + "-bit " + OperatingSystem.WIN_64.getSimpleName() + " architecture is not supported");
            }
        } else if (osName.startsWith(OperatingSystem.LINUX_64.getSimpleName())) {
            if (osArch.equals("32")) {
                return OperatingSystem.LINUX_32;
            } else if (osArch.equals("64")) {
                return OperatingSystem.LINUX_64;
            } else {
                throw new UnsupportedOsException(osArch + "-bit " + OperatingSystem.LINUX_64.getSimpleName() + " architecture is not supported");
            }
        } else {
            throw new UnsupportedOsException(osName + " is an unsupported operating system");
        }
    }

    public String getOsVersionString() {
        return System.getProperty("os.version");
    }

    private static final Supplier<Boolean> IS_CENT_OS = FunctionUtils.lazyCache(() -> {
        boolean result;
        try {
            // The output is lowercased, so any casing of 'centos' in /etc/os-release matches; any
            // exception is logged and counts as false.
            result = ProcessAccessUtils.execAndCapture("cat /etc/os-release").toLowerCase().contains("centos");
        } catch (Exception e) {
            LOGGER.error("An error occurred while evaluating CentOS", e);
            result = false;
        }
        return result;
    });

    public static boolean isCentOs() {
        return IS_CENT_OS.get();
    }

    private static final Supplier<Boolean> IS_IN_UBUNTU_OS = FunctionUtils.lazyCache(() -> {
        boolean result;
        try {
            // The match on the description is case-sensitive, and a failure gives false without
            // logging, unlike the CentOS check.
            result = ProcessAccessUtils.execAndCapture("lsb_release -d").contains("Ubuntu");
        } catch (Exception e) {
            result = false;
        }
        return result;
    });

    public static boolean isInUbuntuOs() {
        return IS_IN_UBUNTU_OS.get();
    }
}
