/*
 * Runs as a management task that writes a node connection file to a given path. It passes the
 * server's app data directory, the remoting certificate server manager and the remote config
 * parameters to TransferNodeConnManager.exportNodeConn. It then reports the outcome to the user in
 * a success or failure message box.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.csp.MCSPRemotingCertServerManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.task.ManagementTask;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportNodeConnTask extends ManagementTask {

    private final String path;
    private final String password;
    private final RemoteConfParams remoteConfParams;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Delegates to the four-argument constructor with a null password.
     */
    public ExportNodeConnTask(ManagementServices services, String path
            , RemoteConfParams remoteConfParams) {
        this(services, path, remoteConfParams,null);
    }

    public ExportNodeConnTask(ManagementServices services, String path
            , RemoteConfParams remoteConfParams, String password) {
        super(services);
        // Only path is checked for null. password and remoteConfParams are stored as given.
        ValidationUtils.checkNull(path);
        this.path = path;
        this.password = password;
        this.remoteConfParams = remoteConfParams;
    }


    @Override
    public void run() {
        File serverDataDir = getServices().getFileLocations().getAppDataDir();
        MCSPRemotingCertServerManager certServerManager = getServices().getRemotingCertServerManager();
        TransferNodeConnManager transferManager = new TransferNodeConnManager();
        // Any Exception thrown by the export is logged and shown together with the target path and
        // the exception message. The success box appears only if exportNodeConn returns without
        // throwing.
        try {
            Window parent = getServices().getParentWindow();
            transferManager.exportNodeConn(parent, path, password, serverDataDir, certServerManager, remoteConfParams);

            String title = "Export Successful";
            String message = "Successfully exported the connection file to\n" +
                    path + "\n" +
                    "You must import this file into the corresponding node in order for it to communicate with the server.";
            JOptionPane.showMessageDialog(parent, message, title,
                    JOptionPane.INFORMATION_MESSAGE);

        } catch(Exception e){
            LOGGER.error("Failed to export config", e);

            Window parent = getServices().getParentWindow();
            String title = "Export Failed";
            String message = "Failed to export connection file to \n" +
                    path + "\n" +
                    "An unexpected error occurred:\n" + e.getMessage();
            JOptionPane.showMessageDialog(parent, message, title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
