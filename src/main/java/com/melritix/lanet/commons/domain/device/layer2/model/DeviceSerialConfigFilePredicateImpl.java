package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.io.filewatch.FileWatchEvent;
import com.melritix.commons.io.filewatch.FileWatchEventType;
import com.melritix.commons.io.filewatch.FileWatchService;
import com.melritix.commons.io.filewatch.FileWatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is an implementation of the DeviceSerialConfigFilePredicate that allows for the user to provide a config
 * file that will be used to determine what devices are export eligible and what file name any existing device
 * configuration file will be named.
 */
public class DeviceSerialConfigFilePredicateImpl implements DeviceSerialConfigFilePredicate, FileWatcher {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File configFile;
    /**
     * Stays null if watch setup failed, and then only the file contents read at construction are
     * ever used.
     */
    private FileWatchService configFileWatch;

    /**
     * This map will be for both determining if a device serial is export eligible, as well as getting the config file
     * name for export eligible device serials.
     */
    private volatile Map<DeviceSerial, String> deviceSerialToFileNameMap = CollectionUtils.emptyImmutableMap();

    /**
     * Creates a new instance of the DeviceSerialConfigFilePredicateImpl class.
     *
     * @param configFile The configuration file that will be used to determine if a device serial is export eligible, as
     *                   well as used to determine what the config file for an eligible device should be named.
     */
    public DeviceSerialConfigFilePredicateImpl(final File configFile) {
        ValidationUtils.checkNull(configFile);
        this.configFile = configFile;
        readConfigFile();

        // Setup the file watch on the config file
        try {
            configFileWatch = FileWatchService.getSharedInstance();
            configFileWatch.watch(configFile, this, EnumSet.allOf(FileWatchEventType.class));
        }
        catch (IOException e) {
            configFileWatch = null;
            LOGGER.warn("Unable to initialize the file watch service so unable to listen for changes to \"{}\"",
                    configFile.getName(), e);
        }
    }

    @Override
    public boolean test(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        // The map is only ever replaced whole, never changed in place, so each call sees a
        // complete old or new mapping.
        return deviceSerialToFileNameMap.containsKey(deviceSerial);
    }

    @Override
    public String getFileName(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return deviceSerialToFileNameMap.get(deviceSerial);
    }

    @Override
    public boolean fileWatchEvent(final FileWatchEvent event) {
        // Every event type leads to a full re-read. A deleted file therefore empties the map.
        readConfigFile();
        return true;
    }

    private void readConfigFile() {
        // Determine if config file exists
        if (configFile.exists()) {
            try (Stream<String> lines = Files.lines(configFile.toPath())) {
                // Read in the config file
                final Set<String> existingFileNames = new HashSet<>();
                final ImmutableMapBuilder<DeviceSerial, String> deviceSerialToFileNameConfig = new
                        ImmutableMapBuilder<>();
                // Held in an AtomicBoolean because the lambda needs an effectively final variable.
                // Once it is set, all remaining lines are skipped.
                final AtomicBoolean binaryFile = new AtomicBoolean(false);
                lines.forEach(line -> {
                    if (binaryFile.get()) {
                        return;
                    }

                    // Skip any empty lines
                    if (!line.isEmpty()) {
                        // Java's \P{Print} also matches tabs and any non-ASCII character, so one
                        // such line marks the whole file as binary.
                        final String deviceSerialString = line.replaceAll("\\P{Print}", "");

                        // If the removal of non-printable characters changed the string it must be a binary file
                        if (!line.equals(deviceSerialString)) {
                            // Ignore the configuration file since it appears to be binary
                            binaryFile.set(true);
                            // Clears the map at once. The assignment after the loop then keeps it
                            // empty.
                            deviceSerialToFileNameMap = CollectionUtils.emptyImmutableMap();
                            LOGGER.warn("Ignoring {} since it appears to be a binary file.", configFile);
                            return;
                        }

                        // Get the device serial to file name entry
                        final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
                        // A repeated serial line gets a fresh suffixed name, because the earlier
                        // name is already in existingFileNames.
                        final String fileName = getFileNameForDeviceSerial(deviceSerial, existingFileNames);
                        existingFileNames.add(fileName);
                        deviceSerialToFileNameConfig.put(deviceSerial, fileName);
                    }
                });
                // The new map is published only after every line has been read, so readers never
                // see a half-built map.
                deviceSerialToFileNameMap = binaryFile.get() ? CollectionUtils.emptyImmutableMap()
                        : deviceSerialToFileNameConfig.freeze();
            }
            catch (IOException | UncheckedIOException e) {
                LOGGER.warn("Exception occurred while attempting to read in and parse the \"{}\" configuration file",
                        configFile, e);
                deviceSerialToFileNameMap = CollectionUtils.emptyImmutableMap();
            }
        }
        else {
            // Without a config file no device is export eligible.
            deviceSerialToFileNameMap = CollectionUtils.emptyImmutableMap();
        }
    }

    private static String getFileNameForDeviceSerial(final DeviceSerial deviceSerial,
            final Set<String> existingFileNames) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(existingFileNames);

        // First need to make sure that the device serial string has valid file name characters
        String fileName = deviceSerial.getSerialString().replaceAll("[^\\w-.]", "_");

        // To be more confident in the device serial string being able to be used as a file name let's check if the
        // resulting string would be an invalid path, which we will default to a random string.
        try {
            Paths.get(fileName);
        }
        catch (final InvalidPathException e) {
            // Eight random alphanumeric characters. A clash with an existing name is still
            // resolved by the suffix loop below.
            fileName = RandomStringUtils.randomAlphanumeric(8);
            LOGGER.warn("Unable to create valid file name from \"{}\". Using random generated file name \"{}\".",
                    deviceSerial.getSerialString(), fileName);
        }

        // Check if there is an existing file name that is identical to the file name before continuing
        int i = 1;
        // Uniqueness is checked only against names assigned during this read. For example, "SN1",
        // "SN1", "SN1" become "SN1", "SN1-1", "SN1-2".
        String modifiedFileName = fileName;
        while (existingFileNames.contains(modifiedFileName)) {
            modifiedFileName = fileName + '-' + i++;
        }

        return modifiedFileName;
    }
}
