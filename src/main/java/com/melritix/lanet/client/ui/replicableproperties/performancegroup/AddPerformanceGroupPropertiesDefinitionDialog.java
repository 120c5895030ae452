/*
 * Collects a group name, a DSCP code and loss, delay and jitter warning/error thresholds, and
 * appends a DSCP-based performance group definition to the mapping table model of the parent
 * EditPerformanceGroupMappingDialog. The content and button panels are built through the
 * StandardDialog hooks. After that, validateDialog reruns on key events in every text field, on
 * DSCP selection and on template choice, and it enables the Add and Add Another buttons only when
 * every check passes. On an add, createApplicationSlaProperties turns the field text into unsigned
 * values and threshold objects, and addMappingDefinition hands the result to the parent's model.
 * That same model supplies the keys used by the DSCP uniqueness check.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.DscpApplicationDefinition;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for creating a new DSCP group
 *
 */
public class AddPerformanceGroupPropertiesDefinitionDialog extends StandardDialog {

    /**
     * Used only when validateDialog fails to parse one of the threshold fields.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the group name. It is trimmed when read, and a blank or all-space value keeps both add
     * buttons disabled.
     */
    private JFormattedTextField applicationNameField;
    /**
     * Offers every Dscp value. The selection must not match the DSCP of any key already in the
     * parent's mapping table model.
     */
    private JComboBox<Dscp> dscpSelector;
    /**
     * validateDialog sets this button's enabled state together with doneButton. The Done action
     * reads this state as the result of its own revalidation.
     */
    private JButton addAnotherButton;
    private JButton doneButton;
    private JButton cancelButton;
    private final ClientServices clientServices;
    private HashSet<Object> memoryKeys;
    private JComboBox<BuiltInPerformanceGroupPolicyTemplates> slaDefaultTemplates;
    /**
     * Loss thresholds are percentages and may carry decimals, while the delay and jitter fields
     * below take whole milliseconds. All six are read through getText with grouping commas
     * removed, never through the formatter's value.
     */
    private JFormattedTextField lossErrorText;
    private JFormattedTextField lossWarnText;
    private JFormattedTextField delayErrorText;
    private JFormattedTextField delayWarnText;
    private JFormattedTextField jitterErrorText;
    private JFormattedTextField jitterWarnText;

    /**
     * Each enable box only toggles whether its two fields are editable, through ToggleSlaEnable.
     * The fields are still validated and their values stored, and the box state is kept as the
     * threshold's enabled flag.
     */
    private JCheckBox enableLoss;

    private JCheckBox enableDelay;
    private JCheckBox enableJitter;
    

    /**
     * The parent must be an EditPerformanceGroupMappingDialog, because validateDialog and
     * addMappingDefinition cast getParent() to that type to reach its mapping table model. The
     * dialog is built here but stays hidden until the caller shows it.
     */
    public AddPerformanceGroupPropertiesDefinitionDialog(EditPerformanceGroupMappingDialog parent, boolean modal, ClientServices clientServices, String title) {
        super(parent, title, modal);
        this.clientServices = clientServices;
        init();
    }

    private void init() {
        // validateDialog dereferences fields and buttons that only createContentPanel and
        // createButtonPanel set, so pack() must run first. Running validation here also starts
        // both add buttons disabled, because the name field is still empty.
        pack();
        // Don't display the dialog yet, call setVisible(true) to display the dialog
        setVisible(false);

        // Close the dialog when the user click on the X
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        validateDialog();
        
        memoryKeys = new HashSet<>();
    }

    /**
     * Returning null leaves the dialog without a banner area.
     */
    @Override
    public JComponent createBannerPanel() {
        return null; // no banner here
    }

