/*
 * Builds a check-box list in which the user picks which pollable IP SLA test types the system
 * topology shows, and sends each change straight to the topology controller. The constructor
 * copies the controller's current filtered types into ipSlaList, which createListPanel uses to
 * pre-check matching entries. Selection listeners then rebuild ipSlaList from the checked values
 * and hand it to the controller. A right-click popup offers check-all and check-none shortcuts,
 * which act on the same selection model and so reach the same listeners.
 */
package com.melritix.lanet.client.ui.ipsla.system;

import com.jidesoft.swing.CheckBoxList;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FilterIpslaPanel extends JPanel {

    /**
     * The list entries in order. Check-box indexes and the select-all range are positions in this
     * array.
     */
    private static IpSla.Type[] TYPES = IpSla.Type.POLLING_SUPPORTED;

    // Protocol list
    private List<IpSla.Type> ipSlaList = new ArrayList<IpSla.Type>();
    /**
     * Created in createListPanel, and null until the constructor reaches that step.
     */
    private CheckBoxList protocolList;
    private IpslaSystemTopologyController ipSlaSystemTopologyController;

    public FilterIpslaPanel(IpslaSystemTopologyController ipSlaSystemTopologyController) {
        this.ipSlaSystemTopologyController = ipSlaSystemTopologyController;
        // The filter is copied into ipSlaList before createListPanel runs, because the pre-check
        // loop reads it.
        ipSlaList.addAll(ipSlaSystemTopologyController.getIpSlaFilteredTypes());

        setLayout(new BorderLayout());
        add(new JLabel("Select the tests you want to view"), BorderLayout.NORTH);
        add(createListPanel(), BorderLayout.CENTER);

        setMinimumSize(new Dimension(240, 300));
        setPreferredSize(new Dimension(240, 300));
    }

    private JComponent createListPanel() {
        protocolList = new CheckBoxList(TYPES);
        // Checks each type already in the filter by its index; for example, if the filter holds
        // only the type at position 1, only the interval (1, 1) is added.
        for (int i = 0; i < TYPES.length; i++) {
            if (ipSlaList.contains(TYPES[i])) {
                protocolList.getCheckBoxListSelectionModel().addSelectionInterval(i, i);
            }
        }

        protocolList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Shows each type's display name instead of its toString text. Other values keep
                // their toString text.
                String name = value.toString();
                if (value instanceof IpSla.Type) {
                    name = ((IpSla.Type) value).getDisplayName();
                }
                return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
            }
        });

        protocolList.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent lse) {
                // Rebuilds the filter from scratch on every selection change, so unchecking a type
                // removes it without any diff tracking.
                ipSlaList.clear();
                Object[] protocols = protocolList.getCheckBoxListSelectedValues();
                for (Object o : protocols) {
                    IpSla.Type type = (IpSla.Type) o;
                    ipSlaList.add(type);
                }

                // The same ipSlaList instance is passed on every change.
                ipSlaSystemTopologyController.setIpSlaFilteredTypes(ipSlaList);
            }
        });

        protocolList.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent lse) {
                ipSlaList.clear();
                Object[] protocols = protocolList.getCheckBoxListSelectedValues();
                for (Object o : protocols) {
                    IpSla.Type type = (IpSla.Type) o;
                    ipSlaList.add(type);
                }

                ipSlaSystemTopologyController.setIpSlaFilteredTypes(ipSlaList);
            }
        });

        // The popup is checked on both press and release because platforms differ in which of
        // these events is the popup trigger.
        protocolList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showPopup(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    showPopup(me);
                }
            }
        });

        JScrollPane scroll = new JScrollPane(protocolList);
        return scroll;
    }

    private void showPopup(MouseEvent me) {
        JPopupMenu popup = new JPopupMenu();

        popup.add(new AbstractAction("Select all") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Checks every entry from index 0 to the last, which fires the selection listeners
                // and so updates the controller.
                protocolList.getCheckBoxListSelectionModel().setSelectionInterval(0, TYPES.length - 1);
            }
        });

        popup.add(new AbstractAction("Select none") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                protocolList.getCheckBoxListSelectionModel().clearSelection();
            }
        });
        // The menu opens at the mouse position within the list.
        popup.show(me.getComponent(), me.getX(), me.getY());
    }
}
