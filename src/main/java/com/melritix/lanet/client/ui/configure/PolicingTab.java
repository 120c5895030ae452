/*
 * Swing detail tab that shows and edits the policing settings of the selected class-map mapping:
 * committed and peak rates, committed and excess bursts, and the conform, exceed and violate
 * actions. The device OS type, read from the config model's device capabilities when the content
 * pane is built, decides which rate units, action types and burst controls exist, so most later
 * branches switch on it and throw for any OS other than IOS or NX-OS. Data moves both ways:
 * setSelection and updateForm copy a Policing entity from the model into the widgets, and most
 * widget listeners call updateModel, which rebuilds a Policing from the widgets and submits it
 * through the editor as a change op. The shared counter updatingFormCount blocks that write-back
 * while the form is being filled in code or while one listener cascades changes into other
 * widgets.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PolicingAction;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Qos;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The editor, entityValidator, mapping and OP_FACTORY used throughout are not declared in this
 * class, so they come from DetailTab or its supertypes. The editor is both the source of the
 * Policing shown and the sink for the change ops built from the widgets, and it also feeds the
 * config-change and validation-change listeners registered in the constructor.
 */
@SuppressWarnings("java:S3776")
public class PolicingTab extends DetailTab {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Sentinel placed in the action combos next to PolicingAction.Type values; listeners compare
     * items with it by equals, and makePolicingAction turns it into a null action. On NX-OS it
     * appears only in the exceed combo.
     */
    private static final String TYPE_NONE = "(Default)";
    /**
     * Passed to the DetailTab constructor together with the editor.
     */
    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.PolicingTab";

    /**
     * Master switch for the tab: when selected the detail panel is shown, and when cleared
     * updateModel submits a null Policing for the mapping.
     */
    private JCheckBox enabledCheck;
    private GroupLayout layout;
    /**
     * Whichever of the detail panel or the empty panel is currently in the outer layout;
     * showSubPanel swaps it and keeps this field in step.
     */
    private JComponent subPanel;

    /**
     * Layout of the detail panel; the show*Value methods replace components inside it, so it must
     * hold the same component instances that were added to its groups.
     */
    private GroupLayout detailLayout;
    private JFormattedTextField cirRateField;
    private JFormattedTextField pirRateField;
    /**
     * Holds display-name strings, not RateUnit enums; every reader converts back with
     * Policing.RateUnit.getEnumForDisplayName.
     */
    private JComboBox rateUnitCombo;

    /**
     * burstCheck is the IOS switch for a committed burst; on NX-OS the default and custom radio
     * buttons play that role and burstCheck is never laid out.
     */
    private JCheckBox burstCheck;
    private JFormattedTextField burstField;
    private JRadioButton defaultBurstBtn;
    private JRadioButton customBurstBtn;
    private ButtonGroup burstBtnGroup;

    private JCheckBox excessBurstCheck;
    private JFormattedTextField excessBurstField;

    /**
     * The unit labels are laid out only on IOS; on NX-OS the burst and excess burst unit combos
     * take their place.
     */
    private JLabel burstUnitsLabel;
    private JLabel excessBurstUnitsLabel;

    private JComboBox conformTypeCombo;
    private JComboBox conformDscpCombo;
    private JComboBox conformPrecedenceCombo;
    private JComboBox conformCosCombo;
    private JCheckBox pirRateCheck;
    /**
     * The discard-class, QoS and CoS value widgets exist only for the conform action, so
     * makePolicingAction reads them directly rather than taking them as parameters.
     */
    private JSpinner conformDiscardClassSpinner;
    private JSpinner conformQosSpinner;
    /**
     * conformValue, exceedValue and violateValue each hold the component currently shown to the
     * right of its type combo.
     */
    private JComponent conformValue;

    private JComboBox exceedTypeCombo;
    private JComboBox exceedDscpCombo;
    private JComboBox exceedPrecedenceCombo;
    private JComponent exceedValue;

    private JComboBox violateTypeCombo;
    private JComboBox violateDscpCombo;
    private JComboBox violatePrecedenceCombo;
    private JComponent violateValue;

    /**
     * Nesting counter rather than a flag: every code path that changes widgets in code increments
     * it, and listeners call updateModel only when it is zero. Nested changes, such as the
     * enabled-check listener selecting a rate unit and so firing the rate unit listener, therefore
     * stay silent until the outermost finally block drops it back to zero.
     */
    private int updatingFormCount;
    /**
     * The five defaults are fixed in the constructor from the entity validator and reused whenever
     * the form is reset or a value is missing.
     */
    private final double defaultKbpsRate;
    private final long defaultBurstSize;
    private final long defaultExcessBurstSize;
    private final int defaultBurstTime;
    private final int defaultExcessBurstTime;
    private JComboBox burstUnitsCombo;
    private JComboBox excessBurstUnitsCombo;
    /**
     * Set in makeContentPane from the device capabilities; every OS switch in this class reads it.
     */
    private CiscoOsType osType;


    /**
     * Registers the model and validation listeners with the editor, then computes the default
     * rates, burst sizes and burst times. The burst-size default is OS specific: IOS asks the
     * burst-size validator, NX-OS uses a fixed 1000, and any other OS makes construction throw.
     */
    public PolicingTab(ConfigEditor editor) {
        super(editor, REFERENCE_KEY);

        // Lets a newly added priority queueing switch policing on for the current mapping.
        editor.addConfigChangeListener(new ChangeListener());
        editor.addErrorListener(new ErrorListener());

        // The validator works in bits per second, so the result is divided by 1000 for the kbps
        // display used when policing is first enabled; if the validator yields 8000 for 0, the CIR
        // field shows 8.0.
        this.defaultKbpsRate = (double) Utils.getClosestValidValue(this.entityValidator.getPolicingBpsRateValidator(), 0L) / 1000;
        // NX-OS takes a fixed default burst of 1000 instead of asking the burst-size validator as
        // IOS does.
        switch (this.osType) {
            case IOS:
                this.defaultBurstSize = Utils.getClosestValidValue(this.entityValidator.getPolicingBurstSizeValidator(), 0L);
                break;
            case NX_OS:
                this.defaultBurstSize = 1000;
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
        // The excess burst size and both burst time defaults use the validator result for 0 on
        // either OS.
        this.defaultExcessBurstSize = Utils.getClosestValidValue(this.entityValidator.getPolicingExcessBurstSizeValidator(), 0L);
        this.defaultBurstTime = Utils.getClosestValidValue(this.entityValidator.getPolicingBurstTimeValidator(), 0);
        this.defaultExcessBurstTime = Utils.getClosestValidValue(this.entityValidator.getPolicingExcessBurstTimeValidator(), 0);
    }

    /**
     * Stores the mapping through the superclass, refreshes the error list for it, decides whether
     * policing may be switched on, and loads the mapping's Policing into the form.
     */
    @Override
    public void setSelection(Mapping mapping) {
        super.setSelection(mapping);
        // Runs after super.setSelection so that the filter in updateErrors compares against the
        // new mapping.
        updateErrors();

        // Policing is available on IOS, and on NX-OS unless the class map is a type queuing class
        if (!ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName()) && osType == CiscoOsType.NX_OS
                || osType == CiscoOsType.IOS) {
            enabledCheck.setEnabled(true);
        } else {
            enabledCheck.setEnabled(false);
        }

        // A null Policing leaves the enabled check cleared and the rest of the form untouched.
        updateForm(editor.getConfigModel().getPolicing(mapping));
    }

    /**
     * Clears and disables the enabled check before the superclass drops the mapping, then clears
     * the error list.
     */
    @Override
    public void clearSelection() {
        try {
            // The counter keeps the enabled-check listener from calling updateModel, which would
            // otherwise submit a null Policing and remove policing from the mapping that is being
            // deselected.
            ++updatingFormCount;
            enabledCheck.setSelected(false);
            enabledCheck.setEnabled(false);
        } finally {
            --updatingFormCount;
        }
        // Called after the widget reset, while the mapping is still set, and updateErrors then
        // sees no mapping and shows no errors.
        super.clearSelection();
        updateErrors();
    }

    /**
     * Builds the outer panel: the enabled check on top, and below it, indented, either an empty
     * panel or the detail panel built by makeDetailPanel. It also reads the OS type that every
     * later branch depends on.
     */
    @Override
    protected JPanel makeContentPane() {

        // Without capabilities the OS type cannot be read, and every OS switch in this class would
        // fail, so building the tab stops here.
        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determine device capabilities.");
        }

