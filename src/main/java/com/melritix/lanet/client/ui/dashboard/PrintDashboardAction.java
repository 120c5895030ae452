/*
 * Abstract base for dashboard print actions. It gives subclasses one output directory,
 * "client_dashboard" under the application data directory, and a way to delete that directory.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.client.core.service.ClientServices;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class PrintDashboardAction extends DashboardAction {
    private static final String PRINT_OUTPUT_DIR = "client_dashboard";

    public PrintDashboardAction(ClientServices services) {
        super(services);
    }

    /**
     * deleteQuietly removes the directory and its contents recursively and swallows failures, so a
     * missing directory causes no error.
     */
    protected void cleanOutputDir() {
        FileUtils.deleteQuietly(new File(getServices().getFileLocations().getAppDataDir(), "client_dashboard"));
    }

    /**
     * Returns a new File for the same path on each call; the directory is not created here.
     */
    public File getOutputDir() {
        return new File(getServices().getFileLocations().getAppDataDir(), "client_dashboard");
    }
}
