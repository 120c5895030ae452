/*
 * Builds and runs a Swing tab that edits the traffic-shaping settings of the selected
 * class-to-policy mapping in a device configuration. makeContentPane builds the widgets and must
 * run before the other methods, because it sets osType and creates every combo, field and checkbox
 * they use. Model data flows into the form through updateForm, and user edits flow back through
 * updateModel, which sends a change op to the ConfigEditor. The updatingFormCount counter is
 * shared by every listener, so programmatic form changes never write back to the model. NX-OS
 * devices get a simpler rate panel and a different type list than other operating systems.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.Renderers;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShapingTab extends DetailTab {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Combo entry meaning "no shaping"; updateModel turns it into a null Shaping, which removes
   * shaping from the mapping.
   */
  private static final String TYPE_NONE = "None";

  /**
   * Display strings for rateUnitCombo. Kbps maps to Shaping.RateUnit.BPS in the model (scaled by
   * 1000), and Percent maps to Shaping.RateUnit.PERCENT.
   */
  private static final String PERCENT_RATE_UNIT = "Percent";
  private static final String KBPS_RATE_UNIT = "Kbps";
  /**
   * Unit labels beside the burst fields: bits go with a Kbps rate (burst sizes) and milliseconds
   * with a Percent rate (burst times).
   */
  private static final String UNIT_NAME_BITS = "bits";
  private static final String UNIT_NAME_MILLIS = "milliseconds";

  /**
   * Key handed to the DetailTab constructor.
   */
  private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.ShapingTab";

  /**
   * GroupLayout of the outer panel; showSubPanel needs it to swap the component below the type
   * row.
   */
  private GroupLayout layout;

  private JComboBox typeCombo;

  private JComponent subPanel;  // either for "None" or for display of actual shaping details based on type

  /**
   * Components of the non-NX-OS detail panel. Their shown values are rewritten whenever the type,
   * the rate unit or the selection changes.
   */
  private JFormattedTextField rateField;
  private JComboBox rateUnitCombo;
  private JCheckBox burstCheck;
  private JFormattedTextField burstField;
  private JCheckBox excessBurstCheck;
  private JFormattedTextField excessBurstField;
  private JLabel burstUnitsLabel;
  private JLabel excessBurstUnitsLabel;
  private JCheckBox overheadAccountingCheck;
  private JTextField overheadAccountingOffsetField;
  private JList unknownList;

  /**
   * Depth counter, not a boolean, because programmatic updates nest: updateForm sets combos whose
   * listeners increment it again. Each listener writes the model only when it sees zero, and every
   * increment is undone in a finally block.
   */
  private int updatingFormCount;

  /**
   * Starting values shown when a type or unit is picked with no stored value: the value
   * Utils.getClosestValidValue returns for 0 under each shaping validator. The rate is turned from
   * bps to Kbps, so a result of 8000 bps would show as 8.0.
   */
  private final double defaultKbpsRate;
  private final long defaultBurstSize;
  private final long defaultExcessBurstSize;
  private final int defaultBurstTime;
  private final int defaultExcessBurstTime;

  /**
   * NX-OS-only components, created at the end of makeDetailPanel; they stay null for other
   * operating systems.
   */
  private JLabel unitLabel;
  private JFormattedTextField valuesTextField;
  private JComboBox unitsCombo;
  private JSpinner percentSpinner;
  private CiscoOsType osType;

  /**
   * The config and validation listeners are registered here, so this tab reacts to queueing
   * changes and error changes made anywhere in the editor.
   */
  public ShapingTab(ConfigEditor editor) {
    super(editor, REFERENCE_KEY);

    editor.addConfigChangeListener(new ChangeListener());
    editor.addErrorListener(new ErrorListener());

    this.defaultKbpsRate = Utils.getClosestValidValue(entityValidator.getShapingBpsRateValidator(), 0L) / 1000.0;
    this.defaultBurstSize = Utils.getClosestValidValue(entityValidator.getShapingBurstSizeValidator(), 0L);
    this.defaultExcessBurstSize = Utils.getClosestValidValue(entityValidator.getShapingExcessBurstSizeValidator(), 0L);
    this.defaultBurstTime = Utils.getClosestValidValue(entityValidator.getShapingBurstTimeValidator(), 0);
    this.defaultExcessBurstTime = Utils.getClosestValidValue(entityValidator.getShapingExcessBurstTimeValidator(), 0);
  }

  /**
   * Applies the restrictions in a fixed order: inbound-applied policies first, then priority
   * queueing on the class, then the NX-OS class-type rule. Only when none applies is the form
   * enabled and loaded from the model.
   */
  public void setSelection(Mapping mapping) {
    super.setSelection(mapping);
    updateErrors();

    ConfigModel model = editor.getConfigModel();
    // disableForm sets None under the counter guard, so blocking the form never removes shaping
    // from the model.
    if (model.isPolicyInboundServicePolicy(mapping.getPolicyName())) {
      disableForm("Can't add shaping to a policy which has been applied to the inbound direction of an interface");
      return;
    }

    // Shaping and priority queueing cannot both exist on one class. ChangeListener repeats this
    // check when queueing is added later.
    for (Queueing queueing : model.getQueueings(mapping)) {
      if (queueing instanceof PriorityQueueing) {
        disableForm("Can't add shaping to a class with priority queueing");
        return;
      }
    }

    // On NX-OS only classes of the queuing class type can be shaped; any other class is shown as
    // None with the combo locked.
    if (osType == CiscoOsType.NX_OS && !ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName())) {
      typeCombo.setSelectedIndex(0); // Select the "None"
      typeCombo.setEnabled(false);
    } else {
      enableForm();
    }
  }

  /**
   * The form is disabled before the superclass drops the selection. updateErrors runs last, so it
   * sees the selection as the superclass left it; with no mapping it clears the error list.
   */
  public void clearSelection() {
    disableForm(null);
    super.clearSelection();
    updateErrors();
  }

  /**
   * Reloads the form from the model's shaping for the current mapping and clears any info message
   * left by a previous disable.
   */
  private void enableForm() {
    typeCombo.setEnabled(true);
    updateForm(editor.getConfigModel().getShaping(mapping));
    setInfoMessage(null);
  }

  /**
   * The selection change to None is wrapped in the counter, so it only resets the display and does
   * not call updateModel. A null message clears the info text.
   */
  private void disableForm(String message) {
    try {
      updatingFormCount++;
      typeCombo.setSelectedItem(TYPE_NONE);
      typeCombo.setEnabled(false);
      setInfoMessage(message);
    } finally {
      updatingFormCount--;
    }
  }

  /**
   * Fails fast when the device capabilities are unknown, because the OS type decides which types,
   * panels and listeners are built.
   */
  protected JPanel makeContentPane() {
    if (editor.getConfigModel().getDeviceCapabilities() == null) {
      throw new IllegalStateException("Unable to determine capabilities for device.");
    }
    osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

    final JPanel panel = new JPanel();
    layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel typeLabel = new JLabel("Shape using:");
    // Non-NX-OS offers Peak and Average; NX-OS replaces the combo with one offering Average and
    // Percent. Index 0 is always None, which setSelection relies on.
    typeCombo = new JComboBox<>(new Object[]{TYPE_NONE, Shaping.Type.PEAK, Shaping.Type.AVERAGE});
    if (osType == CiscoOsType.NX_OS) {
      typeCombo = new JComboBox<>(new Object[]{TYPE_NONE, Shaping.Type.AVERAGE, Shaping.Type.PERCENT});
    }
    typeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    typeCombo.setEnabled(false);
    typeCombo.setName("shapingTypeCombo");

    // Both subpanels are built once and swapped by showSubPanel. The none panel starts in the
    // layout because the combo starts on None.
    final JComponent detailPanel = makeDetailPanel();  // type other than None, details need to mirror current level of shaping
    final JComponent nonePanel = new JPanel();  // type "None", details must all be blank
    subPanel = nonePanel;

    // Reacts only to SELECTED events, so each combo change causes at most one model write rather
    // than one for the deselect and one for the select.
    typeCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          try {
            updatingFormCount++;

            Object o = e.getItem();
            if (o.equals(TYPE_NONE)) {

              //
              // switch subpanels to the one for None
              //
              showSubPanel(nonePanel);

            } else {

              // On NX-OS detailPanel is the flow panel, so removing and adding components changes
              // what appears after the label: a text field plus units combo for Average, or the
              // 1–100 spinner for Percent.
              if (osType == CiscoOsType.NX_OS) {
                //
                // Switch subpanels to the one for details of a non-None type
                //
                showSubPanel(detailPanel);

                if (o.equals(Shaping.Type.AVERAGE)) {
                  unitLabel.setText("Rate:");
                  detailPanel.remove(percentSpinner);
                  detailPanel.add(valuesTextField);
                  detailPanel.add(unitsCombo);
                } else {
                  unitLabel.setText("Percent:");
                  detailPanel.remove(valuesTextField);
                  detailPanel.remove(unitsCombo);
                  detailPanel.add(percentSpinner);
                }

                detailPanel.invalidate(); // invalidate detailPanel container.
                detailPanel.validate(); // re-layout the detailPanel container.
                detailPanel.repaint(); // repaint it, to get rid of ghosting.

              } else if (o.equals(Shaping.Type.PEAK) || o.equals(Shaping.Type.AVERAGE)) {

                //
                // Switch subpanels to the one for details
                //
                showSubPanel(detailPanel);

                //
                // Set details of the detail panel to be what the default (interim value)
                // for the new type is.
                //
                rateUnitCombo.setSelectedItem(KBPS_RATE_UNIT);
                // Moving between Peak and Average, or from None, resets the rate to Kbps with the
                // default rate and burst sizes, both burst checkboxes off. The old values are not
                // kept.
                rateField.setValue(defaultKbpsRate);

                burstCheck.setSelected(false);
                burstField.setValue(defaultBurstSize);

                excessBurstCheck.setSelected(false);
                excessBurstField.setValue(defaultExcessBurstSize);

                burstUnitsLabel.setText(UNIT_NAME_BITS);
                excessBurstUnitsLabel.setText(UNIT_NAME_BITS);
              } else {
                // Reached only if the combo holds an entry none of the branches handle.
                throw new RuntimeException("unhandled combo entry: " + o);
              }
            }
          } finally {
            updatingFormCount--;
          }

          // Checked after the finally block has decremented, so a type change the user makes
          // writes the model once. A type change made inside updateForm or disableForm writes
          // nothing.
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      }
    });

    // The type label and combo sit on one baseline. The subpanel is placed below and indented 20
    // pixels, and it appears in both axis groups so layout.replace can swap it in each.
    final GroupLayout.SequentialGroup typeHSequentialGroup = layout.createSequentialGroup()
        .addComponent(typeLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(typeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

    final GroupLayout.SequentialGroup typeVSequentialGroup = layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(typeLabel)
            .addComponent(typeCombo))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(subPanel);

    layout.setHorizontalGroup(
        layout.createParallelGroup()
            .addGroup(typeHSequentialGroup)
            .addGroup(layout.createSequentialGroup()
                .addGap(20)
                .addComponent(subPanel)));
    layout.setVerticalGroup(typeVSequentialGroup);

    // The BorderLayout WEST slot keeps the form at its preferred width on the left edge instead of
    // stretching it across the tab.
    JPanel parent = new JPanel(new BorderLayout());
    parent.add(panel, BorderLayout.WEST);

    return parent;
  }

  /**
   * Swaps the component in the GroupLayout only when it differs from the one shown, then
   * revalidates and repaints the tab so the new size is laid out.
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
   * Builds the rate, burst, excess-burst, overhead-offset and unknown-elements widgets with their
   * listeners. On NX-OS it returns a separate flow panel instead.
   */
  private JComponent makeDetailPanel() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel rateLabel = new JLabel("Rate:");

    // Percent comes first and so is selected at start, which is why rateField below starts with
    // the percent formatter factory.
    rateUnitCombo = new JComboBox<>(new Object[]{PERCENT_RATE_UNIT, KBPS_RATE_UNIT});
    rateUnitCombo.setName("shapeDetailRateUnitCombo");
    burstCheck = new JCheckBox("Committed burst:");
    excessBurstCheck = new JCheckBox("Excess burst:");
    burstUnitsLabel = new JLabel();
    excessBurstUnitsLabel = new JLabel();

    JLabel unknownLabel = new JLabel("Unknown elements:");
    unknownList = new JList();
    unknownList.setName("shapingDetailUnknownList");
    // provide a default visible row count:
    unknownList.setVisibleRowCount(2);
    JScrollPane scrolledList = new JScrollPane(unknownList);

    // provide a default size
    scrolledList.setPreferredSize(new Dimension(
        250, unknownList.getPreferredSize().height));
    scrolledList.setName("shapingUnknownElementsList");

    // Each factory supplies two formatters from Formatters; the rate unit listener swaps rateField
    // between the Kbps and percent factories.
    DefaultFormatterFactory kbpsFormatterFactory = new DefaultFormatterFactory(
        Formatters.getDoubleFormatter(0, 3, true, false),
        Formatters.getDoubleFormatter(0, 3, true, true));
    DefaultFormatterFactory percentFormatterFactory = new DefaultFormatterFactory(
        Formatters.getDoubleFormatter(0, 0, true, false),
        Formatters.getDoubleFormatter(0, 0, true, true));
    DefaultFormatterFactory longFormatterFactory = new DefaultFormatterFactory(
        Formatters.getLongFormatter(true, false),
        Formatters.getLongFormatter(true, true));
    rateField = new JFormattedTextField(percentFormatterFactory);
    burstField = new JFormattedTextField(longFormatterFactory);
    excessBurstField = new JFormattedTextField(longFormatterFactory);

    // The burst fields start read-only and become editable only while their checkbox is ticked,
    // which is when updateModel reads them.
    burstField.setEditable(false);
    excessBurstField.setEditable(false);

    excessBurstCheck.setEnabled(false);  // Can't enable excess burst if committed burst is disabled

    rateField.setColumns(9);
    burstField.setColumns(9);
    excessBurstField.setColumns(9);

    rateField.setName("shapingRateField");
    burstField.setName("shapingBurstField");
    excessBurstField.setName("shapingExcessBurstField");

    rateUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());

    // Sets the starting unit text from the first RateUnit constant: bits if it is BPS, otherwise
    // milliseconds.
    if (Shaping.RateUnit.values()[0].equals(Shaping.RateUnit.BPS)) {
      burstUnitsLabel.setText(UNIT_NAME_BITS);
      excessBurstUnitsLabel.setText(UNIT_NAME_BITS);
    } else {
      burstUnitsLabel.setText(UNIT_NAME_MILLIS);
      excessBurstUnitsLabel.setText(UNIT_NAME_MILLIS);
    }

    overheadAccountingCheck = new JCheckBox("Overhead Accounting Offset:");
    // Enables the offset field to match the checkbox. The field's text is only read when the box
    // is ticked, in getOverheadAccountingOffsetFieldValue.
    overheadAccountingCheck.addItemListener(event -> {
      overheadAccountingOffsetField.setEnabled(overheadAccountingCheck.isSelected());
      if (updatingFormCount == 0) updateModel();
    });

    overheadAccountingOffsetField = new JTextField();
    overheadAccountingOffsetField.setName("overheadAccountingOffsetField");
    overheadAccountingOffsetField.setColumns(4);
    overheadAccountingOffsetField.setText("");
    // Every text edit, including each insert or delete, triggers a model write unless the form is
    // being filled programmatically.
    overheadAccountingOffsetField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        if (updatingFormCount == 0) updateModel();
      }

      public void removeUpdate(DocumentEvent e) {
        if (updatingFormCount == 0) updateModel();
      }

      public void changedUpdate(DocumentEvent e) {
        if (updatingFormCount == 0) updateModel();
      }
    });

    rateUnitCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          try {
            updatingFormCount++;

            // Update the rate, burst and excess burst fields so that the
            // values are valid for the newly selected unit type. As a
            // convenience to the user the old values are kept where they
            // are valid, otherwise they are replaced by the closest valid
            // value.

            String rateUnit = (String)e.getItem();
            // The rate field shows Kbps while the validator checks bps, so the value is scaled by
            // 1000: 0.5 Kbps is checked as 500 bps, and if invalid it is replaced by the closest
            // valid bps value divided by 1000.
            if (rateUnit.equals(KBPS_RATE_UNIT)) {

              RangeValidator<Long> rateValidator = entityValidator.getShapingBpsRateValidator();
              Double rate = (Double)rateField.getValue();
              if (rate != null && !rateValidator.validate((long)(rate*1000))) {
                rateField.setValue(Utils.getClosestValidValue(rateValidator, (long)(rate*1000)) / 1000.0);
              }

              // The formatter factory is swapped only after the rate has been brought into range
              // for the new unit.
              rateField.setFormatterFactory(kbpsFormatterFactory);
              Number burstNumber = (Number)burstField.getValue();
              Number excessBurstNumber = (Number)excessBurstField.getValue();
              burstField.setValue(null);
              excessBurstField.setValue(null);
              burstUnitsLabel.setText(UNIT_NAME_BITS);
              excessBurstUnitsLabel.setText(UNIT_NAME_BITS);

              RangeValidator<Long> burstSizeValidator = entityValidator.getShapingBurstSizeValidator();
              RangeValidator<Long> excessBurstSizeValidator = entityValidator.getShapingExcessBurstSizeValidator();
              if (burstNumber != null && !burstSizeValidator.validate(burstNumber.longValue())) {
                burstField.setValue(Utils.getClosestValidValue(burstSizeValidator, burstNumber.longValue()));
              }
              if (excessBurstNumber != null && !excessBurstSizeValidator.validate(excessBurstNumber.longValue())) {
                excessBurstField.setValue(Utils.getClosestValidValue(excessBurstSizeValidator, excessBurstNumber.longValue()));
              }

            } else if (rateUnit.equals(PERCENT_RATE_UNIT)) {

              // Percent is validated as a whole number: 37.8 is truncated to 37 before the check,
              // and an out-of-range value becomes the closest valid percent stored as a double.
              RangeValidator<Long> rateValidator = entityValidator.getPercentRateValidator();
              Double rate = (Double)rateField.getValue();
              if (rate != null && !rateValidator.validate(rate.longValue())) {
                rateField.setValue((double)Utils.getClosestValidValue(rateValidator, rate.longValue()));
              }

              rateField.setFormatterFactory(percentFormatterFactory);
              Number burstNumber = (Number)burstField.getValue();
              Number excessBurstNumber = (Number)excessBurstField.getValue();
              burstField.setValue(null);
              excessBurstField.setValue(null);
              burstUnitsLabel.setText(UNIT_NAME_MILLIS);
              excessBurstUnitsLabel.setText(UNIT_NAME_MILLIS);

              // Burst values are checked as burst times in milliseconds here, using int
              // validators, while the Kbps branch checks them as burst sizes in bits with long
              // validators.
              RangeValidator<Integer> burstTimeValidator = entityValidator.getShapingBurstTimeValidator();
              RangeValidator<Integer> excessBurstTimeValidator = entityValidator.getShapingExcessBurstTimeValidator();
              if (burstNumber != null && !burstTimeValidator.validate(burstNumber.intValue())) {
                burstField.setValue(Utils.getClosestValidValue(burstTimeValidator, burstNumber.intValue()));
              }
              if (excessBurstNumber != null && !excessBurstTimeValidator.validate(excessBurstNumber.intValue())) {
                excessBurstField.setValue(Utils.getClosestValidValue(excessBurstTimeValidator, excessBurstNumber.intValue()));
              }

            } else {
              throw new RuntimeException("unhandled rate unit: " + rateUnit);
            }

          } finally {
            updatingFormCount--;
          }

          // One model write after all the fields for the new unit are set, and only if the unit
          // change came from the user.
          if (updatingFormCount == 0) updateModel();
        }
      }
    });

    // One listener serves the three formatted fields; it fires when a field commits a new value,
    // not on each keystroke.
    Updater updater = new Updater();
    rateField.addPropertyChangeListener("value", updater);
    burstField.addPropertyChangeListener("value", updater);
    excessBurstField.addPropertyChangeListener("value", updater);

    // Unticking committed burst also unticks and disables excess burst, since excess burst needs a
    // committed burst. The counter stops excessBurstCheck's listener from writing mid-change, so
    // only one write happens at the end.
    burstCheck.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        try {
          updatingFormCount++;

          final boolean checked = (e.getStateChange() == ItemEvent.SELECTED);
          burstField.setEditable(checked);
          if (!checked) {
            excessBurstCheck.setSelected(false);
          }
          excessBurstCheck.setEnabled(checked);

        } finally {
          updatingFormCount--;
        }

        if (updatingFormCount == 0) {
          updateModel();
        }
      }
    });
    // Runs without its own increment; when triggered from burstCheck's listener the outer count is
    // already above zero, so it writes nothing.
    excessBurstCheck.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        final boolean checked = (e.getStateChange() == ItemEvent.SELECTED);
        excessBurstField.setEditable(checked);
        if (updatingFormCount == 0) updateModel();
      }
    });

    // Each row is a horizontal sequence. Burst and excess-burst share parallel columns so their
    // checkboxes, fields and unit labels line up.
    final GroupLayout.SequentialGroup rateHSequentialGroup = layout.createSequentialGroup()
        .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(rateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(rateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

    final GroupLayout.SequentialGroup burstHSequentialGroup = layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup()
            .addComponent(burstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(excessBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup()
            .addComponent(burstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(excessBurstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup()
            .addComponent(burstUnitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(excessBurstUnitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

    final GroupLayout.SequentialGroup overheadAccountingSequentialGroup = layout.createSequentialGroup()
        .addComponent(overheadAccountingCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(overheadAccountingOffsetField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);

    layout.setHorizontalGroup(
        layout.createParallelGroup()
        .addGroup(rateHSequentialGroup)
        .addGroup(burstHSequentialGroup)
        .addGroup(overheadAccountingSequentialGroup)
        .addComponent(unknownLabel)
        .addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
    );

    // Rows are baseline-aligned groups stacked top to bottom: rate, committed burst, excess burst,
    // overhead offset, then the unknown-elements list.
    final GroupLayout.SequentialGroup shaperVSeqGrp = layout.createSequentialGroup()
        .addGroup(layout.createBaselineGroup(/* resizable */ true, /* anchor baseline to top */ true)
            .addComponent(rateLabel)
            .addComponent(rateField)
            .addComponent(rateUnitCombo))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createBaselineGroup(/* resizable */ true, /* anchor baseline to top */ true)
            .addComponent(burstCheck)
            .addComponent(burstField)
            .addComponent(burstUnitsLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createBaselineGroup(/* resizable */ true, /* anchor baseline to top */ true)
            .addComponent(excessBurstCheck)
            .addComponent(excessBurstField)
            .addComponent(excessBurstUnitsLabel))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createBaselineGroup(/* resizable */ true, /* anchor baseline to top */ true)
            .addComponent(overheadAccountingCheck)
            .addComponent(overheadAccountingOffsetField))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(unknownLabel)
        .addComponent(scrolledList);

    layout.setVerticalGroup(shaperVSeqGrp);

    if (osType == CiscoOsType.NX_OS) {

      //
      // NX-OS shaping uses a simpler rate panel instead of the detail panel
      //

      ItemListener itemListener = new ItemListener() {
        // Writes only on SELECTED, so changing the unit gives a single model update.
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() == ItemEvent.SELECTED) {
            if (updatingFormCount == 0) updateModel();
          }
        }
      };

      // Each key release in the rate text field writes the model, using the field's current value.
      KeyAdapter keyListener = new KeyAdapter() {

        public void keyReleased(KeyEvent event) {
          if (updatingFormCount == 0) updateModel();
        }
      };

      unitLabel = new JLabel("Rate:");
      unitLabel.setPreferredSize(new Dimension(50, unitLabel.getPreferredSize().height));

      // The pattern accepts only digits, including the empty string, which updateModel treats as
      // 0.
      String regex = "(\\d+)*";
      valuesTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
      valuesTextField.setPreferredSize(new Dimension(75, valuesTextField.getPreferredSize().height));
      valuesTextField.setValue("8000");
      valuesTextField.addKeyListener(keyListener);

      // Whole percentages from 1 to 100 in steps of 1, starting at 1.
      SpinnerModel model = new SpinnerNumberModel(1, 1, 100, 1);
      percentSpinner = new JSpinner(model);

      // Prevent invalid input in the spinner's text field, so that the spinner value never becomes null.
      JFormattedTextField textField = ((JSpinner.NumberEditor)percentSpinner.getEditor()).getTextField();
      ((NumberFormatter)textField.getFormatter()).setAllowsInvalid(false);
      percentSpinner.setPreferredSize(new Dimension(75, valuesTextField.getPreferredSize().height));
      percentSpinner.addChangeListener(new javax.swing.event.ChangeListener() {

        public void stateChanged(ChangeEvent event) {
          if (updatingFormCount == 0) updateModel();
        }
      });

      // Units offered for an NX-OS Average rate; the chosen constant goes straight into the
      // Shaping, with no scaling.
      Shaping.RateUnit[] units = {Shaping.RateUnit.BPS, Shaping.RateUnit.KBPS, Shaping.RateUnit.MBPS, Shaping.RateUnit.GBPS};
      unitsCombo = new JComboBox(units);
      unitsCombo.setRenderer(Renderers.getLabeledListCellRenderer());
      unitsCombo.addItemListener(itemListener);
      unitsCombo.setSelectedIndex(0); // Bps

      // Replacing panel means NX-OS returns this flow panel, starting in the Average layout with
      // label, text field and units combo. The type listener swaps in the spinner for Percent.
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
      panel.add(unitLabel);
      panel.add(valuesTextField);
      panel.add(unitsCombo);
    }

    return panel;
  }

  /**
   * Copies a Shaping into the widgets with the counter raised, so none of the listeners it
   * triggers writes back. A null shaping just selects None.
   */
  private void updateForm(Shaping shaping) {
    try {
      updatingFormCount++;

      if (shaping == null) {
        typeCombo.setSelectedItem(TYPE_NONE);
        return;
      }

      if (osType != CiscoOsType.NX_OS) {
        switch (shaping.getType()) {
          case AVERAGE:
          case PEAK:
            // The type is set first because its listener resets the rate and bursts to defaults;
            // the values below then overwrite those defaults.
            typeCombo.setSelectedItem(shaping.getType());

            // The unit combo is set before the values because its listener clamps and rewrites the
            // rate and burst fields. A stored 64000 bps rate then shows as 64.0 Kbps.
            if (shaping.getRateUnit().equals(Shaping.RateUnit.BPS)) {
              rateUnitCombo.setSelectedItem(KBPS_RATE_UNIT);
              rateField.setValue(shaping.getRate() / 1000.0);
              Long burstSize = shaping.getBurstSize();
              burstCheck.setSelected(burstSize != null);
              // A missing burst leaves its checkbox unticked, but the field still shows the
              // default, so ticking the box starts from a valid value.
              burstField.setValue(burstSize != null ? burstSize : defaultBurstSize);
              Long excessBurstSize = shaping.getExcessBurstSize();
              excessBurstCheck.setSelected(excessBurstSize != null);
              excessBurstField.setValue(excessBurstSize != null ? excessBurstSize : defaultExcessBurstSize);
            } else if (shaping.getRateUnit().equals(Shaping.RateUnit.PERCENT)) {
              rateUnitCombo.setSelectedItem(PERCENT_RATE_UNIT);
              rateField.setValue((double)shaping.getRate());
              Integer burstTime = shaping.getBurstTime();
              burstCheck.setSelected(burstTime != null);
              burstField.setValue(burstTime != null ? burstTime : defaultBurstTime);
              Integer excessBurstTime = shaping.getExcessBurstTime();
              excessBurstCheck.setSelected(excessBurstTime != null);
              excessBurstField.setValue(excessBurstTime != null ? excessBurstTime : defaultExcessBurstTime);
            } else {
              throw new RuntimeException("unhandled shaping rate unit type: " + shaping.getRateUnit());
            }

            // The offset box is ticked only when the model has a user-defined offset; otherwise
            // the field is emptied, so no old text stays behind.
            overheadAccountingCheck.setSelected(shaping.getUserDefinedOffset() != null);
            if (shaping.getUserDefinedOffset() != null) {
              overheadAccountingOffsetField.setText(String.valueOf(shaping.getUserDefinedOffset()));
            } else {
              overheadAccountingOffsetField.setText("");
            }

            unknownList.setListData(shaping.getUnknownElements().toArray());

            break;
          default:
            throw new RuntimeException("unhandled shaping type: " + shaping.getType());
        }
      } else {
        // NX-OS stores only type, rate and unit: Average fills the text field and units combo, and
        // Percent fills the spinner with the rate cast to int.
        typeCombo.setSelectedItem(shaping.getType());
        switch (shaping.getType()) {
          case AVERAGE:
            valuesTextField.setValue("" + shaping.getRate());
            unitsCombo.setSelectedItem(shaping.getRateUnit());
            break;
          case PERCENT:
            percentSpinner.setValue((int)shaping.getRate());
            break;
          default:
            String msg = "Invalid shaping type: " + shaping.getType();
            throw new IllegalArgumentException(msg);
        }
      }

    } finally {
      updatingFormCount--;
    }
  }

  /**
   * Builds a Shaping from the widgets and submits it as a change op on the current mapping; None
   * submits null. The other listeners call it only when updatingFormCount is zero.
   */
  private void updateModel() {
    Shaping shaping;
    Object type = typeCombo.getSelectedItem();

    if (type.equals(TYPE_NONE)) {

      shaping = null;

    } else {

      if (osType == CiscoOsType.NX_OS) {
        Object rate;
        Shaping.RateUnit unit;

        if (type.equals(Shaping.Type.AVERAGE)) {
          unit = (Shaping.RateUnit)unitsCombo.getSelectedItem();
          rate = valuesTextField.getValue();
          // An empty or missing rate is sent as 0, so clearing the field does not throw during
          // parsing.
          if (rate == null || rate.toString().isEmpty()) {
            rate = "0";
          }

        } else {
          rate = percentSpinner.getValue().toString();
          unit = Shaping.RateUnit.PERCENT;
        }
        // NX-OS shaping carries no burst sizes, burst times or offset, so those five arguments are
        // null.
        shaping = new Shaping((Shaping.Type)type, Long.parseLong(rate.toString()), unit, null, null, null, null, null);
      } else {
        if (type.equals(Shaping.Type.PEAK) || type.equals(Shaping.Type.AVERAGE)) {

          //
          // Pull data out of UI components
          //
          Shaping.RateUnit rateUnit;
          String rateUnitString = (String)rateUnitCombo.getSelectedItem();
          Double rate = (Double)rateField.getValue();
          if (rate == null) rate = 0.0;  // gracefully handle user deletion
          Long burstSize = null;
          Long excessBurstSize = null;
          Integer burstTime = null;
          Integer excessBurstTime = null;
          // A Kbps rate is stored as bps: 12.5 Kbps becomes 12500.0 and then 12500 through
          // longValue. Bursts are read as sizes, and only when their checkbox is ticked.
          if (rateUnitString.equals(KBPS_RATE_UNIT)) {
            rateUnit = Shaping.RateUnit.BPS;
            rate *= 1000.0;
            if (burstCheck.isSelected()) {
              Number burstNumber = (Number)burstField.getValue();
              burstSize = (burstNumber != null ? burstNumber.longValue() : 0L);  // gracefully handle user deletion
            }
            if (excessBurstCheck.isSelected()) {
              Number excessBurstNumber = (Number)excessBurstField.getValue();
              excessBurstSize = (excessBurstNumber != null ? excessBurstNumber.longValue() : 0L);  // gracefully handle user deletion
            }
          } else if (rateUnitString.equals(PERCENT_RATE_UNIT)) {
            rateUnit = Shaping.RateUnit.PERCENT;
            if (burstCheck.isSelected()) {
              Number burstNumber = (Number)burstField.getValue();
              burstTime = (burstNumber != null ? burstNumber.intValue() : 0);  // gracefully handle user deletion
            }
            if (excessBurstCheck.isSelected()) {
              Number excessBurstNumber = (Number)excessBurstField.getValue();
              excessBurstTime = (excessBurstNumber != null ? excessBurstNumber.intValue() : 0);  // gracefully handle user deletion
            }
          } else {
            throw new RuntimeException("unhandled shaping rate unit: " + rateUnitString);
          }

          //
          // Use data to create new shaping
          //
          shaping = new Shaping((Shaping.Type)type, rate.longValue(), rateUnit, burstSize, excessBurstSize, burstTime, excessBurstTime, getOverheadAccountingOffsetFieldValue());

        } else {
          throw new RuntimeException("unhandled combo entry: " + type);
        }
      }
    }

    // A rejected change is only logged: the form keeps showing what the user entered, and any
    // validation errors for it come through ErrorListener.
    try {
      editor.performChange(OP_FACTORY.makeChangeShapingOp(mapping, shaping));
    } catch (InvalidChangeException ice) {
      LOGGER.error("failed to change shaping", ice);
    }
  }

  /**
   * Returns the offset only while its box is ticked: "-4" gives -4, while an empty or non-numeric
   * text gives null, the same as unticked.
   */
  private Integer getOverheadAccountingOffsetFieldValue() {
    if (overheadAccountingCheck.isSelected()) {
      final String overheadAccountingOffsetString = overheadAccountingOffsetField.getText();
      try {
        final Integer overheadAccountingOffset = Integer.parseInt(overheadAccountingOffsetString);
        return overheadAccountingOffset;
      } catch (NumberFormatException e) {
        // an unparsable offset is treated as unset
        return null;
      }
    }
    return null;
  }

  /**
   * Shows only errors whose source is a SHAPING entity of the selected mapping; with no selection
   * the list is cleared.
   */
  private void updateErrors() {
    if (mapping == null) {
      setErrorMessages(Collections.<String>emptyList());
    } else {
      List<String> messages = new ArrayList<>();
      for (ValidationError error : editor.getValidationErrors()) {
        EntityRef source = error.getSource();
        if (source.getType().equals(EntityRef.Type.SHAPING)
            && source.getMapping().equals(mapping)) {
          messages.add(error.getErrorMessage());
        }
      }
      setErrorMessages(messages);
    }
  }

  /**
   * Reacts only to added or removed queueing; other config changes do not affect whether this tab
   * is enabled.
   */
  private class ChangeListener implements ConfigChangeListener {

    public void configChanged(ConfigChangeEvent e) {
      if (mapping != null) {
        ChangeOp change = e.getChange();
        if (change instanceof AddQueueingOp || change instanceof RemoveQueueingOp) {
          Mapping m = null;
          Queueing q = null;
          // The op type decides which getters supply the mapping and the queueing it touched.
          if (change instanceof AddQueueingOp) {
            m = ((AddQueueingOp)change).getMapping();
            q = ((AddQueueingOp)change).getQueueing();
          } else {
            m = ((RemoveQueueingOp)change).getMapping();
            q = ((RemoveQueueingOp)change).getQueueing();
          }

          if (mapping.equals(m)) {
            // Only queueing changes on the selected mapping matter. Adding priority queueing
            // disables shaping, and any other add or remove on it re-applies the selection, which
            // enables the form only where allowed and reloads it from the model.
            if (q instanceof PriorityQueueing && change instanceof AddQueueingOp) {
              disableForm("Can't add shaping to a class with priority queueing");
            } else {
              setSelection(mapping);
            }
          }
        }
      }
    }
  }

  /**
   * Any change in validation state rebuilds the error list for the current mapping.
   */
  private class ErrorListener implements ValidationChangeListener {

    public void validationChanged(ValidationChangeEvent e) {
      updateErrors();
    }
  }

  /**
   * Shared by the rate, burst and excess-burst fields for their "value" property changes; writes
   * the model unless a programmatic update is under way.
   */
  private class Updater implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent evt) {
      if (updatingFormCount == 0) updateModel();
    }
  }
}
