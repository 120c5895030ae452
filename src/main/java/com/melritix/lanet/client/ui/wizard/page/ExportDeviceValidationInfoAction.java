/*
 * Lets the user pick a .txt file, starting in the export directory preference, and hands it to the
 * validation panel's saveData for writing. actionPerformed sets up a JFileChooser limited to one
 * txt filter and passes it to saveData. saveData shows the save dialog, completes the extension,
 * confirms overwrites and shows the dialog again when the user declines. The button is used only
 * as the dialog's parent component.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ExportDeviceValidationInfoAction extends AbstractAction {
    private JButton button;
    /**
     * Receives the chosen file; writing the validation results is left entirely to its saveData
     * method.
     */
    private MultiDeviceValidationPanel panel;
    private ClientServices clientServices;

    public ExportDeviceValidationInfoAction(JButton button, MultiDeviceValidationPanel panel, ClientServices clientServices) {
        this.button = button;
        this.panel = panel;
        this.clientServices = clientServices;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        JFileChooser chooser = new JFileChooser();
        // Turning off the accept-all filter leaves the txt filter as the chooser's only filter,
        // which the GenericFileFilter cast in saveData depends on.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle("Export Device Validation Results");

        // set default directory
        File exportDir = clientServices.getClientPreferences().getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
        // The starting folder comes from the client's stored preference for the export directory
        // name.
        chooser.setCurrentDirectory(exportDir);

        // set the file chooser to choose only text files
        GenericFileFilter filter = new GenericFileFilter();
        filter.setExtension("txt");
        filter.setDescription("*.txt");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        saveData(chooser);
    }

    private void saveData(JFileChooser chooser) {

        int returnVal = chooser.showSaveDialog(button);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                // User selected a file
                File file = chooser.getSelectedFile();

                // add a default extension if it was not entered
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                // The extension match is case-sensitive: "results" and "results." both become
                // "results.txt", "results.txt" is kept, and "results.TXT" becomes
                // "results.TXT.txt".
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }

                if (file.exists()) {
                    // The file is checked after the extension is added, so entering "results"
                    // checks for an existing "results.txt".
                    final int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == JOptionPane.NO_OPTION) {
                        // A NO answer shows the save dialog again with the same chooser, and the
                        // return keeps this call from saving as well. Cancelling the reopened
                        // dialog writes nothing.
                        saveData(chooser);
                        return;
                    }
                }

                // Reached for a new file or for any overwrite response other than NO_OPTION.
                panel.saveData(file);

            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save Flow Data", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
