/*
 * Shows a file chooser limited to .nodeconn files and returns the chosen file. The dialog passes
 * this browser to ImportBrowseLocationAction to fill its location field.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.ui.backup.ImportLocationBrowserInterface;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImportNodeConnLocationBrowser implements ImportLocationBrowserInterface
{
    private final Window parentWindow;

    public ImportNodeConnLocationBrowser(final Window parentWindow)
    {
        ValidationUtils.checkNull(parentWindow);
        this.parentWindow = parentWindow;
    }

    @Override
    public File getImportLocation()
    {
        final JFileChooser fileChooser = new JFileChooser();

        fileChooser.setDialogTitle("Import Node Connection File");

        // Removing the accept-all filter leaves the nodeconn filter as the only option, so other
        // extensions are hidden.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter(
                String.format("LiveAction Node Connection File (*.%s)", "nodeconn"),
                "nodeconn"));

        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        final int result = fileChooser.showOpenDialog(parentWindow);

        if (result == JFileChooser.APPROVE_OPTION)
        {
            return fileChooser.getSelectedFile();
        }
        else
        {
            // Cancel or an error yields a File with an empty path rather than null. Callers always
            // get a non-null File and must check it themselves.
            return new File("");
        }
    }
}
