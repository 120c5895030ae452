/*
 * Builds an editor that lets the user assign colors to rate values or ranges, then turns the
 * edited widgets back into a RateColorMappings. The constructor takes the mappings, and
 * initComponents makes one row of widgets per mapping plus a button for the remaining color.
 * getPanel then lays those widgets out through buildValuePanel. The chosen colors live only in the
 * buttons' ColorIcon icons and the rate text lives in the formatted fields.
 * getInputsAsRateColorMappings reads both back, parsing each text into an IntRangeSet.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.topology.colormapping.RateColorMapping;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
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

public class RateMappingPanel extends ColorMappingPanel {

    /**
     * Source mappings given to the constructor. They are read only while building the widgets, so
     * edits in the panel are never written back to this object.
     */
    private RateColorMappings colorMappings;
    /**
     * One entry per mapping, in the order getColorMappings returned them. Index i here becomes row
     * i in buildValuePanel and mapping i in getInputsAsRateColorMappings.
     */
    private List<RateDisplayComponent> components;
    /**
     * Button for the remaining color; its icon holds the current choice, and that icon is read
     * when the inputs are collected.
     */
    private JideButton remainingComponent;

    private static final String COMP_REGEX = "[\\d,-]*";
    private static final Validator<String> COMP_VALIDATOR = new RegexValidator(COMP_REGEX);

    /**
     * One or more digits, checked after commas are removed, so "1,000" is tested as "1000".
     */
    private static final String SINGLE_REGEX = "\\d+";
    private static final Validator<String> SINGLE_VALIDATOR = new RegexValidator(SINGLE_REGEX);

    /**
     * Two digit runs joined by one hyphen, e.g. "100-1000". Text such as "1-2-3" or "-5" fits
     * neither this nor the single pattern.
     */
    private static final String RANGE_REGEX = "\\d+-\\d+";
    private static final Validator<String> RANGE_VALIDATOR = new RegexValidator(RANGE_REGEX);

    /**
     * Rejects null up front because initComponents iterates the mappings straight away. The
     * widgets are all built here, before getPanel lays them out.
     */
    public RateMappingPanel(RateColorMappings colorMappings) {
        if (colorMappings == null) {
            throw new IllegalArgumentException("colorMappings is null");
        }
        this.colorMappings = colorMappings;
        initComponents();
    }

    @Override
    JPanel getPanel() {
        // A new outer panel and layout are made on each call, but the row widgets placed inside
        // are the ones built once in initComponents.
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        JComponent valuePanel = buildValuePanel();

        MultilineLabel descriptionLabel = new MultilineLabel("Enter a rate in Kbps (e.g., 1,000 or 100-1,000)");
        descriptionLabel.setRows(1);

        // The description and the value grid share one column; vertically the hint sits above the
        // grid, separated by a related-size gap.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(descriptionLabel)
                        .addComponent(valuePanel));
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(descriptionLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(valuePanel));

        return panel;
    }

    private void initComponents() {
        components = new ArrayList<RateDisplayComponent>();
        // Each mapping yields a color button, a "Rate" label, a text field and a "Kbps" unit
        // label, kept together in one RateDisplayComponent so the layout and the read-back can
        // address a row by index.
        for (RateColorMapping colorMapping : colorMappings.getColorMappings()) {
            final JideButton colorButton = new JideButton();
            colorButton.setButtonStyle(2);
            colorButton.setIcon(new ColorIcon(colorMapping.getColor()));
            // The button keeps its color only in its icon. The listener reads that icon as the
            // dialog's starting color and swaps in a new ColorIcon only when the chooser returns a
            // non-null color; a null result leaves the old icon in place.
            colorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The cast holds because only ColorIcon instances are ever set on this button.
                    Color iconColor = ((ColorIcon) colorButton.getIcon()).getColor();
                    ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                    colorDialog.showMe();
                    Color returnColor = colorDialog.getColor();
                    if (returnColor != null) {
                        colorButton.setIcon(new ColorIcon(returnColor));
                    }
                }
            });

            // A mapping without a value gets an empty field, which getInputsAsRateColorMappings
            // later turns back into a null rate set. A mapping with a value is shown through its
            // display string, which must fit the formatter's pattern.
            JFormattedTextField textField = new JFormattedTextField(Formatters.getStringFormatter(COMP_VALIDATOR));
            if (colorMapping.hasValue()) {
                textField.setValue(colorMapping.getDisplayString());
            }
            components.add(new RateDisplayComponent(colorButton, new JLabel("Rate"), textField, new JLabel("Kbps")));
        }

        // Remaining-color button, set up like the row buttons but seeded from getRemainingColor.
        // It has no text field because it carries only a color.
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
     * Builds a grid of four columns (color button, label, text field, unit) with one row per
     * mapping. The remaining row follows, with its button and label filling just the first two
     * columns. Indices 0 to 8 are written out, so at least nine mappings are required; with fewer,
     * components.get throws IndexOutOfBoundsException.
     */
    private JComponent buildValuePanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        JLabel remainingLabel = new JLabel("(Remaining)");

        // Horizontal axis: each parallel group is one column whose members share its x position.
        // Related gaps separate the columns.
        layout.setHorizontalGroup(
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
                                        .addComponent(remainingComponent))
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
                                        .addComponent(remainingLabel))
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
                                        .addComponent(components.get(8).textField))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup()
                                        .addComponent(components.get(0).unitLabel)
                                        .addComponent(components.get(1).unitLabel)
                                        .addComponent(components.get(2).unitLabel)
                                        .addComponent(components.get(3).unitLabel)
                                        .addComponent(components.get(4).unitLabel)
                                        .addComponent(components.get(5).unitLabel)
                                        .addComponent(components.get(6).unitLabel)
                                        .addComponent(components.get(7).unitLabel)
                                        .addComponent(components.get(8).unitLabel)));
        // Vertical axis: each parallel group is one row, centered so the button, labels and field
        // line up. Each text field has its minimum, preferred and maximum sizes all set to
        // PREFERRED_SIZE, so it keeps its natural height instead of stretching with the row.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(0).colorButton)
                                        .addComponent(components.get(0).label)
                                        .addComponent(components.get(0).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(0).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(1).colorButton)
                                        .addComponent(components.get(1).label)
                                        .addComponent(components.get(1).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(1).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(2).colorButton)
                                        .addComponent(components.get(2).label)
                                        .addComponent(components.get(2).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(2).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(3).colorButton)
                                        .addComponent(components.get(3).label)
                                        .addComponent(components.get(3).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(3).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(4).colorButton)
                                        .addComponent(components.get(4).label)
                                        .addComponent(components.get(4).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(4).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(5).colorButton)
                                        .addComponent(components.get(5).label)
                                        .addComponent(components.get(5).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(5).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(6).colorButton)
                                        .addComponent(components.get(6).label)
                                        .addComponent(components.get(6).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(6).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(7).colorButton)
                                        .addComponent(components.get(7).label)
                                        .addComponent(components.get(7).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(7).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(components.get(8).colorButton)
                                        .addComponent(components.get(8).label)
                                        .addComponent(components.get(8).textField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(components.get(8).unitLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(
                                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(remainingComponent)
                                        .addComponent(remainingLabel)));

        return panel;
    }

    /**
     * Rebuilds mappings from what the user left in the widgets: one RateColorMapping per row in
     * row order, plus the remaining color. Text that is empty, malformed or not parseable gives a
     * null rate set for that row rather than an error, so a blank row and a bad one produce the
     * same result.
     */
    public RateColorMappings getInputsAsRateColorMappings() {
        List<RateColorMapping> colorMappings = new ArrayList<RateColorMapping>();
        for (RateDisplayComponent component : components) {
            // Despite its name, this variable holds the row's own color, read back from its button
            // icon.
            Color remainingColor = ((ColorIcon) component.colorButton.getIcon()).getColor();
            // JFormattedTextField returns the last value its formatter committed; this can be null
            // when the field was never given one.
            String text = (String) component.textField.getValue();

            IntRangeSet rateValues;
            if (text == null || text.isEmpty()) {
                rateValues = null;
            } else {
                // Trims, then removes every comma, so " 1,000 " becomes "1000". Commas act only as
                // digit grouping here, not as a list separator.
                text = text.trim();
                text = text.replaceAll(",", "");
                try {
                    // For example, "1000" gives a set holding just 1000.
                    if (SINGLE_VALIDATOR.validate(text)) {
                        rateValues = new IntRangeSet();
                        Integer rate = Integer.valueOf(text);
                        rateValues.add(rate);
                    } else if (RANGE_VALIDATOR.validate(text)) {
                        String[] split = text.split("-");
                        Integer rateFrom = Integer.valueOf(split[0]);
                        Integer rateTo = Integer.valueOf(split[1]);
                        // Reversed bounds are swapped, so "1000-100" ends with rateFrom 100 and
                        // rateTo 1000, the same range as "100-1000".
                        if (rateTo.compareTo(rateFrom) < 0) {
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
            colorMappings.add(new RateColorMapping(rateValues, remainingColor));
        }
        // Read after the loop. Like the row colors, this comes from the icon its listener last
        // set.
        Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
        return new RateColorMappings(colorMappings, remainingColor);
    }

    /**
     * Plain holder for one row's four widgets. The outer class reads its private fields directly,
     * which Java permits for nested classes.
     */
    private static class RateDisplayComponent {
        private JideButton colorButton;
        private JLabel label;
        private JFormattedTextField textField;
        private JLabel unitLabel;

        private RateDisplayComponent(JideButton colorButton, JLabel label, JFormattedTextField textField, JLabel unitLabel) {
            this.colorButton = colorButton;
            this.label = label;
            this.textField = textField;
            this.unitLabel = unitLabel;
        }
    }
}
