package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Action listener class for setting up a new file chooser to export
 * the specified data model to a Comma Separated Value file.
 *
 */
public class ExportToCSVAction implements ActionListener {

	//Data model to export to the CSV file.
	private ExportableCsvTableModel model;
	//Parent component to focus on when showing dialogs
	private Component componentToFocus = null;
	//Name of the dialog title for this component.
	private final String dialogTitle;
    private final ClientPreferences preferences;

    /**
	 * Export to CSV Action to enable data model to be written to CSV.
	 *
	 * @param preferences
	 * @param model
	 * @param dialogTitle
	 */
	public ExportToCSVAction(ClientPreferences preferences, ExportableCsvTableModel model, String dialogTitle) {
		this.model = model;
		this.dialogTitle = dialogTitle;
        this.preferences = preferences;
	}

	/**
	 * Sets the parent component to focus on for the save dialog
	 * that appears when exporting data.
	 *
	 * @param componentToFocus
	 */
	public void setComponentToFocus(Component componentToFocus) {
		this.componentToFocus = componentToFocus;
	}

	public void setExportableCsvTableModel(ExportableCsvTableModel model) {
		this.model = model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        // Opens the chooser in the saved export-directory preference.
        final File exportDir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
        final JFileChooser fileChooser = getFileChooser(dialogTitle, exportDir);
        saveDataToCsvFile(componentToFocus, model, fileChooser);
	}

	public static JFileChooser getFileChooser(String dialogTitle, File exportDir) {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setDialogTitle(dialogTitle);
		fileChooser.setCurrentDirectory(exportDir);
        final GenericFileFilter filter = new GenericFileFilter();
        filter.setExtension("csv");
		filter.setDescription("*.csv");
        fileChooser.addChoosableFileFilter(filter);
		// saveDataToCsvFile casts the active filter to GenericFileFilter, so the chooser passed
		// there must have one selected.
		fileChooser.setFileFilter(filter);
		return fileChooser;
	}

	public static void saveDataToCsvFile(Component componentToFocus, ExportableCsvTableModel model,
			JFileChooser fileChooser) {
		// On cancel or error the method returns without saving and without a message.
		int returnVal = fileChooser.showSaveDialog(componentToFocus);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = fileChooser.getSelectedFile();
				String ext = ((GenericFileFilter) fileChooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();
				// Appends the extension when it is missing: "report" becomes "report.csv",
				// "report." becomes "report.csv", and "report.csv" is unchanged. The check is
				// case-sensitive, so "report.CSV" becomes "report.CSV.csv".
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}
				//Check if the file exists
				if (file.exists()) {
					// Answering No reopens the same chooser. Any other response goes on to
					// overwrite the file.
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					if (response == JOptionPane.NO_OPTION) {
						//Recursively call saveDataToCsvFile action again!
						saveDataToCsvFile(componentToFocus, model, fileChooser);
						return;
					}
				}
				model.saveData(file);
			} catch (HeadlessException he) {
				JOptionPane.showMessageDialog(null, "Error saving file!\n" + he.getMessage(), "Save Flow Data",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
