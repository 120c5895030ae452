/*
 * Shows a Swing form for editing byte-count color mappings and turns the edited form back into a
 * new ByteCountColorMappings. The constructor builds one row of widgets per mapping through
 * initComponents: a color button, a label, a formatted text field and a unit label. A last button
 * sets the color for remaining values. getPanel then places these widgets under a one-line hint,
 * and getInputsAsByteCountColorMappings reads them back. Each row's color lives only in its
 * button's ColorIcon, so the color dialogs and the read-back both go through that icon. The layout
 * reads rows by index 0 to 8, so the mappings must hold at least nine entries.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMapping;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Holds the row widgets built once in the constructor; getPanel arranges those same widget
 * instances, and the read-back method reads their current state.
 */
public class ByteCountMappingPanel extends ColorMappingPanel {

    /**
     * Source mappings, used only while building the rows and their initial colors and text; edits
     * never write back into this object.
     */
    private ByteCountColorMappings colorMappings;
    /**
     * One entry per source mapping, in the same order, so the read-back yields mappings in the
     * order they were given.
     */
    private List<ByteCountDisplayComponent> components;
    /**
     * Button for the remaining color, whose current color is held in its ColorIcon.
     */
    private JideButton remainingComponent;

    /**
     * Lets digits, commas and hyphens appear in any order, so partial or loosely grouped input
     * such as "1,000-2,000" can be typed; this validator goes to each text field's formatter.
     */
    private static final String COMP_REGEX = "[\\d,-]*";
    private static final Validator<String> COMP_VALIDATOR = new RegexValidator(COMP_REGEX);
    /**
     * Checked only after commas are stripped, so "1,000" reaches it as "1000".
     */
    private static final String SINGLE_REGEX = "\\d+";
    private static final Validator<String> SINGLE_VALIDATOR = new RegexValidator(SINGLE_REGEX);
    /**
     * Also checked after commas are stripped; the read-back splits text this validator accepts on
     * the hyphen into exactly two numbers.
     */
    private static final String RANGE_REGEX = "\\d+-\\d+";
    private static final Validator<String> RANGE_VALIDATOR = new RegexValidator(RANGE_REGEX);

    /**
     * Rejects null up front because initComponents iterates the mappings at once and would
     * otherwise fail with a less clear error.
     */
    public ByteCountMappingPanel(ByteCountColorMappings colorMappings) {
        if (colorMappings == null) {
            throw new IllegalArgumentException("colorMappings is null");
        }

        this.colorMappings = colorMappings;

        initComponents();
    }

    /**
     * Creates a new outer panel on each call but reuses the row widgets built in the constructor.
     */
    @Override
    JPanel getPanel() {
        JPanel panel = new JPanel();

        // Six-pixel empty margin on every side.
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        JComponent valuePanel = buildValuePanel();
        MultilineLabel descriptionLabel = new MultilineLabel("Enter a byte count in Bytes (e.g., 1,000 or 100-1,000)");
        // Asks the multi-line label for one row of height, since the hint is short.
        descriptionLabel.setRows(1);

        // Both children share one column, each taking the full width.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(descriptionLabel)
                .addComponent(valuePanel));

        // Stacks the hint above the rows, with the standard related gap between them.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(descriptionLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(valuePanel));

