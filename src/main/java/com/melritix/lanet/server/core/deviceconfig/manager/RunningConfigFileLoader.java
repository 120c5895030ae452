/*
 * Reads a running configuration from a text file the user picks. promptUserForFile shows a Swing
 * open dialog limited to .txt files, and loadFile reads the whole chosen file into a String after
 * checking that its name ends in .txt.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.io.IoUtils;

import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class RunningConfigFileLoader {

    public static String loadFile(File file) throws IOException {
        if (!isTextFile(file))
            throw new IOException("file is not a text file!");

        // try-with-resources closes the reader even when reading throws.
        try (FileReader in = new FileReader(file)) {
            return IoUtils.readString(in);
        }
    }

    /**
     * Case-sensitive suffix check on the absolute path only; contents are not inspected, so
     * "a.TXT" is rejected and any file named "*.txt" is accepted.
     */
    private static Boolean isTextFile(File file) {
        String filePathName = file.getAbsolutePath();

        if (filePathName.endsWith(".txt"))
            return true;
        else
            return false;
    }

    public static File promptUserForFile(Window parent) {

        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files", "txt");
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        int openCheck = chooser.showOpenDialog(parent);
        if (openCheck == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        } else {
            // Null when the dialog is cancelled or closed without approval; callers must check for
            // it before calling loadFile.
            return null;
        }
    }
}
