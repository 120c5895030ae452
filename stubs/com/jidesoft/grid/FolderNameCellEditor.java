// Stand-in for JIDE Grids' FolderNameCellEditor (commercial, not served by Maven Central): edits a
// folder path as text, with a "..." button that picks a folder in a file chooser.
package com.jidesoft.grid;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

public class FolderNameCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The editor context under which String cells hold folder names. */
    public static final EditorContext CONTEXT = new EditorContext("FolderName");

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JTextField field = new JTextField();

    public FolderNameCellEditor() {
        JButton browse = new JButton("...");
        browse.setMargin(new java.awt.Insets(0, 2, 0, 2));
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                File folder = chooser.getSelectedFile();
                field.setText(folder.getAbsolutePath());
                stopCellEditing();
            }
        });
        field.addActionListener(e -> stopCellEditing());
        panel.add(field, BorderLayout.CENTER);
        panel.add(browse, BorderLayout.EAST);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        field.setText(value == null ? "" : value.toString());
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        return field.getText();
    }
}
