/*
 * Builds an editor panel for IpAddressColorMappings. It shows one row per mapping, with a color
 * button, an "IP Address" label, a text field for an IPv4 address or range, and a direction combo,
 * plus a button for the color of everything else. The constructor rejects null and runs
 * initComponents, which creates the widgets and seeds them from the mappings; getPanel then lays
 * them out. Edited colors are kept only on the buttons' ColorIcons.
 * getInputsAsIpAddressColorMappings reads every row back, checks the text against a range pattern
 * and parses it with IpAddressRange.parse. Text that is empty, does not match the pattern or fails
 * to parse becomes a null range instead of an error.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.topology.colormapping.AttributeDirection;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMapping;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The unchecked warnings come from the raw JComboBox, ListCellRenderer and Validator types used
 * below.
 */
@SuppressWarnings("unchecked")
public class IpAddressMappingPanel extends ColorMappingPanel {

    /**
     * getLogger with no argument names the logger after this class. Here it is used only to log
     * range parse failures at debug level.
     */
    private static final Logger LOGGER= LogManager.getLogger();
    /**
     * A single shared renderer instance is used by every direction combo.
     */
    private static final ListCellRenderer ENUM_LIST_CELL_RENDERER = Renderers.getLabeledListCellRenderer();

    /**
     * Source mappings given to the constructor; they are read only in initComponents, to seed the
     * rows and the remaining color.
     */
    private IpAddressColorMappings colorMappings;

    /**
     * One entry per mapping, in getColorMappings order. buildValuePanel and
     * getInputsAsIpAddressColorMappings both walk this list, so the result keeps the input row
     * order.
     */
    private List<IpAddressDisplayComponent> components;
    /**
     * Button for the remaining color; its icon holds the current remaining color until it is read
     * back.
     */
    private JideButton remainingComponent;

    /**
     * The pattern allows only digits, '.', '/' and '-' in any order and any length, including
     * none. It does not check the shape of an address; that is left to
     * IPADDRESS_RANGE_WITH_MASK_VALIDATOR on read-back.
     */
    private static final String COMP_REGEX = "[\\d\\./-]*";
    private static final Validator<String> COMP_VALIDATOR = (Validator) new RegexValidator(COMP_REGEX);
    private static final Validator<String> IPADDRESS_RANGE_WITH_MASK_VALIDATOR = (Validator) new RegexValidator("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?:(?:\\-(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}))|(?:\\-(\\d{1,3}))|(?:\\/(\\d{1,2})))?");

    /**
     * Fails fast on null so initComponents can dereference colorMappings; once the constructor
     * returns, every widget exists and getPanel can build on them.
     */
    public IpAddressMappingPanel(IpAddressColorMappings colorMappings) {
        if (colorMappings == null) {
            throw new IllegalArgumentException("colorMappings is null");
        }
        this.colorMappings = colorMappings;

        initComponents();
    }

