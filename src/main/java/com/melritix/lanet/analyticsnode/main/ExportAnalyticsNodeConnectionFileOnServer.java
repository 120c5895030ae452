/*
 * Command-line entry point that runs the same shared export in server mode, so node identity comes
 * from the local entry in server.conf and the address from the remoting.server properties. Any
 * Throwable is logged, and the exit status is 0 only when the export reports success.
 */
package com.melritix.lanet.analyticsnode.main;

import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExportAnalyticsNodeConnectionFileOnServer {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);
        boolean exported = false;

        try {
            boolean onServer = true;
            exported = ExportAnalyticsNodeConnectionFileCommon.doExport(onServer, ExportAnalyticsNodeConnectionFileOnServer.class, args);
        } catch (Throwable t) {
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            // Any failure, including a thrown Throwable, leaves exported false and so gives exit
            // status 1.
            System.exit(exported ? 0 : 1);
        }
    }
}
