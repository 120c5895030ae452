/*
 * Opens a file chooser, limited to files with the lfg extension plus directories, over the
 * services' parent window, and returns the chosen file.
 */
package com.melritix.lanet.server.management.ui.backup;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportLocationBrowser implements ImportLocationBrowserInterface {
  private final ManagementServices services;

  public ImportLocationBrowser(final ManagementServices services) {
    ValidationUtils.checkNull(services);
    this.services = services;
  } @Override public File getImportLocation() {

    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Import Configuration");
    // Turning off the accept-all filter leaves the lfg filter as the only one.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("LiveAction Exported Configurations (*.lfg)", "lfg"));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    // showOpenDialog blocks until the user approves, cancels or closes the chooser.
    int result = fileChooser.showOpenDialog(services.getParentWindow());
    if (result == JFileChooser.APPROVE_OPTION) {
      return fileChooser.getSelectedFile();
    }

    // When nothing is approved, a File with an empty path is returned rather than null.
    return new File("");
  }
}
