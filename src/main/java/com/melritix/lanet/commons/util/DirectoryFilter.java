package com.melritix.lanet.commons.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories only, for choosing a folder.
 */
public class DirectoryFilter extends FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }

    @Override
    public String getDescription() {
        return "Directories";
    }
}
