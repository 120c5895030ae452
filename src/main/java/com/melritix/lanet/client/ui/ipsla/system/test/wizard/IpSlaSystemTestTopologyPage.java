/*
 * Builds a wizard page where the user picks a network topology and a connection direction for the
 * test type already held in the wizard model, and shows a diagram for the chosen pair. The
 * topology combo is filled from the test type's supported topologies. Each new topology selection
 * rebuilds the direction combo from the directions that type supports for that topology, then
 * refreshes the diagram and which combos are enabled. A page listener reloads both combos from the
 * model on event 3199 and writes the selection back on event 3200. The direction combo is derived
 * from the topology combo's current selection, so the topology combo must be filled first.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestTopologyPage extends AbstractWizardPage {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DIRECTION_LABEL = "Connection Direction Between End Points";
    private static final String TOPOLOGY_LABEL = "Network Topology";

    /**
     * This map is used to show the user a diagram of what their network topology looks like.
     */
    private final Map<IpSlaSystemTestType, Map<IpSlaSystemTestTopologyType,
        Map<IpSlaSystemTestDirection, Icon>>> topologyIconMap;

    /**
     * Both combos hold display-name strings, not enum values, and every reader converts them back
     * with getEnumFromDisplayName.
     */
    private final JComboBox topologyComboBox = new JComboBox();
    private final JComboBox directionComboBox = new JComboBox();
    /**
     * Shows the diagram for the current selection, and has neither icon nor border when either
     * combo lacks a usable selection.
     */
    private final JLabel iconLabel = new JLabel();

    private final IpSlaSystemTestWizardModel model;

    public IpSlaSystemTestTopologyPage(final String title, final String description,
            final IpSlaSystemTestWizardModel model) {
        super(title, description);

        // The model is read and written from page events and listeners, so it is checked here
        // rather than on first use.
        ValidationUtils.checkNull(model);

        this.model = model;

        topologyIconMap = new EnumMap<>(IpSlaSystemTestType.class);
        // The icon map is filled in the constructor, before any content or listener exists that
        // could call setExampleIcon, which looks icons up in it.
        initTopologyIconMap();

        addPageListener(new PageListener() {

            public void pageEventFired(final PageEvent pe) {
                // Only two event IDs are handled: 3199 reloads the combos from the model and 3200
                // stores the current selection into it, and all other events are ignored.
                switch (pe.getID()) {
                case 3199:
                    initSettings();
                    break;

                case 3200:
                    updateModel();
                    break;

                default:
                    break;
                }
            }
        });
    }

    /**
     * Fills the three-level lookup used by setExampleIcon, keyed by test type, then topology, then
     * direction. REALTIME gets three hub-and-spoke directions plus a bidirectional mesh, while
     * APPLICATIONS gets only hub-and-spoke with hub-to-spoke.
     */
    private void initTopologyIconMap() {
        Map<IpSlaSystemTestDirection, Icon> directionIconMap;
        Map<IpSlaSystemTestTopologyType, Map<IpSlaSystemTestDirection, Icon>> topologyTypeMap;

        directionIconMap = new EnumMap<>(IpSlaSystemTestDirection.class);
        directionIconMap.put(IpSlaSystemTestDirection.BIDIRECTIONAL,
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hs_bd.png"));
        directionIconMap.put(IpSlaSystemTestDirection.HUB_TO_SPOKE,
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hs_h_to_s.png"));
        directionIconMap.put(IpSlaSystemTestDirection.SPOKE_TO_HUB,
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hs_s_to_h.png"));
        topologyTypeMap = new EnumMap<>(IpSlaSystemTestTopologyType.class);
        topologyTypeMap.put(IpSlaSystemTestTopologyType.HUB_AND_SPOKE, directionIconMap);
        // A fresh inner map is made for each topology, so the mesh entry does not land in the
        // hub-and-spoke map built above.
        directionIconMap = new EnumMap<>(IpSlaSystemTestDirection.class);
        directionIconMap.put(IpSlaSystemTestDirection.BIDIRECTIONAL,
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/mesh.png"));
        topologyTypeMap.put(IpSlaSystemTestTopologyType.MESH, directionIconMap);
        topologyIconMap.put(IpSlaSystemTestType.REALTIME, topologyTypeMap);

        directionIconMap = new EnumMap<>(IpSlaSystemTestDirection.class);
        directionIconMap.put(IpSlaSystemTestDirection.HUB_TO_SPOKE,
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/applications.png"));
        topologyTypeMap = new EnumMap<>(IpSlaSystemTestTopologyType.class);
        topologyTypeMap.put(IpSlaSystemTestTopologyType.HUB_AND_SPOKE, directionIconMap);
        topologyIconMap.put(IpSlaSystemTestType.APPLICATIONS, topologyTypeMap);
    }

    /**
     * Stacks the topology panel, the direction panel and the diagram in one column. The topology
     * panel is built first because it fills the topology combo, and the direction panel then
     * derives its choices from that combo's selection.
     */
    public JComponent createWizardContent() {
        final JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints topologyConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(getTopologyTypePanel(), topologyConstraints);

        GridBagConstraints directionConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(16, 0, 0, 0), 0, 0);
        mainPanel.add(getDirectionPanel(), directionConstraints);

        // Only the diagram row has vertical weight, so it takes any extra height while the two
        // combo rows keep their preferred height.
        GridBagConstraints iconConstraints = new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(16, 0, 0, 0), 0, 0);
        mainPanel.add(getIconPanel(), iconConstraints);

        mainPanel.validate();
        // The size is measured after validate so that the preferred size covers all three rows,
        // and the panel then cannot shrink below it.
        mainPanel.setMinimumSize(mainPanel.getPreferredSize());

        return mainPanel;
    }

    /**
     * Rebuilds the topology combo from the model's test type, leaving out NOT_SPECIFIED. The
     * selection comes from the model when it holds a real topology, otherwise from the first
     * entry. The selection is made before the model is installed, so no item event reaches the
     * listener.
     */
    private void initTopologyComboBox() {
        final DefaultComboBoxModel topologyComboModel = new DefaultComboBoxModel();

        for (final IpSlaSystemTestTopologyType topologyType : model.getType().getSupportedTopologyTypes()) {
            if (topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED) {
                topologyComboModel.addElement(topologyType.getDisplayName());
            }
        }

        final IpSlaSystemTestTopologyType selectedTopologyType = model.getTopologyType();
        topologyComboModel.setSelectedItem(
                (selectedTopologyType != null && selectedTopologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED)
                ? selectedTopologyType.getDisplayName()
                : topologyComboModel.getElementAt(0));

        // Replacing the model fires no item event, so callers refresh the direction combo, the
        // diagram and the enabled state themselves.
        topologyComboBox.setModel(topologyComboModel);
        topologyComboBox.setMinimumSize(topologyComboBox.getPreferredSize());
    }


    /**
     * Topology type represents how the End Points of the test are related to the rest of the network.
     * This is used in conjunction with the IpSlaSystemTestDirection enum to fully define the Network Topology.
     *
     * @return Panel that presents a list of network topologies to the user.
     */
    private JPanel getTopologyTypePanel() {
        // The combo is filled before the listener is attached, so this first fill does not rebuild
        // the direction combo.
        initTopologyComboBox();

        topologyComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(final ItemEvent e) {
                // Acting only on SELECTED ignores the DESELECTED half of each change, so the
                // rebuild runs once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final DefaultComboBoxModel directionComboModel = new DefaultComboBoxModel();

                    if (topologyComboBox.getSelectedItem() != null) {
                        final String topologyTypeString = (String)topologyComboBox.getSelectedItem();
                        final IpSlaSystemTestTopologyType topologyType =
                                IpSlaSystemTestTopologyType.getEnumFromDisplayName(topologyTypeString);

                        // When the display name maps to no real topology, the direction combo
                        // stays empty, which clears the diagram and makes areSettingsValid false.
                        if (topologyType != null && topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED) {
                            for (final IpSlaSystemTestDirection direction :
                                    model.getType().getSupportedDirections(topologyType)) {
                                directionComboModel.addElement(direction.getDisplayName());
                            }
                        } else {
                            LOGGER.warn(topologyType + " is not a valid topology selection");
                        }
                    }

                    // A DefaultComboBoxModel selects the first element added to it, so after a
                    // topology change the first supported direction becomes selected rather than
                    // the direction stored in the model.
                    directionComboBox.setModel(directionComboModel);

                    setExampleIcon();
                    setEnabledState();
                }
            }
        });

        final JPanel mainPanel = new JPanel(new GridBagLayout());
        final TitledBorder topologyBorder = BorderFactory.createTitledBorder(TOPOLOGY_LABEL);
        topologyBorder.setTitleFont(mainPanel.getFont().deriveFont(Font.BOLD));
        mainPanel.setBorder(topologyBorder);

        GridBagConstraints comboConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0);
        mainPanel.add(topologyComboBox, comboConstraints);

        return mainPanel;
    }

    /**
     * Rebuilds the direction combo from the directions that the model's test type supports for the
     * topology now selected in the topology combo, so it must run after that combo is filled. This
     * path keeps the model's stored direction when it is a real one. For example, with
     * HUB_AND_SPOKE selected and SPOKE_TO_HUB stored, that entry is selected instead of the first
     * one.
     */
    private void initDirectionComboBox() {
        final DefaultComboBoxModel directionComboModel = new DefaultComboBoxModel();
        final IpSlaSystemTestTopologyType topologyType =
                IpSlaSystemTestTopologyType.getEnumFromDisplayName((String) topologyComboBox.getSelectedItem());

        for (final IpSlaSystemTestDirection direction : model.getType().getSupportedDirections(topologyType)) {
            if (direction != IpSlaSystemTestDirection.NOT_SPECIFIED) {
                directionComboModel.addElement(direction.getDisplayName());
            }
        }

        final IpSlaSystemTestDirection selectedDirection = model.getDirection();
        directionComboModel.setSelectedItem(
                (selectedDirection != null && selectedDirection != IpSlaSystemTestDirection.NOT_SPECIFIED)
                ? selectedDirection.getDisplayName() : directionComboModel.getElementAt(0));

        directionComboBox.setModel(directionComboModel);
        directionComboBox.setMinimumSize(directionComboBox.getPreferredSize());
    }

    private JPanel getDirectionPanel() {
        initDirectionComboBox();

        // A direction change needs no rebuild, so it only refreshes the diagram and the enabled
        // state.
        directionComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setExampleIcon();
                    setEnabledState();
                }
            }
        });

        final JPanel mainPanel = new JPanel(new GridBagLayout());
        final TitledBorder directionBorder = BorderFactory.createTitledBorder(DIRECTION_LABEL);
        directionBorder.setTitleFont(mainPanel.getFont().deriveFont(Font.BOLD));
        mainPanel.setBorder(directionBorder);

        GridBagConstraints comboConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0);
        mainPanel.add(directionComboBox, comboConstraints);

        return mainPanel;
    }

    /**
     * Finds the diagram by converting both display names back to enum values and looking up test
     * type, topology and direction in turn. A missing or NOT_SPECIFIED selection clears both icon
     * and border, so no empty framed box is shown.
     */
    private void setExampleIcon() {
        if (directionComboBox.getSelectedItem() == null || topologyComboBox.getSelectedItem() == null) {
            iconLabel.setBorder(null);
            iconLabel.setIcon(null);
            return;
        }

        final IpSlaSystemTestTopologyType topologyType =
                IpSlaSystemTestTopologyType.getEnumFromDisplayName((String) topologyComboBox.getSelectedItem());
        final IpSlaSystemTestDirection direction =
                IpSlaSystemTestDirection.getEnumFromDisplayName((String) directionComboBox.getSelectedItem());

       if (topologyType == null || topologyType == IpSlaSystemTestTopologyType.NOT_SPECIFIED
               || direction == null || direction == IpSlaSystemTestDirection.NOT_SPECIFIED) {

            iconLabel.setBorder(null);
            iconLabel.setIcon(null);
            return;
        }

        // The black frame is added only on this path, together with the looked-up icon.
        iconLabel.setIcon(topologyIconMap.get(model.getType()).get(topologyType).get(direction));
        iconLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    }

    /**
     * Centres the label without stretching it. The mesh image is set here so the panel's minimum
     * size is measured with a diagram in place, and setExampleIcon later replaces or clears it.
     */
    private JPanel getIconPanel() {
        final JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints iconConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(iconLabel, iconConstraints);
        iconLabel.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/mesh.png"));

        mainPanel.validate();
        mainPanel.setMinimumSize(mainPanel.getPreferredSize());
        return mainPanel;
    }

    /**
     * Writes topology and direction to the model in a single call, and only when both combos have
     * a selection. Otherwise the model keeps its previous values.
     */
    private void updateModel() {
        if (areSettingsValid()) {
            final IpSlaSystemTestTopologyType topologyType =
                    IpSlaSystemTestTopologyType.getEnumFromDisplayName((String) topologyComboBox.getSelectedItem());
            final IpSlaSystemTestDirection direction =
                    IpSlaSystemTestDirection.getEnumFromDisplayName((String) directionComboBox.getSelectedItem());

            model.setTopologyTypeAndDirection(topologyType, direction);
        }
    }

    /**
     * Disables any combo that offers only one choice. For example, two topologies and one
     * direction leave the topology combo enabled and the direction combo disabled. Without a valid
     * selection, the enabled state is left as it was.
     */
    private void setEnabledState() {
        if (areSettingsValid()) {
            topologyComboBox.setEnabled(topologyComboBox.getItemCount() > 1);
            directionComboBox.setEnabled(directionComboBox.getItemCount() > 1);
        }
    }

    /**
     * Runs in dependency order: topology first, then the directions for that topology, then the
     * diagram and enabled state, which read both combos. The last two calls are needed because
     * installing new models fires no item events.
     */
    private void initSettings() {
        initTopologyComboBox();
        initDirectionComboBox();
        setExampleIcon();
        setEnabledState();
    }

    /**
     * Checks only that each combo has a selection, not that the selection maps to a real enum
     * value.
     */
    private boolean areSettingsValid() {
        return (topologyComboBox.getSelectedItem() != null)
                && (directionComboBox.getSelectedItem() != null);
    }

    /**
     * BACK depends only on whether this is the first step. NEXT gets 3301 only before the last
     * step and FINISH only on it, and each also needs both combos to have a selection.
     */
    public void setupWizardButtons() {
        final boolean first = getSelectedStepIndex() == 0;
        final boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        final boolean settingsValid = areSettingsValid();

        fireButtonEvent(!first ? 3301 : 3302, "BACK");
        fireButtonEvent((!last && settingsValid) ? 3301 : 3302,
                "NEXT");
        fireButtonEvent((last && settingsValid)  ? 3301 : 3302,
                "FINISH");

        setDefaultFocusComponent(topologyComboBox);
    }
}
