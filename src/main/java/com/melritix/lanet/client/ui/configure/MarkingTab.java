/*
 * Edits the QoS markings of one selected class mapping through a Swing tab. makeContentPane builds
 * the controls and reads the device OS type. setSelection loads the mapping's markings into the
 * form through updateForm. Each user change then runs updateModel, which rebuilds the marking set
 * from the controls and applies only the differences to the ConfigEditor as remove and add
 * operations. While the form is being filled from the model, the shared updatingFormCount counter
 * keeps those model writes from firing. Validation errors for the mapping's markings are gathered
 * by updateErrors whenever a mapping is selected or the editor reports a validation change.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AtmClpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrDeMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detail tab for marking settings. One checkbox plus a type combo picks a single primary marking
 * (DSCP, IP precedence and, on NX-OS, CoS, discard class or QoS group). ATM CLP and Frame Relay DE
 * are independent extra markings.
 */
public final class MarkingTab extends DetailTab {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Reference key handed to the DetailTab constructor together with the editor.
     */
    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.MarkingTab";
    /**
     * Ticking this enables the type and value combos; the primary marking is only written to the
     * model while it is selected.
     */
    private JCheckBox dscpIpPrecedenceCheck;
    private JCheckBox tunnelCheck;
    private JCheckBox ipCheck;
    private JCheckBox atmClpCheck;
    private JCheckBox frDeCheck;
    /**
     * Holds Marking.Type values, and the selected type decides which value combo is placed in
     * dscpIpPrecedencePanel.
     */
    private JComboBox dscpIpPrecedenceTypeCombo;
    private JComboBox dscpValueCombo;
    private JComboBox ipPrecedenceValueCombo;
    private JComboBox cosValueCombo;
    private JComboBox discardClassValueCombo;
    private JComboBox qosGroupValueCombo;
    /**
     * Container whose single child is swapped to the value combo that matches the selected marking
     * type.
     */
    private JPanel dscpIpPrecedencePanel;
    /**
     * Nesting counter, not a flag: above zero means the form is being set from code, and
     * modelUpdater skips updateModel. Each increment sits in a try whose finally decrements it, so
     * an exception cannot leave model updates blocked.
     */
    private int updatingFormCount;
    /**
     * Filled in by makeContentPane from the device capabilities and read by setSelection and the
     * listeners; it stays null until makeContentPane has run.
     */
    private CiscoOsType osType;

    public MarkingTab(ConfigEditor editor) {
        super(editor, REFERENCE_KEY);
        // Keeps the error messages current whenever the editor's validation state changes, not
        // just when the selection changes.
        editor.addErrorListener(new ErrorListener());

    }

