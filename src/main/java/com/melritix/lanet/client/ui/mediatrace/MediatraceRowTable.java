/*
 * Base table for mediatrace views, built on a sortable table over a MediatraceRowTableModel.
 * createPopup offers an "Export Data" action. That action opens a CSV-only file chooser in the
 * application data directory and passes it to saveData. saveData fixes the file extension, asks
 * before overwriting, and leaves the writing to the table model. Subclasses decide when to show
 * the popup.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public abstract class MediatraceRowTable extends SortableTable implements ModelSubscriber {

    private MediatraceRowTableModel tableModel;
    private ClientServices clientServices;

    public MediatraceRowTable(MediatraceRowTableModel tableModel, ClientServices clientServices) {
        super(tableModel);
        this.tableModel = tableModel;
        this.clientServices = clientServices;
    }

    /**
     * Each call builds a new menu and action, so callers that show it often should keep the
     * result.
     */
    protected JPopupMenu createPopup() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(new AbstractAction("Export Data") {
            @Override
            public void actionPerformed(ActionEvent ae) {

                JFileChooser fc = new JFileChooser();
                // Turning off the accept-all filter keeps the CSV filter as the chooser's only
                // filter, which the cast in saveData relies on.
                fc.setAcceptAllFileFilterUsed(false);
                fc.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());
                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                fc.addChoosableFileFilter(filter);
                fc.setFileFilter(filter);
                saveData(fc);
            }
        });

        return popupMenu;
    }



    protected void saveData(JFileChooser fileChooser) {
        // Cancel or close of the save dialog returns without writing anything.
        int returnVal = fileChooser.showSaveDialog(UiUtils.getParentWindow(this));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fileChooser.getSelectedFile();
                String extension = ((GenericFileFilter) fileChooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                // The filter's extension is appended when missing: "report" becomes "report.csv"
                // and "report." becomes "report.csv".
                if (!fileName.endsWith("." + extension)) {
                    // Append the extension if it is missing
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + extension);
                    } else {
                        file = new File(fileName + "." + extension);
                    }
                }

                // Check to make sure the file does not already exist
                if (file.exists()) {
                    // Only a NO answer reopens the chooser, recursively, with the same chooser.
                    // Every other answer goes on to overwrite the file.
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(fileChooser);
                        return;
                    }
                }
                // The model writes the file and reports I/O errors itself, which is why only
                // HeadlessException is caught here.
                tableModel.saveData(UiUtils.getParentWindow(this), file);

            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * allow for cleanup / freeing of ui elements prior to shutting down
     */
    public void cleanUp() {
        // Removes the child components the table holds.
        this.removeAll();
    }

}
