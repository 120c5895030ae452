/*
 * Builds an editor panel that lets the user give a color to each DSCP value in a DscpColorMappings
 * and a separate color to everything left over. The constructor rejects null input and runs
 * initComponents, which makes one row (color button, "DSCP" label, combo box of Dscp values) per
 * mapping plus one button for the remaining color. getPanel then lays these widgets out, so it
 * relies on initComponents having already run. Each edited color is kept only on its button's
 * ColorIcon. getInputsAsDscpColorMappings reads the icons and combo selections back into a new
 * DscpColorMappings.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMapping;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

/**
 * The unchecked warnings come from the raw JComboBox and ListCellRenderer types used below.
 */
@SuppressWarnings("unchecked")
public class DscpMappingPanel extends ColorMappingPanel {

    /**
     * Source mappings given to the constructor; they are read only in initComponents, to seed the
     * rows and the remaining color.
     */
    private DscpColorMappings colorMappings;

    /**
     * One entry per mapping, in the order getColorMappings returned them. buildValuePanel and
     * getInputsAsDscpColorMappings both walk this list, so the row order in the result matches the
     * input order.
     */
    private List<DscpDisplayComponent> components;
    /**
     * Button for the remaining color; its icon holds the current remaining color until it is read
     * back.
     */
    private JideButton remainingComponent;

    /**
     * Fails fast on null so initComponents can dereference colorMappings; once the constructor
     * returns, every widget exists and getPanel can build on them.
     */
    public DscpMappingPanel(DscpColorMappings colorMappings) {
        if (colorMappings == null) {
            throw new IllegalArgumentException("colorMappings is null");
        }
        this.colorMappings = colorMappings;

        initComponents();
    }

    /**
     * Creates a new panel on each call, with a 6-pixel empty border around the description label
     * and the value grid. The horizontal group is parallel and the vertical group is sequential,
     * so both start at the left edge and the label sits directly above the grid.
     */
    @Override
    JPanel getPanel() {
        JPanel panel = new JPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // buildValuePanel reads the components list, which is filled by initComponents in the
        // constructor.
        JComponent valuePanel = buildValuePanel();
        MultilineLabel descriptionLabel = new MultilineLabel("Select a DSCP value from the drop-down lists below");

        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(descriptionLabel)
                .addComponent(valuePanel)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(descriptionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(valuePanel)
        );

        return panel;
    }

    /**
     * Lays out a grid whose columns are buttons, labels and combo boxes and whose rows are
     * mappings 0 to 8, followed by the remaining row, which has no combo box. It indexes the list
     * directly, so it needs at least nine mappings; with fewer, components.get throws
     * IndexOutOfBoundsException.
     */
    private JComponent buildValuePanel() {
        JPanel panel = new JPanel();
        GroupLayout componentLayout = new GroupLayout(panel);

        panel.setLayout(componentLayout);
        JLabel remainingLabel = new JLabel("(Remaining)");

        // Horizontally, three parallel groups placed side by side form the columns. The remaining
        // button and its "(Remaining)" label join the first two columns, so they line up under the
        // row buttons and labels.
        componentLayout.setHorizontalGroup(componentLayout.createSequentialGroup()
                .addGroup(componentLayout.createParallelGroup()
                        .addComponent(components.get(0).button)
                        .addComponent(components.get(1).button)
                        .addComponent(components.get(2).button)
                        .addComponent(components.get(3).button)
                        .addComponent(components.get(4).button)
                        .addComponent(components.get(5).button)
                        .addComponent(components.get(6).button)
                        .addComponent(components.get(7).button)
                        .addComponent(components.get(8).button)
                        .addComponent(this.remainingComponent)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup()
                        .addComponent(components.get(0).label)
                        .addComponent(components.get(1).label)
                        .addComponent(components.get(2).label)
                        .addComponent(components.get(3).label)
                        .addComponent(components.get(4).label)
                        .addComponent(components.get(5).label)
                        .addComponent(components.get(6).label)
                        .addComponent(components.get(7).label)
                        .addComponent(components.get(8).label)
                        .addComponent(remainingLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup()
                        .addComponent(components.get(0).comboBox)
                        .addComponent(components.get(1).comboBox)
                        .addComponent(components.get(2).comboBox)
                        .addComponent(components.get(3).comboBox)
                        .addComponent(components.get(4).comboBox)
                        .addComponent(components.get(5).comboBox)
                        .addComponent(components.get(6).comboBox)
                        .addComponent(components.get(7).comboBox)
                        .addComponent(components.get(8).comboBox)
                )
        );

        // Vertically, each row is a center-aligned parallel group, so the button, label and combo
        // sit on one line. -2 is GroupLayout.PREFERRED_SIZE, so each combo's minimum, preferred
        // and maximum height are all fixed at its preferred height and it cannot stretch to match
        // a taller button.
        componentLayout.setVerticalGroup(componentLayout.createSequentialGroup()
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(0).button)
                        .addComponent(components.get(0).label)
                        .addComponent(components.get(0).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(1).button)
                        .addComponent(components.get(1).label)
                        .addComponent(components.get(1).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(2).button)
                        .addComponent(components.get(2).label)
                        .addComponent(components.get(2).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(3).button)
                        .addComponent(components.get(3).label)
                        .addComponent(components.get(3).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(4).button)
                        .addComponent(components.get(4).label)
                        .addComponent(components.get(4).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(5).button)
                        .addComponent(components.get(5).label)
                        .addComponent(components.get(5).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(6).button)
                        .addComponent(components.get(6).label)
                        .addComponent(components.get(6).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(7).button)
                        .addComponent(components.get(7).label)
                        .addComponent(components.get(7).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(8).button)
                        .addComponent(components.get(8).label)
                        .addComponent(components.get(8).comboBox, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(this.remainingComponent)
                        .addComponent(remainingLabel)
                )
        );

        return panel;
    }

