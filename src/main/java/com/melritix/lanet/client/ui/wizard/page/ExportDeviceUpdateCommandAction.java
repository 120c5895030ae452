/*
 * Lets the user pick a .txt file, starting in the export directory preference, and hands it to the
 * panel's saveData for writing. actionPerformed builds a JFileChooser whose only filter is a txt
 * filter, then calls saveData. saveData shows the save dialog, adds the extension, asks before
 * overwriting and reopens the dialog when overwrite is declined. The button only serves as the
 * dialog's parent component.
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

public class ExportDeviceUpdateCommandAction extends AbstractAction {
    private JButton button;
    /**
     * Receives the chosen file; writing the update commands is left entirely to its saveData
     * method.
     */
    private MultiDeviceUpdateCommandPanel panel;
    private ClientServices clientServices;

    public ExportDeviceUpdateCommandAction(JButton button, MultiDeviceUpdateCommandPanel panel, ClientServices clientServices) {
        this.button = button;
        this.panel = panel;
        this.clientServices = clientServices;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        JFileChooser chooser = new JFileChooser();
        // With the accept-all filter turned off, the txt filter is the only filter the chooser
        // holds, so the GenericFileFilter cast in saveData finds it.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle("Export Device Update Commands");

        // set default directory
        File exportDir = this.clientServices.getClientPreferences().getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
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
                // The check is case-sensitive: "cmds" becomes "cmds.txt", "cmds." becomes
                // "cmds.txt", "cmds.txt" is kept, and "cmds.TXT" becomes "cmds.TXT.txt".
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }

                if (file.exists()) {
                    // The existence check uses the file after the extension is added, so typing
                    // "cmds" checks for "cmds.txt".
                    final int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == JOptionPane.NO_OPTION) {
                        // Declining the overwrite reopens the save dialog with the same chooser,
                        // and the return keeps this call from also saving. Cancelling the reopened
                        // dialog ends the chain without writing anything.
                        saveData(chooser);
                        return;
                    }
                }

                // Reached when the file is new or when the overwrite dialog gives any response
                // other than NO_OPTION.
                panel.saveData(file);

            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save Flow Data", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