    /**
     * Shows the markings of the given mapping and then adjusts which checkboxes are enabled and
     * visible for the device's OS type.
     */
    public void setSelection(Mapping mapping) {
        super.setSelection(mapping);
        updateErrors();
        // updateForm runs with model updates suppressed, so loading the stored markings does not
        // write them back to the editor.
        updateForm(editor.getConfigModel().getMarkings(mapping));
        // Remove marking option for type-queuing class
        if (!ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName()) && osType == CiscoOsType.NX_OS || osType == CiscoOsType.IOS) {
            dscpIpPrecedenceCheck.setEnabled(true);
        } else {
            dscpIpPrecedenceCheck.setEnabled(false);
        }
        // ATM CLP and Frame Relay DE can only be edited on IOS devices.
        atmClpCheck.setEnabled(osType == CiscoOsType.IOS);
        frDeCheck.setEnabled(osType == CiscoOsType.IOS);
        // Tunnel and IP stay untouched unless a primary marking is ticked, because the checkbox
        // listener already disabled them when it was cleared.
        if (dscpIpPrecedenceCheck.isSelected()) {
            tunnelCheck.setEnabled(osType == CiscoOsType.IOS);
            ipCheck.setEnabled(osType == CiscoOsType.IOS);
        }
        // Hidden rather than only disabled, so on non-IOS devices these rows take no space under
        // the "hidemode 1" layout.
        atmClpCheck.setVisible(osType == CiscoOsType.IOS);
        frDeCheck.setVisible(osType == CiscoOsType.IOS);
        tunnelCheck.setVisible(osType == CiscoOsType.IOS);
        ipCheck.setVisible(osType == CiscoOsType.IOS);

    }

    /**
     * Resets and disables all checkboxes while model updates are suppressed, so clearing the view
     * does not remove markings from the model.
     */
    public void clearSelection() {
        try {
            updatingFormCount++;
            dscpIpPrecedenceCheck.setSelected(false);
            tunnelCheck.setSelected(false);
            ipCheck.setSelected(false);
            atmClpCheck.setSelected(false);
            frDeCheck.setSelected(false);
            dscpIpPrecedenceCheck.setEnabled(false);
            tunnelCheck.setEnabled(false);
            ipCheck.setEnabled(false);
            atmClpCheck.setEnabled(false);
            frDeCheck.setEnabled(false);
        } finally {
            updatingFormCount--;
        }
        // Runs after the counter is restored, so the inherited clearing works against the normal
        // listener state, and the errors shown then follow whatever mapping it leaves.
        super.clearSelection();
        updateErrors();
    }

    /**
     * Builds the controls and wires their listeners. Throws IllegalStateException when the model
     * has no device capabilities, because the OS type decides which marking types are offered.
     */
    protected JPanel makeContentPane() {
        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            throw new IllegalStateException("Unable to determine capabilities for device.");
        }

        // Captured once here; later calls use this value and do not read the capabilities again.
        osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

        ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();

        // With "hidemode 1", invisible components get zero size, so the hidden IOS-only checkboxes
        // and value combos leave no empty slots.
        JPanel panel = new JPanel(new MigLayout("hidemode 1", "[indent][][]", "[]unrelated[][][]"));
        JLabel markingLabel = new JLabel("Mark with:");
        dscpIpPrecedenceCheck = new JCheckBox();
        atmClpCheck = new JCheckBox("ATM Cell Loss Priority");
        frDeCheck = new JCheckBox("Frame Relay Discard Eligible");
        // IOS gets only DSCP and IP precedence. NX-OS replaces the combo with five types, and the
        // setRenderer and setName calls below act on whichever instance is kept.
        dscpIpPrecedenceTypeCombo = new JComboBox(new Object[]{Marking.Type.DSCP, Marking.Type.IP_PRECEDENCE});
        if (osType == CiscoOsType.NX_OS) {
            dscpIpPrecedenceTypeCombo = new JComboBox(new Object[]{Marking.Type.DSCP, Marking.Type.IP_PRECEDENCE, Marking.Type.COS, Marking.Type.DISCARD_CLASS, Marking.Type.QOS_GROUP});
        }
        dscpIpPrecedenceTypeCombo.setRenderer(enumListCellRenderer);
        // Dscp.values() returns a collection, so it is converted to an array for the combo;
        // updateModel casts the selected item back to Dscp.
        dscpValueCombo = new JComboBox(Dscp.values().toArray());
        dscpValueCombo.setRenderer(enumListCellRenderer);
        ipPrecedenceValueCombo = new JComboBox(IpPrecedence.values());
        ipPrecedenceValueCombo.setRenderer(enumListCellRenderer);
        // The CoS combo holds display-name strings, not Cos objects. updateForm selects by
        // getDisplayName and updateModel rebuilds a Cos from the selected string.
        cosValueCombo = new JComboBox(Cos.getDisplayNamesAsArray());
        cosValueCombo.setRenderer(enumListCellRenderer);
        // Discard-class choices are boxed Integers 0 to 63, matching the Integer cast in
        // updateModel.
        discardClassValueCombo = new JComboBox();
        for (int i = 0; i < 64; i++) {
            discardClassValueCombo.addItem(i);
        }
        // QoS-group choices are boxed Integers from the loop below, and updateModel casts the
        // selection to Integer.
        qosGroupValueCombo = new JComboBox();
        for (int i = 0; i < 127; i++) {
            qosGroupValueCombo.addItem(i);
        }
        tunnelCheck = new JCheckBox("Tunnel");
        ipCheck = new JCheckBox("IP");
        dscpIpPrecedencePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // Component names let each control be located by name, for example from UI tests; they are
        // not shown to the user.
        dscpIpPrecedenceCheck.setName("dscpIpPrecedenceCheck");
        atmClpCheck.setName("atmClpCheck");
        frDeCheck.setName("frDeCheck");
        dscpIpPrecedenceTypeCombo.setName("dscpIpPrecedenceTypeCombo");
        dscpValueCombo.setName("dscpValueCombo");
        ipPrecedenceValueCombo.setName("ipPrecedenceValueCombo");
        cosValueCombo.setName("cosValueCombo");
        discardClassValueCombo.setName("discardClassValueCombo");
        qosGroupValueCombo.setName("qosGroupValueCombo");

        // Value and flag controls start disabled and are only enabled by the checkbox listener
        // once a primary marking is ticked.
        dscpIpPrecedenceTypeCombo.setEnabled(false);
        tunnelCheck.setEnabled(false);
        ipCheck.setEnabled(false);
        dscpValueCombo.setEnabled(false);
        ipPrecedenceValueCombo.setEnabled(false);
        cosValueCombo.setEditable(false);
        discardClassValueCombo.setEditable(false);
        qosGroupValueCombo.setEditable(false);


        // Shared by every control, so any user change rebuilds the whole marking set instead of
        // applying a per-control edit.
        ItemListener modelUpdater = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Programmatic changes made inside updateForm or clearSelection arrive here with
                // the counter above zero and are ignored.
                if (updatingFormCount == 0) {
                    updateModel();
                }
            }
        };

        dscpIpPrecedenceCheck.addItemListener(modelUpdater);
        atmClpCheck.addItemListener(modelUpdater);
        frDeCheck.addItemListener(modelUpdater);
        dscpIpPrecedenceTypeCombo.addItemListener(modelUpdater);
        tunnelCheck.addItemListener(modelUpdater);
        ipCheck.addItemListener(modelUpdater);
        dscpValueCombo.addItemListener(modelUpdater);
        ipPrecedenceValueCombo.addItemListener(modelUpdater);
        cosValueCombo.addItemListener(modelUpdater);
        discardClassValueCombo.addItemListener(modelUpdater);
        qosGroupValueCombo.addItemListener(modelUpdater);

        // Only the DSCP combo starts visible, matching DSCP as the combo's first and default type.
        ipPrecedenceValueCombo.setVisible(false);
        cosValueCombo.setVisible(false);
        discardClassValueCombo.setVisible(false);
        qosGroupValueCombo.setVisible(false);

        // This listener and the type-combo listener are not gated by updatingFormCount, so
        // enablement and layout follow the values updateForm sets from code as well.
        dscpIpPrecedenceCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                dscpIpPrecedenceTypeCombo.setEnabled(enabled);
                dscpValueCombo.setEnabled(enabled);
                ipPrecedenceValueCombo.setEnabled(enabled);
                cosValueCombo.setEnabled(enabled);
                discardClassValueCombo.setEnabled(enabled);
                qosGroupValueCombo.setEnabled(enabled);
                // Unticking the primary marking also clears Tunnel and IP. Each of those changes
                // fires modelUpdater again, but updateModel only applies differences, so the
                // repeat calls produce no extra operations.
                if (!enabled) {
                    tunnelCheck.setSelected(false);
                    ipCheck.setSelected(false);
                }
                // Tunnel and IP are never enabled on NX-OS, even with a primary marking ticked.
                tunnelCheck.setEnabled(enabled && osType != CiscoOsType.NX_OS);
                ipCheck.setEnabled(enabled && osType != CiscoOsType.NX_OS);
            }
        });

        // Only SELECTED events are handled, because a JComboBox change also fires a DESELECTED
        // event for the old item, which needs no layout work.
        dscpIpPrecedenceTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Marking.Type type = (Marking.Type) dscpIpPrecedenceTypeCombo.getSelectedItem();
                    // The panel is emptied first so that exactly one value combo shows. For
                    // example, choosing COS leaves only cosValueCombo in the panel.
                    dscpIpPrecedencePanel.removeAll();
                    switch (type) {
                        case DSCP:
                            dscpIpPrecedencePanel.add(dscpValueCombo);
                            dscpValueCombo.setVisible(true);
                            break;
                        case IP_PRECEDENCE:
                            dscpIpPrecedencePanel.add(ipPrecedenceValueCombo);
                            ipPrecedenceValueCombo.setVisible(true);
                            break;
                        case COS:
                            dscpIpPrecedencePanel.add(cosValueCombo);
                            cosValueCombo.setVisible(true);
                            break;
                        case DISCARD_CLASS:
                            dscpIpPrecedencePanel.add(discardClassValueCombo);
                            discardClassValueCombo.setVisible(true);
                            break;
                        case QOS_GROUP:
                            dscpIpPrecedencePanel.add(qosGroupValueCombo);
                            qosGroupValueCombo.setVisible(true);
                            break;
                        default:
                            throw new IllegalArgumentException("Unsupported marking type: " + type);
                    }
                    // After removeAll and add, the container has to be laid out again and
                    // repainted, or the old combo can stay on screen.
                    dscpIpPrecedencePanel.invalidate();
                    dscpIpPrecedencePanel.validate();
                    dscpIpPrecedencePanel.repaint();
                }
            }
        });
        // Pressing any type or value combo ticks the primary checkbox if it is not ticked yet, so
        // the user can start by picking a value.
        MouseListener dscpIpPrecedenceChecker = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!dscpIpPrecedenceCheck.isSelected()) {
                    // doClick acts like a real click: it fires the item listeners, which enable
                    // the combos and run updateModel.
                    dscpIpPrecedenceCheck.doClick();
                }
            }
        };
        dscpIpPrecedenceTypeCombo.addMouseListener(dscpIpPrecedenceChecker);
        dscpValueCombo.addMouseListener(dscpIpPrecedenceChecker);
        ipPrecedenceValueCombo.addMouseListener(dscpIpPrecedenceChecker);
        cosValueCombo.addMouseListener(dscpIpPrecedenceChecker);
        discardClassValueCombo.addMouseListener(dscpIpPrecedenceChecker);
        qosGroupValueCombo.addMouseListener(dscpIpPrecedenceChecker);

        // MigLayout rows: the label spans the first row, then the checkbox, type combo and value
        // panel share a row, followed by the flag rows and the ATM and Frame Relay rows, each
        // starting in the second column.
        panel.add(markingLabel, "span, wrap");
        panel.add(dscpIpPrecedenceCheck, "skip");
        panel.add(dscpIpPrecedenceTypeCombo, "");
        // The DSCP and IP-precedence combos are added up front; the type listener later replaces
        // them with the one combo that matches the selected type.
        dscpIpPrecedencePanel.add(dscpValueCombo);
        dscpIpPrecedencePanel.add(ipPrecedenceValueCombo);
        panel.add(dscpIpPrecedencePanel, "span, wrap");
        // Giving the value combos equal preferred sizes keeps the row from changing width when the
        // type listener swaps them.
        dscpValueCombo.setPreferredSize(ipPrecedenceValueCombo.getPreferredSize());
        if (osType == CiscoOsType.NX_OS) {
            dscpValueCombo.setPreferredSize(cosValueCombo.getPreferredSize());
            ipPrecedenceValueCombo.setPreferredSize(cosValueCombo.getPreferredSize());
            discardClassValueCombo.setPreferredSize(cosValueCombo.getPreferredSize());
            qosGroupValueCombo.setPreferredSize(cosValueCombo.getPreferredSize());
        }
        // Empty labels fill the skipped first cells so that Tunnel and IP line up under the
        // checkbox column.
        panel.add(new JLabel(), "skip");
        panel.add(tunnelCheck, "span, wrap");
        panel.add(new JLabel(), "skip");
        panel.add(ipCheck, "span, wrap");
        panel.add(atmClpCheck, "skip, span, wrap");
        panel.add(frDeCheck, "skip, span, wrap");


        // Placing the grid at WEST keeps it at its preferred width instead of stretching it across
        // the tab.
        JPanel parent = new JPanel(new BorderLayout());
        parent.add(panel, BorderLayout.WEST);

        return parent;
    }

    /**
     * Copies a marking set into the controls. A null set raises IllegalArgumentException, and an
     * unknown marking type raises RuntimeException.
     */
    private void updateForm(Set<Marking> markings) {
        if (markings == null) {
            throw new IllegalArgumentException("markings is null");
        }

        // The counter is raised for the whole fill, so the many setSelected and setSelectedItem
        // calls below never reach updateModel.
        try {
            updatingFormCount++;
            DscpMarking dscpMarking = null;
            IpPrecedenceMarking ipPrecedenceMarking = null;
            AtmClpMarking atmClpMarking = null;
            FrDeMarking frDeMarking = null;
            CosMarking cosMarking = null;
            DiscardClassMarking discardClassMarking = null;
            QosGroupMarking qosGroupMarking = null;
            // The markings are sorted by type; if a set held two of the same type, the one met
            // last in iteration order would be kept.
            for (Marking marking : markings) {
                switch (marking.getType()) {
                    case DSCP:
                        dscpMarking = (DscpMarking) marking;
                        break;
                    case IP_PRECEDENCE:
                        ipPrecedenceMarking = (IpPrecedenceMarking) marking;
                        break;
                    case COS:
                        cosMarking = (CosMarking) marking;
                        break;
                    case DISCARD_CLASS:
                        discardClassMarking = (DiscardClassMarking) marking;
                        break;
                    case QOS_GROUP:
                        qosGroupMarking = (QosGroupMarking) marking;
                        break;
                    case ATMCLP:
                        atmClpMarking = (AtmClpMarking) marking;
                        break;
                    case FRDE:
                        frDeMarking = (FrDeMarking) marking;
                        break;
                    default:
                        throw new RuntimeException("unhandled marking type: " + marking.getType());
                }
            }

            // Only one primary marking is shown, chosen in the order DSCP, IP precedence, CoS,
            // discard class, QoS group. For example, a set with both DSCP and CoS shows DSCP, and
            // the CoS marking is not shown.
            if (dscpMarking != null) {
                dscpIpPrecedenceCheck.setSelected(true);
                tunnelCheck.setSelected(dscpMarking.isTunnel());
                ipCheck.setSelected(dscpMarking.isIncludeIp());
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.DSCP);
                dscpValueCombo.setSelectedItem(dscpMarking.getDscp());
            } else if (ipPrecedenceMarking != null) {
                dscpIpPrecedenceCheck.setSelected(true);
                tunnelCheck.setSelected(ipPrecedenceMarking.isTunnel());
                ipCheck.setSelected(ipPrecedenceMarking.isIncludeIp());
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.IP_PRECEDENCE);
                ipPrecedenceValueCombo.setSelectedItem(ipPrecedenceMarking.getIpPrecedence());
            } else if (cosMarking != null) {
                dscpIpPrecedenceCheck.setSelected(true);
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.COS);
                cosValueCombo.setSelectedItem(cosMarking.getCos().getDisplayName());
            } else if (discardClassMarking != null) {
                dscpIpPrecedenceCheck.setSelected(true);
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.DISCARD_CLASS);
                discardClassValueCombo.setSelectedItem(discardClassMarking.getDiscardClass());
            } else if (qosGroupMarking != null) {
                dscpIpPrecedenceCheck.setSelected(true);
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.QOS_GROUP);
                qosGroupValueCombo.setSelectedItem(qosGroupMarking.getQosGroup());
            } else {
                // With no primary marking, the form falls back to DSCP with its first value, so
                // ticking the box later creates a DSCP marking without further choices.
                dscpIpPrecedenceCheck.setSelected(false);
                dscpIpPrecedenceTypeCombo.setSelectedItem(Marking.Type.DSCP);
                dscpValueCombo.setSelectedIndex(0);
            }
            // ATM CLP and Frame Relay DE are set apart from the primary marking, since either can
            // sit next to any of the primary ones.
            atmClpCheck.setSelected(atmClpMarking != null);
            frDeCheck.setSelected(frDeMarking != null);
        } finally {
            updatingFormCount--;
        }
    }

    /**
     * Makes the model match the form. It builds the full set the controls describe, removes model
     * markings the form lacks and adds form markings the model lacks.
     */
    private void updateModel() {
        // Read before any change is performed, so both differences below are computed against the
        // same snapshot.
        Set<Marking> modelMarkings = editor.getConfigModel().getMarkings(mapping);
        Set<Marking> formMarkings = new HashSet<>();
        IpPrecedenceMarking ipPrecedenceMarking = null;
        DscpMarking dscpMarking = null;
        CosMarking cosMarking = null;
        DiscardClassMarking discardClassMarking = null;
        QosGroupMarking qosGroupMarking = null;
        // With the checkbox cleared no primary marking enters the set, so the differences below
        // remove any primary marking the model holds.
        if (dscpIpPrecedenceCheck.isSelected()) {
            switch ((Marking.Type) dscpIpPrecedenceTypeCombo.getSelectedItem()) {
                case DSCP:
                    dscpMarking = new DscpMarking((Dscp) dscpValueCombo.getSelectedItem());
                    formMarkings.add(dscpMarking);
                    break;
                case IP_PRECEDENCE:
                    ipPrecedenceMarking = new IpPrecedenceMarking((IpPrecedence) ipPrecedenceValueCombo.getSelectedItem());
                    formMarkings.add(ipPrecedenceMarking);
                    break;
                case COS:
                    // The combo item is a display-name string, and a new Cos is built from it.
                    cosMarking = new CosMarking(new Cos(cosValueCombo.getSelectedItem().toString()));
                    formMarkings.add(cosMarking);
                    break;
                case DISCARD_CLASS:
                    discardClassMarking = new DiscardClassMarking((Integer) discardClassValueCombo.getSelectedItem());
                    formMarkings.add(discardClassMarking);
                    break;
                case QOS_GROUP:
                    qosGroupMarking = new QosGroupMarking((Integer) qosGroupValueCombo.getSelectedItem());
                    formMarkings.add(qosGroupMarking);
                    break;
                default:
                    throw new IllegalArgumentException("unhandled combobox value: " +
                            dscpIpPrecedenceTypeCombo.getSelectedItem());
            }
        }

        // The type is read again even when the checkbox is cleared; in that case dscpMarking and
        // ipPrecedenceMarking stay null and the switch changes nothing.
        Marking.Type selectedItem = (Marking.Type) dscpIpPrecedenceTypeCombo.getSelectedItem();

        if (selectedItem == null) {
            // No op
        } else {
            // Tunnel and IP flags only apply to DSCP and IP precedence markings
            switch (selectedItem) {
                // The marking is removed before its flags are set and re-added afterwards, so the
                // hash set holds the marking returned by the setters. The differences compare
                // against that returned marking.
                case DSCP:
                    if (dscpMarking != null) {
                        formMarkings.remove(dscpMarking);
                        dscpMarking = dscpMarking.setIsTunnel(tunnelCheck.isSelected());
                        dscpMarking = dscpMarking.setIncludeIp(ipCheck.isSelected());
                        formMarkings.add(dscpMarking);
                    }
                    break;
                case IP_PRECEDENCE:
                    if (ipPrecedenceMarking != null) {
                        formMarkings.remove(ipPrecedenceMarking);
                        ipPrecedenceMarking = ipPrecedenceMarking.setIsTunnel(tunnelCheck.isSelected());
                        ipPrecedenceMarking = ipPrecedenceMarking.setIncludeIp(ipCheck.isSelected());
                        formMarkings.add(ipPrecedenceMarking);
                    }
                    break;
                default:
                    break;
            }
        }

        // ATM CLP and FR DE markings carry no value, so a new instance stands for the ticked
        // state.
        if (atmClpCheck.isSelected()) {
            formMarkings.add(new AtmClpMarking());
        }
        if (frDeCheck.isSelected()) {
            formMarkings.add(new FrDeMarking());
        }


        // Removals run before additions. For example, with model {DSCP value A} and form {DSCP
        // value B, ATM CLP}, the DSCP value A marking is removed, then DSCP value B and ATM CLP
        // are added.
        for (Marking marking :
                CollectionUtils.setDifference(modelMarkings, formMarkings)) {
            // A rejected change is logged and skipped, so the remaining removals and additions are
            // still tried; the form can then show a state the model did not take.
            try {
                editor.performChange(OP_FACTORY.makeRemoveMarkingOp(mapping, marking));
            } catch (InvalidChangeException ice) {
                LOGGER.error("failed to remove marking", ice);
            }
        }

        // Markings present in both sets are left alone, so re-running updateModel with an
        // unchanged form performs no operations.
        for (Marking marking :
                CollectionUtils.setDifference(formMarkings, modelMarkings)) {
            try {
                editor.performChange(OP_FACTORY.makeAddMarkingOp(mapping, marking));
            } catch (InvalidChangeException ice) {
                LOGGER.error("failed to add marking", ice);
            }
        }
    }

    /**
     * Shows only the validation errors for this tab's markings on the current mapping, and an
     * empty list when no mapping is set.
     */
    private void updateErrors() {
        if (mapping == null) {
            setErrorMessages(Collections.<String>emptyList());
        } else {
            List<String> messages = new ArrayList<>();
            for (ValidationError error : editor.getValidationErrors()) {
                EntityRef source = error.getSource();
                // An error is kept only if its source is a MARKING and belongs to this mapping;
                // errors on other entities or mappings are left to other views.
                if (source.getType().equals(EntityRef.Type.MARKING) &&
                        source.getMapping().equals(mapping)) {
                    messages.add(error.getErrorMessage());
                }
            }
            setErrorMessages(messages);
        }
    }

    /**
     * Forwards each validation change to updateErrors so the message list stays current.
     */
    private class ErrorListener implements ValidationChangeListener {
        public void validationChanged(ValidationChangeEvent e) {
            updateErrors();
        }
    }

}
