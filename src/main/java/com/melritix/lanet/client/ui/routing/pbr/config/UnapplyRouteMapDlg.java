/*
 * Shows a modal dialog that removes one chosen route map from interfaces the user checks.
 * showDialog first checks the config model for any route map names or instances, shows an
 * information message if there are none, and otherwise builds the dialog with a Frame or Dialog
 * owner and centers it. The content panel fills a sorted combo of route map names and a checkbox
 * list of the interfaces carrying the selected map; changing the combo rebuilds the list, and
 * checking items enables OK. OK sends one remove-instance change per checked interface through the
 * shared ConfigChanger and then closes the dialog.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListSelectionModel;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.JideUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnapplyRouteMapDlg extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared factory that builds the remove op for each checked interface when OK is pressed.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Source of the config model that the content panel, list builder and renderer read, and the
     * target of every change made by OK.
     */
    private ConfigChanger changer;
    private String initialRouteMapName;

    /**
     * Built in createContentPanel; its selection decides which interfaces the checkbox list shows.
     */
    private JComboBox routeMapCombo;
    private CheckBoxList interfaceList;

    /**
     * Assigned in createButtonPanel and enabled only while at least one interface is checked; the
     * content panel's listeners read it only when they fire.
     */
    private Action okAction;

    public static void showDialog(Window parent, String title, ConfigChanger changer, String initialRouteMapName) {
        // The dialog opens when a route map is defined or applied to an interface. Names that
        // appear only in instances are added later in createContentPanel.
        if (changer.getConfigModel().getRouteMapNames().isEmpty() && changer.getConfigModel().getRouteMapInstances().isEmpty()) {
            String message = "There are no route maps applied to any interfaces.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            UnapplyRouteMapDlg dialog = makeDialog(parent, title, changer, initialRouteMapName);
            dialog.setSize(350, 400);
            dialog.setResizable(false);
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);
        }
    }

    private static UnapplyRouteMapDlg makeDialog(Window parent, String title, ConfigChanger changer, String initialRouteMapName) {
        // A Window that is neither a Frame nor a Dialog ends up with a null Dialog owner.
        if (parent instanceof Frame) {
            return new UnapplyRouteMapDlg((Frame)parent, title, changer, initialRouteMapName);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog)parent;
            }
            return new UnapplyRouteMapDlg(dialog, title, changer, initialRouteMapName);
        }
    }

    private UnapplyRouteMapDlg(Frame parent, String title, ConfigChanger changer, String initialRouteMapName) {
        super(parent, title, true);
        // The checks come after super because a Java constructor must call super first.
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        if (initialRouteMapName == null) {
            throw new IllegalArgumentException("initialRouteMapName is null");
        }

        this.changer = changer;
        this.initialRouteMapName = initialRouteMapName;
    }

    /**
     * Same as the Frame constructor; only the owner type differs.
     */
    private UnapplyRouteMapDlg(Dialog parent, String title, ConfigChanger changer, String initialRouteMapName) {
        super(parent, title, true);
        if (changer == null) {
            throw new IllegalArgumentException("changer is null");
        }
        if (initialRouteMapName == null) {
            throw new IllegalArgumentException("initialRouteMapName is null");
        }

        this.changer = changer;
        this.initialRouteMapName = initialRouteMapName;
    }

    public JComponent createBannerPanel() {
        // Returning null gives the dialog no banner area.
        return null;
    }

    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // collect the names of all route maps currently instantiated.
        Set<String> routeMapNames = new HashSet<>(changer.getConfigModel().getRouteMapNames());
        // The instance values are the route map names in use on interfaces, so a map that is
        // applied but not in the names list still appears; the set drops duplicates.
        routeMapNames.addAll(changer.getConfigModel().getRouteMapInstances().values());
        List<String> routeMaps = new ArrayList<>(routeMapNames);
        Collections.sort(routeMaps, Utils.getPrimaryCollator());

        JPanel policyPanel = new JPanel();
        policyPanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "Select a route map:", 4, 1), BorderFactory.createEmptyBorder(6, 5, 0, 5)));
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(routeMaps.toArray(new String[routeMaps.size()]));
        routeMapCombo = new JComboBox(comboModel);
        routeMapCombo.setPreferredSize(new Dimension(200, 25));
        int selectedIndex = comboModel.getIndexOf(initialRouteMapName);
        // getIndexOf gives -1 when the initial name is absent; index 0 then exists because
        // showDialog, the only path that creates this dialog, opens it only when names or
        // instances are non-empty.
        if (selectedIndex != -1) {
            routeMapCombo.setSelectedIndex(selectedIndex);
        } else {
            // otherwise, just choose the first one.
            routeMapCombo.setSelectedIndex(0);
        }

        policyPanel.add(routeMapCombo, BorderLayout.CENTER);
        panel.add(policyPanel, BorderLayout.NORTH);

        JPanel interfacePanel = new JPanel(new BorderLayout(2,2));
        interfacePanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "Select the interfaces you would like to remove this route map from:", 4, 1), BorderFactory.createEmptyBorder(6, 5, 0, 5)));
        panel.add(interfacePanel, BorderLayout.CENTER);

        interfaceList = new CheckBoxList();
        // Reads back the selection just made so the first list matches the combo.
        String routeMapName = (String)routeMapCombo.getSelectedItem();
        ListModel listModel = makeInterfaceListModel(routeMapName);
        interfaceList.setModel(listModel);
        interfaceList.setCellRenderer(new UnapplyRouteMapDlg.ListRenderer());
        interfacePanel.add(new JScrollPane(interfaceList), BorderLayout.CENTER);

        // Added after the initial selection so it does not fire for it; each newly selected map
        // rebuilds the list, which clears all checks, so OK is turned off.
        routeMapCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The DESELECTED event for the old item is ignored, so the list is rebuilt once
                // per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // update the interface list to only show interfaces with the selected route map.
                    String routeMapName = (String)routeMapCombo.getSelectedItem();
                    interfaceList.setModel(makeInterfaceListModel(routeMapName));
                    okAction.setEnabled(false);
                }
            }
        });

        // Listens to the checkbox model rather than row highlighting, so OK follows checked items
        // only.
        CheckBoxListSelectionModel selectionModel = interfaceList.getCheckBoxListSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                okAction.setEnabled(!interfaceList.getCheckBoxListSelectionModel().isSelectionEmpty());
            }
        });

        return panel;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // The assignment inside the call stores the action in okAction, which the content panel's
        // listeners use.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // for each selected interface, remove this route map instance
                List<Object> removeIfNames = JideUtils.getCheckedListSelectedValues(interfaceList);
                // Changes are applied one at a time; on the first failure the loop stops, removals
                // already passed to the changer stay in place, and later interfaces are not tried.
                for (Object removeIfName : removeIfNames) {
                    try {
                        changer.performChange(opFactory.makeRemoveRouteMapInstanceOp((String)removeIfName));
                    } catch (InvalidChangeException ice) {
                        LOGGER.error("failed to remove route map", ice);
                        JOptionPane.showMessageDialog(UnapplyRouteMapDlg.this, "Failed to remove the route map from interface " + removeIfName + ".", getTitle(), JOptionPane.ERROR_MESSAGE);
                        // The dialog closes on failure too, so the user must reopen it to retry
                        // the rest.
                        setVisible(false);
                        dispose();
                        return;
                    }
                }

                setVisible(false);
                dispose();
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);

        // Starts disabled because no interface is checked yet.
        okAction.setEnabled(false);
        // Registers OK and Cancel as the dialog's default and cancel actions.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Builds the rows for one route map: interface names are sorted, "local" is appended, and only
     * those the model reports as using this map are kept; a null name, as from an empty combo,
     * yields an empty model.
     */
    private ListModel makeInterfaceListModel(String routeMapName) {
        DefaultListModel listModel = new DefaultListModel();

        if (routeMapName != null) {
            ConfigModel model = changer.getConfigModel();

            List<String> interfaceNames = new ArrayList<>();
            interfaceNames.addAll(model.getInterfaceNames());
            Collections.sort(interfaceNames, Utils.getPrimaryCollator());
            // Appended after sorting so it always sits last, outside collator order.
            interfaceNames.add("local");

            for (String interfaceName : interfaceNames) {
                if (model.hasRouteMapForInterface(interfaceName, routeMapName)) {
                    listModel.addElement(interfaceName);
                }
            }
        }
        return listModel;
    }

    /**
     * Shows each interface with a fixed icon, the reserved name "local" capitalized, and any
     * applied route map name after a colon, e.g. "local" carrying map X shows "Local: X".
     */
    private class ListRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            String interfaceName = (String)value;
            ConfigModel model = changer.getConfigModel();

            String labelText;
            if ("local".equalsIgnoreCase(interfaceName)) {
                labelText = "Local";
            } else {
                labelText = interfaceName;
            }

            // The map name is read from the model at paint time rather than taken from the combo
            // selection.
            if (model.hasRouteMapApplied(interfaceName)) {
                labelText += ": " + model.getRouteMapNameForInterface(interfaceName);
            }

            // The icon is looked up again on every render call.
            label.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
            label.setText(labelText);
            return label;
        }
    }
}
