/*
 * Chooses which "device-discovery-config/vendor" directory to read vendor definitions from, under
 * either the app data directory or the app resource directory. The data copy is used when it
 * exists as a directory. With hasError set, whichever copy holds more files, counted recursively,
 * is used instead.
 */
package com.melritix.lanet.commons.device.vendor.dynamic;

import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;

public class DynamicVendorFileUtils {

	public static File getAllVspFilesDirectory(FileLocations fileLocations, boolean hasError) {
		
		if (fileLocations == null) {
			throw new IllegalArgumentException("fileLocations cannot be null");
		}

		File installDirectory = new File(fileLocations.getAppResourceDir(), "device-discovery-config");
		File installVspFiles = new File(installDirectory, "vendor");

		File dataDirectory = new File(fileLocations.getAppDataDir(), "device-discovery-config");
		File dataVspFiles = new File(dataDirectory, "vendor");

		// The resource copy is the fallback whenever the data copy is missing or not a directory,
		// and its own existence is not checked here.
		if (dataVspFiles.exists() && dataVspFiles.isDirectory()) {
			if (hasError) {
				return compareFileCountAndGetHighest(dataVspFiles, installVspFiles);
			}
			return dataVspFiles;
		}

		return installVspFiles;
	}

	private static File compareFileCountAndGetHighest(File data, File install) {

		int countData = FileUtils.getFileCountRecursively(data);
		int countInstall = FileUtils.getFileCountRecursively(install);
		// Ties go to the data copy, so with 12 files in each, data is returned.
		if (countData >= countInstall) {
			return data;
		}
		return install;
	}
}
