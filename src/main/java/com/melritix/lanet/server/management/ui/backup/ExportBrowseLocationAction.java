/*
 * Handles Browse on the export form. It opens the save-file chooser, forces the .lfg extension and
 * writes the path into the location field, whose caret listener then revalidates the form.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JTextField;

public class ExportBrowseLocationAction implements ActionListener {

    private final ExportLocationBrowser locationBrowser;
    private final JTextField exportLocationTextField;

    public ExportBrowseLocationAction(ExportLocationBrowser locationBrowser, JTextField exportLocationTextField) {
        ValidationUtils.checkNull(locationBrowser);
        ValidationUtils.checkNull(exportLocationTextField);
        this.locationBrowser = locationBrowser;
        this.exportLocationTextField = exportLocationTextField;
    }

    public void actionPerformed(ActionEvent e) {
        File exportLocation = locationBrowser.getExportLocation();
        String exportLocationString = exportLocation.getPath();
        // ExportLocationBrowser returns a File with an empty path when the chooser is not
        // approved; in that case the field keeps its previous value.
        if (!"".equals(exportLocationString)) {
            // The check is case-sensitive: "backup" becomes "backup.lfg" and "backup.lfg" is left
            // as is, but "backup.LFG" becomes "backup.LFG.lfg".
            if (!exportLocationString.endsWith(".lfg")) {
                exportLocationString += ".lfg";
            }
            // The field is read-only in ExportConfigDialog, so this is the only way a location
            // reaches it.
            exportLocationTextField.setText(exportLocationString);
        }
    }
}
