/*
 * Abstract table model base for mediatrace tables. It holds the MediatraceModel given through
 * setData and can export its current cells as CSV: a header row of column names, then one line per
 * row. Subclasses supply the columns, rows and values that saveData reads.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public abstract class MediatraceRowTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {
    /**
     * Stays null until setData is called, so subclasses must handle a model with no data.
     */
    private MediatraceModel model;

    public MediatraceRowTableModel() {
    }

    public void setData(MediatraceModel model) {
        this.model = model;
    }

    public MediatraceModel getData() {
        return this.model;
    }

    /**
     * Persist data to file.
     */
    protected void saveData(Window parent, File selectedFile) {
        // Lines end with the platform separator, for example CRLF on Windows.
        String lf = System.getProperty("line.separator");
        try (OutputStream outStream = new FileOutputStream(selectedFile);
                Writer writer = new OutputStreamWriter(outStream, "utf-8")) {
            for (int col = 0; col < getColumnCount(); col++) {
                writer.write(getColumnName(col));
                if (col < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);
            for (int row = 0; row < getRowCount(); row++) {
                for (int col = 0; col < getColumnCount(); col++) {
                    // String.valueOf turns a null cell into the text "null".
                    String value = String.valueOf(getValueAt(row, col));
                    // A value containing a comma is quoted so it stays one field: 1,5 is written
                    // as "1,5".
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (col < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // I/O errors are shown in a dialog and not rethrown, so the caller cannot tell a
            // failed export, and the file may be left partly written.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Count Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
