/*
 * Builds the Swing editor for port-based color mappings: one row per PortColorMapping in the
 * supplied PortColorMappings, plus one row for the remaining color. Each row has a color button, a
 * protocol combo, a port text field, a port picker button and a direction combo. The constructor
 * builds every widget through initComponents, getPanel arranges them, and
 * getInputsAsPortColorMappings reads them back into a new PortColorMappings. Colors live only in
 * each button's ColorIcon, so the chooser handlers and the read-back share that state. The
 * protocol combo gates the port controls, and the picker dialog appends chosen ports to the row's
 * text field.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolApplicationUiUtilities;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.ProtocolDlg;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.topology.colormapping.AttributeDirection;
import com.melritix.lanet.commons.topology.colormapping.PortColorMapping;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorValue;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolDlgPortListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

public class PortMappingPanel extends ColorMappingPanel {
    /**
     * Static, so one renderer instance serves every protocol and direction combo of every panel.
     */
    private final static ListCellRenderer ENUM_LIST_CELL_RENDERER = Renderers.getLabeledListCellRenderer();
    /**
     * Owner dialog, used only to build the protocol list when a port picker opens; unlike the
     * other two arguments it does not go through checkNull.
     */
    private final Dialog parent;
    /**
     * Source of the initial rows and remaining color, read only in initComponents; edits are never
     * written back here but returned as a new object by getInputsAsPortColorMappings.
     */
    private final PortColorMappings colorMappings;
    /**
     * Used only to build the protocol list shown by the port picker dialog.
     */
    private final PortAssignmentsManager portAssignmentsManager;

    public PortMappingPanel(Dialog parent, PortColorMappings colorMappings, PortAssignmentsManager portAssignmentsManager) {
        // Both collaborators pass through ValidationUtils.checkNull before being stored; parent
        // does not.
        ValidationUtils.checkNull(colorMappings);
        ValidationUtils.checkNull(portAssignmentsManager);
        this.parent = parent;
        this.colorMappings = colorMappings;
        this.portAssignmentsManager = portAssignmentsManager;

        // Must run after the fields are assigned because it reads colorMappings; it fills
        // components and remainingComponent, which getPanel and getInputsAsPortColorMappings
        // depend on.
        initComponents();
    }

    /**
     * Builds a fresh panel with the usage hint above the row grid. Each call makes new containers
     * but reuses the same row widgets, and GroupLayout adds each widget to its own host, so a
     * second call pulls the widgets out of the panel from the first call; build it once per
     * display.
     */
    @Override
    JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Needs initComponents to have run, since buildValuePanel indexes into components.
        JComponent valuePanel = buildValuePanel();
        MultilineLabel descriptionLabel = new MultilineLabel("Enter individual port numbers or a range of numbers (e.g., 80 88-443)");

        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(descriptionLabel)
                        .addComponent(valuePanel)
        );

        // The hint sits above the grid with a related-size gap; horizontally both share one
        // parallel group, so they align at the leading edge.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(valuePanel)
        );

        return panel;
    }

    /**
     * Creates one PortDisplayComponent per stored mapping, in the order getColorMappings returns
     * them, then the remaining-color button. Row order matters: buildValuePanel places rows by
     * index and getInputsAsPortColorMappings emits mappings in the same order, so returned
     * mappings line up with the stored ones.
     */
    private void initComponents() {
        // A new list on every call; the constructor is the only caller, so it is built once per
        // panel.
        components = new ArrayList<>();

        for (final PortColorMapping colorMapping : colorMappings.getColorMappings()) {
            final JideButton colorButton = new JideButton();
            colorButton.setButtonStyle(2);
            // The icon is the only record of the row's color: the click handler below replaces it,
            // and getInputsAsPortColorMappings casts it back to ColorIcon to read the color, so
            // the icon must stay a ColorIcon.
            colorButton.setIcon(new ColorIcon(colorMapping.getColor()));
            colorButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Seeds the chooser with the color currently shown rather than the stored one,
                    // so repeated edits start from the last pick.
                    Color iconColor = ((ColorIcon) colorButton.getIcon()).getColor();
                    ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                    colorDialog.showMe();
                    Color returnColor = colorDialog.getColor();
                    // A null color from the chooser leaves the previous icon, and so the previous
                    // color, untouched.
                    if (null != returnColor) {
                        colorButton.setIcon(new ColorIcon(returnColor));
                    }
                }
            });

            // Offers only the protocols PortColorMappings reports as selectable; each row gets its
            // own array and so its own combo model.
            JComboBox protocolCombo = new JComboBox(PortColorMappings.getSelectableIpProtocols().toArray());
            protocolCombo.setRenderer(ENUM_LIST_CELL_RENDERER);

            // The formatter is built on COMP_VALIDATOR, whose pattern admits only digits,
            // whitespace and hyphens, empty included; the per-token checks happen later in
            // getInputsAsPortColorMappings.
            final JFormattedTextField textField = new JFormattedTextField(Formatters.getStringFormatter(COMP_VALIDATOR));
            // Without a stored value the field starts with a null value, which
            // getInputsAsPortColorMappings turns into a mapping with no ports.
            if (colorMapping.hasValue()) {
                textField.setValue(colorMapping.getDisplayString());
            }

            // Every direction is offered, in enum declaration order.
            EnumSet<AttributeDirection> attributeDirections = EnumSet.allOf(AttributeDirection.class);

            JComboBox directionCombo = new JComboBox(attributeDirections.toArray());
            directionCombo.setRenderer(ENUM_LIST_CELL_RENDERER);
            // Shows the stored direction; the protocol listener may later disable this combo, but
            // the selection stays.
            directionCombo.setSelectedItem(colorMapping.getDirection());

            // Left bare here; PortDisplayComponent gives it its label and click action.
            JButton pickerButton = new JButton();

            // Constructing the row registers the protocol listener, which the selection below
            // relies on.
            components.add(
                    new PortDisplayComponent(
                            colorButton,
                            new JLabel("Port"),
                            protocolCombo,
                            textField,
                            directionCombo,
                            pickerButton
                    )
            );

            // Done after the row exists on purpose: JComboBox.setSelectedItem fires an action
            // event, so the listener added in the PortDisplayComponent constructor runs now and
            // enables the port controls only for TCP or UDP. Placed before the row is built, the
            // listener would not yet exist and the controls would keep their default enabled state
            // until the user changed the protocol. A protocol not among the combo's items is
            // rejected, leaving the first item selected.
            protocolCombo.setSelectedItem(colorMapping.getProtocol());
        }

        // Same color-button pattern as the rows, for the remaining color stored in colorMappings;
        // its ColorIcon is read back by getInputsAsPortColorMappings.
        remainingComponent = new JideButton();
        remainingComponent.setButtonStyle(2);
        remainingComponent.setIcon(new ColorIcon(colorMappings.getRemainingColor()));
        remainingComponent.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Mirrors the row handler but reads and writes the remainingComponent
                        // field rather than a captured local.
                        Color iconColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
                        ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                        colorDialog.showMe();
                        Color returnColor = colorDialog.getColor();
                        if (null != returnColor) {
                            remainingComponent.setIcon(new ColorIcon(returnColor));
                        }
                    }
                }
        );
    }

    // Lays out the nine mapping rows followed by the "remaining" color row.
    private JComponent buildValuePanel() {
        // Rows are read by fixed index 0 through 8, so components must hold at least nine entries
        // or List.get throws; rows past the ninth would be built but not placed.
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Text only; the remaining row has no protocol, port or direction controls.
        JLabel remainingLabel = new JLabel("(Remaining)");

        // Six columns, one parallel group per widget kind, in the order color, label, protocol,
        // ports, picker, direction, with related gaps between. The remaining row is a separate
        // sequential group in the same outer parallel group, so it starts at the leading edge
        // without joining the columns. Combos and picker buttons are pinned to their preferred
        // width, while color buttons, labels and text fields use default sizing and may stretch.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addGroup(
                                layout.createParallelGroup()
                                        .addGroup(
                                                layout.createSequentialGroup()
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).colorButton)
                                                                        .addComponent(components.get(1).colorButton)
                                                                        .addComponent(components.get(2).colorButton)
                                                                        .addComponent(components.get(3).colorButton)
                                                                        .addComponent(components.get(4).colorButton)
                                                                        .addComponent(components.get(5).colorButton)
                                                                        .addComponent(components.get(6).colorButton)
                                                                        .addComponent(components.get(7).colorButton)
                                                                        .addComponent(components.get(8).colorButton)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).label)
                                                                        .addComponent(components.get(1).label)
                                                                        .addComponent(components.get(2).label)
                                                                        .addComponent(components.get(3).label)
                                                                        .addComponent(components.get(4).label)
                                                                        .addComponent(components.get(5).label)
                                                                        .addComponent(components.get(6).label)
                                                                        .addComponent(components.get(7).label)
                                                                        .addComponent(components.get(8).label)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(1).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(2).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(3).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(4).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(5).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(6).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(7).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(8).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).textField)
                                                                        .addComponent(components.get(1).textField)
                                                                        .addComponent(components.get(2).textField)
                                                                        .addComponent(components.get(3).textField)
                                                                        .addComponent(components.get(4).textField)
                                                                        .addComponent(components.get(5).textField)
                                                                        .addComponent(components.get(6).textField)
                                                                        .addComponent(components.get(7).textField)
                                                                        .addComponent(components.get(8).textField)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(1).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(2).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(3).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(4).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(5).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(6).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(7).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(8).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(
                                                                layout.createParallelGroup()
                                                                        .addComponent(components.get(0).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(1).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(2).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(3).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(4).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(5).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(6).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(7).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(components.get(8).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        )
                                        )
                                        .addGroup(
                                                layout.createSequentialGroup()
                                                        .addComponent(remainingComponent)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(remainingLabel)
                                        )
                        )
        );

        // One parallel group per row with members centered on each other, so a row is as tall as
        // its tallest widget; rows follow in index order with related gaps, and the remaining row
        // comes last. GroupLayout needs every component in both axes, so a widget added to one
        // group must also be added to the other.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(0).colorButton)
                                        .addComponent(components.get(0).label)
                                        .addComponent(components.get(0).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(0).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(0).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(0).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(1).colorButton)
                                        .addComponent(components.get(1).label)
                                        .addComponent(components.get(1).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(1).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(1).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(1).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(2).colorButton)
                                        .addComponent(components.get(2).label)
                                        .addComponent(components.get(2).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(2).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(2).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(2).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(3).colorButton)
                                        .addComponent(components.get(3).label)
                                        .addComponent(components.get(3).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(3).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(3).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(3).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(4).colorButton)
                                        .addComponent(components.get(4).label)
                                        .addComponent(components.get(4).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(4).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(4).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(4).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(5).colorButton)
                                        .addComponent(components.get(5).label)
                                        .addComponent(components.get(5).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(5).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(5).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(5).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(6).colorButton)
                                        .addComponent(components.get(6).label)
                                        .addComponent(components.get(6).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(6).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(6).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(6).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(7).colorButton)
                                        .addComponent(components.get(7).label)
                                        .addComponent(components.get(7).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(7).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(7).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(7).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(8).colorButton)
                                        .addComponent(components.get(8).label)
                                        .addComponent(components.get(8).protocolCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(8).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(8).pickerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(8).directionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(remainingComponent)
                                        .addComponent(remainingLabel)
                        )
        );

        return panel;
    }

    /**
     * Holds one row's six widgets and wires them: the protocol combo toggles the port controls,
     * and the picker button fills the text field from a dialog. Being non-static, it reads the
     * outer parent and portAssignmentsManager when the picker opens.
     */
    private class PortDisplayComponent {
        /**
         * Set once in the constructor and read directly by the outer class's layout and read-back
         * code.
         */
        private JideButton colorButton;
        private JLabel label;
        private JComboBox protocolCombo;
        private JFormattedTextField textField;
        private JComboBox directionCombo;
        private JButton pickerButton;

        private PortDisplayComponent(JideButton colorButton,
                                     JLabel label,
                                     JComboBox protocolCombo,
                                     JFormattedTextField textField,
                                     JComboBox directionCombo,
                                     JButton pickerButton) {
            this.colorButton = colorButton;
            this.label = label;
            this.protocolCombo = protocolCombo;
            this.textField = textField;
            this.directionCombo = directionCombo;
            this.pickerButton = pickerButton;
            // Twenty columns sets the field's preferred width, which the grid's ports column
            // follows.
            this.textField.setColumns(20);

            // Port entry only applies to TCP and UDP
            protocolCombo.addActionListener(
                    new ActionBean().setActionListener(
                            new ActionListener() {
                                // Runs on every selection event, including the programmatic one in
                                // initComponents. A null selection counts as neither TCP nor UDP
                                // and disables the controls. Disabling keeps the text and
                                // direction, and getInputsAsPortColorMappings still reads them.
                                public void actionPerformed(ActionEvent e) {
                                    StandardIpProtocol protocol = (StandardIpProtocol) PortDisplayComponent.this.protocolCombo.getSelectedItem();
                                    boolean enable = (protocol == StandardIpProtocol.TCP || protocol == StandardIpProtocol.UDP);
                                    PortDisplayComponent.this.textField.setEnabled(enable);
                                    // Because the picker is disabled along with the field, its
                                    // handler below only runs with TCP or UDP selected, never with
                                    // a null protocol.
                                    PortDisplayComponent.this.pickerButton.setEnabled(enable);
                                    PortDisplayComponent.this.directionCombo.setEnabled(enable);
                                }
                            }
                    )
            );

            // The button takes its label and click behavior from this ActionBean.
            this.pickerButton.setAction(
                    new ActionBean()
                            .setName("...")
                            .setActionListener(
                                    new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            // Read at click time, so the dialog opens for
                                            // whichever of TCP or UDP is chosen now.
                                            StandardIpProtocol protocol = (StandardIpProtocol) PortDisplayComponent.this.protocolCombo.getSelectedItem();
                                            ProtocolDlgPortListener portPickerListener = new ProtocolDlgPortListener() {
                                                // Receives the ports chosen in the dialog and
                                                // appends them, space-separated, after the text the
                                                // field shows, including typing not yet committed,
                                                // since getText is used.
                                                public void addPorts(List<Integer> portList) {
                                                    // An empty selection leaves the field untouched.
                                                    if (portList.size() > 0) {
                                                        StringBuilder updatedText = new StringBuilder();

                                                        // Puts a space before every port, e.g. [443, 8080]
                                                        // gives " 443 8080".
                                                        for (int port : portList) {
                                                            updatedText.append(" ").append(port);
                                                        }

                                                        // Drops that first space when the field is blank
                                                        // after trimming, so an empty field plus [443, 8080]
                                                        // becomes "443 8080" while "80" becomes "80 443
                                                        // 8080". A whitespace-only field keeps its
                                                        // whitespace in front; the empty leading token this
                                                        // causes when split later matches neither port
                                                        // pattern and is skipped.
                                                        if ("".equals(PortDisplayComponent.this.textField.getText().trim())) {
                                                            updatedText.deleteCharAt(0);
                                                        }

                                                        updatedText.insert(0, PortDisplayComponent.this.textField.getText());

                                                        // This calls setValue, so
                                                        // getInputsAsPortColorMappings, which reads
                                                        // getValue, sees the new ports without the field
                                                        // having to commit an edit.
                                                        PortDisplayComponent.this.textField.setValue(updatedText.toString());
                                                    }
                                                }
                                            };
                                            // Passes a null owner and the selected protocol's
                                            // getIpProtocol value; the outer parent serves only to
                                            // build the protocol list, and chosen ports come back
                                            // through portPickerListener.
                                            new ProtocolDlg(null, ProtocolApplicationUiUtilities.getProtocolList(parent, portAssignmentsManager), null, protocol.getIpProtocol(), portPickerListener);
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * One entry per stored mapping, filled by initComponents; its order is the row order in the
     * layout and in the returned mappings.
     */
    private List<PortDisplayComponent> components;
    /**
     * Button for the remaining color; its ColorIcon holds the current choice.
     */
    private JideButton remainingComponent;

    /**
     * Character class of digits, whitespace and hyphens, repeated zero or more times; it screens
     * characters only, so strings such as "-", "80-" or "1-2-3" pass it and are sorted out by the
     * token checks.
     */
    private static final String COMP_REGEX = "([[0-9]\\s\\-]{0,})";
    private static final Validator<String> COMP_VALIDATOR = (Validator) new RegexValidator(COMP_REGEX);

    /**
     * Single-port token: digits only, checked after splitting on whitespace.
     */
    private static final String SINGLE_REGEX = "\\d+";
    private static final Validator<String> SINGLE_VALIDATOR = (Validator) new RegexValidator(SINGLE_REGEX);

    /**
     * Range token: two digit runs joined by one hyphen; reversed bounds are swapped during
     * parsing.
     */
    private static final String RANGE_REGEX = "\\d+-\\d+";
    private static final Validator<String> RANGE_VALIDATOR = (Validator) new RegexValidator(RANGE_REGEX);

    /**
     * Rebuilds a PortColorMappings from the current widget state: one PortColorMapping per row in
     * row order, plus the remaining color. Each row's text is split on whitespace, and every
     * accepted token becomes its own PortColorValue. Unparsable or empty rows get null port values
     * instead of an error, so callers must accept mappings with no ports.
     */
    public PortColorMappings getInputsAsPortColorMappings() {
        List<PortColorMapping> mappings = new ArrayList<>();

        for (PortDisplayComponent component : components) {
            // Despite its name this is the row's own color, read from the button's ColorIcon.
            Color remainingColor = ((ColorIcon) component.colorButton.getIcon()).getColor();
            // getValue returns the last committed value, so text still being typed counts only
            // once the field commits it; under JFormattedTextField's default focus-lost behavior
            // that happens when focus leaves a valid edit.
            String text = (String) component.textField.getValue();
            List<PortColorValue> portValues;
            // Null and empty both mean no ports; a value of only spaces yields no token the port
            // patterns accept, so it also ends as null below.
            if (text != null && !text.isEmpty()) {
                // Leading whitespace produces an empty first token, e.g. " 80 90" gives "", "80",
                // "90"; the empty token matches neither pattern and is dropped.
                String[] portInputValues = text.split("\\s+");
                portValues = new ArrayList<>();
                int i = 0;
                while (i < portInputValues.length) {
                    String portInputValue = portInputValues[i];
                    // One failure voids the row: Integer.valueOf throws NumberFormatException for
                    // a number beyond int range such as 99999999999, the catch sets portValues to
                    // null, and any later accepted token then throws NullPointerException on add,
                    // caught the same way, so the row ends with null ports.
                    try {
                        portInputValue = portInputValue.trim();
                        if (PortMappingPanel.SINGLE_VALIDATOR.validate(portInputValue)) {
                            // Named rate but holds the port number; a single port becomes a
                            // one-element IntRangeSet.
                            Integer rate = Integer.valueOf(portInputValue);
                            IntRangeSet range = new IntRangeSet();
                            range.add(rate);
                            portValues.add(new PortColorValue(range));
                        } else if (PortMappingPanel.RANGE_VALIDATOR.validate(portInputValue)) {
                            String[] split = portInputValue.split("-");
                            Integer rateFrom = Integer.valueOf(split[0]);
                            Integer rateTo = Integer.valueOf(split[1]);
                            // Example: "8080-8000" gives from 8080 and to 8000; compareTo is
                            // negative, so they swap into 8000 to 8080. Equal bounds such as
                            // "80-80" stay as they are.
                            if (rateTo.compareTo(rateFrom) < 0) {
                                // Accept reversed ranges such as 443-88
                                Integer temp = rateFrom;
                                rateFrom = rateTo;
                                rateTo = temp;
                            }
                            IntRangeSet range = new IntRangeSet();
                            // Each range token becomes its own PortColorValue; overlapping tokens
                            // are not merged here.
                            range.addRange(rateFrom, rateTo);
                            portValues.add(new PortColorValue(range));
                        }
                    } catch (Exception ex) {
                        portValues = null;
                    }
                    i++;
                }
                // A non-blank text whose tokens all fail the patterns, such as "-" or "80-", ends
                // as null, the same result as a blank field.
                if (portValues != null && portValues.isEmpty()) {
                    portValues = null;
                }
            }else {
                portValues = null;
            }
            // Direction is read even when the protocol listener has disabled its combo, so a row
            // for a protocol other than TCP or UDP still carries whatever direction the combo
            // shows.
            AttributeDirection direction = (AttributeDirection) component.directionCombo.getSelectedItem();
            StandardIpProtocol protocol = (StandardIpProtocol) component.protocolCombo.getSelectedItem();
            // Arguments go in the order ports, direction, protocol, color.
            PortColorMapping mapping = new PortColorMapping(portValues, direction, protocol, remainingColor);
            mappings.add(mapping);
        }
        // This one is the actual remaining color, taken from the separate button after the rows.
        Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
        // A new object on each call; the colorMappings given to the constructor is only read,
        // never replaced.
        return new PortColorMappings(mappings, remainingColor);
    }
}