    /**
     * Builds three buttons in order: Add Another, Add and Cancel. Add Another starts disabled. Add
     * is created enabled, but the validateDialog call in init overrides that at once.
     */
    @Override
    public ButtonPanel createButtonPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        addAnotherButton = new JButton("Add Another");
        Action addAnotherAction = new ActionBean().setName("Add Another").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds a definition from the current inputs and appends it to the parent's
                // model. It then clears only the name, so the DSCP and thresholds stay for the
                // next entry. The revalidation that follows disables both buttons until a new name
                // is typed.
                PerformanceGroupPropertyDefinition newDefinition = createApplicationSlaProperties();
                addMappingDefinition(newDefinition);
                applicationNameField.requestFocus();
                applicationNameField.setText("");
                validateDialog();
            }

        });
        addAnotherButton.setAction(addAnotherAction);
        addAnotherButton.setEnabled(false);
        panel.add(addAnotherButton);

        doneButton = new JButton(new ActionBean().setName("Add").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Validation is rerun so the decision uses the fields as they are now. Its result,
                // mirrored in the Add Another button state, decides whether anything is added.
                validateDialog();
                if (addAnotherButton.isEnabled()) { //if the user tries to do 'add other' and hits 'done' with a compliant
                                                    // set of parameters, it will do add other, not done.
                                                    // adding a duplicate key is automatically disallowed

                    PerformanceGroupPropertyDefinition newDefinition = createApplicationSlaProperties();
                    addMappingDefinition(newDefinition);
                }
                // The dialog closes whether or not a definition was added. Unlike Cancel, this
                // path leaves the dialog result untouched.
                setVisible(false);
                dispose();
            }
        }));
        doneButton.setEnabled(true);
        panel.add(doneButton);

        Action cancelAction;
        cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // Marks the result as cancelled so the caller can tell this close apart from Add.
                // Nothing is added to the parent model on this path.
                setDialogResult(RESULT_CANCELLED);
                dispose();
            }

        }));
        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        // Registering the same action as the default cancel action lets StandardDialog's own
        // cancel handling run the same code as the Cancel button.
        setDefaultCancelAction(cancelAction);
        return panel;

    }

    /**
     * Reads every input and builds one definition with a fresh random UUID on each call. It
     * assumes validateDialog has passed. Any unparsable field throws NumberFormatException here,
     * and nothing catches it.
     */
    private PerformanceGroupPropertyDefinition createApplicationSlaProperties() {
        //Extract data from inputs
        final Dscp selectedDscp = (Dscp) dscpSelector.getSelectedItem();
        // The DSCP's int value is passed through its decimal text into a Byte. It must therefore
        // lie within -128..127, or the Byte constructor throws NumberFormatException.
        UnsignedByte dscpByteValue = new UnsignedByte(new Byte(Integer.toString(selectedDscp.getValue()))); //boxing and unboxing!
        
        //Get threshold values from display fields
        final UnsignedInteger lossWarnValue = new UnsignedInteger((int) Math.round(Double.parseDouble(commaStrip(lossWarnText.getText())) * 100));
        // Loss is stored in hundredths of a percent, rounded: an entry of 2.5 becomes 250 and
        // 0.125 becomes 13. As in validateDialog, this parse strips grouping commas.
        final UnsignedInteger lossErrorValue = new UnsignedInteger((int) Math.round(Double.parseDouble(commaStrip(lossErrorText.getText())) * 100));
        // Jitter and delay are whole milliseconds parsed with Integer.parseInt. A decimal point,
        // which the key filter lets through, makes this parse fail. validateDialog's matching
        // parse keeps the buttons disabled in that case.
        final UnsignedInteger jitterWarnValue = new UnsignedInteger(Integer.parseInt(commaStrip(jitterWarnText.getText())));
        final UnsignedInteger jitterErrorValue = new UnsignedInteger(Integer.parseInt(commaStrip(jitterErrorText.getText())));
        final UnsignedInteger delayWarnValue = new UnsignedInteger(Integer.parseInt(commaStrip(delayWarnText.getText())));
        final UnsignedInteger delayErrorValue = new UnsignedInteger(Integer.parseInt(commaStrip(delayErrorText.getText())));
        
        //Condense thresholds into threshold objects and preserve whether or not user clicked enabled
        final SlaWarningErrorValues<UnsignedInteger> lossValues = new SlaWarningErrorValues<UnsignedInteger>("Byte Loss", lossWarnValue, lossErrorValue, enableLoss.isSelected());
        // Loss, jitter and delay each become one warning/error pair that carries its enable box
        // state. The label strings are passed as given.
        final SlaWarningErrorValues<UnsignedInteger> jitterValues = new SlaWarningErrorValues<UnsignedInteger>("Jitter", jitterWarnValue, jitterErrorValue, enableJitter.isSelected());
        final SlaWarningErrorValues<UnsignedInteger> delayValues = new SlaWarningErrorValues<UnsignedInteger>("Delay", delayWarnValue, delayErrorValue, enableDelay.isSelected());
        
        //Create threshold object list
        List<ApplicationThreshold<?>> thresholds = new ArrayList<ApplicationThreshold<?>>();
        // The loss pair is attached to two metrics, byte loss rate and fraction lost, so both
        // share one SlaWarningErrorValues instance. The list ends with four thresholds built from
        // three value pairs.
        thresholds.add(new ApplicationThreshold<UnsignedInteger>(SnmpInfoElements.TRNS_CNT_BYTES_LOST_RATE, lossValues));
        thresholds.add(new ApplicationThreshold<UnsignedInteger>(SnmpInfoElements.FRACTION_LOST, lossValues));
        thresholds.add(new ApplicationThreshold<UnsignedInteger>(SnmpInfoElements.RTP_INTER_ARRIVAL_JITTER_MEAN, jitterValues));
        thresholds.add(new ApplicationThreshold<UnsignedInteger>(SnmpInfoElements.ONE_WAY_DELAY, delayValues));
       
        //add to application definition
        DscpApplicationDefinition dscpApplicationDefinition = new DscpApplicationDefinition(dscpByteValue, thresholds);
        // The name is trimmed before use, and the key type is the PFR type name.
        return new PerformanceGroupPropertyDefinition(dscpApplicationDefinition,
                new ApplicationGroupKey(UUID.randomUUID(), applicationNameField.getText().trim(), ApplicationGroupKey.Type.PFR.getTypeName()), true);
    }

    /**
     * Removes every comma, since the NumberFormat-backed fields insert commas as grouping
     * separators; for example, 1,500 then parses as 1500. replaceAll treats its pattern as a
     * regular expression, but a comma has no special meaning there.
     */
    private String commaStrip(String string) {
        return string.replaceAll(",", "");
    }

    /**
     * Stacks two sections. The first is the name and DSCP rows in a GroupLayout panel. The second
     * is the SLA panel: a template chooser above a grid with the enable box, label, error field,
     * warning field and unit in columns 0 to 4. The grid has a header in row 0 and one row each
     * for loss, delay and jitter.
     */
    @Override
    public JComponent createContentPanel() {

        /*
         * Main frame
         */

        JPanel panel = new JPanel(new MigLayout("fill, wrap 1"));

        /*
         * Creating Name pane
         */

        // Main frame
        JPanel appGroupPanel = new JPanel();
        appGroupPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(appGroupPanel);
        appGroupPanel.setLayout(layout);

        // Labels
        JLabel nameLabel = new JLabel("App Group (DSCP)");
        JLabel ipAddressesLabel = new JLabel("DSCP");

        // Fields
        applicationNameField = new JFormattedTextField();
        applicationNameField.setColumns(30);
        // Gaining focus selects all existing text, so typing replaces it.
        applicationNameField.addFocusListener(new SelectAllFocusListener(applicationNameField));

        // Tab is consumed and focus is moved by hand: forward to the DSCP selector, or back to
        // Cancel with Shift+Tab. Enter first trims the name, then clicks Add only if Add is
        // currently enabled; otherwise Enter does nothing more.
        applicationNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_TAB) {
                    ke.consume();
                    if (ke.isShiftDown()) {
                        cancelButton.requestFocus();
                    } else {
                        dscpSelector.requestFocus();
                    }
                } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    cleanupTextFields();
                    if (doneButton.isEnabled()) {
                        doneButton.doClick();
                    }
                }
            }
            
        });
        // Revalidates on every key phase. Only keyReleased is sure to see the text after the
        // keystroke, so the buttons follow the name as it is typed or erased.
        applicationNameField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                validateDialog();
            }

            @Override
            public void keyPressed(KeyEvent e) {
                validateDialog();
            }
            @Override
            public void keyReleased(KeyEvent e) {
                validateDialog();
            }
        });
               
        
        // Picking a value reruns validation, which catches a DSCP already used in the parent
        // table.
        dscpSelector = new JComboBox<Dscp>();
        for (Dscp dscpValue : Dscp.values()) {
            dscpSelector.addItem(dscpValue);
        }
        dscpSelector.setRenderer(new DscpRenderer());
        dscpSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateDialog();
            }});

        // Layouts
        layout.setHorizontalGroup(layout
                .createSequentialGroup()
                .addGroup(layout.createParallelGroup().addComponent(nameLabel).addComponent(ipAddressesLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup().addComponent(applicationNameField).addComponent(dscpSelector)));

        layout.setVerticalGroup(layout
                .createSequentialGroup()
                .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(applicationNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(ipAddressesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup().addComponent(dscpSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))));

        /*
         * Creating SLA Pane
         */
        JPanel slaPanel = new JPanel(new MigLayout("fill, wrap 1"));
        slaPanel.setBorder(BorderFactory.createTitledBorder("SLA Configuration"));

        // The template row and the threshold grid sit in separate MigLayout panels inside the
        // titled SLA panel. Grid cells are placed explicitly by column and row.
        JPanel templatePanel = new JPanel(new MigLayout("fillx, wrap 4", "[80][right][center]", ""));
        slaPanel.add(templatePanel, "growx");

        JPanel slaConfiguration = new JPanel(new MigLayout("fillx, wrap 4", "40[right][right][center][center][left]", ""));
        slaPanel.add(slaConfiguration, "grow");
        // Labels
        JLabel errorLabel = new JLabel("Error");
        JLabel warningLabel = new JLabel("Warning");
        JLabel enabledLabel = new JLabel("Enable");
        slaConfiguration.add(enabledLabel, "cell 0 0");
        slaConfiguration.add(errorLabel, "cell 2 0");
        slaConfiguration.add(warningLabel, "cell 3 0");

        JLabel lossLabel = new JLabel("Loss");
        // The loss fields use a general number format, so decimals are allowed. The default text
        // 0.0 passes validation, as do the 0 defaults of the integer fields below.
        lossErrorText = new JFormattedTextField(NumberFormat.getNumberInstance());
        lossWarnText = new JFormattedTextField(NumberFormat.getNumberInstance());
        JLabel lossUnitLabel = new JLabel("%");
        enableLoss = new JCheckBox();
        enableLoss.setSelected(true);
        // The box starts selected, so both fields start editable; unchecking it only disables
        // them.
        enableLoss.addItemListener(new ToggleSlaEnable(lossErrorText, lossWarnText));

        lossErrorText.setText("0.0");
        lossWarnText.setText("0.0");
        // Each threshold field gets its own ValidateDataAction, which filters keys and revalidates
        // the whole dialog.
        lossErrorText.addKeyListener(new ValidateDataAction());
        lossWarnText.addKeyListener(new ValidateDataAction());
        lossErrorText.addFocusListener(new SelectAllFocusListener(lossErrorText));
        lossWarnText.addFocusListener(new SelectAllFocusListener(lossWarnText));
        slaConfiguration.add(enableLoss, "cell 0 1");
        slaConfiguration.add(lossLabel, "cell 1 1");
        slaConfiguration.add(lossErrorText, "growx, cell 2 1");
        slaConfiguration.add(lossWarnText, "growx, cell 3 1");
        slaConfiguration.add(lossUnitLabel, "cell 4 1");

        JLabel delayLabel = new JLabel("Delay");
        // Delay, like jitter below, uses an integer format and is parsed with Integer.parseInt.
        delayErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        delayWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        JLabel delayUnitLabel = new JLabel("ms");
        enableDelay = new JCheckBox();
        enableDelay.setSelected(true);
        enableDelay.addItemListener(new ToggleSlaEnable(delayErrorText, delayWarnText));
        
        delayErrorText.setText("0");
        delayWarnText.setText("0");
        delayErrorText.addKeyListener(new ValidateDataAction());
        delayWarnText.addKeyListener(new ValidateDataAction());
        delayErrorText.addFocusListener(new SelectAllFocusListener(delayErrorText));
        delayWarnText.addFocusListener(new SelectAllFocusListener(delayWarnText));
        slaConfiguration.add(enableDelay, "cell 0 2");
        slaConfiguration.add(delayLabel, "cell 1 2");
        slaConfiguration.add(delayErrorText, "growx, cell 2 2");
        slaConfiguration.add(delayWarnText, "growx, cell 3 2");
        slaConfiguration.add(delayUnitLabel, "cell 4 2");

        JLabel jitterLabel = new JLabel("Jitter");
        jitterErrorText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        jitterWarnText = new JFormattedTextField(NumberFormat.getIntegerInstance());
        JLabel jitterUnitLabel = new JLabel("ms");
        enableJitter = new JCheckBox();
        enableJitter.setSelected(true);
        enableJitter.addItemListener(new ToggleSlaEnable(jitterErrorText, jitterWarnText));
        
        jitterErrorText.setText("0");
        jitterWarnText.setText("0");
        jitterErrorText.addKeyListener(new ValidateDataAction());
        jitterWarnText.addKeyListener(new ValidateDataAction());
        jitterErrorText.addFocusListener(new SelectAllFocusListener(jitterErrorText));
        jitterWarnText.addFocusListener(new SelectAllFocusListener(jitterWarnText));
        slaConfiguration.add(enableJitter, "cell 0 3");
        slaConfiguration.add(jitterLabel, "cell 1 3");
        slaConfiguration.add(jitterErrorText, "growx, cell 2 3");
        slaConfiguration.add(jitterWarnText, "growx, cell 3 3");
        slaConfiguration.add(jitterUnitLabel, "cell 4 3");

        // Config Templates
        JLabel templateLabel = new JLabel("Fill SLA defaults using");
        // Choosing a template overwrites all six threshold fields and reruns validation. It leaves
        // the enable boxes unchanged.
        slaDefaultTemplates = new JComboBox<BuiltInPerformanceGroupPolicyTemplates>(BuiltInPerformanceGroupPolicyTemplates.values());
        slaDefaultTemplates.setRenderer(new TemplateCellRenderer());
        // The listener is attached after the combo is built, so the template shown at first is not
        // applied until the user picks one. Until then the fields keep their defaults.
        slaDefaultTemplates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComboBox<?> cb = (JComboBox<?>) e.getSource();
                BuiltInPerformanceGroupPolicyTemplates selectedTemplate = (BuiltInPerformanceGroupPolicyTemplates) cb.getSelectedItem();
                updateFields(selectedTemplate);
                validateDialog();
            }

            // Error fields take the template thresholds directly, and loss uses the byte loss
            // threshold. Warning fields take the threshold times WARNING_COEFFICIENT. For jitter
            // and delay the product is cast to int, dropping any fraction, so a product of 22.5
            // shows as 22. Loss keeps the value as a double string, so a threshold of 3 shows as
            // 3.0.
            private void updateFields(BuiltInPerformanceGroupPolicyTemplates selectedTemplate) {
                final int byteLossThresh = selectedTemplate.getByteLossThresh();
                selectedTemplate.getPktLossThresh();
                final int delayThresh = selectedTemplate.getDelayThresh();
                final int jitterThresh = selectedTemplate.getJitterThresh();

                lossErrorText.setText(Double.toString(byteLossThresh));
                lossWarnText.setText(Double.toString((byteLossThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT)));
                jitterErrorText.setText(Integer.toString(jitterThresh));
                jitterWarnText.setText(Integer.toString((int) (jitterThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT)));
                delayErrorText.setText(Integer.toString(delayThresh));
                delayWarnText.setText(Integer.toString((int) (delayThresh * BuiltInPerformanceGroupPolicyTemplates.WARNING_COEFFICIENT)));

            }
        });
        templatePanel.add(templateLabel, "cell 1 0");
        templatePanel.add(slaDefaultTemplates, "growx, cell 2 0");

        /*
         * Final Layout
         */
        panel.add(appGroupPanel, "growx");
        panel.add(slaPanel, "grow");

        return panel;

    }

    /**
     * Both callers reach this method only while the add buttons are enabled. That makes
     * validateDialog's DSCP uniqueness check the gate for what gets appended.
     */
    private void addMappingDefinition(PerformanceGroupPropertyDefinition toAdd) {
        ((EditPerformanceGroupMappingDialog) getParent()).getMappingTableModel().addMappingDefintion(toAdd);
    }

    /**
     * Resets every input to black, then marks each failing input red and sets the two add buttons
     * together. Both are enabled only when the trimmed name is non-empty, the DSCP is unused, all
     * six thresholds parse, none is negative and no warning exceeds its error.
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

        // A name made only of spaces trims to empty and counts as missing.
        String name = applicationNameField.getText();
        String usableName = name.trim();

        if (usableName.equals("")) {
            applicationNameField.setForeground(Color.red);
            hasName = false;
        }
        
        // Each existing key's unsigned byte value is rebuilt as a Dscp and compared with the
        // selection. The first match marks the selector red and stops the scan. An empty key list
        // leaves the DSCP valid.
        List<ApplicationDefinition<UnsignedByte>> allKeys = ((EditPerformanceGroupMappingDialog)getParent()).getMappingTableModel().getKeys();
        for ( ApplicationDefinition<UnsignedByte> key : allKeys) {
            if (dscpSelector.getSelectedItem().equals(new Dscp((key.getValue()).intValue()))) {
                dscpSelector.setForeground(Color.red);
                isUniqueDscp = false;
                break;
            }
        }
        
        // All six parses come first, so a failure in any of them skips every range and order check
        // below. In that case no field is coloured red; only the buttons are disabled. Empty text,
        // a period in an integer field, or a value beyond int range all land in the catch.
        try {
            double lossErrorValue =Double.parseDouble(commaStrip(lossErrorText.getText()));
            double lossWarnValue =Double.parseDouble(commaStrip(lossWarnText.getText()));
            long delayErrorValue=Integer.parseInt(commaStrip(delayErrorText.getText()));
            long delayWarnValue=Integer.parseInt(commaStrip(delayWarnText.getText()));
            long jitterErrorValue=Integer.parseInt(commaStrip(jitterErrorText.getText()));
            long jitterWarnValue=Integer.parseInt(commaStrip(jitterWarnText.getText()));

            
            // Zero is allowed, and only values below zero fail. The key filter blocks the minus
            // sign, so a negative value can only come from text that did not pass through that
            // filter.
            if (lossErrorValue < 0) {
                lossErrorText.setForeground(Color.red);
                isPositive=false;
            }
            if (lossWarnValue < 0) {
                lossWarnText.setForeground(Color.red);
                isPositive=false;
            }
            if (jitterErrorValue < 0) {
                jitterErrorText.setForeground(Color.red);
                isPositive=false;
            }
            if (jitterWarnValue < 0) {
                jitterWarnText.setForeground(Color.red);
                isPositive=false;
            }
            if (delayErrorValue < 0) {
                 delayErrorText.setForeground(Color.red);
                 isPositive=false;
            }
            if (delayWarnValue < 0 ) {
                 delayWarnText.setForeground(Color.red);
                 isPositive=false;
            }
            
            // Equal warning and error values pass; only a warning strictly above its error fails.
            // For example, warning 5 with error 3 marks the warning field red. The check ignores
            // the enable boxes, so a disabled pair must still be in order.
            if(lossWarnValue > lossErrorValue) {
                lossWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }
            if(jitterWarnValue > jitterErrorValue) {
                jitterWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }
            if(delayWarnValue > delayErrorValue) {
                delayWarnText.setForeground(Color.red);
                isWarningLessThanError = false;
            }
            
            
        }catch(Exception e) {
            LOGGER.warn("Attempted to set DSCP SLA value to nonvalid double");
            isValidDouble = false;
        }
        
        // Both buttons share one condition, which the Done action relies on when it reads the Add
        // Another state.
        addAnotherButton.setEnabled(hasName && isUniqueDscp && isPositive && isValidDouble && isWarningLessThanError);
        doneButton.setEnabled(hasName && isUniqueDscp && isPositive && isValidDouble && isWarningLessThanError);

    }

    /**
     * Only the name is trimmed; threshold fields are left as typed.
     */
    private void cleanupTextFields() {
        applicationNameField.setText(applicationNameField.getText().trim());
    }

    /**
     * Attached to each of the six threshold fields. Like the name field's listener, it revalidates
     * on all three key phases.
     */
    private class ValidateDataAction implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {
            validateDialog();
            final char c = e.getKeyChar();
            // Keys other than digits, backspace and period are consumed and never reach the field.
            // A minus sign or comma cannot be typed, but a period can, even in the integer fields,
            // where Integer.parseInt then rejects it. validateDialog runs before this filter and
            // before the text changes, so the keyReleased call is the one that sees the new text.
            if ((c < '0' || c > '9')&& !(c == KeyEvent.VK_BACK_SPACE) && !(c == KeyEvent.VK_PERIOD)) {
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
     * Keeps the editable state of one pair of fields in step with one enable box.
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
            
            // The values 1 and 2 are ItemEvent.SELECTED and ItemEvent.DESELECTED. Disabling keeps
            // the text, which is still validated and saved.
            switch (e.getStateChange()){
                case 1: {//enabled
                    errorInput.setEnabled(true);
                    warningInput.setEnabled(true);
                    break;
                }
                case 2:{//disabled
                    errorInput.setEnabled(false);
                    warningInput.setEnabled(false);
                    break;
                }
                default:
                    break;
            }
        }
        
    }

}
