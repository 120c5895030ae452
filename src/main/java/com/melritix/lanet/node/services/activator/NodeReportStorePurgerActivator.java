/*
 * Empties the ReportingCache directory under the application data directory each time this bundle
 * starts. Nothing is cleaned on stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;

import java.io.File;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This activator responsibility is to purge the reports directory at application startup.
 */
@ThreadSafe
public final class NodeReportStorePurgerActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Public subdirectory name, resolved against the app data directory from FileLocations.
     */
    public static final String REPORT_DIR_NAME = "ReportingCache";

    public NodeReportStorePurgerActivator() {
        super(sids(
                NodeServicesSids.FILE_LOCATIONS_SID
            ),
            sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        final File dataDir = fileLocations.getAppDataDir();
        final File reportDir = new File(dataDir, REPORT_DIR_NAME);
        // Deletes what the directory contains rather than the directory itself. The result is only
        // logged, so a failed purge does not stop startup.
        final boolean isDeleted = FileUtils.deleteChildrenRecursively(reportDir);
        LOGGER.info("Report dir deleted " + isDeleted + " : " + reportDir);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
