/*
 * Swing file-chooser filter that accepts every directory, so the user can navigate, and only
 * regular files whose extension matches the configured one, ignoring case.
 */
package com.melritix.lanet.commons.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class GenericFileFilter extends FileFilter {

    @Override
    public boolean accept(File file) {
        boolean rc = false;

        if (file.isDirectory()) {
            // Allow directory traversal.
            rc = true;
        } else if (file.isFile()) {
            String name = file.getName();
            // The text after the last dot is the extension, so "backup.tar.gz" gives "gz"; a name
            // without a dot is rejected, and while the extension is unset equalsIgnoreCase(null)
            // is false, so no file matches.
            final int dotIndex = name.lastIndexOf((int) '.');
            if (dotIndex >= 0) {
                String nameExt = name.substring(dotIndex + 1);
                if (nameExt.equalsIgnoreCase(this.extension)) {
                    rc = true;
                }
            }
        }

        return rc;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    private String extension;
    private String description;

}
