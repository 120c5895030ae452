/*
 * Dialog for adding or editing one mapping from a DSCP value to an application group with its
 * loss, delay and jitter SLA thresholds. createContentPanel builds a name field, a DSCP combo and
 * a grid of error and warning fields. When an initial definition is given, it fills them from that
 * definition's thresholds. Key, action and property listeners call validateDialog, which colors
 * bad inputs red and enables Done only when all of these hold: the name is non-blank, the DSCP is
 * unused by other rows of the parent's table, and every threshold parses, is non-negative and has
 * warning at most error. Done turns the fields into a new definition, which callers read through
 * getDialogResults after the dialog closes.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.ui.replicableproperties.KeyValuePropertyDefinition;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.DscpApplicationDefinition;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditPerformanceGroupPropertiesDefinitionDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Group id taken from the edited definition so the rebuilt key keeps it; it is only assigned
     * when an initial definition exists, so a new mapping is saved with a null id.
     */
    private UUID applicationGroupId;
    private JTextField applicationNameField;
    private JComboBox<Dscp> dscpSelector;
    private JButton doneButton;
    private Action doneAction;
    private JButton cancelButton;
    /**
     * Definition being edited, or null when adding; its key holds the DSCP and thresholds and its
     * value holds the group id and name. Its DSCP is exempt from the uniqueness check.
     */
    private final KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey> initialDefinition;
    /**
     * Set only by Done; stays null when the dialog is cancelled or closed, and that null is what
     * getDialogResults then returns.
     */
    private KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey> newDefinition;
    private JComboBox<BuiltInPerformanceGroupPolicyTemplates> slaDefaultTemplates;
    private JFormattedTextField lossErrorText;
    private JFormattedTextField lossWarnText;
    private JFormattedTextField delayErrorText;
    private JFormattedTextField delayWarnText;
    private JFormattedTextField jitterErrorText;
    private JFormattedTextField jitterWarnText;
    private JCheckBox enableLoss;
    private JCheckBox enableDelay;
    private JCheckBox enableJitter;

    /**
     * The parent is typed as EditPerformanceGroupMappingDialog because validateDialog casts
     * getParent() to it to read the existing mappings.
     */
    public EditPerformanceGroupPropertiesDefinitionDialog(EditPerformanceGroupMappingDialog parent, boolean modal, KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey> initialDefinition) {
        super(parent, "Edit App Group (DSCP) Mapping", modal);
        this.initialDefinition = initialDefinition;
        init();
    }

    private void init() {
        pack();
        setVisible(false);
        // The packed size becomes the minimum, so the user can enlarge the dialog but not shrink
        // it below its laid-out contents.
        setMinimumSize(getSize());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Done builds the result before marking the dialog affirmed and disposing it; if parsing
        // in createApplicationSlaProperties throws, the later steps do not run and no result is
        // stored.
        doneButton = new JButton(doneAction = new ActionBean()
            .setName("Done")
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    newDefinition = createApplicationSlaProperties();
                    setDialogResult(RESULT_AFFIRMED);
                    setVisible(false);
                    dispose();
                }
            })
        );
        // Starts enabled; validateDialog recalculates it after edits.
        doneButton.setEnabled(true);
        panel.add(doneButton);

        Action cancelAction;
        cancelButton = new JButton(cancelAction = new ActionBean()
            .setName("Cancel")
            .setActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    setDialogResult(RESULT_CANCELLED);
                    dispose();
                }
            })
        );
        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        // The same action object backs the Cancel button and the dialog's default cancel, so both
        // run the hide, cancel and dispose steps.
        setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Loss is stored in hundredths of a percent, so the text "1.25" becomes 125. Delay and jitter
     * are parsed as whole numbers, so text like "1.5" in those fields throws
     * NumberFormatException; validateDialog disables Done while such text is present.
     */
    private PerformanceGroupPropertyDefinition createApplicationSlaProperties() {
        final Dscp selectedDscp = (Dscp) dscpSelector.getSelectedItem();
        // The DSCP int goes through its decimal string into a Byte, so a value outside -128..127
        // would throw NumberFormatException.
        final UnsignedByte dscpByteValue = new UnsignedByte(new Byte(Integer.toString(selectedDscp.getValue())));

        // Example: "1,250.5" loses its comma, parses to 1250.5 and becomes 125050 after the ×100.
        // Math.round absorbs binary error, such as 0.29*100 = 28.999999999999996 becoming 29.
        final UnsignedInteger lossWarnValue = new UnsignedInteger((int) Math.round(Double.parseDouble(commaStrip(lossWarnText.getText())) * 100));
        final UnsignedInteger lossErrorValue = new UnsignedInteger((int) Math.round( Double.parseDouble(commaStrip(lossErrorText.getText())) * 100));

        final UnsignedInteger jitterWarnValue = new UnsignedInteger(Integer.parseInt(commaStrip(jitterWarnText.getText())));
        final UnsignedInteger jitterErrorValue = new UnsignedInteger(Integer.parseInt(commaStrip(jitterErrorText.getText())));

        final UnsignedInteger delayWarnValue = new UnsignedInteger(Integer.parseInt(commaStrip(delayWarnText.getText())));
        final UnsignedInteger delayErrorValue = new UnsignedInteger(Integer.parseInt(commaStrip(delayErrorText.getText())));

        // The same loss values object is attached to two thresholds below, so byte-lost-rate and
        // fraction-lost share one warning/error pair and one enabled flag.
        final SlaWarningErrorValues<UnsignedInteger> lossValues = new SlaWarningErrorValues<>("Byte Loss", lossWarnValue, lossErrorValue, enableLoss.isSelected());
        final SlaWarningErrorValues<UnsignedInteger> jitterValues = new SlaWarningErrorValues<>("Jitter", jitterWarnValue, jitterErrorValue, enableJitter.isSelected());
        final SlaWarningErrorValues<UnsignedInteger> delayValues = new SlaWarningErrorValues<>("Delay", delayWarnValue, delayErrorValue, enableDelay.isSelected());

        // The prefill in createContentPanel looks thresholds up by info-element id, so the order
        // they are added in here is not relied on when reading them back.
        final List<ApplicationThreshold<?>> thresholds = new ArrayList<>();

        thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, lossValues));
        thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.FRACTION_LOST, lossValues));
        thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, jitterValues));
        thresholds.add(new ApplicationThreshold<>(SnmpInfoElements.ONE_WAY_DELAY, delayValues));

        final DscpApplicationDefinition dscpApplicationDefinition =
            new DscpApplicationDefinition(dscpByteValue, thresholds);
        // The name is trimmed so surrounding spaces are not saved; the key type passed here is
        // PFR.
        return new PerformanceGroupPropertyDefinition(dscpApplicationDefinition,
                new ApplicationGroupKey(applicationGroupId, applicationNameField.getText().trim(), ApplicationGroupKey.Type.PFR.getTypeName()),true);
    }

    /**
     * Removes grouping commas that the NumberFormat-backed fields can insert, for example "1,500"
     * becomes "1500", because Double.parseDouble and Integer.parseInt reject them.
     */
    private String commaStrip(String string) {
        return string.replaceAll(",", "");
    }

    @Override
    public JComponent createContentPanel() {
        // The outer panel stacks the name/DSCP panel above the SLA panel, one component per row.
        final JPanel panel = new JPanel(new MigLayout("fill, wrap 1"));

        final JPanel appGroupPanel = new JPanel();
        appGroupPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // GroupLayout puts the two labels in one column and the two inputs in a second column,
        // with one row for the name and one for the DSCP.
        final GroupLayout layout = new GroupLayout(appGroupPanel);
        appGroupPanel.setLayout(layout);

        final JLabel nameLabel = new JLabel("App Group (DSCP)");
        final JLabel ipAddressesLabel = new JLabel("DSCP");

        applicationNameField = new JFormattedTextField();
        // Turning off focus traversal keys lets Tab and Shift+Tab reach
        // TraversableKeyListener.keyPressed, where focus is moved explicitly.
        applicationNameField.setFocusTraversalKeysEnabled(false);
        applicationNameField.addKeyListener(new TraversableKeyListener(this));
        applicationNameField.setColumns(25);
        // Property changes on the name field also rerun validation, in addition to the validation
        // on each key release.
        applicationNameField.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                validateDialog();
            }
        });

        dscpSelector = new JComboBox<>();

        // add _all_ Dscp(s) to combo box
        for (final Dscp dscpValue : Dscp.values()) {
            dscpSelector.addItem(dscpValue);
        }
        final DscpRenderer renderer = new DscpRenderer();
        dscpSelector.setRenderer(renderer);
        // Changing the DSCP reruns validation so the uniqueness check follows the selection.
        dscpSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateDialog();
            }
        });

        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                            layout.createParallelGroup()
                                .addComponent(nameLabel)
                                .addComponent(ipAddressesLabel)
                    )
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                            layout.createParallelGroup()
                                .addComponent(applicationNameField)
                                .addComponent(dscpSelector)
                    )
        );

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addGroup(
                            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(applicationNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    )
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(ipAddressesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(
                                        layout.createSequentialGroup()
                                            .addComponent(dscpSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                )
                    )
        );

        //macro layout
        final JPanel slaPanel = new JPanel(new MigLayout("fill, wrap 1"));
        slaPanel.setBorder(BorderFactory.createTitledBorder("SLA Configuration"));

        final JPanel templatePanel = new JPanel(new MigLayout("fillx, wrap 4", "[80][right][center]", ""));
        slaPanel.add(templatePanel, "growx");

        //layout for text fields, buttons
        final JPanel slaConfiguration = new JPanel(new MigLayout("fillx, wrap 4", "40[right][right][center][center][left]", ""));
        // Grid columns are: 0 enable checkbox, 1 metric label, 2 error field, 3 warning field, 4
        // unit. Row 0 holds the headers and rows 1 to 3 hold loss, delay and jitter.
        slaPanel.add(slaConfiguration, "grow");

        //headers for fields
        final JLabel errorLabel = new JLabel("Error");
        final JLabel warningLabel = new JLabel("Warning");
        final JLabel enabledLabel = new JLabel("Enable");

        slaConfiguration.add(enabledLabel, "cell 0 0");
        slaConfiguration.add(errorLabel, "cell 2 0");
        slaConfiguration.add(warningLabel, "cell 3 0");

        //rows for each field
        final JLabel lossLabel = new JLabel("Loss");
        // Loss fields use a general number format so they accept decimals, unlike the integer
        // formats used for delay and jitter.
        lossErrorText = new JFormattedTextField(NumberFormat.getNumberInstance());
        lossWarnText = new JFormattedTextField(NumberFormat.getNumberInstance());
        final JLabel lossUnitLabel = new JLabel("%");

        // Enable Loss Checkbox
        enableLoss = new JCheckBox();
        // Each row starts enabled. Unchecking greys out both fields of the row, but their values
        // are still validated and saved, with the checkbox state stored as the enabled flag.
        enableLoss.setSelected(true);
        enableLoss.addItemListener(new ToggleSlaEnable(lossErrorText, lossWarnText));

        // The zero defaults pass validation because a warning equal to its error is allowed.
        lossErrorText.setText("0.0");
        lossWarnText.setText("0.0");

        // Each field gets its own listener instance, which filters typed characters and
        // revalidates.
        lossErrorText.addKeyListener(new ValidateDataAction());
        lossWarnText.addKeyListener(new ValidateDataAction());

        lossErrorText.addFocusListener(new SelectAllFocusListener(lossErrorText));
        lossWarnText.addFocusListener(new SelectAllFocusListener(lossWarnText));


        //line em up!
        slaConfiguration.add(enableLoss, "cell 0 1");
        slaConfiguration.add(lossLabel, "cell 1 1");
        slaConfiguration.add(lossErrorText, "growx, cell 2 1");
        slaConfiguration.add(lossWarnText, "growx, cell 3 1");
        slaConfiguration.add(lossUnitLabel, "cell 4 1");

        final JLabel delayLabel = new JLabel("Delay");
        // Integer formats match the Integer.parseInt used for delay and jitter on save and in
        // validation.
        delayErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        delayWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        final JLabel delayUnitLabel = new JLabel("ms");

        //enable Delay Checkbox
        enableDelay = new JCheckBox();
        enableDelay.setSelected(true);
        enableDelay.addItemListener(new ToggleSlaEnable(delayErrorText, delayWarnText));

        delayErrorText.setText("0");
        delayWarnText.setText("0");

        delayErrorText.addKeyListener(new ValidateDataAction());
        delayWarnText.addKeyListener(new ValidateDataAction());

        delayErrorText.addFocusListener(new SelectAllFocusListener(delayErrorText));
        delayWarnText.addFocusListener(new SelectAllFocusListener(delayWarnText));

        //line em up!
        slaConfiguration.add(enableDelay, "cell 0 2");
        slaConfiguration.add(delayLabel, "cell 1 2");
        slaConfiguration.add(delayErrorText, "growx, cell 2 2");
        slaConfiguration.add(delayWarnText, "growx, cell 3 2");
        slaConfiguration.add(delayUnitLabel, "cell 4 2");


        final JLabel jitterLabel = new JLabel("Jitter");
        jitterErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        jitterWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        final JLabel jitterUnitLabel = new JLabel("ms");

        //enable Jitter Checkbox
        enableJitter = new JCheckBox();
        enableJitter.setSelected(true);
        enableJitter.addItemListener(new ToggleSlaEnable(jitterErrorText, jitterWarnText));

        jitterErrorText.setText("0");
        jitterWarnText.setText("0");

        jitterErrorText.addKeyListener(new ValidateDataAction());
        jitterWarnText.addKeyListener(new ValidateDataAction());

        jitterErrorText.addFocusListener(new SelectAllFocusListener(jitterErrorText));
        jitterWarnText.addFocusListener(new SelectAllFocusListener(jitterWarnText));

        //line em up!
        slaConfiguration.add(enableJitter, "cell 0 3");
        slaConfiguration.add(jitterLabel, "cell 1 3");
        slaConfiguration.add(jitterErrorText, "growx, cell 2 3");
        slaConfiguration.add(jitterWarnText, "growx, cell 3 3");
        slaConfiguration.add(jitterUnitLabel, "cell 4 3");

        final JLabel templateLabel = new JLabel("Fill SLA defaults using");

        //template list!
        slaDefaultTemplates = new JComboBox<>(BuiltInPerformanceGroupPolicyTemplates.values());
        slaDefaultTemplates.setRenderer(new TemplateCellRenderer());
        slaDefaultTemplates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox cb = (JComboBox) e.getSource();
                BuiltInPerformanceGroupPolicyTemplates selectedTemplate = (BuiltInPerformanceGroupPolicyTemplates) cb.getSelectedItem();
                updateFields(selectedTemplate);
                validateDialog();
            }

            // Each error value is the template threshold, and each warning is that threshold times
            // WARNING_COEFFICIENT. The loss warning keeps its fraction as Double text, while delay
            // and jitter warnings are truncated by the int cast: with a coefficient of 0.75, a
            // delay threshold of 150 would give 112.
            private void updateFields(BuiltInPerformanceGroupPolicyTemplates selectedTemplate) {
                final int byteLossThresh = selectedTemplate.getByteLossThresh();
                selectedTemplate.getPktLossThresh();
                final int delayThresh = selectedTemplate.getDelayThresh();
                final int jitterThresh = selectedTemplate.getJitterThresh();
                lossErrorText.setText(Double.toString(byteLossThresh));
                lossWarnText.setText(Double.toString(byteLossThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT));
                jitterErrorText.setText(Integer.toString(jitterThresh));
                jitterWarnText.setText(Integer.toString((int) (jitterThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT)));
                delayErrorText.setText(Integer.toString(delayThresh));
                delayWarnText.setText(Integer.toString((int) (delayThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT)));
            }
        });

        templatePanel.add(templateLabel, "cell 1 0");
        templatePanel.add(slaDefaultTemplates, "growx, cell 2 0");

        // check if editing existing PerformanceGroupPolicy
        if (null != this.initialDefinition) {
            // get current values
            SlaWarningErrorValues<UnsignedInteger> jitterWarningValues = null;
            SlaWarningErrorValues<UnsignedInteger> delayWarningValues = null;
            SlaWarningErrorValues<UnsignedInteger> lossWarningValues = null;
            // Thresholds are matched by info-element id, and loss is read only from the
            // bytes-lost-rate threshold, which this dialog saves with the same values as
            // fraction-lost. Each of the three must be present in the stored definition for the
            // prefill below to succeed.
            for (final ApplicationThreshold<?> threshold: this.initialDefinition.getKey().getThresholds()) {
                for (final InfoElement<?> infoElement: threshold.getInfoElements()) {
                    if (infoElement.getId().equals(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN.getId())) {
                        jitterWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
                        // continue skips the remaining id comparisons for an info element that has
                        // already matched.
                        continue;
                    }
                    if (infoElement.getId().equals(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE.getId())) {
                        lossWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
                        continue;
                    }
                    if (infoElement.getId().equals(SnmpInfoElements.ONE_WAY_DELAY.getId())) {
                        delayWarningValues = (SlaWarningErrorValues<UnsignedInteger>) threshold.getThreshold();
                    }
                }
            }
            // prefill editable fields
            this.applicationGroupId = this.initialDefinition.getValue().getApplicationGroupId();
            this.applicationNameField.setText(this.initialDefinition.getValue().getApplicationGroupName());

            // A new Dscp is built from the stored byte, so selecting it relies on Dscp equality
            // with an entry already in the combo.
            final Dscp initialDscp = new Dscp(this.initialDefinition.getKey().getValue().intValue());
            this.dscpSelector.setSelectedItem(initialDscp);
            this.jitterErrorText.setText(jitterWarningValues.getErrorValue().toString());
            this.jitterWarnText.setText(jitterWarningValues.getWarningValue().toString());
            this.delayErrorText.setText(delayWarningValues.getErrorValue().toString());
            this.delayWarnText.setText(delayWarningValues.getWarningValue().toString());
            // Loss is stored in hundredths, so 125 displays as "1.25", the inverse of the ×100 in
            // createApplicationSlaProperties.
            this.lossErrorText.setText(Double.toString(lossWarningValues.getErrorValue().longValue()/100.0));
            this.lossWarnText.setText(Double.toString(lossWarningValues.getWarningValue().longValue()/100.0));

            this.enableLoss.setSelected(lossWarningValues.isEnabled());
            this.enableJitter.setSelected(jitterWarningValues.isEnabled());
            this.enableDelay.setSelected(delayWarningValues.isEnabled());
        }

        panel.add(appGroupPanel, "growx");
        panel.add(slaPanel, "grow");

        return panel;
    }

    /**
     * Returns the definition built by Done, or null if the dialog was cancelled or closed; read it
     * after the modal dialog returns.
     */
    public KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey> getDialogResults() {
        return this.newDefinition;
    }

    /**
     * Recomputes every check from scratch. Colors are reset to black first so a field fixed since
     * the last call loses its red, then each failing field is colored red and its flag cleared.
     * Done is enabled only when all five flags stay true.
     */
    private void validateDialog() {
        boolean hasName = true;
        boolean isUniqueDscp = true;
        boolean isPositive = true;
        boolean isValidDouble = true;
        boolean isWarningLessThanError = true;

        applicationNameField.setForeground(Color.black);
        dscpSelector.setForeground(Color.black);
        lossErrorText.setForeground(Color.black);
        lossWarnText.setForeground(Color.black);
        jitterErrorText.setForeground(Color.black);
        jitterWarnText.setForeground(Color.black);
        delayErrorText.setForeground(Color.black);
        delayWarnText.setForeground(Color.black);

        // Check name
        String name = applicationNameField.getText();
        // A name made only of spaces counts as empty.
        String usableName = name.trim();
        if (usableName.equals("")) {
            applicationNameField.setForeground(Color.red);
            hasName = false;
        }

        // Compares the selected DSCP with every row in the parent's mapping table. A match fails
        // only when adding, or when the selection differs from the edited definition's DSCP. For
        // example, editing the row for DSCP 10 and keeping 10 selected passes, while switching to
        // 12, which another row uses, fails.
        final List<ApplicationDefinition<UnsignedByte>> allKeys = ((EditPerformanceGroupMappingDialog) getParent()).getMappingTableModel().getKeys();
        for (ApplicationDefinition<UnsignedByte> key: allKeys) {
            if (dscpSelector.getSelectedItem().equals(new Dscp(key.getValue().intValue()))) {
                // Check uniqueness if changed
                if (this.initialDefinition == null
                        || !dscpSelector.getSelectedItem().equals(new Dscp(this.initialDefinition.getKey().getValue().intValue()))) {
                    dscpSelector.setForeground(Color.red);
                    isUniqueDscp = false;
                    break;
                }
            }
        }

        // Any parse failure jumps to the catch and skips the sign and order checks; this covers
        // empty text, a decimal point in delay or jitter, or a value beyond int range. Fields
        // disabled by their checkbox are still checked.
        try {
            double lossErrorValue = Double.parseDouble(commaStrip(lossErrorText.getText()));
            double lossWarnValue = Double.parseDouble(commaStrip(lossWarnText.getText()));
            long delayErrorValue = Integer.parseInt(commaStrip(delayErrorText.getText()));
            long delayWarnValue = Integer.parseInt(commaStrip(delayWarnText.getText()));
            long jitterErrorValue = Integer.parseInt(commaStrip(jitterErrorText.getText()));
            long jitterWarnValue = Integer.parseInt(commaStrip(jitterWarnText.getText()));

            // A typed '-' is dropped by ValidateDataAction, so these sign checks cover text that
            // reaches the fields by other means.
            if (lossErrorValue < 0) {
                lossErrorText.setForeground(Color.red);
                isPositive = false;
            }
            if (lossWarnValue < 0) {
                lossWarnText.setForeground(Color.red);
                isPositive = false;
            }
            if (jitterErrorValue < 0) {
                jitterErrorText.setForeground(Color.red);
                isPositive = false;
            }
            if (jitterWarnValue < 0) {
                jitterWarnText.setForeground(Color.red);
                isPositive = false;
            }

            if (delayErrorValue < 0) {
                delayErrorText.setForeground(Color.red);
                isPositive = false;
            }
            if (delayWarnValue < 0) {
                delayWarnText.setForeground(Color.red);
                isPositive = false;
            }

            // Warning less than error checks
            if (lossWarnValue > lossErrorValue) {
                lossWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }
            if (jitterWarnValue > jitterErrorValue) {
                jitterWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }

            if (delayWarnValue > delayErrorValue) {
                delayWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }

        } catch (Exception e) {
            LOGGER.warn("Attempted to set DSCP SLA value to nonvalid double");
            isValidDouble = false;
        }

        doneButton.setEnabled(hasName && isUniqueDscp && isPositive && isValidDouble && isWarningLessThanError);
    }

    /**
     * Only the name field is trimmed; threshold fields are left as typed.
     */
    private void cleanupTextFields() {
        applicationNameField.setText(applicationNameField.getText().trim());
    }

    /**
     * Enter presses Done only while it is enabled, so Enter cannot submit input that failed the
     * last validation; the name is trimmed first.
     */
    private void handleEnterListener() {
        cleanupTextFields();
        if (applicationNameField.hasFocus()) {
            if (doneButton.isEnabled()) {
                doneButton.doClick();
            }
        }
        else if (dscpSelector.hasFocus()) {
            if (doneButton.isEnabled()) {
                doneButton.doClick();
            }
        }
    }

    /**
     * Replaces default traversal, which is off on the name field: Tab moves from name to DSCP,
     * then to Done, or to Cancel when Done is disabled.
     */
    private void handleTabListener() {
        cleanupTextFields();
        if (applicationNameField.hasFocus()) {
            dscpSelector.requestFocus();
        } else if (dscpSelector.hasFocus()) {
            if (doneButton.isEnabled()) {
                doneButton.requestFocus();
            } else {
                cancelButton.requestFocus();
            }
        }
    }

    /**
     * Shift+Tab from the name wraps back to Cancel; from the DSCP it returns to the name.
     */
    private void handleShiftTabListener() {
        cleanupTextFields();
        if (applicationNameField.hasFocus()) {
            cancelButton.requestFocus();
        } else if (dscpSelector.hasFocus()) {
            applicationNameField.requestFocus();
        }
    }

    /**
     * Attached only to the name field. It routes Tab, Shift+Tab and Enter to the dialog's handlers
     * and revalidates on every key release.
     */
    private class TraversableKeyListener implements KeyListener {
        private EditPerformanceGroupPropertiesDefinitionDialog parent;

        public TraversableKeyListener(EditPerformanceGroupPropertiesDefinitionDialog parent) {
            this.parent = parent;
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_TAB: {
                    if (e.isShiftDown()) {
                        parent.handleShiftTabListener();
                    }
                    else {
                        parent.handleTabListener();
                    }
                    break;
                }
                case KeyEvent.VK_ENTER: {
                    parent.handleEnterListener();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            parent.validateDialog();
        }
    }

    /**
     * keyTyped validates before the typed character is inserted, so that check sees the old text.
     * keyReleased runs it again after the edit, so the final text decides whether Done is enabled.
     */
    private class ValidateDataAction implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            validateDialog();

            // Only accept digits, backspace and the decimal point.
            char c = e.getKeyChar();
            // Consuming the event keeps the character out of the field. Digits, backspace and '.'
            // pass, so minus signs, letters and commas cannot be typed; commas added by the
            // formatter are removed later by commaStrip.
            if (!((c >= '0') && (c <= '9') || (c == '\b') || (c == '.'))) {
                e.consume();
            }

        }

        @Override
        public void keyPressed(KeyEvent e) {
            validateDialog();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            validateDialog();
        }

    }

    /**
     * Only enables or disables the row's two fields; it never changes their values or calls
     * validateDialog.
     */
    private class ToggleSlaEnable implements ItemListener {

        private JTextField errorInput;
        private JTextField warningInput;

        public ToggleSlaEnable(JTextField errorInput, JTextField warningInput) {
            this.errorInput = errorInput;
            this.warningInput = warningInput;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            switch (e.getStateChange()) {
                case ItemEvent.SELECTED: {
                    this.errorInput.setEnabled(true);
                    this.warningInput.setEnabled(true);
                    break;
                }
                case ItemEvent.DESELECTED: {
                    this.errorInput.setEnabled(false);
                    this.warningInput.setEnabled(false);
                    break;
                }
                default:
                    // nothing
                    break;
            }
        }
    }

    /**
     * Shows each template by getName() instead of toString(); any other value keeps the default
     * text.
     */
    private class TemplateCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            final JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof BuiltInPerformanceGroupPolicyTemplates) {
                BuiltInPerformanceGroupPolicyTemplates item = (BuiltInPerformanceGroupPolicyTemplates) value;
                component.setText(item.getName());
            }
            return component;
        }

    }
}
