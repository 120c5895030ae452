/*
 * Swing file chooser filter that accepts directories, so they stay navigable, and files whose last
 * extension is csv in any case.
 */
package com.melritix.lanet.reporting.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class CsvFileFilter extends FileFilter {
    @Override
    public boolean accept(final File f) {
        if (f.isDirectory()) {
            return true;
        }

        final String fileName = f.getName();
        final int pos = fileName.lastIndexOf(".");

        // Only the text after the last dot counts, case-insensitively.
        if (pos > -1) {
            // For example, "Data.CSV" yields "csv" and is accepted, while "a.csv.bak" yields "bak"
            // and is rejected.
            final String extension = fileName.substring(pos + 1).toLowerCase();
            return extension.equals("csv");
        } else {
            return false;
        }
    }

    @Override
    public String getDescription() {
        return "CSV File (*.csv)";
    }
}
