package com.melritix.lanet.client.ui.acl.panels;

import com.melritix.lanet.client.core.acl.util.AclUtility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out
 * all files except for ACL files.
 **/

public class AclFileFilter extends FileFilter {

    //Accept all directories and files with the extension, "acl"
    public boolean accept(File f) {
        // Directories are accepted so the user can still navigate into folders in the chooser.
        if (f.isDirectory()) {
            return true;
        }

        // The extension can be null for names without one; only an exact, case-sensitive "acl" is
        // accepted.
        String extension = AclUtility.getExtension(f);
        if (extension != null) {
            if (extension.equals("acl")) {
                return true;
            }
        }
        return false;
    }

    //The description of this filter
    public String getDescription() {
        return "ACL Files";
    }
}