        return panel;
    }

    /**
     * Builds the widgets and their listeners; buildValuePanel reads the list this fills, so this
     * must run first.
     */
    private void initComponents() {
        // initialize
        components = new ArrayList<>();
        // Each mapping yields one row, in the order getColorMappings returns them.
        for (final ByteCountColorMapping colorMapping : colorMappings.getColorMappings()) {
            final JideButton colorButton = new JideButton();
            // Flat style keeps the button to its color icon rather than a raised button face.
            colorButton.setButtonStyle(JideButton.FLAT_STYLE);
            colorButton.setIcon(new ColorIcon(colorMapping.getColor()));
            colorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Starts the dialog from the icon's current color, not the mapping's, so a
                    // second edit opens on the last chosen color.
                    Color iconColor = ((ColorIcon) colorButton.getIcon()).getColor();
                    // The clicked button is passed to the dialog along with the starting color.
                    ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                    colorDialog.showMe();
                    Color returnColor = colorDialog.getColor();
                    // A null color from the dialog leaves the icon, and so the row's color, as it
                    // was.
                    if (returnColor != null) {
                        colorButton.setIcon(new ColorIcon(returnColor));
                    }
                }
            });

            final JFormattedTextField textField = new JFormattedTextField(Formatters.getStringFormatter(COMP_VALIDATOR));
            // Mappings without a value leave the field empty, which the read-back turns into a
            // null range for that row.
            if (colorMapping.hasValue()) {
                textField.setValue(colorMapping.getDisplayString());
            }

            // Every row gets the same "Byte Count" and "Bytes" labels; only the button and field
            // differ.
            components.add(new ByteCountDisplayComponent(colorButton, new JLabel("Byte Count"), textField, new JLabel("Bytes")));
        }

        // remaining value
        remainingComponent = new JideButton();
        remainingComponent.setButtonStyle(JideButton.FLAT_STYLE);
        // Starts from the remaining color of the source mappings.
        remainingComponent.setIcon(new ColorIcon(colorMappings.getRemainingColor()));
        // Same color-editing flow as the row buttons, but it changes only the remaining color.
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
     * Lays the rows out as a grid with GroupLayout: one parallel group per column horizontally,
     * and one parallel group per row vertically.
     */
    private JComponent buildValuePanel() {
        JPanel panel = new JPanel();

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        JLabel remainingLabel = new JLabel("(Remaining)");

        // Four columns: buttons, labels, fields, units. The remaining row has only a button and a
        // label, so it has no entries in the last two columns.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                        .addComponent(components.get(0).colorButton)
                        .addComponent(components.get(1).colorButton)
                        .addComponent(components.get(2).colorButton)
                        .addComponent(components.get(3).colorButton)
                        .addComponent(components.get(4).colorButton)
                        .addComponent(components.get(5).colorButton)
                        .addComponent(components.get(6).colorButton)
                        .addComponent(components.get(7).colorButton)
                        .addComponent(components.get(8).colorButton)
                        .addComponent(remainingComponent)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup()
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
                .addGroup(layout.createParallelGroup()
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
                .addGroup(layout.createParallelGroup()
                        .addComponent(components.get(0).unitLabel)
                        .addComponent(components.get(1).unitLabel)
                        .addComponent(components.get(2).unitLabel)
                        .addComponent(components.get(3).unitLabel)
                        .addComponent(components.get(4).unitLabel)
                        .addComponent(components.get(5).unitLabel)
                        .addComponent(components.get(6).unitLabel)
                        .addComponent(components.get(7).unitLabel)
                        .addComponent(components.get(8).unitLabel)
                )
        );

        // Each row is centered on its own axis so the button, labels and field line up. The fields
        // are fixed at their preferred height so they do not stretch when the panel grows taller.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(0).colorButton)
                        .addComponent(components.get(0).label)
                        .addComponent(components.get(0).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(0).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(1).colorButton)
                        .addComponent(components.get(1).label)
                        .addComponent(components.get(1).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(1).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(2).colorButton)
                        .addComponent(components.get(2).label)
                        .addComponent(components.get(2).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(2).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(3).colorButton)
                        .addComponent(components.get(3).label)
                        .addComponent(components.get(3).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(3).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(4).colorButton)
                        .addComponent(components.get(4).label)
                        .addComponent(components.get(4).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(4).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(5).colorButton)
                        .addComponent(components.get(5).label)
                        .addComponent(components.get(5).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(5).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(6).colorButton)
                        .addComponent(components.get(6).label)
                        .addComponent(components.get(6).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(6).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(7).colorButton)
                        .addComponent(components.get(7).label)
                        .addComponent(components.get(7).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(7).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(8).colorButton)
                        .addComponent(components.get(8).label)
                        .addComponent(components.get(8).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(components.get(8).unitLabel)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(remainingComponent)
                        .addComponent(remainingLabel)
                )
        );

        return panel;
    }

    /**
     * Builds new mappings from the widgets' current state. For each row it takes the color from
     * the button icon and parses the field text into an IntRangeSet, or null. Example: "1,000"
     * becomes "1000", matches the single pattern and yields the set {1000}. "5,000-100" becomes
     * "5000-100", matches the range pattern and, after the swap, yields the range 100 to 5000.
     */
    public ByteCountColorMappings getInputsAsByteCountColorMappings() {
        // This local list shadows the field of the same name; the field is left untouched.
        List<ByteCountColorMapping> colorMappings = new ArrayList<ByteCountColorMapping>();
        for (ByteCountDisplayComponent component : components) {
            Color color = ((ColorIcon) component.colorButton.getIcon()).getColor();
            String text = (String) component.textField.getValue();

            IntRangeSet rateValues;

            // An empty or unset field gives a null range rather than an empty set.
            if (text == null || text.isEmpty()) {
                rateValues = null;
            } else {
                text = text.trim();
                // Commas are grouping marks only, so removing them lets Integer.valueOf parse
                // "1,000" and "100-1,000".
                text = text.replaceAll(",", "");

                try {
                    if (SINGLE_VALIDATOR.validate(text)) {
                        rateValues = new IntRangeSet();
                        Integer rate = Integer.valueOf(text);
                        rateValues.add(rate);
                    } else if (RANGE_VALIDATOR.validate(text)) {
                        // The range validator has accepted the text, so the split gives the two
                        // numbers on either side of the hyphen.
                        String[] split = text.split("-");
                        Integer rateFrom = Integer.valueOf(split[0]);
                        Integer rateTo = Integer.valueOf(split[1]);
                        // Reorders reversed bounds so addRange always gets low then high. For
                        // example, "500-100" becomes 100 to 500.
                        if (rateTo.compareTo(rateFrom) < 0) {
                            // swap
                            Integer temp = rateFrom;
                            rateFrom = rateTo;
                            rateTo = temp;
                        }

                        rateValues = new IntRangeSet();
                        rateValues.addRange(rateFrom, rateTo);
                    } else {
                        rateValues = null;
                    }
                } catch (Exception ex) {
                    rateValues = null;
                }
            }

            // One mapping per row, null ranges included, so the output keeps one entry per input
            // mapping in the same order.
            colorMappings.add(new ByteCountColorMapping(rateValues, color));
        }

        // The remaining color comes from its icon, which its button's listener may have changed.
        Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();

        return new ByteCountColorMappings(colorMappings, remainingColor);
    }

    /**
     * Groups one row's four widgets; the outer class reads the fields directly when building the
     * layout and reading inputs.
     */
    private static class ByteCountDisplayComponent {
        private JideButton colorButton;
        private JLabel label;
        private JFormattedTextField textField;
        private JLabel unitLabel;

        private ByteCountDisplayComponent(JideButton colorButton, JLabel label, JFormattedTextField textField, JLabel unitLabel) {
            this.colorButton = colorButton;
            this.label = label;
            this.textField = textField;
            this.unitLabel = unitLabel;
        }
    }
}
