/*
 * Shows a modal dialog that lists network objects sorted by label, lets the user narrow the list
 * with a quick filter field and tick check boxes, and returns the ticked objects.
 * showSelectGnoOptionPane builds the list and the dialog, createButtonPanel wires up OK and
 * Cancel, and showPopup offers select all and select none on a right click. The check-box list and
 * the dialog are static fields that each call overwrites, and the button and popup actions read
 * them, so they always act on the dialog built last. Because the dialog is modal, setVisible
 * blocks until the dialog closes, and the result list, which only OK fills, is returned after
 * that.
 */
package com.melritix.lanet.client.ui.gno;

import com.jidesoft.list.FilterableCheckBoxList;
import com.jidesoft.list.QuickListFilterField;
import com.jidesoft.swing.CheckBoxList;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Custom dialog window for the user to quickly filter, select and remove a checked subset
 * of Generic Network Objects for bulk deletion.
 */
public class SelectGnoOptionPane {

    /**
     * Only static members are used, so no instances are created.
     */
    private SelectGnoOptionPane() {
    }

    /**
     * Static so that the anonymous OK and popup actions can reach the list. Each call to
     * showSelectGnoOptionPane replaces it.
     */
    private static CheckBoxList checkBoxList;
    private static JDialog dialog;

    /**
     * Shows a special JDialog with an alphabetically sorted list of Generic Network Objects. The user may
     * filter the list and check the GNOs to delete and click "OK" to return the user's checked choices.
     *
     * @param parent The parent component of the dialog window.
     * @param gnos   A List of available Generic Network Objects to delete.
     * @return A List of selected user choices of GNOs to delete. Will be an empty List if the user canceled out of the window.
     * Shows a warning dialog instead if the input list is empty.
     */
    public static List<GenericNetworkObject> showSelectGnoOptionPane(Window parent, List<GenericNetworkObject> gnos) {

        // This list is handed to the OK action, which fills it. It stays empty if the dialog is
        // closed by Cancel, Esc or the window frame, and it is also returned empty when gnos is
        // empty.
        final List<GenericNetworkObject> selectedGnos = new ArrayList<>();

        // gnos must be non-null. An empty list skips the dialog entirely and shows a warning
        // instead.
        if (!gnos.isEmpty()) {
            dialog = new JDialog(parent);
            dialog.setTitle("Remove Generic Network Objects");
            dialog.setSize(new Dimension(500, 400));
            dialog.setResizable(false);

            MigLayout layout = new MigLayout("", "[grow, fill]", "[][][grow][grow0]");
            JPanel panel = new JPanel(layout);

            JLabel topLabel = new JLabel("Select the Generic Network Object(s) to remove:");
            panel.add(topLabel, "span");

            // Sorts a copy, so the caller's list keeps its order. String.compareTo is
            // case-sensitive, so "Zeta" sorts before "alpha", and a null label on the left side
            // would throw NullPointerException.
            List<GenericNetworkObject> sortedGnos = new ArrayList<>(gnos);
            Collections.sort(sortedGnos, new Comparator<GenericNetworkObject>() {
                @Override
                public int compare(GenericNetworkObject left, GenericNetworkObject right) {
                    return left.getLabel().compareTo(right.getLabel());
                }
            });

            DefaultListModel model = new DefaultListModel();
            for (GenericNetworkObject gno : sortedGnos) {
                model.addElement(gno);
            }

            // The filter field wraps the full model and exposes a filtered display model. The
            // check-box list is built on that display model, so typing narrows the visible rows
            // while the underlying model keeps every object.
            QuickListFilterField filterField = new QuickListFilterField(model);
            panel.add(filterField, "span");

            checkBoxList = new FilterableCheckBoxList(filterField.getDisplayListModel());
            // This limits only the highlighted row. The values OK collects come from
            // getCheckBoxListSelectedValues, which is the checked state and not this row
            // selection.
            checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            checkBoxList.setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    if (value instanceof GenericNetworkObject) {
                        GenericNetworkObject gno = (GenericNetworkObject) value;
                        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                        String gnoAddress = gno.getAddressString();
                        String gnoLabel = gno.getLabel();
                        if (gnoAddress != null && !gnoLabel.equals(gnoAddress)) {
                            gnoLabel += " (" + gnoAddress + ")";
                        }
                        label.setText(gnoLabel);

                        return label;
                    }
                    return (JLabel) value;
                }
            });

            // The popup trigger is tested on both press and release because platforms differ in
            // which of the two mouse events reports it.
            checkBoxList.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopup(e);
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        showPopup(e);
                    }
                }
            });

            JScrollPane scrollPane = new JScrollPane(checkBoxList);
            // The preferred size matches the fixed 500x400 dialog. The third layout row is the
            // only one marked grow, so the list takes the space left after the label, filter and
            // button rows.
            scrollPane.setPreferredSize(dialog.getSize());

            panel.add(scrollPane, "span");

            panel.add(createButtonPanel(selectedGnos), "align right");

            dialog.getContentPane().add(panel);

            // Centring and the Esc binding must happen before setVisible, because setVisible on a
            // modal dialog does not return until the dialog closes.
            UiUtils.centerWindow(dialog);
            SdfUiUtils.setEscAsCloseAction(dialog);

            dialog.setModal(true);
            dialog.setVisible(true);
        } else {
            // The warning is shown in place of the dialog, and the method then returns the empty
            // list.
            JOptionPane.showMessageDialog(parent, "There are currently no Generic Network Objects to select.", "No Generic Network Objects Available", JOptionPane.WARNING_MESSAGE);
        }

        return selectedGnos;
    }

    /**
     * OK copies the checked values into selectedGnos, which is the same list the outer method
     * returns once the modal setVisible unblocks, then hides and disposes the dialog. Cancel only
     * closes the dialog, leaving the list empty.
     */
    private static JPanel createButtonPanel(final List<GenericNetworkObject> selectedGnos) {
        MigLayout layout = new MigLayout("", "[grow]", "[grow0]");
        JPanel panel = new JPanel(layout);

        panel.add(new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                Object[] objs = checkBoxList.getCheckBoxListSelectedValues();
                for (Object obj : objs) {
                    // The cast holds because the model is filled only with GenericNetworkObject
                    // instances.
                    selectedGnos.add((GenericNetworkObject)obj);
                }
                dialog.setVisible(false);
                dialog.dispose();
            }
        }), "align right, split 2");
        panel.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }));
        return panel;
    }

    /**
     * Builds a new popup for each trigger. Its two actions change the checked state of the shared
     * list, and the popup appears at the pointer position relative to the clicked component.
     */
    private static void showPopup(final MouseEvent me) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new AbstractAction("Select all") {
            public void actionPerformed(ActionEvent e) {
                checkBoxList.selectAll();
            }
        });
        popup.add(new AbstractAction("Select none") {
            public void actionPerformed(ActionEvent e) {
                checkBoxList.selectNone();
            }
        });
        if ( popup.getComponentCount() > 0 ) {
            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }
}
