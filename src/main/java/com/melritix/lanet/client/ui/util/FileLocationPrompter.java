package com.melritix.lanet.client.ui.util;

import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The file location prompter is responsible for guiding the user through the selection of a file.
 */
public class FileLocationPrompter {

    /**
     * The prompt get file location method creates a file saving dialog (JFileChooser) and allows
     * the user to dictate the file type, name, and saving location of the target file.
     * 
     * @param parent the parent Window of the dialog box.
     * @param title the title pf the dialog box.
     * @param initialDirectory the initial directory, or the directory that the user first see when the dialog box is opened.
     * @return the file that contains the retrieved file data. Null if no file was saved.
     */
    public File promptGetFileLocation(Window parent, String title, FileType type, File initialDirectory) {
        return promptGetFileLocation(parent, title, type.getExtension(), type.getDescription(), initialDirectory);
    }

    /**
     * No explicit directory is passed here. The export default-directory name is given instead.
     */
    public File promptGetFileLocation(ClientPreferences preferences, Window parent, String title, FileType type) {
        return ClientDialogs.promptExport(
                preferences,
                parent,
                title,
                DefaultDirectory.DIR_NAME_EXPORT.name(),
                type.getExtension(),
                type.getDescription(),
                null);
    }

    public File promptGetFileLocation(Window parent, String title, File initialDirectory, FileType... fileTypes) {
        JFileChooser chooser = new JFileChooser();
        String dialogTitle = title;

        for (FileType aType : fileTypes) {
            GenericFileFilter fileFilter = new GenericFileFilter();
            fileFilter.setExtension(aType.getExtension());
            fileFilter.setDescription(aType.getDescription());
            chooser.addChoosableFileFilter(fileFilter);
        }

        chooser.setCurrentDirectory(initialDirectory);
        // promptSaveDataAsFile casts the active filter to GenericFileFilter, so the built-in
        // accept-all filter must not be selectable.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle(dialogTitle);

        return promptSaveDataAsFile(parent, chooser, dialogTitle);
    }

    /**
     * The prompt get file location method creates a file saving dialog (JFileChooser) and allows
     * the user to dictate the file name and saving location of the target file.
     * 
     * @param parent the parent Window of the dialog box.
     * @param title the title pf the dialog box.
     * @param fileExt This string is the extension of the target file. e.g. '*.txt','*.xml', etc. The * is not required.
     * @param fileExtDescription Additional description to accompany the extension. It is suggested to add the type of file.
     * @param initialDirectory the initial directory, or the directory that the user first see when the dialog box is opened.
     * @return the file that contains the retrieved file data. Null if no file was saved.
     */
    public File promptGetFileLocation(Window parent, String title, String fileExt, String fileExtDescription, File initialDirectory){
        JFileChooser chooser = new JFileChooser();
        String dialogTitle = title;
        GenericFileFilter fileFilter = new GenericFileFilter();
        fileFilter.setExtension(fileExt);
        fileFilter.setDescription(fileExtDescription);
        chooser.setCurrentDirectory(initialDirectory);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setDialogTitle(dialogTitle);
        chooser.addChoosableFileFilter(fileFilter);

        return promptSaveDataAsFile(parent, chooser, dialogTitle);
    }

    /**
     * Returns the chosen file with the active filter's extension ensured, or null when the user
     * cancels.
     */
    private File promptSaveDataAsFile(Window parent, JFileChooser chooser, String type) {

        // Open save dialog  
        int answer = chooser.showSaveDialog(parent);      

        // See if user pressed save  
        if (answer == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The extension comes from the filter active when Save was pressed, not from the typed
            // name.
            String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
            String fileName = file.getAbsolutePath();
            // Append extension if one wasn't provided  
            if (!fileName.endsWith("." + ext)) {
                if (fileName.endsWith(".")) {
                    file = new File(fileName + ext);
                } else {
                    file = new File(fileName + "." + ext);
                }

            }
            // Check if file exists  
            if (file.exists()) {
                // The existence check runs after the extension is appended, so it tests the file
                // that will actually be returned.
                int n = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());

                if (n == JOptionPane.YES_OPTION) {
                    return file;
                } 
                // Ask again for the file name  
                return promptSaveDataAsFile(parent, chooser, type);
            }
            return file;
        }
        return null;
    }

    /**
     * Extensions are stored without the leading dot. promptSaveDataAsFile adds it when appending.
     */
    public static enum FileType {
        CSV("csv", "CSV File (*.csv)"), ZIP("zip", "ZIP File (*.zip)"), VDX("vdx", "Visio Diagram (*.vdx)");

        private final String extension;
        private final String description;

        FileType(String extension, String description) {
            this.extension = extension;
            this.description = description;
        }

        public String getExtension() {
            return extension;
        }

        public String getDescription() {
            return description;
        }

    }
}
