package com.melritix.lanet.client.core.netflow.model.report.xsl;

import java.io.File;

/**
 * Table models whose contents can be exported as a CSV file.
 */
public interface ExportableCsvTableModel {

    /**
     * Writes a CSV file.
     *
     * @param file the file to write into
     */
    void saveData(final File file);
}
