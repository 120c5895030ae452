package com.melritix.lanet.server.core.tech.routing.forwardingtable.database;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the latest forwarding table (or the error that kept it from being read) of each device,
 * one file for the complete table and one for the abbreviated (prefix) table.
 * <p>
 * File layout (ObjectOutputStream): format version, insertion time in millis, an errored flag,
 * then either the error message (UTF) or the table as written by
 * {@link FullForwardingTable#writeToOutputStream}. A table can be read back either as a
 * {@link FullForwardingTable} or, skipping the extra fields, as a {@link ForwardingTable}.
 */
public final class ForwardingTableFileUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    static final String DIRECTORY_NAME = "forwardingtables";
    private static final String COMPLETE_SUFFIX = ".complete.ftbl";
    private static final String PARTIAL_SUFFIX = ".partial.ftbl";
    private static final int FORMAT_VERSION = 1;

    // one lock for all files: writes are rare and short, and readers must not see a half-replaced file
    private static final Object FILE_LOCK = new Object();

    private ForwardingTableFileUtils() {
    }

    /**
     * Stores a successfully read table, replacing the previous table or error of the same
     * completeness.
     */
    public static void storeForwardingTable(File storageDirectory, DeviceSerial deviceSerial, FullForwardingTable forwardingTable) {
        ValidationUtils.checkNull(storageDirectory);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(forwardingTable);

        File file = getFile(storageDirectory, deviceSerial, forwardingTable.isCompleteTable());
        write(file, oos -> {
            oos.writeBoolean(false);
            forwardingTable.writeToOutputStream(oos);
        });
    }

    /**
     * Stores the error that kept a table from being read, replacing the previous table or error
     * of the same completeness.
     */
    public static void storeErrorString(File storageDirectory, DeviceSerial deviceSerial, String errorString, boolean completeTable) {
        ValidationUtils.checkNull(storageDirectory);
        ValidationUtils.checkNull(deviceSerial);
        String message = errorString != null ? errorString : "Unknown error";

        File file = getFile(storageDirectory, deviceSerial, completeTable);
        write(file, oos -> {
            oos.writeBoolean(true);
            oos.writeUTF(message);
        });
    }

    /**
     * @return the stored table or error, or null if nothing is stored (or the file cannot be read).
     */
    public static FullForwardingTableResults getFullForwardingTable(File storageDirectory, DeviceSerial deviceSerial, boolean completeTable) {
        ValidationUtils.checkNull(storageDirectory);
        ValidationUtils.checkNull(deviceSerial);

        return read(getFile(storageDirectory, deviceSerial, completeTable), (ois, insertionTime, errored) -> errored
                ? new FullForwardingTableResults(insertionTime, ois.readUTF())
                : new FullForwardingTableResults(insertionTime, FullForwardingTable.readFullForwardingTable(ois, completeTable)));
    }

    /**
     * @return the stored table (without the full-entry details) or error, or null if nothing is
     * stored (or the file cannot be read).
     */
    public static ForwardingTableResults getForwardingTable(File storageDirectory, DeviceSerial deviceSerial, boolean completeTable) {
        ValidationUtils.checkNull(storageDirectory);
        ValidationUtils.checkNull(deviceSerial);

        return read(getFile(storageDirectory, deviceSerial, completeTable), (ois, insertionTime, errored) -> errored
                ? new ForwardingTableResults(insertionTime, ois.readUTF())
                : new ForwardingTableResults(insertionTime, ForwardingTable.readForwardingTable(ois, completeTable)));
    }

    /**
     * @return true if the complete table was stored after the abbreviated one, or if no
     * abbreviated table is stored; false if only, or most recently, an abbreviated table was
     * stored.
     */
    public static boolean isCompleteForwardingTableMostRecent(File storageDirectory, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(storageDirectory);
        ValidationUtils.checkNull(deviceSerial);

        Long completeTime = readInsertionTime(getFile(storageDirectory, deviceSerial, true));
        Long partialTime = readInsertionTime(getFile(storageDirectory, deviceSerial, false));
        if (partialTime == null) {
            return true;
        }
        if (completeTime == null) {
            return false;
        }
        return completeTime >= partialTime;
    }

    static File getFile(File storageDirectory, DeviceSerial deviceSerial, boolean completeTable) {
        File directory = new File(storageDirectory, DIRECTORY_NAME);
        return new File(directory, encodeFileName(deviceSerial.getSerialString()) + (completeTable ? COMPLETE_SUFFIX : PARTIAL_SUFFIX));
    }

    /**
     * Serial strings may hold characters that file systems reject; anything but letters, digits,
     * '-' and '_' is written as %XX (UTF-8), so distinct serials keep distinct names.
     */
    static String encodeFileName(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    private interface Writer {
        void write(ObjectOutputStream oos) throws IOException;
    }

    private interface Reader<T> {
        T read(ObjectInputStream ois, Date insertionTime, boolean errored) throws IOException;
    }

    private static void write(File file, Writer body) {
        synchronized (FILE_LOCK) {
            Path target = file.toPath();
            Path temp = null;
            try {
                Files.createDirectories(target.getParent());
                temp = Files.createTempFile(target.getParent(), file.getName(), ".tmp");
                try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(temp));
                     ObjectOutputStream oos = new ObjectOutputStream(os)) {
                    oos.writeInt(FORMAT_VERSION);
                    oos.writeLong(System.currentTimeMillis());
                    body.write(oos);
                    oos.flush();
                }
                try {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                temp = null;
            } catch (IOException e) {
                LOGGER.error("Unable to store forwarding table file {}", file, e);
            } finally {
                if (temp != null) {
                    try {
                        Files.deleteIfExists(temp);
                    } catch (IOException e) {
                        LOGGER.debug("Unable to delete {}", temp, e);
                    }
                }
            }
        }
    }

    private static <T> T read(File file, Reader<T> body) {
        synchronized (FILE_LOCK) {
            if (!file.isFile()) {
                return null;
            }
            try (InputStream is = new BufferedInputStream(Files.newInputStream(file.toPath()));
                 ObjectInputStream ois = new ObjectInputStream(is)) {
                int version = ois.readInt();
                if (version != FORMAT_VERSION) {
                    LOGGER.warn("Forwarding table file {} has unknown format version {}", file, version);
                    return null;
                }
                Date insertionTime = new Date(ois.readLong());
                boolean errored = ois.readBoolean();
                return body.read(ois, insertionTime, errored);
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Unable to read forwarding table file {}", file, e);
                return null;
            }
        }
    }

    private static Long readInsertionTime(File file) {
        return read(file, (ois, insertionTime, errored) -> insertionTime.getTime());
    }
}
