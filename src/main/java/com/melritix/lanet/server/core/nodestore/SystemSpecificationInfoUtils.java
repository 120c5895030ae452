package com.melritix.lanet.server.core.nodestore;

import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that run OS commands and parse their text output. Most failures are logged and
 * turned into "" or 0.
 */
public class SystemSpecificationInfoUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Collapses runs of spaces into one, e.g. "A   B  C" becomes "A B C". The trim also strips a
     * trailing '\r' left by wmic lines.
     */
    public static String getCpuName() {
        if(OsUtils.isWindowsOs()) {
            return getCpuNameForWindows().trim().replaceAll(" +", " ");
        } else if(OsUtils.isMacOs()) {
            return getCpuNameForMac().trim().replaceAll(" +", " ");
        }
        return getCpuNameForLinux().trim().replaceAll(" +"," ");
    }

    public static long getOsUsedMemoryBytes() {
        //On linux, use the os command (i.e 'free') to get the used ram, which reports kilobytes
        if (OsUtils.isLinuxOs()) {
            // free reports kibibytes, so ×1024 gives bytes, e.g. 2048 becomes 2,097,152. A failed
            // command or parse gives "", which becomes 0 and so 0 bytes.
            return parseLong(getUsedMemoryForLinux()) * 1024;
        }
        //For windows/mac, subtract available memory from total memory
        return SystemUtils.getOsMemoryBytes() - SystemUtils.getOsFreeMemoryBytes();
    }

    /**
     * Returns 0 on any unparsable input, including the "" returned by a failed command, and logs
     * the error.
     */
    private static long parseLong(String usedMemory) {
        long osRamUsedMemory = 0;
        try {
            osRamUsedMemory = Long.parseLong(usedMemory);
        } catch (NumberFormatException e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to parse os ram used memory " + usedMemory, e);
        }
        return osRamUsedMemory;
    }

    private static String getCpuNameForLinux() {
        try {
            String command =  "cat /proc/cpuinfo";
            // exec(String) splits the command on whitespace and runs it without a shell.
            Process child = Runtime.getRuntime().exec(command);

            // Get the input stream and read from it
            try (InputStream in = child.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(in);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
            {
                return parseCpuNameForLinux(bufferedReader);
            }
        } catch (IOException e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to execute /proc/cpuinfo",e);
            return "";
        }
    }

    private static String getCpuNameForMac() {
        try {
            String command =  "Sysctl -n machdep.cpu.brand_string";
            Process child = Runtime.getRuntime().exec(command);

            // Get the input stream and read from it
            try (InputStream in = child.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(in);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
            {
                // Only the first line of output is used.
                String line = bufferedReader.readLine();
                return line == null ? "" : line;
            }
        } catch (IOException e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to execute Sysctl -n machdep.cpu.brand_string",e);
            return "";
        }
    }

    private static String getCpuNameForWindows() {
        try {

            // The array form passes each argument unchanged.
            Process child = Runtime.getRuntime().exec(new String[]{"wmic","cpu", "get", "name"});
            // Get the input stream and read from it
            try (InputStream in = child.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(in);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
            {
                return parseWmicOutput(bufferedReader);
            }

        } catch (IOException e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to execute wmic cpu info",e);
            return "";
        }
    }

    private static String getUsedMemoryForLinux() {
        try {

            String command = "free";
            Process child = Runtime.getRuntime().exec(command);
            // Get the input stream and read from it
            try (InputStream in = child.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(in);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
            {
                return parseFreeMemoryCommandOutput(bufferedReader);
            }

        } catch (IOException e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to execute free memory command",e);
            return "";
        }
    }

    /**
     * Returns the value of the first "model name" line, so on multi-CPU hosts only the first entry
     * counts. If no such line exists, parseToken throws at end of stream and "" is returned.
     */
    private static String parseCpuNameForLinux(BufferedReader br) {
        try {
            String classLine;
            // Skip lines until the model name line; EOF throws
            do {
                classLine = parseToken(br, '\n');
            } while (!classLine.contains("model name"));

            //Not found if there is no colon in the model name line
            if(!classLine.contains(":")) {
                return "";
            }

            // Everything after colon
            classLine = classLine.substring((classLine.indexOf(':') + 1));

            // Remove the preceding and trailing spaces
            return classLine.trim();

        } catch (Exception e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to get cpu name",e);
            return "";
        }
    }

    /**
     * Expects a header line containing "Name" and then the value line. Only '\n' ends a line, so a
     * '\r' may remain on the value.
     */
    private static String parseWmicOutput(BufferedReader br) {
        try {
            if(br == null) {
                return "";
            }
            // Make sure name column present and skip that line
            if(!wmicCpuNamePresent(br)) {
                return "";
            }

            // Get value
            return parseToken(br, '\n');
        } catch (Exception e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to parse wmic output",e);
            return "";
        }
    }

    /**
     * Expects a header containing "used" followed by the memory line. "Mem:  16384  4096 …"
     * becomes "Mem:,16384,4096,…", and index 2 yields "4096". Fewer than three tokens throws, is
     * caught, and gives "".
     */
    private static String parseFreeMemoryCommandOutput(BufferedReader br) {
        try {
            if(br == null) {
                return "";
            }
            // Make sure used column information present and skip that line
            if(!freeMemoryPresent(br)) {
                return "";
            }
            // Get value
            String freeMemory = parseToken(br, '\n');

            // Remove the preceding and trailing spaces
            freeMemory = freeMemory.trim();

            //turn all white spaces between texts to commas
            freeMemory = freeMemory.replaceAll(" +", ",");

            //split into tokens separated by commas, index 2 is the used memory token
            return freeMemory.split(",")[2];

        } catch (Exception e) {
            LOGGER.error(SystemSpecificationInfoDebugLogging.LOGGING_ID + "Unable to parse wmic output",e);
            return "";
        }
    }
    /**
     * Consumes one line even when it returns false, so the caller continues from the next line.
     */
    private static boolean freeMemoryPresent(BufferedReader br) {
        if(br == null) {
            return false;
        }

        try {
            String columnHeaderLine = parseToken(br, '\n');
            return columnHeaderLine.contains("used");

        } catch (Exception ignored) {
            return false;
        }
    }
    private static boolean wmicCpuNamePresent(BufferedReader br) {
        if(br == null) {
            return false;
        }

        try {
            String columnHeaderLine = parseToken(br, '\n');
            return columnHeaderLine.contains("Name");

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Parse: Grab everything until the separator is encountered
     *
     * @param br BufferedReader
     * @param separator separator char
     * @throws Exception EOF reached.
     * @return String
     */
    private static String parseToken(BufferedReader br, final char separator) throws Exception {
        // Returns text up to but excluding the separator. If the stream ends first, the partial
        // text is dropped and an exception is thrown, so a last line without '\n' is never
        // returned.
        StringBuilder sb = new StringBuilder();

        char z;
        int c;
        while ((c = br.read()) != -1) {
            z = (char)c;

            // Stop on separator
            if (z == separator) {
                return sb.toString();
            }

            // Append token
            sb.append(z);
        }

        throw new Exception("Reaching EOF while parsing cpu info command output");
    }

}