    /**
     * Builds one row per mapping, then the remaining button, and stores them in fields for
     * buildValuePanel and getInputsAsDscpColorMappings.
     */
    private void initComponents() {
        components = new ArrayList<>();

        for (final DscpColorMapping colorMapping : colorMappings.getColorMappings()) {
            final JideButton button = new JideButton();
            button.setButtonStyle(2);
            // The icon is where the row's color is kept: the listener and
            // getInputsAsDscpColorMappings both cast getIcon() back to ColorIcon. That means any
            // icon set on this button must stay a ColorIcon.
            button.setIcon(new ColorIcon(colorMapping.getColor()));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser is seeded with the color currently on the icon rather than the
                    // mapping's original color, so a second edit starts from the last pick.
                    Color iconColor = ((ColorIcon) button.getIcon()).getColor();
                    ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                    colorDialog.showMe();
                    Color returnColor = colorDialog.getColor();
                    // A null from getColor leaves the icon as it was; any other color replaces it
                    // and becomes the row's color.
                    if (returnColor != null) {
                        button.setIcon(new ColorIcon(returnColor));
                    }
                }
            });

            // The combo is filled from Dscp.values(). Swing's default combo model selects the
            // first item when given a non-empty array, so a row whose mapping has no value still
            // reads back with that first Dscp value.
            JComboBox comboBox = new JComboBox(Dscp.values().toArray());
            comboBox.setRenderer(new ComboBoxRenderer());
            if (colorMapping.hasValue()) {
                comboBox.setSelectedItem(colorMapping.getValue());
            }

            components.add(new DscpDisplayComponent(
                    button,
                    new JLabel("DSCP"),
                    comboBox
            ));
        }

        // The remaining button works like the row buttons but is seeded from getRemainingColor().
        remainingComponent = new JideButton();
        remainingComponent.setButtonStyle(2);
        remainingComponent.setIcon(new ColorIcon(colorMappings.getRemainingColor()));
        remainingComponent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color iconColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
                ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                colorDialog.showMe();
                Color returnColor = colorDialog.getColor();
                if (returnColor != null) {
                    remainingComponent.setIcon(new ColorIcon(returnColor));
                }
            }
        });
    }

    /**
     * Reads each row's icon color and selected Dscp, in list order, then the remaining icon color,
     * into a new DscpColorMappings. Inside the loop, remainingColor holds the row's own color, not
     * the remaining color that is read after the loop.
     */
    public DscpColorMappings getInputsAsDscpColorMappings() {
        List<DscpColorMapping> colorMappings = new ArrayList<>();

        for (DscpDisplayComponent component : components) {
            Color remainingColor = ((ColorIcon) component.button.getIcon()).getColor();
            // The cast holds because each combo contains only the items from Dscp.values().
            Dscp dscpValue = (Dscp) component.comboBox.getSelectedItem();

            colorMappings.add(new DscpColorMapping(dscpValue, remainingColor));
        }

        Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
        return new DscpColorMappings(colorMappings, remainingColor);
    }

    /**
     * Groups the three widgets of one row so that the layout code and read-back can reach them by
     * row index.
     */
    private static class DscpDisplayComponent {
        private JideButton button;
        private JLabel label;
        private JComboBox comboBox;

        private DscpDisplayComponent(JideButton button, JLabel label, JComboBox comboBox) {
            this.button = button;
            this.label = label;
            this.comboBox = comboBox;
        }
    }

    /**
     * Shows each Dscp by its display name, using the list's selection colors for the selected item
     * and the list's normal colors for the others. setOpaque(true) is needed for those backgrounds
     * to paint.
     */
    private static class ComboBoxRenderer extends JLabel implements ListCellRenderer {

        public ComboBoxRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
            setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
        ) {
            // One renderer instance is returned for every cell, so each call must reset both
            // colors as well as the text.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // The cast assumes each item is a Dscp, which holds for combos filled from
            // Dscp.values().
            setText(((Dscp) value).getDisplayName());

            return this;
        }
    }
}
