package com.melritix.lanet.node.web;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to get the node logs
 */
public class NodeLogsService {

  private static final Logger LOGGER = LogManager.getLogger();
  private final FileLocations fileLocations;
  private AppVersionManager appVersionManager;

  public NodeLogsService(FileLocations fileLocations, AppVersionManager appVersionManager) {
    this.fileLocations = fileLocations;
    this.appVersionManager = appVersionManager;
  }

  /**
   * Tries to get the node logs and write it to a temp file
   *
   * @param logsSelectors the log selectors used to indicate which logs should be exported
   * @return return the nodeStub zip file
   */
  public synchronized File requestAndGetNodeLogs(List<LogZipupExporterTask.LogsSelector> logsSelectors) {
    ValidationUtils.checkNull(logsSelectors);
    // The method is synchronized, so only one export runs at a time. Each call writes to a new
    // temp dir, in a file named from the node name and version string, e.g.
    // "<node>_<version>.zip".
    File nodeStub = new File(FileUtils.makeTempDir(), ApplicationProperties.getProperty("remoting.node.name")
        + "_" + appVersionManager.getVersionString() + ".zip");
    LOGGER.info("Attempting to get logs and write it to " + nodeStub + ".");
    LogZipupExporterTask zipExporterTask = new LogZipupExporterTask(nodeStub.getAbsolutePath(), fileLocations.getAppDataDir(),
        fileLocations.getSharedAppDataDir(), appVersionManager.getVersionString(), logsSelectors, null);
    // call() runs the export on this thread before the path is returned.
    zipExporterTask.call();
    LOGGER.info("The node logs should be written to " + nodeStub);
    return nodeStub;
  }
}