    /**
     * Creates a new panel on each call, with a 6-pixel border around the description and the value
     * grid. The description text gives the three accepted input forms: a single address, a CIDR
     * block and a from-to range.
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
        MultilineLabel descriptionLabel = new MultilineLabel(
                "Enter an IP Address " +
                "(e.g., 192.168.0.1, 192.168.0.0/24,\n" +
                "or 192.168.1.0-10.10.100.0)");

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
     * Builds one row per mapping, then the remaining button, and stores them in fields that the
     * layout and read-back code use later.
     */
    private void initComponents() {
        components = new ArrayList<>();

        for (final IpAddressColorMapping colorMapping : colorMappings.getColorMappings()) {
            final JideButton colorButton = new JideButton();
            colorButton.setButtonStyle(2);
            // The icon holds the row's color, and later reads cast getIcon() back to ColorIcon, so
            // any icon set on this button must stay a ColorIcon.
            colorButton.setIcon(new ColorIcon(colorMapping.getColor()));
            colorButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chooser is seeded with the icon's current color; a null from getColor
                    // leaves the icon unchanged, and any other color replaces it.
                    Color iconColor = ((ColorIcon) colorButton.getIcon()).getColor();
                    ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                    colorDialog.showMe();
                    Color returnColor = colorDialog.getColor();
                    if (returnColor != null) {
                        colorButton.setIcon(new ColorIcon(returnColor));
                    }
                }
            });

            // The formatter is built from COMP_VALIDATOR, and the field's value is a String, which
            // getInputsAsIpAddressColorMappings casts back.
            JFormattedTextField textField = new JFormattedTextField(Formatters.getStringFormatter(COMP_VALIDATOR));
            // A mapping with a range shows its formatted text. One without a range leaves the
            // field's value null, and read-back turns that into a null range again.
            if (colorMapping.hasValue()) {
                textField.setValue(colorMapping.getValue().format());
            }

            // EnumSet.allOf lists every AttributeDirection in declaration order, so every combo
            // offers all directions, in the same order.
            EnumSet<AttributeDirection> attributeDirections = EnumSet.allOf(AttributeDirection.class);
            JComboBox directionCombo = new JComboBox(attributeDirections.toArray());
            directionCombo.setRenderer(ENUM_LIST_CELL_RENDERER);
            // Preselects the mapping's stored direction, so reading back an untouched row returns
            // that direction.
            directionCombo.setSelectedItem(colorMapping.getDirection());

            components.add(new IpAddressDisplayComponent(
                    colorButton,
                    new JLabel("IP Address"),
                    textField,
                    directionCombo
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
     * Lays out a four-column grid of color buttons, labels, text fields and direction combos. The
     * rows are mappings 0 to 8, followed by the remaining row, which has only a button and a
     * label. It indexes the list directly, so it needs at least nine mappings; with fewer,
     * components.get throws IndexOutOfBoundsException.
     */
    private JComponent buildValuePanel() {
        JPanel panel = new JPanel();
        GroupLayout componentLayout = new GroupLayout(panel);

        panel.setLayout(componentLayout);

        JLabel remainingLabel = new JLabel("(Remaining)");

        // Horizontally, four parallel groups side by side form the columns. -2 is
        // GroupLayout.PREFERRED_SIZE, so each direction combo keeps its preferred width while the
        // text fields take their default sizing.
        componentLayout.setHorizontalGroup(componentLayout.createSequentialGroup()
                .addGroup(componentLayout.createParallelGroup()
                        .addComponent(components.get(0).colorButton)
                        .addComponent(components.get(1).colorButton)
                        .addComponent(components.get(2).colorButton)
                        .addComponent(components.get(3).colorButton)
                        .addComponent(components.get(4).colorButton)
                        .addComponent(components.get(5).colorButton)
                        .addComponent(components.get(6).colorButton)
                        .addComponent(components.get(7).colorButton)
                        .addComponent(components.get(8).colorButton)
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
                .addGroup(componentLayout.createParallelGroup()
                        .addComponent(components.get(0).directionCombo, -2, -2, -2)
                        .addComponent(components.get(1).directionCombo, -2, -2, -2)
                        .addComponent(components.get(2).directionCombo, -2, -2, -2)
                        .addComponent(components.get(3).directionCombo, -2, -2, -2)
                        .addComponent(components.get(4).directionCombo, -2, -2, -2)
                        .addComponent(components.get(5).directionCombo, -2, -2, -2)
                        .addComponent(components.get(6).directionCombo, -2, -2, -2)
                        .addComponent(components.get(7).directionCombo, -2, -2, -2)
                        .addComponent(components.get(8).directionCombo, -2, -2, -2)
                )
        );

        // Vertically, each row is a center-aligned parallel group. The text field and combo are
        // fixed at their preferred height (-2 is GroupLayout.PREFERRED_SIZE), so they do not
        // stretch to match the button.
        componentLayout.setVerticalGroup(componentLayout.createSequentialGroup()
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(0).colorButton)
                        .addComponent(components.get(0).label)
                        .addComponent(components.get(0).textField, -2, -2, -2)
                        .addComponent(components.get(0).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(1).colorButton)
                        .addComponent(components.get(1).label)
                        .addComponent(components.get(1).textField, -2, -2, -2)
                        .addComponent(components.get(1).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(2).colorButton)
                        .addComponent(components.get(2).label)
                        .addComponent(components.get(2).textField, -2, -2, -2)
                        .addComponent(components.get(2).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(3).colorButton)
                        .addComponent(components.get(3).label)
                        .addComponent(components.get(3).textField, -2, -2, -2)
                        .addComponent(components.get(3).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(4).colorButton)
                        .addComponent(components.get(4).label)
                        .addComponent(components.get(4).textField, -2, -2, -2)
                        .addComponent(components.get(4).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(5).colorButton)
                        .addComponent(components.get(5).label)
                        .addComponent(components.get(5).textField, -2, -2, -2)
                        .addComponent(components.get(5).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(6).colorButton)
                        .addComponent(components.get(6).label)
                        .addComponent(components.get(6).textField, -2, -2, -2)
                        .addComponent(components.get(6).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(7).colorButton)
                        .addComponent(components.get(7).label)
                        .addComponent(components.get(7).textField, -2, -2, -2)
                        .addComponent(components.get(7).directionCombo, -2, -2, -2)
                )
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(componentLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(components.get(8).colorButton)
                        .addComponent(components.get(8).label)
                        .addComponent(components.get(8).textField, -2, -2, -2)
                        .addComponent(components.get(8).directionCombo, -2, -2, -2)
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
     * Builds a new IpAddressColorMappings from the rows, in list order, plus the remaining color.
     * Each row's range is derived from its text field through an emptiness check, the pattern
     * check and a parse.
     */
    public IpAddressColorMappings getInputsAsIpAddressColorMappings() {
        List<IpAddressColorMapping> colorMappings = new ArrayList<>();

        for (IpAddressDisplayComponent component : components) {
            Color color = ((ColorIcon) component.colorButton.getIcon()).getColor();
            // JFormattedTextField.getValue returns the last committed value, so text that is still
            // being typed and not yet committed is not what gets read here.
            String text = (String) component.textField.getValue();
            IpAddressRange rangeValue;
            // Null or empty text gives the row a null range, while its color and direction are
            // still kept.
            if (text != null && !text.isEmpty()) {
                // Text that fails IPADDRESS_RANGE_WITH_MASK_VALIDATOR also gives a null range,
                // without trying to parse it.
                if (IPADDRESS_RANGE_WITH_MASK_VALIDATOR.validate(text)) {
                    try {
                        // Any exception from the parse is caught and logged at debug level, and
                        // the range is set to null, so one bad row never stops the remaining rows
                        // from being read.
                        rangeValue = IpAddressRange.parse(IpAddressRange.ParseType.IPV4, text);
                    } catch (Exception ex) {
                        LOGGER.debug("error creating Ipv4AddressRange", ex);
                        rangeValue = null;
                    }
                } else {
                    rangeValue = null;
                }
            } else {
                rangeValue = null;
            }
            // The cast holds because each combo contains only AttributeDirection values.
            AttributeDirection direction = (AttributeDirection) component.directionCombo.getSelectedItem();

            colorMappings.add(new IpAddressColorMapping(rangeValue, direction, color));
        }

        // The remaining color comes from the remaining button's icon, which the button's listener
        // updates.
        Color remainingColor = ((ColorIcon) remainingComponent.getIcon()).getColor();
        return new IpAddressColorMappings(colorMappings, remainingColor);
    }

    /**
     * Groups the four widgets of one row so that the layout code and read-back can reach them by
     * row index.
     */
    private static class IpAddressDisplayComponent {
        private JideButton colorButton;
        private JLabel label;
        private JFormattedTextField textField;
        private JComboBox directionCombo;

        private IpAddressDisplayComponent(JideButton colorButton, JLabel label, JFormattedTextField textField,
                                          JComboBox directionCombo) {
            this.colorButton = colorButton;
            this.label = label;
            this.textField = textField;
            this.directionCombo = directionCombo;
        }
    }

}
