/*
 * Finds where heap dumps live for the running appliance type and builds file names there.
 * getHeapDumpDirectory chooses the directory and passes it to FileUtils.ensureDir, returning null
 * if that throws IOException. getSanitizedHeapDumpFiles lists the sanitized dumps in that
 * directory. generateUniqueHeapDumpFileName uses that listing to choose the lowest numbered
 * sanitized name not yet taken.
 */
package com.melritix.lanet.commons.core;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.appliance.LiveNxApplianceType;
import com.melritix.lanet.commons.appliance.LiveNxApplianceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Utility class for heap dump operations
 */
public class HeapDumpUtils {

    public static final String HEAP_DUMP_PATH = "/data/livenx-server/heaps";
    public static final String HEAP_DUMP_FILE_EXTENSION = ".hprof";
    public static final String SANITIZED_HEAP_DUMP_FILE_SUFFIX = "-sanitized";

    /**
     * The %s slot takes the numeric file id, so id 4 gives LiveActionServer-4.hprof and the
     * sanitized template gives LiveActionServer-sanitized-4.hprof.
     */
    private static final String HEAP_DUMP_FILE_NAME = "LiveActionServer-%s" + HEAP_DUMP_FILE_EXTENSION;
    private static final String SANITIZED_HEAP_DUMP_FILE_NAME = "LiveActionServer" + SANITIZED_HEAP_DUMP_FILE_SUFFIX + "-%s" + HEAP_DUMP_FILE_EXTENSION;

    /**
     * Returns an empty list, never null, when the directory is unavailable or cannot be listed.
     */
    public static List<File> getSanitizedHeapDumpFiles() {
        File heapDumpDir = getHeapDumpDirectory();

        if (null == heapDumpDir) {
            return Collections.emptyList();
        }

        File[] heapDumpFiles = heapDumpDir.listFiles(pathname -> {
            // Lowercasing makes the match case-insensitive, so a name ending in .HPROF still
            // counts, since both constants are lowercase.
            String fileName = pathname.getName().toLowerCase();

            return (fileName.endsWith(HEAP_DUMP_FILE_EXTENSION) && fileName.contains(SANITIZED_HEAP_DUMP_FILE_SUFFIX));
        });

        // File.listFiles returns null when the path is not a directory or an I/O error occurs.
        return (null == heapDumpFiles) ?
                Collections.emptyList() : Arrays.asList(heapDumpFiles);
    }

    public static File getHeapDumpDirectory() {
        // get the current livenx appliance in use
        LiveNxApplianceType liveNxApplianceType = LiveNxApplianceUtils.getLiveNxAppliance();

        File heapDumpDir;

        // Any other type, including a null result, falls through to the resource directory,
        // because == against null matches neither branch.
        if (liveNxApplianceType == LiveNxApplianceType.TINYCORE_OVA ||
                liveNxApplianceType == LiveNxApplianceType.UBUNTU_APPLIANCE) {
            heapDumpDir = new File(HEAP_DUMP_PATH);
        } else if (liveNxApplianceType == LiveNxApplianceType.CLOUD_APPLIANCE) {
            heapDumpDir = new File(FileManagement.getAppDataDir(), "heaps");
        } else {
            heapDumpDir = FileManagement.getAppResourceDir();
        }

        try {
            FileUtils.ensureDir(heapDumpDir);
        } catch (IOException e) {
            heapDumpDir = null;
        }

        return heapDumpDir;
    }

    /**
     * Returns only a name, not a path. Ids start at 1 and the first free one wins: with
     * LiveActionServer-sanitized-1.hprof and LiveActionServer-sanitized-3.hprof present, it
     * returns LiveActionServer-sanitized-2.hprof. The final comparison is exact and
     * case-sensitive.
     */
    public static String generateUniqueHeapDumpFileName() {
        List<File> sanitizedHeapDumpFiles = getSanitizedHeapDumpFiles();
        List<String> existingHeapDumpFileNames = sanitizedHeapDumpFiles.stream()
                .map(File::getName)
                .collect(Collectors.toList());
        int fileId = 0;
        String sanitizedHeapDumpFile;

        do {
            fileId++;

            sanitizedHeapDumpFile = createHeapDumpFileName(true, fileId);
        } while (existingHeapDumpFileNames.contains(sanitizedHeapDumpFile));

        return sanitizedHeapDumpFile;
    }

    /**
     * The UUID name has no "-sanitized" part, so getSanitizedHeapDumpFiles does not list these
     * files.
     */
    public static File generateRandomHeapDumpFile(File heapDumpDir) {
        ValidationUtils.checkNull(heapDumpDir);

        return new File(heapDumpDir, UUID.randomUUID().toString() + HEAP_DUMP_FILE_EXTENSION);
    }

    public static String createHeapDumpFileName(boolean isSanitized, int fileId) {
        return isSanitized ?
                String.format(SANITIZED_HEAP_DUMP_FILE_NAME, fileId)
                : String.format(HEAP_DUMP_FILE_NAME, fileId);
    }

}
