// Stand-in for JIDE Grids' MultilineStringCellEditor (commercial, not served by Maven Central): edits
// a String cell in a text area opened in a popup under the cell; Ctrl+Enter or clicking away commits.
package com.jidesoft.grid;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Shows the cell as a flat button (value with newlines as spaces) and, just after editing starts
 * or on click, opens a popup text area under it. Ctrl+Enter hides the popup; any hiding then stops
 * editing on the event queue, committing the area's text.
 */
public class MultilineStringCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** The editor context under which String cells get this editor and MultilineStringCellRenderer. */
    public static final EditorContext CONTEXT = new EditorContext("MultilineString");

    private final JButton cell = new JButton();
    private final JTextArea textArea = new JTextArea(5, 20);
    private final JPopupMenu popup = new JPopupMenu();

    public MultilineStringCellEditor() {
        cell.setHorizontalAlignment(JButton.LEADING);
        cell.setBorderPainted(false);
        cell.addActionListener(e -> showPopup());
        popup.add(new JScrollPane(textArea));
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(MultilineStringCellEditor.this::stopCellEditing);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        textArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "commit");
        textArea.getActionMap().put("commit", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        });
    }

    private void showPopup() {
        popup.setPreferredSize(new Dimension(Math.max(cell.getWidth(), 200), 120));
        popup.show(cell, 0, cell.getHeight());
        textArea.requestFocusInWindow();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        textArea.setText(value == null ? "" : value.toString());
        cell.setText(textArea.getText().replace('\n', ' '));
        SwingUtilities.invokeLater(this::showPopup);
        return cell;
    }

    @Override
    public Object getCellEditorValue() {
        return textArea.getText();
    }
}
