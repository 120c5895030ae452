/*
 * Copies the device discovery resources shipped with the application into the data directory,
 * once, while the object is being constructed. load() handles the vendor, static and config
 * subtrees in that order. Every copy or directory creation goes through fileOperations, which
 * catches IOExceptions, logs them, adds their messages to a shared error list and sets the
 * volatile error flag. If any error was collected, load folds the errors into one title/message
 * pair in allAdvisories, which getAllAdvisories returns. Overwrite rules differ by subtree: some
 * files are always replaced, others only when absent or when the shipped copy is larger.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discoverymanager.DeviceDiscoveryEngineConstants;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceDiscoveryConfigurationManagerImpl implements DeviceDiscoveryConfigurationManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private final FileLocations fileLocations;

    /**
     * Selects which FileUtils call fileOperations makes. COPY_DIR and COPY_FILE need a source,
     * while ENSURE_DIR uses only the destination.
     */
    private enum FileOperation {
        COPY_DIR, COPY_FILE, ENSURE_DIR
    }

    /**
     * Set to true by any caught IOException and never set back to false after load. Being
     * volatile, the value written during construction is visible to other threads calling
     * hasConfigurationError.
     */
    private volatile boolean hasConfigurationError;
    /**
     * Holds at most one pair, because forwardAdvisory is called at most once, from load, which
     * runs once from the constructor.
     */
    private final List<ImmutablePair<String, String>> allAdvisories = new ArrayList<>();

    public DeviceDiscoveryConfigurationManagerImpl(FileLocations fileLocations) {
        ValidationUtils.checkNull(fileLocations);

        this.fileLocations = fileLocations;

        hasConfigurationError = false;

        // All copying runs synchronously here, so construction blocks on file I/O. An
        // IllegalArgumentException from copyVendorFiles or a failed null check leaves the
        // constructor instead of being recorded.
        load();
    }

    @Override
    public boolean hasConfigurationError() {
        return hasConfigurationError;
    }

    private void load() {
        File rootSrcDir = new File(fileLocations.getAppResourceDir(), "device-discovery-config");
        File rootDestDir = new File(fileLocations.getAppDataDir(), "device-discovery-config");

        // Handle vendor packages.
        // Static files and vsp files are always reset, other files can be customized by the user.
        File vendorResSrcDir = new File(rootSrcDir, "vendor");
        File vendorResDestDir = new File(rootDestDir, "vendor");

        // Shared by all three steps. A failed operation adds a message and does not stop later
        // operations or steps.
        List<String> advisoryErrorList = new ArrayList<>();

        copyVendorFiles(vendorResSrcDir, vendorResDestDir, advisoryErrorList);

        // Handle interface type resources.
        // Always reset the whole interface type directory.
        File interfaceTypeSrcDir = new File(rootSrcDir, "static");
        File interfaceTypeDestDir = new File(rootDestDir, "static");

        // Unlike the vendor files, there is no existence or size check here: the whole static tree
        // goes through one COPY_DIR.
        fileOperations(interfaceTypeSrcDir, interfaceTypeDestDir, FileOperation.COPY_DIR,
                "Default NetFerret interface type resources copied from " + interfaceTypeSrcDir.getAbsolutePath()
                        + " to " + interfaceTypeDestDir.getAbsolutePath(),
                "Error copying NF device discovery interface type resource file.", advisoryErrorList);

        // Handle netferret configuration files
        File defaultConfigSrcDir = new File(rootSrcDir, "config");
        File defaultConfigDestDir = new File(rootDestDir, "config");
        copyConfigurationFiles(defaultConfigSrcDir, defaultConfigDestDir, advisoryErrorList);

        // Reached with a non-empty list only when some operation failed. Without errors,
        // allAdvisories stays empty.
        if (!advisoryErrorList.isEmpty()) {

            // The header ends with its own "\n" and the joiner adds another, so a blank line
            // follows it. For example, errors "A" and "B" give the header, an empty line, then "A"
            // and "B" on separate lines.
            StringJoiner advisoryMessage = new StringJoiner("\n");
            advisoryMessage.add("Device discovery might not function properly because of an initialization error during server start up.\n");

            for (String advisory : advisoryErrorList) {
                advisoryMessage.add(advisory);
            }

            forwardAdvisory("Device Discovery Server Initialization Error", advisoryMessage.toString());
        }
    }

    /**
     * Only stores the pair. Sending it is left to whoever reads getAllAdvisories.
     */
    private void forwardAdvisory(String title, String message) {
        ImmutablePair<String, String> pair = new ImmutablePair<>(title, message);
        allAdvisories.add(pair);
    }

    /**
     * Returns true on success and false after an IOException. Null destination, operation or
     * errorMessage fail the checks before any I/O. Only IOException is caught, so any other
     * exception propagates.
     */
    private boolean fileOperations(File source, File destination, FileOperation operation, String infoMessage, String errorMessage, List<String> advisoryErrorList) {
        ValidationUtils.checkNull(destination);
        ValidationUtils.checkNull(operation);
        ValidationUtils.checkNull(errorMessage);

        try {
            switch (operation) {
                case COPY_DIR:
                    ValidationUtils.checkNull(source);
                    ValidationUtils.checkAllNull(infoMessage);
                    FileUtils.copyDir(source, destination);
                    LOGGER.info(infoMessage);
                    break;

                case COPY_FILE:
                    ValidationUtils.checkNull(source);
                    // Unlike COPY_DIR, this branch does not log infoMessage.
                    FileUtils.copyFile(source, destination);
                    break;

                case ENSURE_DIR:
                    FileUtils.ensureDir(destination, true);
                    break;

                default:
                    // All three constants have cases, so this line runs only if a constant is
                    // added without a matching case.
                    throw new IllegalArgumentException("Unknown file operation : " + operation + " in DeviceDiscoveryConfigurationManager.");
            }
        } catch (IOException exception) {
            // Falls back to the class name when there is no message. For example, an IOException
            // with a null message adds "IOException" to the advisory.
            String exceptionMessage = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
            LOGGER.error(errorMessage, exception);

            // A null list is tolerated: the failure is then only logged and flagged. Every caller
            // in this class passes a list.
            if (advisoryErrorList != null) {
                advisoryErrorList.add(exceptionMessage);
            }

            hasConfigurationError = true;

            return false;
        }

        return true;
    }

    private void copyVendorFiles(File sourceDir, File destDir, List<String> advisoryErrorList) {
        ValidationUtils.checkNull(sourceDir);
        ValidationUtils.checkNull(destDir);

        // A missing or non-directory vendor source is thrown rather than collected as an advisory,
        // which ends load and the constructor.
        if (!sourceDir.isDirectory()) {
            throw new IllegalArgumentException("sourceDir is not a directory: " + sourceDir);
        }

        // The result is ignored, so the loop runs even if this fails. copyConfigurationFiles
        // instead skips its copies when the directory cannot be ensured.
        fileOperations(null, destDir, FileOperation.ENSURE_DIR, null,
                "Error ensuring device discovery destination vendor directory.", advisoryErrorList);

        // Subdirectories are copied whole. Listed static names and .vsp files are always
        // overwritten. Any other file is treated as user-editable.
        for (File sourceFile : sourceDir.listFiles()) {
            if (sourceFile.isDirectory()) {
                File subfolderDest = new File(destDir, sourceFile.getName());
                fileOperations(sourceFile, subfolderDest, FileOperation.COPY_DIR,
                        "NetFerret vendor subfolder copied from " + sourceFile.getAbsolutePath()
                                + " to " + subfolderDest.getAbsolutePath(),
                        "Error copying device discovery vendor subfolder and its files.", advisoryErrorList);

            } else {
                String sourceFileName = sourceFile.getName();
                // For example, any "x.vsp" matches by suffix and replaces the data-dir copy even
                // if it was edited.
                if (DeviceDiscoveryEngineConstants.VENDOR_STATIC_FILES.contains(sourceFileName) || sourceFileName.endsWith(".vsp")) {
                    fileOperations(sourceFile, new File(destDir, sourceFile.getName()), FileOperation.COPY_FILE, null,
                            "Error copying device discovery " + sourceFileName + " file.", advisoryErrorList);

                } else {
                    //Copy editable files that are not in the data dir yet
                    File editableFileDest = new File(destDir, sourceFileName);
                    // A new editable file is copied only when no file of that name is in the data
                    // dir.
                    if (!editableFileDest.exists()) {
                        fileOperations(sourceFile, editableFileDest, FileOperation.COPY_FILE,
                                "NetFerret " + sourceFileName + " file copied from " + sourceFile.getAbsolutePath()
                                        + " to " + editableFileDest.getAbsolutePath(),
                                "Error copying device discovery " + sourceFileName + " file.", advisoryErrorList);

                    }
                    //Overwrite an existing file only when the shipped one is larger
                    else {
                        // Only sizes are compared, not content. If the shipped file is 2048 bytes
                        // and the data copy 1024, it is overwritten. At 1024 versus 1024, or 1024
                        // versus 2048, the user's file is kept.
                        long shippedFileSize = FileUtils.getSizeRecursively(sourceFile);
                        long dataFileSize = FileUtils.getSizeRecursively(editableFileDest);
                        if (shippedFileSize > dataFileSize) {
                            fileOperations(sourceFile, editableFileDest, FileOperation.COPY_FILE,
                                    "NetFerret " + sourceFileName + " file copied from " + sourceFile.getAbsolutePath()
                                            + " to " + editableFileDest.getAbsolutePath(),
                                    "Error copying device discovery " + sourceFileName + " file.", advisoryErrorList);


                        } else {
                            LOGGER.info("NetFerret " + sourceFileName + " file exists already, " +
                                    "not overwriting with the default " + sourceFileName + " file shipped with LiveNX");
                        }
                    }
                }
            }
        }
    }

    private void copyConfigurationFiles(File sourceDir, File destDir, List<String> advisoryErrorList) {
        ValidationUtils.checkNull(sourceDir);
        ValidationUtils.checkNull(destDir);

        // Both config copies run only when the directory could be ensured. On failure, the error
        // is already recorded by fileOperations.
        if (fileOperations(null, destDir, FileOperation.ENSURE_DIR, null,
                "Error ensuring device discovery default config directory.", advisoryErrorList)) {
            File defaultConfigSrcFile = new File(sourceDir, "defaults.cfg");
            File defaultConfigDestFile = new File(destDir, "defaults.cfg");

            File userConfigSrcFile = new File(sourceDir, "userConfig.cfg");
            File userConfigDestFile = new File(destDir, "userConfig.cfg");

            // defaults.cfg has no existence check, so the shipped copy replaces it on every load.
            fileOperations(defaultConfigSrcFile, defaultConfigDestFile, FileOperation.COPY_FILE,
                    "Default NetFerret configuration file copied from " + defaultConfigSrcFile.getAbsolutePath() + " to " + destDir.getAbsolutePath(),
                    "Error copying device discovery configuration file.", advisoryErrorList);

            //don't copy over the user config if the file exists (We don't want to copy the default)
            if (!userConfigDestFile.exists()) {
                fileOperations(userConfigSrcFile, userConfigDestFile, FileOperation.COPY_FILE,
                        "Default NetFerret user config file copied from " + userConfigSrcFile.getAbsolutePath() + " to " + destDir.getAbsolutePath(),
                        "Error copying device discovery user config file.", advisoryErrorList);
            } else {
                LOGGER.debug("NetFerret user config file exists already, not overwriting with the default user config shipped with LiveNX.");
            }
        }
    }

    @Override
    public List<ImmutablePair<String, String>> getAllAdvisories() {
        // Returns the field itself, not a copy. This class fills it only during construction.
        return allAdvisories;
    }
}
