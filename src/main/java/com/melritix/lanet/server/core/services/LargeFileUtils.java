/*
 * Static helpers for log export and file-job housekeeping. They build a server log zip through
 * LogZipupExporterTask and pick which file-job results fall outside a retention count of five.
 * They also delete a result's file, list the log selectors for local and remote nodes, and format
 * epoch times for file names.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.FileJobResult;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class LargeFileUtils {

	public static final String ZIP_FILE_EXTENSION = ".zip";
	/**
	 * Number of newest file-job results that getExtraFilesToDelete keeps out of its returned list.
	 */
	private static final int MAX_FILE_RESULTS = 5;
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd_HHmm");

	public static File getServerLogs(AppVersionManager appVersionManager, FileLocations fileLocations,
	                                 List<LogZipupExporterTask.LogsSelector> logsSelectors, String webLogsUrl) throws IOException {
		// webLogsUrl is not among the checked arguments and is passed on to the exporter as given.
		ValidationUtils.checkAllNull(appVersionManager, fileLocations, logsSelectors);

		// The zip target sits in a new temp directory and is named Server-logs_ followed by the
		// version string and .zip.
		File serverStub = new File(FileUtils.makeTempDir(), "Server-logs_" + appVersionManager.getVersionString() + ZIP_FILE_EXTENSION);
		LogZipupExporterTask zipExporterTask = new LogZipupExporterTask(serverStub.getAbsolutePath(),
				fileLocations.getAppDataDir(), fileLocations.getSharedAppDataDir(), appVersionManager.getVersionString(),
				logsSelectors, webLogsUrl);
		// When call() returns false, the method returns null, so callers must check for null
		// before using the file.
		if (zipExporterTask.call()) {
			return serverStub;
		}

		return null;
	}

	/**
	 * Results are sorted newest start time first, and everything after the first five is returned.
	 * For example, seven results with start times 1 to 7 sort as 7,6,5,4,3,2,1, and 2 and 1 are
	 * returned. With five or fewer results the method returns null rather than an empty list.
	 */
	public static List<FileJobResult> getExtraFilesToDelete(List<FileJobResult> fileJobResults) {
		if (fileJobResults.size() > MAX_FILE_RESULTS) {
			return fileJobResults.stream()
					.sorted(Comparators.getReverseComparator(Comparator.comparingLong(FileJobResult::getStartTimeMillis)))
					.skip(MAX_FILE_RESULTS)
					.collect(Collectors.toList());
		} else {
			return null;
		}
	}

	public static void deleteFile(FileJobResult fileJobResult) {
		if (fileJobResult != null && fileJobResult.getFile() != null) {
			File dataFile = fileJobResult.getFile();
			// A file that is already missing is skipped. A failed delete is deferred to JVM exit
			// instead of being reported.
			if (dataFile.exists() && !dataFile.delete()) {
				dataFile.deleteOnExit();
			}
		}
	}

	/**
	 * Both lists share MONGODB, INFLUXDB, SYSTEM and THREAD_DUMP. A local node adds SERVER and
	 * WEB_UI, while a remote node adds NODE.
	 */
	public static List<LogZipupExporterTask.LogsSelector> getSupportedLogTypes(boolean isLocalNode) {
		if (isLocalNode) {
			return Arrays.asList(LogZipupExporterTask.LogsSelector.SERVER,
					LogZipupExporterTask.LogsSelector.WEB_UI,
					LogZipupExporterTask.LogsSelector.MONGODB,
					LogZipupExporterTask.LogsSelector.INFLUXDB,
					LogZipupExporterTask.LogsSelector.SYSTEM,
					LogZipupExporterTask.LogsSelector.THREAD_DUMP);
		} else {
			return Arrays.asList(LogZipupExporterTask.LogsSelector.NODE,
					LogZipupExporterTask.LogsSelector.MONGODB,
					LogZipupExporterTask.LogsSelector.INFLUXDB,
					LogZipupExporterTask.LogsSelector.SYSTEM,
					LogZipupExporterTask.LogsSelector.THREAD_DUMP);
		}
	}

	/**
	 * The stamp uses the system default zone and is precise only to the minute, so two times
	 * within the same minute give the same string.
	 */
	public static String createFilenameTimestamp(long epochMillis) {
		return Instant.ofEpochMilli(epochMillis)
				.atZone(ZoneId.systemDefault())
				.format(FORMATTER);
	}
}