        // Must be set before makeDetailPanel runs, because that method chooses its rate units,
        // actions and layout by OS type.
        this.osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
        JPanel panel = new JPanel();
        layout = new GroupLayout(panel);
        panel.setLayout(layout);

        enabledCheck = new JCheckBox("Enable policing");
        enabledCheck.setEnabled(false);

        // This first PIR listener only toggles the PIR field and, on NX-OS, ties the excess burst
        // check to the PIR: turning PIR on enables it unchecked, and turning PIR off disables and
        // clears it. A second listener added in makeDetailPanel copies the CIR into the PIR field
        // and writes the model.
        pirRateCheck = new JCheckBox("Peak Information Rate:");
        pirRateCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                boolean isSelected = event.getStateChange() == ItemEvent.SELECTED;
                pirRateField.setEnabled(isSelected);

                if (osType == CiscoOsType.NX_OS) {
                    excessBurstCheck.setEnabled(isSelected);
                    excessBurstCheck.setSelected(false);
                }
            }
        });

        // The group keeps exactly one of Default and custom selected; Default starts selected, so
        // a new NX-OS form has no custom burst.
        burstBtnGroup = new ButtonGroup();
        defaultBurstBtn = new JRadioButton("Default");
        defaultBurstBtn.setSelected(true);
        customBurstBtn = new JRadioButton();
        burstBtnGroup.add(defaultBurstBtn);
        burstBtnGroup.add(customBurstBtn);

        // The unit combos start disabled and are enabled only by the custom burst button, the
        // burst check or the excess burst check.
        burstUnitsCombo = new JComboBox();
        burstUnitsCombo.setEnabled(false);
        excessBurstUnitsCombo = new JComboBox();
        excessBurstUnitsCombo.setEnabled(false);

        // Both combos list every Policing.Unit by display name, so getBurstUnit can map any
        // selection back to an enum.
        for (Policing.Unit unit : Policing.Unit.values()) {
            burstUnitsCombo.addItem(unit.getDisplayName());
            excessBurstUnitsCombo.addItem(unit.getDisplayName());
        }

        // Caps the width at 80 pixels while keeping the combo's own preferred height.
        int height = burstUnitsCombo.getPreferredSize().height;
        burstUnitsCombo.setMaximumSize(new Dimension(80, height));
        burstUnitsCombo.setSelectedItem(Policing.Unit.MS.getDisplayName());
        excessBurstUnitsCombo.setMaximumSize(new Dimension(80, height));
        excessBurstUnitsCombo.setSelectedItem(Policing.Unit.MS.getDisplayName());

        // Built after the unit combos exist, because the NX-OS layout and several listeners in
        // makeDetailPanel reference them.
        final JComponent detailPanel = makeDetailPanel();
        final JComponent nonePanel = new JPanel();
        subPanel = nonePanel;

        // Gives both panels the same preferred size so swapping them in showSubPanel does not
        // resize the tab.
        SdfUiUtils.matchLargestPreferredDimensions(new Component[]{detailPanel, nonePanel});

        // When checked, shows the detail panel and resets every field to the OS defaults: kbps
        // rate unit, default CIR, PIR kept only if the field already had a value, default burst
        // sizes and default actions. When cleared it shows the empty panel. The resets run under
        // the counter so they do not each submit a change, and one updateModel follows only if
        // this event did not itself come from code holding the counter.
        enabledCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean checked = e.getStateChange() == ItemEvent.SELECTED;
                try {
                    ++updatingFormCount;
                    if (checked) {
                        showSubPanel(detailPanel);
                        // Fires the rate unit listener only if kbps is not already selected; that
                        // listener clamps the old values, which the lines below then overwrite
                        // with defaults.
                        rateUnitCombo.setSelectedItem(Policing.RateUnit.KBPS.getDisplayName());
                        cirRateField.setValue(defaultKbpsRate);
                        // A PIR value left over from an earlier mapping keeps PIR switched on, but
                        // it is reset to the same default as the CIR.
                        if (pirRateField.getValue() == null) {
                            pirRateCheck.setSelected(false);
                            pirRateField.setEnabled(false);
                        } else {
                            pirRateCheck.setSelected(true);
                            pirRateField.setValue(defaultKbpsRate);
                        }

                        // IOS clears both burst checks; NX-OS only disables and clears the excess
                        // burst check, since the Default radio button already governs its
                        // committed burst.
                        switch (osType) {
                            case IOS:
                                burstCheck.setSelected(false);
                                excessBurstCheck.setSelected(false);
                                break;
                            case NX_OS:
                                excessBurstCheck.setEnabled(false);
                                excessBurstCheck.setSelected(false);
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported OS type: " + osType);
                        }
                        // The fields get their default sizes even while they are not editable, so
                        // a later check or custom selection starts from a valid number.
                        burstField.setValue(defaultBurstSize);
                        excessBurstField.setValue(defaultExcessBurstSize);

                        // Sync Bytes selection to burst and excess burst units for IOS
                        if (osType == CiscoOsType.IOS) {
                            // KBPS was just selected, so the IOS burst labels show bytes.
                            burstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());
                            excessBurstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());
                        }

                        // IOS starts with no conform action; NX-OS starts with transmit on conform
                        // and drop on violate, its conform and violate combos having no (Default)
                        // entry.
                        switch (osType) {
                            case IOS:
                                conformTypeCombo.setSelectedItem(TYPE_NONE);
                                break;
                            case NX_OS:
                                conformTypeCombo.setSelectedItem(PolicingAction.Type.TRANSMIT);
                                violateTypeCombo.setSelectedItem(PolicingAction.Type.DROP);
                                break;
                            default:
                                throw new IllegalArgumentException("Unsupported OS type: " + osType);
                        }
                    } else {
                        showSubPanel(nonePanel);
                    }
                } finally {
                    --updatingFormCount;
                }
                // Runs after the finally block so the counter is already back to its outer value;
                // updateForm toggles this check while holding the counter, so loading a mapping
                // never writes back.
                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        });

        // The sub panel sits 20 pixels to the right of the enabled check, under it in the vertical
        // group.
        layout.setHorizontalGroup(layout.createParallelGroup()
            .addComponent(enabledCheck)
            .addGroup(layout.createSequentialGroup()
                .addGap(20)
                .addComponent(subPanel)));

        layout.setVerticalGroup(layout.createSequentialGroup()
            .addComponent(enabledCheck)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(subPanel));

        // Placing the panel at WEST keeps it at its preferred width instead of stretching it
        // across the dialog.
        JPanel parent = new JPanel(new BorderLayout());
        parent.add(panel, BorderLayout.WEST);
        return parent;
    }

    /**
     * JComponent does not override equals, so this is an identity check; the GroupLayout is
     * changed only when a different panel is requested, and the field is updated so the next
     * replace finds the component actually in the layout.
     */
    private void showSubPanel(JComponent panel) {
        if (!subPanel.equals(panel)) {
            layout.replace(subPanel, panel);
            subPanel = panel;
            revalidate();
            repaint();
        }
    }

    /**
     * Same swap pattern as showSubPanel, for the component to the right of the conform type combo.
     */
    private void showConformValue(JComponent value) {
        if (!value.equals(conformValue)) {
            detailLayout.replace(conformValue, value);
            conformValue = value;
            revalidate();
            repaint();
        }
    }

    /**
     * Same swap pattern for the exceed action's value slot.
     */
    private void showExceedValue(JComponent value) {
        if (!value.equals(exceedValue)) {
            detailLayout.replace(exceedValue, value);
            exceedValue = value;
            revalidate();
            repaint();
        }
    }

    /**
     * Same swap pattern for the violate action's value slot.
     */
    private void showViolateValue(JComponent value) {
        if (!value.equals(violateValue)) {
            detailLayout.replace(violateValue, value);
            violateValue = value;
            revalidate();
            repaint();
        }
    }

    @SuppressWarnings("java:S2185")
    private JComponent makeDetailPanel() {
        JPanel panel = new JPanel();
        detailLayout = new GroupLayout(panel);
        panel.setLayout(detailLayout);

        final JLabel rateLabel = new JLabel("Committed Information Rate:");

        // Percent is always the first entry and so the initial selection; IOS then offers only
        // kbps, while NX-OS offers bps, kbps, Mbps and Gbps.
        List<String> items = new ArrayList<>();
        items.add(Policing.RateUnit.PERCENT.getDisplayName());

        switch (osType) {
            case IOS:
                items.add(Policing.RateUnit.KBPS.getDisplayName());
                break;
            case NX_OS:
                items.add(Policing.RateUnit.BPS.getDisplayName());
                items.add(Policing.RateUnit.KBPS.getDisplayName());
                items.add(Policing.RateUnit.MBPS.getDisplayName());
                items.add(Policing.RateUnit.GBPS.getDisplayName());
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type " + osType + " when determining rate unit.");
        }

        // The combo holds the display strings, so the listeners cast items to String before
        // converting them.
        rateUnitCombo =  new JComboBox(items.toArray());
        burstCheck = new JCheckBox("Committed burst:");
        excessBurstCheck = new JCheckBox("Excess burst:");

        burstUnitsLabel = new JLabel();
        excessBurstUnitsLabel = new JLabel();

        rateUnitCombo.setName("policingRateUnitCombo");

        final JLabel conformLabel = new JLabel("Conform action:");
        final JLabel exceedLabel = new JLabel("Exceed action:");
        final JLabel violateLabel = new JLabel("Violate action:");

        // The IOS conform list; on NX-OS it is replaced below by the transmit variants and has no
        // (Default) entry.
        List<Object> conformActions = new ArrayList<>();
        conformActions.add(TYPE_NONE);
        conformActions.add(PolicingAction.Type.SET_IP_PRECEDENCE);
        conformActions.add(PolicingAction.Type.SET_DSCP);
        conformActions.add(PolicingAction.Type.TRANSMIT);
        conformActions.add(PolicingAction.Type.DROP);

        // Left empty on IOS, where no CoS action exists; NX-OS replaces it with the CoS display
        // names before the update listener is attached to it.
        conformCosCombo = new JComboBox();

        // Discard class runs from 0 to 63 in steps of 1; with invalid edits disallowed, the
        // spinner's number formatter rejects keystrokes that would not give a value in that range.
        SpinnerModel model = new SpinnerNumberModel(0, 0, 63, 1);
        conformDiscardClassSpinner = new JSpinner(model);
        JFormattedTextField textField = ((JSpinner.NumberEditor) conformDiscardClassSpinner.getEditor()).getTextField();
        ((NumberFormatter) textField.getFormatter()).setAllowsInvalid(false);
        // Matching the rate unit combo's size keeps the conform value slot the same width
        // whichever widget it shows.
        conformDiscardClassSpinner.setPreferredSize(rateUnitCombo.getPreferredSize());

        // QoS group values run from 0 to 126, with the same edit restriction as the discard-class
        // spinner.
        model = new SpinnerNumberModel(0, 0, 126, 1);
        conformQosSpinner = new JSpinner(model);
        textField = ((JSpinner.NumberEditor) conformQosSpinner.getEditor()).getTextField();
        ((NumberFormatter) textField.getFormatter()).setAllowsInvalid(false);
        conformQosSpinner.setPreferredSize(rateUnitCombo.getPreferredSize());

        if (osType == CiscoOsType.NX_OS) {
            conformActions.clear();
            conformActions.add(PolicingAction.Type.SET_COS_TRANSMIT);
            conformActions.add(PolicingAction.Type.SET_DISCARD_CLASS_TRANSMIT);
            conformActions.add(PolicingAction.Type.SET_DSCP);
            conformActions.add(PolicingAction.Type.SET_IP_PRECEDENCE);
            conformActions.add(PolicingAction.Type.SET_QOS_TRANSMIT);
            conformActions.add(PolicingAction.Type.TRANSMIT);
            conformCosCombo = new JComboBox(Cos.getDisplayNamesAsArray());
        }

        // IOS exceed and violate combos both get all five entries; on NX-OS exceed keeps only
        // (Default) and drop, and violate, after (Default) is removed too, offers only drop.
        List<Object> actions = new ArrayList<>();
        actions.add(TYPE_NONE);
        actions.add(PolicingAction.Type.SET_IP_PRECEDENCE);
        actions.add(PolicingAction.Type.SET_DSCP);
        actions.add(PolicingAction.Type.TRANSMIT);
        actions.add(PolicingAction.Type.DROP);

        if (osType == CiscoOsType.NX_OS) {
            actions.remove(PolicingAction.Type.SET_IP_PRECEDENCE);
            actions.remove(PolicingAction.Type.SET_DSCP);
            actions.remove(PolicingAction.Type.TRANSMIT);
        }

        // toArray takes a snapshot, so removing (Default) from the list afterwards changes only
        // the violate combo.
        conformTypeCombo = new JComboBox(conformActions.toArray());
        exceedTypeCombo = new JComboBox(actions.toArray());

        if (osType == CiscoOsType.NX_OS) {
            actions.remove(TYPE_NONE);
        }

        violateTypeCombo = new JComboBox(actions.toArray());

        // With drop as its only item the NX-OS violate combo would be narrower, so it borrows the
        // exceed combo's size to keep the column aligned.
        if (osType == CiscoOsType.NX_OS) {
            violateTypeCombo.setPreferredSize(exceedTypeCombo.getPreferredSize());
        }

        conformTypeCombo.setName("conformTypeCombo");
        exceedTypeCombo.setName("exceedTypeCombo");
        violateTypeCombo.setName("violateTypeCombo");

        // Each action row has its own DSCP and IP precedence combos, so the three rows can hold
        // different values at once.
        conformDscpCombo = new JComboBox(Dscp.values().toArray());
        exceedDscpCombo = new JComboBox(Dscp.values().toArray());
        violateDscpCombo = new JComboBox(Dscp.values().toArray());

        conformDscpCombo.setName("conformDscpCombo");
        exceedDscpCombo.setName("exceedDscpCombo");
        violateDscpCombo.setName("violateDscpCombo");

        conformPrecedenceCombo = new JComboBox(IpPrecedence.values());
        exceedPrecedenceCombo = new JComboBox(IpPrecedence.values());
        violatePrecedenceCombo = new JComboBox(IpPrecedence.values());

        conformPrecedenceCombo.setName("conformPrecedenceCombo");
        exceedPrecedenceCombo.setName("exceedPrecedenceCombo");
        violatePrecedenceCombo.setName("violatePrecedenceCombo");

        // Each factory takes a default formatter and a display formatter; within each pair the two
        // formatters differ only in their last argument. The kbps factory is also used for bps,
        // Mbps and Gbps values, the percent factory for percentages.
        DefaultFormatterFactory kbpsFormatterFactory = new DefaultFormatterFactory(
            Formatters.getDoubleFormatter(0, 3, true, false),
            Formatters.getDoubleFormatter(0, 3, true, true));

        DefaultFormatterFactory percentFormatterFactory = new DefaultFormatterFactory(
            Formatters.getDoubleFormatter(0, 0, true, false),
            Formatters.getDoubleFormatter(0, 0, true, true));

        DefaultFormatterFactory longFormatterFactory = new DefaultFormatterFactory(
            Formatters.getLongFormatter(true, false),
            Formatters.getLongFormatter(true, true));

        // Both rate fields start with the percent formatter because percent is the initially
        // selected rate unit; the rate unit listener swaps the factory when the unit changes.
        cirRateField = new JFormattedTextField(percentFormatterFactory);
        pirRateField = new JFormattedTextField(percentFormatterFactory);
        // Keeps the PIR value readable while the field is disabled.
        pirRateField.setDisabledTextColor(Color.BLACK);
        burstField = new JFormattedTextField(longFormatterFactory);
        excessBurstField = new JFormattedTextField(longFormatterFactory);

        cirRateField.setName("rateField");
        pirRateField.setName("pirRateField");
        burstField.setName("committedBurstField");
        excessBurstField.setName("excessBurstField");

        cirRateField.setColumns(9);
        pirRateField.setColumns(9);
        burstField.setColumns(9);
        excessBurstField.setColumns(9);

        // One labeled renderer serves every combo that holds enums, and the rate unit combo as
        // well.
        ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
        rateUnitCombo.setRenderer(enumListCellRenderer);
        conformTypeCombo.setRenderer(enumListCellRenderer);
        exceedTypeCombo.setRenderer(enumListCellRenderer);
        violateTypeCombo.setRenderer(enumListCellRenderer);

        conformDscpCombo.setRenderer(enumListCellRenderer);
        exceedDscpCombo.setRenderer(enumListCellRenderer);
        violateDscpCombo.setRenderer(enumListCellRenderer);

        conformPrecedenceCombo.setRenderer(enumListCellRenderer);
        exceedPrecedenceCombo.setRenderer(enumListCellRenderer);
        violatePrecedenceCombo.setRenderer(enumListCellRenderer);

        // Empty placeholders fill a value slot when the selected action needs no extra value, such
        // as (Default), transmit or drop.
        final JComponent conformNone = new JPanel();
        final JComponent exceedNone = new JPanel();
        final JComponent violateNone = new JPanel();

        conformValue = conformNone;
        exceedValue = exceedNone;
        violateValue = violateNone;

        // Equal preferred sizes keep the action rows aligned whether a slot shows a placeholder, a
        // precedence combo or a DSCP combo.
        SdfUiUtils.matchLargestPreferredDimensions(new Component[]{
            conformNone, conformPrecedenceCombo, conformDscpCombo,
            exceedNone, exceedPrecedenceCombo, exceedDscpCombo,
            violateNone, violatePrecedenceCombo, violateDscpCombo});

        // The burst fields stay read-only until the burst check or the custom burst button makes
        // them editable.
        burstField.setEditable(false);
        excessBurstField.setEditable(false);

        // Excess burst is reachable only through the burst check on IOS or the PIR check on NX-OS.
        excessBurstCheck.setEnabled(false);

        // Exceed waits for a conform action to be chosen; on IOS violate likewise waits for
        // exceed, while on NX-OS violate, whose only entry is drop, is always enabled.
        exceedTypeCombo.setEnabled(false);

        switch (osType) {
            case IOS:
                violateTypeCombo.setEnabled(false);
                break;
            case NX_OS:
                violateTypeCombo.setEnabled(true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        // Sync burst and excess burst unit labels with the selected rate unit for IOS
        if (osType == CiscoOsType.IOS) {
            // At this point percent is always selected, so the IOS labels start as ms; the kbps
            // branch mirrors the listener below, and the default branch cannot be reached with the
            // two IOS units.
            Policing.RateUnit selectedRateUnit = Policing.RateUnit.getEnumForDisplayName((String) rateUnitCombo.getSelectedItem());
            switch (selectedRateUnit) {
                case KBPS:
                    burstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());
                    excessBurstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());
                    break;
                case PERCENT:
                    burstUnitsLabel.setText(Policing.Unit.MS.getDisplayName());
                    excessBurstUnitsLabel.setText(Policing.Unit.MS.getDisplayName());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported rate unit: " + selectedRateUnit.getDisplayName());
            }
        }

        // Reacts only to SELECTED events, since a combo also fires DESELECTED for the item it
        // leaves. For the new unit it clamps the rate fields to that unit's validator, swaps the
        // formatter factory, and rewrites the burst fields and their labels, all under the
        // counter, then writes the model once.
        rateUnitCombo.addItemListener(new ItemListener() {
            @Override
            @SuppressWarnings({"java:S3358"})
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        ++updatingFormCount;

                        // The enum is recovered from the selected display string; the cases are
                        // the five RateUnit values the two OS lists can contain.
                        switch (Policing.RateUnit.getEnumForDisplayName((String) event.getItem())) {
                            // The kbps values are checked against the bps validator with a
                            // multiplier of 1000, so 2.5 kbps is checked as 2500 bps.
                            case KBPS: {
                                RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidator();

                                Double cirRate = (Double) cirRateField.getValue();
                                setCirRateField(cirRate, rateValidator, 1000);
                                cirRateField.setFormatterFactory(kbpsFormatterFactory);

                                Double pirRate = (Double) pirRateField.getValue();
                                setPirRateField(pirRate, rateValidator, 1000);
                                pirRateField.setFormatterFactory(kbpsFormatterFactory);

                                setBurstField();
                                setExcessBurstField();
                                break;
                            }
                            // Percent values are checked as whole numbers: 150.0 is checked as
                            // 150, and if that is outside the percent range the field gets the
                            // closest valid value instead.
                            case PERCENT: {
                                RangeValidator<Long> rateValidator = entityValidator.getPercentRateValidator();

                                Double cirRate = (Double) cirRateField.getValue();
                                if (cirRate != null && !rateValidator.validate(cirRate.longValue())) {
                                    cirRateField.setValue((double) Utils.getClosestValidValue(rateValidator, cirRate.longValue()));
                                }
                                cirRateField.setFormatterFactory(percentFormatterFactory);

                                Double pirRate = (Double) pirRateField.getValue();
                                if (pirRate != null && !rateValidator.validate(pirRate.longValue())) {
                                    // A correction forces PIR on; this fires the PIR listener,
                                    // which copies the CIR over before the corrected value is
                                    // written.
                                    pirRateCheck.setSelected(true);
                                    pirRateField.setValue((double) Utils.getClosestValidValue(rateValidator, pirRate.longValue()));
                                }
                                pirRateField.setFormatterFactory(percentFormatterFactory);

                                // The old numbers are read before the fields are overwritten,
                                // because they decide whether the new value of 1 ms survives.
                                Number burstValue = (Number) burstField.getValue();
                                Number excessBurstValue = (Number) excessBurstField.getValue();

                                // Trace: if the time range were 1 to 2000, an old burst of 1500
                                // passes the check and the field keeps 1, while an old burst of
                                // 5000 fails and the field gets 2000.
                                burstField.setValue(1);
                                excessBurstField.setValue(1);
                                burstUnitsLabel.setText(Policing.Unit.MS.getDisplayName());
                                excessBurstUnitsLabel.setText(Policing.Unit.MS.getDisplayName());

                                // NX-OS uses the V2 burst time validators, IOS the original ones;
                                // the same split applies to the excess burst time.
                                RangeValidator<Integer> burstTimeValidator;
                                switch (osType) {
                                    case IOS:
                                        burstTimeValidator = entityValidator.getPolicingBurstTimeValidator();
                                        break;
                                    case NX_OS:
                                        burstTimeValidator = entityValidator.getPolicingBurstTimeValidatorV2();
                                        break;
                                    default:
                                        throw new IllegalArgumentException("Unsupported OS type: " + osType);
                                }

                                RangeValidator<Integer> excessBurstTimeValidator;
                                switch (osType) {
                                    case IOS:
                                        excessBurstTimeValidator = entityValidator.getPolicingExcessBurstTimeValidator();
                                        break;
                                    case NX_OS:
                                        excessBurstTimeValidator = entityValidator.getPolicingExcessBurstTimeValidatorV2();
                                        break;
                                    default:
                                        throw new IllegalArgumentException("Unsupported OS type: " + osType);
                                }

                                if (burstValue != null && !burstTimeValidator.validate(burstValue.intValue())) {
                                    burstField.setValue(Utils.getClosestValidValue(burstTimeValidator, burstValue.intValue()));
                                }

                                if (excessBurstValue != null && !excessBurstTimeValidator.validate(excessBurstValue.intValue())) {
                                    excessBurstField.setValue(Utils.getClosestValidValue(excessBurstTimeValidator, excessBurstValue.intValue()));
                                }

                                break;
                            }

                            // With a multiplier of 1 the field value is checked directly in bits
                            // per second against the V2 rate validator used by every NX-OS
                            // bit-rate unit.
                            case BPS: {
                                RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidatorV2();

                                Double cirRate = (Double) cirRateField.getValue();
                                setCirRateField(cirRate, rateValidator, 1);

                                Double pirRate = (Double) pirRateField.getValue();
                                setPirRateField(pirRate, rateValidator, 1);
                                pirRateField.setFormatterFactory(kbpsFormatterFactory);

                                setBurstField();
                                setExcessBurstField();

                                break;
                            }
                            // 1.5 Mbps is checked as 1,500,000 bps; a corrected value is divided
                            // by 1,000,000 before it is written back.
                            case MBPS: {
                                RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidatorV2();

                                Double cirRate = (Double) cirRateField.getValue();
                                setCirRateField(cirRate, rateValidator, 1_000_000);
                                cirRateField.setFormatterFactory(kbpsFormatterFactory);

                                Double pirRate = (Double) pirRateField.getValue();
                                setPirRateField(pirRate, rateValidator, 1_000_000);
                                pirRateField.setFormatterFactory(kbpsFormatterFactory);

                                setBurstField();
                                setExcessBurstField();

                                break;
                            }

                            // 1,000,000,000 still fits the int multiplier parameter; the product
                            // is computed in double and then cast to long before validation.
                            case GBPS: {
                                RangeValidator<Long> rateValidator = entityValidator.getPolicingBpsRateValidatorV2();

                                Double cirRate = (Double) cirRateField.getValue();
                                setCirRateField(cirRate, rateValidator, 1_000_000_000);
                                cirRateField.setFormatterFactory(kbpsFormatterFactory);

                                Double pirRate = (Double) pirRateField.getValue();
                                setPirRateField(pirRate, rateValidator, 1_000_000_000);
                                pirRateField.setFormatterFactory(kbpsFormatterFactory);

                                setBurstField();
                                setExcessBurstField();

                                break;
                            }

                            default:
                                throw new IllegalArgumentException("unhandled rate unit: " + Policing.RateUnit.getEnumForDisplayName((String) event.getItem()));
                        }

                    } finally {
                        --updatingFormCount;
                    }
                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }

            // Converts the displayed CIR into the validator's unit with the multiplier and writes
            // back the closest valid value, divided back into the displayed unit, only when the
            // check fails; an empty field stays empty and a valid value is left as typed.
            private void setCirRateField(Double cirRate, RangeValidator<Long> rateValidator, int multiplier) {
                if (cirRate == null) {
                    return;
                }
                if (!rateValidator.validate((long) (cirRate * multiplier))) {
                    cirRateField.setValue((double) Utils.getClosestValidValue(rateValidator, (long) (cirRate * multiplier)) / multiplier);
                }
            }

            // Same clamping as for the CIR, except that a correction also switches the PIR check
            // on so the corrected value is used.
            private void setPirRateField(Double pirRate, RangeValidator<Long> rateValidator, int multiplier) {
                if (pirRate != null && !rateValidator.validate((long) (pirRate * multiplier))) {
                    pirRateCheck.setSelected(true);
                    pirRateField.setValue((double) Utils.getClosestValidValue(rateValidator, (long) (pirRate * multiplier)) / multiplier);
                }
            }

            // Switches the committed burst to a byte size: the field is emptied and the label set
            // to bytes, and a number is put back only when the old value fails the OS's burst-size
            // validator, in which case it becomes the closest valid size.
            private void setBurstField() {
                Number burstValue = (Number) burstField.getValue();
                burstField.setValue(null);
                burstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());

                RangeValidator<Long> burstSizeValidator = getBurstSizeValidator();
                if (burstValue != null && !burstSizeValidator.validate(burstValue.longValue())) {
                    burstField.setValue(Utils.getClosestValidValue(burstSizeValidator, burstValue.longValue()));
                }
            }

            // Same byte-size handling as setBurstField, for the excess burst with its own
            // validator.
            private void setExcessBurstField() {
                Number excessBurstValue = (Number) excessBurstField.getValue();
                excessBurstField.setValue(null);
                excessBurstUnitsLabel.setText(Policing.Unit.BYTES.getDisplayName());

                RangeValidator<Long> excessBurstSizeValidator = getExcessBurstSizeValidator();
                if (excessBurstValue != null && !excessBurstSizeValidator.validate(excessBurstValue.longValue())) {
                    excessBurstField.setValue(Utils.getClosestValidValue(excessBurstSizeValidator, excessBurstValue.longValue()));
                }
            }
        });

        // A formatted field fires its value property when an edit is committed or a value is set,
        // so one listener covers user edits on all four number fields while the counter silences
        // the values set in code.
        Updater updater = new Updater();
        cirRateField.addPropertyChangeListener("value", updater);
        pirRateField.addPropertyChangeListener("value", updater);
        burstField.addPropertyChangeListener("value", updater);
        excessBurstField.addPropertyChangeListener("value", updater);

        // Makes the burst field editable and its unit combo enabled together; unchecking it also
        // clears and disables the excess burst check, whose own listener stays silent under the
        // counter so only one update is written.
        burstCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                try {
                    ++updatingFormCount;
                    boolean checked = e.getStateChange() == ItemEvent.SELECTED;
                    burstField.setEditable(checked);
                    burstUnitsCombo.setEnabled(checked);

                    if (!checked) {
                        excessBurstCheck.setSelected(false);
                    }
                    excessBurstCheck.setEnabled(checked);
                } finally {
                    --updatingFormCount;
                }
                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        });

        // Changes no other checks or combos, so it needs no counter of its own; it writes only
        // when no outer code holds the counter.
        excessBurstCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean checked = e.getStateChange() == ItemEvent.SELECTED;
                excessBurstField.setEditable(checked);
                excessBurstUnitsCombo.setEnabled(checked);
                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        });

        // Picks the conform value widget and gates the exceed row: (Default) disables exceed and
        // resets it to (Default), drop enables it, and any other action enables it, resetting it
        // to (Default) first on IOS. Each value combo is reset to its first entry when shown.
        conformTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        ++updatingFormCount;

                        Object o = e.getItem();

                        // Neither (Default) nor drop carries a value, so the slot shows the empty
                        // placeholder.
                        if (o.equals(TYPE_NONE) || o.equals(PolicingAction.Type.DROP)) {
                            showConformValue(conformNone);
                            exceedTypeCombo.setSelectedItem(TYPE_NONE);
                            exceedTypeCombo.setEnabled(!o.equals(TYPE_NONE));
                        } else {
                            // NX-OS keeps the current exceed choice when the conform action
                            // changes; IOS resets it.
                            switch (osType) {
                                case IOS:
                                    exceedTypeCombo.setSelectedItem(TYPE_NONE);
                                    exceedTypeCombo.setEnabled(!o.equals(TYPE_NONE));
                                    break;
                                case NX_OS:
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported OS type: " + osType);
                            }

                            exceedTypeCombo.setEnabled(true);

                            // The cast holds because (Default), the only string in the combo, was
                            // handled above.
                            PolicingAction.Type type = (PolicingAction.Type) o;
                            switch (type) {
                                case SET_IP_PRECEDENCE:
                                    showConformValue(conformPrecedenceCombo);
                                    conformPrecedenceCombo.setSelectedIndex(0);
                                    break;

                                case SET_DSCP:
                                    showConformValue(conformDscpCombo);
                                    conformDscpCombo.setSelectedIndex(0);
                                    break;

                                case TRANSMIT:
                                    showConformValue(conformNone);
                                    break;

                                case SET_COS_TRANSMIT:
                                    showConformValue(conformCosCombo);
                                    conformCosCombo.setSelectedIndex(0);
                                    break;

                                case SET_DISCARD_CLASS_TRANSMIT:
                                    // The spinners keep their previous value rather than being
                                    // reset, unlike the combos.
                                    showConformValue(conformDiscardClassSpinner);
                                    break;

                                case SET_QOS_TRANSMIT:
                                    showConformValue(conformQosSpinner);
                                    break;

                                default:
                                    throw new RuntimeException("unhandled policing action type: " + type);
                            }
                        }
                    } finally {
                        --updatingFormCount;
                    }
                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        // On IOS, (Default) or drop on exceed resets violate to (Default) and enables it only for
        // drop; on NX-OS violate stays enabled. Precedence and DSCP swap in their value combos,
        // reset to the first entry.
        exceedTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        ++updatingFormCount;

                        Object o = e.getItem();

                        if (o.equals(TYPE_NONE) || o.equals(PolicingAction.Type.DROP)) {
                            showExceedValue(exceedNone);
                            switch (osType) {
                                case IOS:
                                    violateTypeCombo.setSelectedItem(TYPE_NONE);
                                    violateTypeCombo.setEnabled(!o.equals(TYPE_NONE));
                                    break;
                                case NX_OS:
                                    violateTypeCombo.setEnabled(true);
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported OS type: " + osType);
                            }
                        } else {
                            violateTypeCombo.setEnabled(true);

                            PolicingAction.Type type = (PolicingAction.Type) o;
                            switch (type) {
                                case SET_IP_PRECEDENCE:
                                    showExceedValue(exceedPrecedenceCombo);
                                    exceedPrecedenceCombo.setSelectedIndex(0);
                                    break;

                                case SET_DSCP:
                                    showExceedValue(exceedDscpCombo);
                                    exceedDscpCombo.setSelectedIndex(0);
                                    break;

                                case TRANSMIT:
                                    showExceedValue(exceedNone);
                                    break;

                                default:
                                    throw new RuntimeException("Unhandled policing action type: " + type);
                            }
                        }
                    } finally {
                        --updatingFormCount;
                    }
                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        // Only swaps the violate value slot; no further row depends on it. Transmit and drop carry
        // no value and show the empty placeholder.
        violateTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED) {
                    try {
                        ++updatingFormCount;

                        Object o = e.getItem();

                        if (o.equals(TYPE_NONE)) {
                            showViolateValue(violateNone);
                        } else {
                            PolicingAction.Type type = (PolicingAction.Type) o;
                            switch (type) {
                                case SET_IP_PRECEDENCE:
                                    showViolateValue(violatePrecedenceCombo);
                                    violatePrecedenceCombo.setSelectedIndex(0);
                                    break;

                                case SET_DSCP:
                                    showViolateValue(violateDscpCombo);
                                    violateDscpCombo.setSelectedIndex(0);
                                    break;

                                case TRANSMIT:
                                    showViolateValue(violateNone);
                                    break;

                                case DROP:
                                    showViolateValue(violateNone);
                                    break;

                                default:
                                    throw new RuntimeException("Unhandled policing action type: " + type);
                            }
                        }
                    } finally {
                        --updatingFormCount;
                    }
                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        // Shared by the value combos; it ignores the DESELECTED half of each selection change, so
        // one user choice writes the model once.
        ItemListener updateListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED && updatingFormCount == 0) {
                    updateModel();
                }
            }
        };

        // Spinners report through ChangeEvents rather than item events, so they get this separate
        // listener with the same counter check.
        javax.swing.event.ChangeListener changeListener = new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        };

        // Default burst makes the burst field read-only and disables both unit combos, forcing the
        // excess unit back to ms.
        defaultBurstBtn.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    burstField.setEnabled(false);
                    burstField.setEditable(false);
                    burstUnitsCombo.setEnabled(false);

                    excessBurstUnitsCombo.setSelectedItem(Policing.Unit.MS.getDisplayName());
                    excessBurstUnitsCombo.setEnabled(false);

                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        // Custom burst starts the field from the default burst size and enables its unit combo;
        // the excess unit combo follows the excess burst check. updateForm selects this button
        // before it writes the stored size, so a loaded value replaces this default.
        customBurstBtn.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    burstField.setValue(defaultBurstSize);
                    burstField.setEnabled(true);
                    burstField.setEditable(true);
                    burstUnitsCombo.setEnabled(true);

                    excessBurstUnitsCombo.setEnabled(excessBurstCheck.isSelected());

                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        burstUnitsCombo.addItemListener(updateListener); // Listens to whether the user changed the units for commit burst
        excessBurstUnitsCombo.addItemListener(updateListener); // Listens to whether the user changed the units for excess commit burst
        conformPrecedenceCombo.addItemListener(updateListener);
        conformDscpCombo.addItemListener(updateListener);
        conformCosCombo.addItemListener(updateListener);
        conformDiscardClassSpinner.addChangeListener(changeListener);
        conformQosSpinner.addChangeListener(changeListener);
        exceedPrecedenceCombo.addItemListener(updateListener);
        exceedDscpCombo.addItemListener(updateListener);
        violatePrecedenceCombo.addItemListener(updateListener);
        violateDscpCombo.addItemListener(updateListener);

        // Copies the current CIR into the PIR field when PIR is switched on and empties it when
        // switched off, so updateModel never sees a stale PIR.
        pirRateCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    pirRateField.setValue(cirRateField.getValue());
                } else if (event.getStateChange() == ItemEvent.DESELECTED) {
                    pirRateField.setValue(null);
                }

                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        });

        // Both layouts stack three sections: rate rows, burst rows and action rows. Within each
        // section the labels, fields and unit widgets form aligned columns, and the vertical group
        // gives every row baseline alignment.
        switch (osType) {
            case IOS:
                // IOS uses the burst checks and plain unit labels in its burst section.
                detailLayout.setHorizontalGroup(
                    detailLayout.createParallelGroup()
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(pirRateCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(cirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(pirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(rateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(burstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(excessBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(burstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(excessBurstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(burstUnitsLabel)
                                .addComponent(excessBurstUnitsLabel))
                        )
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformLabel)
                                .addComponent(exceedLabel)
                                .addComponent(violateLabel)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(exceedTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(violateTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(exceedValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(violateValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                        )
                );

                detailLayout.setVerticalGroup(
                    detailLayout.createSequentialGroup()
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(cirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(rateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(pirRateCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(pirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(burstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(burstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(burstUnitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(excessBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(excessBurstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(excessBurstUnitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(conformLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(conformTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(conformValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(exceedLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(exceedTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(exceedValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(violateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(violateTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(violateValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                );
                break;

            case NX_OS:
                // On NX-OS the committed burst uses a plain label, the radio buttons carrying the
                // choice; the blank label fills the label column for the custom row.
                final JLabel burstLabel = new JLabel("Committed burst:");
                final JLabel blankLabel = new JLabel("");

                // The custom button and burst field share a zero-gap panel so they sit as one cell
                // in the field column.
                JPanel radioButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                radioButtonPanel.add(customBurstBtn);
                radioButtonPanel.add(burstField);

                JPanel excessBurstPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                excessBurstPanel.add(excessBurstField);
                // Same preferred size as the custom row so the excess field, right-aligned, lines
                // up under the burst field.
                excessBurstPanel.setPreferredSize(radioButtonPanel.getPreferredSize());

                detailLayout.setHorizontalGroup(
                    detailLayout.createParallelGroup()
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(pirRateCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(cirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(pirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(rateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(burstLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(blankLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(excessBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(defaultBurstBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(radioButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(excessBurstPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(burstUnitsCombo)
                                .addComponent(excessBurstUnitsCombo))
                        )
                        .addGroup(detailLayout.createSequentialGroup()
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformLabel)
                                .addComponent(exceedLabel)
                                .addComponent(violateLabel)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(exceedTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(violateTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addGroup(detailLayout.createParallelGroup()
                                .addComponent(conformValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(exceedValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(violateValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            )
                        )
                );

                // The custom-burst row and the excess burst row have no gap between them, unlike
                // the other rows.
                detailLayout.setVerticalGroup(
                    detailLayout.createSequentialGroup()
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(cirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(rateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(pirRateCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(pirRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(burstLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(defaultBurstBtn, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(blankLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(radioButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(burstUnitsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        )
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(excessBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(excessBurstPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(excessBurstUnitsCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(conformLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(conformTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(conformValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(exceedLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(exceedTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(exceedValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(detailLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(violateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(violateTypeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(violateValue, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                );
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        return panel;
    }

    /**
     * IOS and NX-OS use different burst-size validators, the NX-OS one being the V2 variant; any
     * other OS throws.
     */
    private RangeValidator<Long> getBurstSizeValidator() {
        switch (osType) {
            case IOS:
                return entityValidator.getPolicingBurstSizeValidator();
            case NX_OS:
                return entityValidator.getPolicingBurstSizeValidatorV2();
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    /**
     * Same OS split as getBurstSizeValidator, for the excess burst size.
     */
    private RangeValidator<Long> getExcessBurstSizeValidator() {
        switch (osType) {
            case IOS:
                return entityValidator.getPolicingExcessBurstSizeValidator();
            case NX_OS:
                return entityValidator.getPolicingExcessBurstSizeValidatorV2();
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    /**
     * Loads a bit-rate Policing: the stored rates are divided by the factor, so on IOS 64000 bps
     * with factor 1000 shows as 64.0 kbps. The unit is selected first, which fires the rate unit
     * listener under the caller's counter; the stored values then overwrite whatever that listener
     * clamped.
     */
    private void updateFields(Policing policing, String unit, double factor) {
        ValidationUtils.checkNull(policing);
        ValidationUtils.checkEmptyString(unit);
        rateUnitCombo.setSelectedItem(unit);
        cirRateField.setValue((double) policing.getCirRate() / factor);
        // PIR is only switched on here, never off; a PIR left on from earlier stays on when this
        // Policing has none.
        if (policing.getPirRate() != null) {
            pirRateCheck.setSelected(true);
            pirRateField.setValue((double) policing.getPirRate() / factor);
        }
        Long burstSize = policing.getBurstSize();

        // IOS mirrors the presence of a burst size on the burst check; NX-OS selects the custom
        // radio button before writing the size so that the button's listener default is replaced.
        switch (osType) {
            case IOS:
                burstCheck.setSelected(burstSize != null);
                burstField.setValue((burstSize != null) ? burstSize : defaultBurstSize);
                break;
            case NX_OS:
                if (burstSize == null) {
                    defaultBurstBtn.setSelected(true);
                } else {
                    customBurstBtn.setSelected(true);
                    burstField.setValue(burstSize);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        Long excessBurstSize = policing.getExcessBurstSize();
        excessBurstCheck.setSelected(excessBurstSize != null);
        excessBurstField.setValue((excessBurstSize != null) ? excessBurstSize : defaultExcessBurstSize);
    }

    /**
     * Copies a Policing into every widget under the counter, so none of the resulting listener
     * events writes back. Order matters: the enabled check first fires its reset to defaults, and
     * each later step overwrites those defaults; the conform, exceed and violate types are set in
     * that order because each type listener resets the row after it.
     */
    private void updateForm(Policing policing) {
        try {
            ++updatingFormCount;
            enabledCheck.setSelected(policing != null);
            if (policing == null) {
                // The finally block still decrements the counter on this early return.
                return;
            }
            // Bit-rate units other than bps are shown unchanged. Bps is shown as bps on NX-OS but
            // as kbps divided by 1000 on IOS, whose combo has no bps entry. Percent is written
            // directly without updateFields.
            switch (policing.getCirRateUnit()) {
                case KBPS:
                case MBPS:
                case GBPS:
                    updateFields(policing, policing.getCirRateUnit().getDisplayName(), 1);
                    break;
                case PERCENT:
                    rateUnitCombo.setSelectedItem(policing.getCirRateUnit().getDisplayName());
                    cirRateField.setValue((double) policing.getCirRate());
                    break;
                case BPS:
                    if (osType == CiscoOsType.NX_OS) {
                        updateFields(policing, policing.getCirRateUnit().getDisplayName(), 1);
                    } else {
                        updateFields(policing, Policing.RateUnit.KBPS.getDisplayName(), 1000);
                    }
                    break;
                default:
                    String msg = "Unsupported policing unit type: " + policing.getCirRateUnit();
                    throw new IllegalArgumentException(msg);
            }
            // updateFields handles PIR for the bit-rate units; this covers the percent case it
            // skips.
            if (policing.getPirRate() != null && policing.getCirRateUnit() == Policing.RateUnit.PERCENT) {
                pirRateCheck.setSelected(true);
                pirRateField.setValue((double) policing.getPirRate());
            }

            // Both burst controls are set from whether a burst size or time exists, although only
            // the one belonging to the current OS is laid out.
            customBurstBtn.setSelected(policing.getBurstSize() != null || policing.getBurstTime() != null);

            burstCheck.setSelected(policing.getBurstSize() != null || policing.getBurstTime() != null);
            // Runs after updateFields, so these values win: the burst size, else the burst time,
            // else the default burst time.
            if (policing.getBurstSize() != null) {
                burstField.setValue(policing.getBurstSize());
            } else if (policing.getBurstTime() != null) {
                burstField.setValue(policing.getBurstTime());
            } else {
                burstField.setValue(defaultBurstTime);
            }

            excessBurstCheck.setSelected(policing.getExcessBurstSize() != null || policing.getExcessBurstTime() != null);
            if (policing.getExcessBurstSize() != null) {
                excessBurstField.setValue(policing.getExcessBurstSize());
            } else if (policing.getExcessBurstTime() != null) {
                excessBurstField.setValue(policing.getExcessBurstTime());
            } else {
                excessBurstField.setValue(defaultExcessBurstTime);
            }

            // The unit combos change only when the entity names a unit; otherwise they keep their
            // previous selection.
            if (policing.getBurstSizeUnit() != null) {
                burstUnitsCombo.setSelectedItem(policing.getBurstSizeUnit().getDisplayName());
            }

            // With default burst the excess unit is forced to ms and locked, matching the Default
            // button's own listener.
            if (defaultBurstBtn.isSelected()) {
                excessBurstUnitsCombo.setSelectedItem(Policing.Unit.MS.getDisplayName());
                excessBurstUnitsCombo.setEnabled(false);
            } else {
                if (policing.getExcessBurstSizeUnit() != null) {
                    excessBurstUnitsCombo.setSelectedItem(policing.getExcessBurstSizeUnit().getDisplayName());
                    excessBurstUnitsCombo.setEnabled(true);
                }
            }

            PolicingAction conformAction = policing.getConformAction();
            if (conformAction == null) {
                // A missing conform action maps to transmit on NX-OS, whose conform combo has no
                // (Default), and to (Default) on IOS.
                if (osType == CiscoOsType.NX_OS) {
                    conformTypeCombo.setSelectedItem(PolicingAction.Type.TRANSMIT);
                } else {
                    conformTypeCombo.setSelectedItem(TYPE_NONE);
                }
            } else {
                PolicingAction.Type type = conformAction.getType();
                // Selecting the type fires the conform listener, which shows the value widget and
                // resets it to the first entry; the stored value is written after that.
                conformTypeCombo.setSelectedItem(type);
                switch (type) {
                    case SET_IP_PRECEDENCE:
                        conformPrecedenceCombo.setSelectedItem(conformAction.getIpPrecedence());
                        break;

                    case SET_DSCP:
                        conformDscpCombo.setSelectedItem(conformAction.getDscp());
                        break;

                    case SET_COS_TRANSMIT:
                        // The CoS combo holds display strings, so the stored CoS is matched by its
                        // display name.
                        conformCosCombo.setSelectedItem(conformAction.getCos().getDisplayName());
                        break;

                    case SET_DISCARD_CLASS_TRANSMIT:
                        conformDiscardClassSpinner.setValue(conformAction.getDiscardClass().getValue());
                        break;

                    case SET_QOS_TRANSMIT:
                        conformQosSpinner.setValue(conformAction.getQos().getValue());
                        break;

                    default:
                        break;
                }
            }

            // The exceed and violate rows repeat the conform pattern for the types those combos
            // offer.
            PolicingAction exceedAction = policing.getExceedAction();
            if (exceedAction == null) {
                exceedTypeCombo.setSelectedItem(TYPE_NONE);
            } else {
                PolicingAction.Type type = exceedAction.getType();
                exceedTypeCombo.setSelectedItem(type);
                switch (type) {
                    case SET_IP_PRECEDENCE:
                        exceedPrecedenceCombo.setSelectedItem(exceedAction.getIpPrecedence());
                        break;

                    case SET_DSCP:
                        exceedDscpCombo.setSelectedItem(exceedAction.getDscp());
                        break;

                    default:
                        break;
                }
            }

            PolicingAction violateAction = policing.getViolateAction();
            if (violateAction == null) {
                violateTypeCombo.setSelectedItem(TYPE_NONE);
            } else {
                PolicingAction.Type type = violateAction.getType();
                violateTypeCombo.setSelectedItem(type);
                switch (type) {
                    case SET_IP_PRECEDENCE:
                        violatePrecedenceCombo.setSelectedItem(violateAction.getIpPrecedence());
                        break;

                    case SET_DSCP:
                        violateDscpCombo.setSelectedItem(violateAction.getDscp());
                        break;

                    default:
                        break;
                }
            }
        } finally {
            --updatingFormCount;
        }
    }

    /**
     * Wraps the Policing in a change op for the current mapping; a null Policing is passed through
     * the same way when policing is switched off. An InvalidChangeException is logged and
     * swallowed, so the widgets keep what the user entered even though the model did not change.
     */
    private void performChange(Policing policing) {
        try {
            editor.performChange(OP_FACTORY.makeChangePolicingOp(mapping, policing));
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to change policing", ice);
        }
    }

    /**
     * Rebuilds a Policing from the widget state and submits it. A cleared enabled check submits
     * null. Otherwise it reads the rates, converts IOS kbps to bps, chooses burst sizes or times
     * by OS and rate unit, builds the three actions, and truncates the rates to whole numbers.
     */
    private void updateModel() {
        if (!enabledCheck.isSelected()) {
            performChange(null);
            return;
        }

        Policing.RateUnit cirRateUnit = Policing.RateUnit.getEnumForDisplayName((String) rateUnitCombo.getSelectedItem());

        Double cirRate = (Double) cirRateField.getValue();
        // An empty CIR field is submitted as 0 rather than leaving the rate unset.
        if (cirRate == null) {
            cirRate = 0.0;
        }
        Double pirRate = null;
        if (pirRateCheck.isSelected()) {
            pirRate = (Double) pirRateField.getValue();
        }
        Policing.RateUnit pirRateUnit = null;

        Long burstSize = null;
        Long excessBurstSize = null;
        Integer burstTime = null;
        Integer excessBurstTime = null;

        // IOS stores kbps as bps, so 64.5 kbps becomes 64500 with unit BPS; NX-OS keeps the
        // selected unit unchanged.
        if (cirRateUnit == Policing.RateUnit.KBPS && osType == CiscoOsType.IOS) {
            cirRate *= 1000;
            if (pirRate != null) {
                pirRate *= 1000;
            }
            cirRateUnit = Policing.RateUnit.BPS;
        }

        // The PIR unit always equals the CIR unit, and stays null when no PIR is set.
        if (pirRate != null) {
            pirRateUnit = cirRateUnit;
        }

        // Units default to bytes even when no burst is set; IOS switches them to ms for percent
        // rates.
        Policing.Unit burstSizeUnits = Policing.Unit.BYTES;
        Policing.Unit excessBurstSizeUnits = Policing.Unit.BYTES;

        switch (osType) {
            case IOS:
                // On IOS a percent rate makes the burst a time in ms and any other rate makes it a
                // byte size; an empty field is submitted as 0.
                if (burstCheck.isSelected()) {
                    Number burstNumber = (Number) burstField.getValue();

                    if (cirRateUnit == Policing.RateUnit.PERCENT) {
                        burstTime = (burstNumber != null) ? burstNumber.intValue() : 0;
                        burstSizeUnits = Policing.Unit.MS;
                    } else {
                        burstSize = (burstNumber != null) ? burstNumber.longValue() : 0;
                    }
                }
                break;
            case NX_OS:
                // On NX-OS only a custom burst is submitted, with its unit taken from the combo; a
                // percent rate stores the number as a time and any other rate as a size.
                if (customBurstBtn.isSelected()) {
                    Number burstNumber = (Number) burstField.getValue();

                    if (cirRateUnit == Policing.RateUnit.PERCENT) {
                        burstTime = (burstNumber != null) ? burstNumber.intValue() : 0;
                    } else {
                        burstSize = (burstNumber != null) ? burstNumber.longValue() : 0;
                    }
                    burstSizeUnits = getBurstUnit(burstUnitsCombo);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }

        if (excessBurstCheck.isSelected()) {
            Number excessBurstNumber = (Number) excessBurstField.getValue();
            // On NX-OS the selected excess unit decides: byte units fill the size and ms or us
            // fill the time. On IOS the rate unit decides, as for the committed burst.
            if (osType == CiscoOsType.NX_OS) {
                excessBurstSizeUnits = getBurstUnit(excessBurstUnitsCombo);
                switch (excessBurstSizeUnits) {
                    case BYTES:
                    case KB:
                    case MB:
                    case GB:
                        excessBurstSize = (excessBurstNumber != null) ? excessBurstNumber.longValue() : 0;
                        break;

                    case MS:
                    case US:
                        excessBurstTime = (excessBurstNumber != null) ? excessBurstNumber.intValue() : 0;
                        break;
                    default:
                        break;
                }

            } else {
                if (cirRateUnit == Policing.RateUnit.PERCENT) {
                    excessBurstTime = (excessBurstNumber != null) ? excessBurstNumber.intValue() : 0;
                    excessBurstSizeUnits = Policing.Unit.MS;
                } else {

                    excessBurstSize = (excessBurstNumber != null) ? excessBurstNumber.longValue() : 0;
                }
            }
        }

        // makePolicingAction returns null for (Default), so a row set to (Default) submits no
        // action.
        PolicingAction conformAction = makePolicingAction(conformTypeCombo, conformPrecedenceCombo, conformDscpCombo);
        PolicingAction exceedAction = makePolicingAction(exceedTypeCombo, exceedPrecedenceCombo, exceedDscpCombo);
        PolicingAction violateAction = makePolicingAction(violateTypeCombo, violatePrecedenceCombo, violateDscpCombo);

        // longValue drops any fraction, so a rate of 2.75 in a unit other than IOS kbps is
        // submitted as 2.
        Long cir = cirRate.longValue();

        Long pir = null;
        if (pirRate != null) {
            pir = pirRate.longValue();
        }

        // The constructor takes rate and unit pairs first, then burst sizes with units, then burst
        // times, then the three actions.
        Policing policing =
            new Policing(cir, cirRateUnit, pir, pirRateUnit, burstSize, burstSizeUnits,
                excessBurstSize, excessBurstSizeUnits, burstTime, excessBurstTime,
                conformAction, exceedAction, violateAction);

        performChange(policing);
    }

    /**
     * Maps the combo's selected display string back to a Policing.Unit; both combos are filled
     * with every unit, so they always have a selection.
     */
    private Policing.Unit getBurstUnit(JComboBox unitsCombo) {
        String unit = unitsCombo.getSelectedItem().toString();
        return Policing.Unit.getEnumForDisplayString(unit);
    }

    /**
     * Builds the action chosen in a type combo, reading precedence or DSCP from the combos passed
     * in. The CoS, discard-class and QoS values are always read from the conform widgets, the only
     * row that offers those types.
     */
    private PolicingAction makePolicingAction(JComboBox typeCombo,
                                              JComboBox precedenceCombo,
                                              JComboBox dscpCombo) {
        Object o = typeCombo.getSelectedItem();
        if (o.equals(TYPE_NONE)) {
            return null;
        }

        PolicingAction.Type type = (PolicingAction.Type) o;
        switch (type) {
            case SET_IP_PRECEDENCE: {
                IpPrecedence precedence = (IpPrecedence) precedenceCombo.getSelectedItem();
                return PolicingAction.makeSetIpPrecedenceAction(precedence);
            }

            case SET_DSCP: {
                Dscp dscp = (Dscp) dscpCombo.getSelectedItem();
                return PolicingAction.makeSetDscpAction(dscp);
            }

            case TRANSMIT:
                return PolicingAction.makeTransmitAction();

            case SET_COS_TRANSMIT: {
                // The CoS is rebuilt from the combo's display string, and the discard class and
                // QoS from the spinner's integer text, such as "5".
                Cos cos = new Cos(conformCosCombo.getSelectedItem().toString());
                return PolicingAction.makeSetCosTransmitAction(cos);
            }

            case SET_DISCARD_CLASS_TRANSMIT: {
                DiscardClass discardClass = new DiscardClass(conformDiscardClassSpinner.getValue().toString());
                return PolicingAction.makeSetDiscardClassTransmitAction(discardClass);
            }

            case SET_QOS_TRANSMIT: {
                Qos qos = new Qos(conformQosSpinner.getValue().toString());
                return PolicingAction.makeSetQosTransmitAction(qos);
            }

            case DROP:
                return PolicingAction.makeDropAction();

            default:
                throw new RuntimeException("unsupported policing action type: " + type);
        }
    }

    /**
     * Shows only the editor's validation errors whose source is a POLICING entity of the current
     * mapping; with no mapping selected the list is empty.
     */
    private void updateErrors() {
        if (mapping == null) {
            setErrorMessages(Collections.emptyList());
        } else {
            List<String> messages = new ArrayList<>();
            for (ValidationError error : editor.getValidationErrors()) {
                EntityRef source = error.getSource();
                if (source.getType().equals(EntityRef.Type.POLICING)
                    && source.getMapping().equals(mapping)) {
                    messages.add(error.getErrorMessage());
                }
            }
            setErrorMessages(messages);
        }
    }

    /**
     * When a PriorityQueueing with neither a priority level nor a rate unit is added while a
     * mapping is selected, the enabled check is enabled and selected. Outside any form update this
     * fires its listener, which fills the defaults and writes a Policing through updateModel.
     */
    private class ChangeListener implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent event) {
            if (mapping != null) {
                ChangeOp change = event.getChange();
                if (change instanceof AddQueueingOp) {
                    AddQueueingOp op = (AddQueueingOp) change;
                    // Enable policing when a priority queueing without priority level and rate unit is added
                    if (op.getQueueing() instanceof PriorityQueueing) {
                        PriorityQueueing priorityQueueing = (PriorityQueueing) op.getQueueing();
                        if (priorityQueueing.getPriorityLevel() == null && priorityQueueing.getRateUnit() == null) {
                            enabledCheck.setEnabled(true);
                            enabledCheck.setSelected(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Recomputes the displayed errors whenever the editor's validation results change.
     */
    private class ErrorListener implements ValidationChangeListener {
        @Override
        public void validationChanged(ValidationChangeEvent e) {
            updateErrors();
        }
    }

    /**
     * Writes the model when a number field's value changes, unless code holding the counter made
     * the change.
     */
    private class Updater implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (updatingFormCount == 0) {
                updateModel();
            }
        }
    }
}
