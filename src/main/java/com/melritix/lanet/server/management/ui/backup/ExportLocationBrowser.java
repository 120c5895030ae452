/*
 * Shows a save-file chooser filtered to .lfg files over the management parent window and returns
 * the chosen file. When the chooser is cancelled or dismissed, it returns a File with an empty
 * path, which ExportBrowseLocationAction checks before using the result.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ExportLocationBrowser {

    private final ManagementServices services;

    public ExportLocationBrowser(ManagementServices services) {
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    public File getExportLocation() {

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export Configuration");
        // With the all-files filter removed, only .lfg files are listed.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("LiveAction Exported Configurations (*.lfg)", "lfg"));

        // A new chooser is built on each call, so it does not keep the folder from the last visit.
        int result = fileChooser.showSaveDialog(services.getParentWindow());
        if (result == JFileChooser.APPROVE_OPTION) {
            String selectedPath = fileChooser.getSelectedFile().getPath();
            // The extension isn't added here; the caller appends .lfg when it is missing.
            return new File(selectedPath);
        } else {
            return new File("");
        }
    }
}
