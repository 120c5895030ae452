/*
 * Reports the usable and total space of the file system that holds the application data directory,
 * logging that directory's path at info level on each call.
 */
package com.melritix.lanet.server.core.datamanagement;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiskSpaceStatsManager {
  private static final Logger LOGGER = LogManager.getLogger();

  private final FileLocations fileLocations;

  public DiskSpaceStatsManager(FileLocations fileLocations) {
    ValidationUtils.checkNull(fileLocations);
    this.fileLocations = fileLocations;
  }

  /**
   * File.getUsableSpace counts only space this JVM may write to, and it returns 0 if the path does
   * not name a partition.
   */
  public long getDiskUsableSpace() {
    File dataDir = fileLocations.getAppDataDir();
    LOGGER.info(String.format("Getting usable space remaining in the %s dir", dataDir.getAbsolutePath()));
    return dataDir.getUsableSpace();
  }

  public long getDiskTotalSpace() {
    File dataDir = fileLocations.getAppDataDir();
    LOGGER.info(String.format("Getting total space in the %s dir", dataDir.getAbsolutePath()));
    return dataDir.getTotalSpace();
  }

}
