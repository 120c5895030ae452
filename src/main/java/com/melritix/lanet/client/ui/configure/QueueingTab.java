/*
 * Builds and drives a configuration tab that edits the queueing of one policy-map class mapping. A
 * type combo picks no queueing or a class-based, priority or fair form on IOS, or a single Nexus
 * form on NX-OS. Each form writes its state back to the config model through the ConfigEditor by
 * removing the mapping's queueings and adding a rebuilt one. setSelection loads the chosen mapping
 * into the widgets through enableForm and updateForm, while widget listeners call updateModel
 * unless updatingFormCount is raised. makeContentPane must run before setSelection, because it
 * records the OS type and creates the widgets both of them use.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A detail tab whose widgets are created in makeContentPane and makeQueueingTablePanel and are
 * filled per mapping. The inherited mapping, editor and entityValidator members are the state that
 * all the builders, listeners and model writers share.
 */
@SuppressWarnings({"serial", "unused"})
public class QueueingTab extends DetailTab {
// Receives the InvalidChangeException of any add or remove op; such failures are logged and never
// reach the user.
private static final Logger LOGGER = LogManager.getLogger();

  // Used both as a combo entry and as display text. The listeners compare combo items with equals,
  // so this String can sit in the same combo as the Queueing.Type and RateUnit enum values.
  private static final String TYPE_NONE = "None";
  // The only non-None entry of the NX-OS type combo; selecting it shows the Nexus panel, and
  // updateModel builds a NexusQueueing when it sees this value.
  private static final String ENABLED = "Enabled";
  private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.QueueingTab";
  // IOS type choices in display order. showFairType and showPriorityType later remove FAIR or
  // PRIORITY and append them again at the end, so the order at run time can differ from this
  // array.
  private static final Object[] DEFAULT_CLASS_QUEUEING_TYPES =
      new Object[] {TYPE_NONE, Queueing.Type.CLASS_BASED, Queueing.Type.PRIORITY, Queueing.Type.FAIR};

  // Priority rate choices. The String entry means the priority queueing carries no rate, rate unit
  // or burst size.
  private static final Object[] RATE_UNITS =
      new Object[] {TYPE_NONE, PriorityQueueing.RateUnit.PERCENT, PriorityQueueing.RateUnit.KBPS};

  // Used only to name the device in the error thrown by makeContentPane when the device
  // capabilities are missing.
  private final DeviceInfo deviceInfo;

  private GroupLayout layout;
  // Replaced by a two-entry combo on NX-OS, so typeComboModel backs the shown combo only on IOS.
  private JComboBox typeCombo;
  private DefaultComboBoxModel typeComboModel;
  // The form panel currently placed in the layout; showSubPanel swaps it with layout.replace,
  // which needs this reference to stay in step with what the layout holds.
  private JComponent subPanel;

  /* Class based queueing items */
  private JFormattedTextField classBasedRateField;
  private JComboBox classBasedRateUnitCombo;
  private JList classBasedUnknownList;
  private JCheckBox classBasedDepthCheck;
  private JFormattedTextField classBasedDepthField;
  private JComboBox classBasedDepthUnitCombo;

  /* Priority queueing items */
  private JFormattedTextField priorityRateField;
  private JComboBox priorityRateUnitCombo;
  private JCheckBox priorityBurstCheck;
  private JFormattedTextField priorityBurstField;
  private JLabel burstUnitsLabel;
  private JList priorityUnknownList;

  /* Fair queueing panel items */
  private JCheckBox fairNumQueuesCheck;
  private JCheckBox fairDepthCheck;
  private JFormattedTextField fairNumQueuesField;
  private JFormattedTextField fairDepthField;
  private JComboBox fairDepthUnitCombo;
  private JList fairUnknownList;

  /* cleaner form updates */
  private int updatingFormCount;
  private JComboBox priorityLevelCombo;
  private JLabel priorityLevelLabel;

  /* Queueing Table */
  private JButton addQueueingButton;
  private JButton removeQueueingButton;
  private QueueingTableModel queueingTableModel;
  private JTable queueingTable;
  // The queueing built by the last updateModel run, or the row picked in the table.
  // makeAddQueueingOp() adds it and the Remove button removes it, so it must be set before either
  // runs.
  private Queueing selectedQueueing;
  private JCheckBox addFairQueueingCheck;

  /* Fair queueing properties */
  private JCheckBox fairDepthCheck2;
  private JFormattedTextField fairDepthField2;
  private JComboBox fairDepthUnitCombo2;
  private JPanel fairQueuePanel;
  // Built anew by setFairQueueing from the second set of fair controls before each add or remove
  // op that uses it.
  private FairQueueing fairQueueing;
  private JCheckBox overheadAccountingCheck;
  private JTextField overheadAccountingOffsetField;
  private JComponent classBasedPanel;

  /* Saved values used to pre-fill the fields */
  private final long defaultClassKbpsRate;
  private final long defaultClassPercentRate;
  private final long defaultClassRemainingRatio;
  private final int defaultClassDepth;
  private final long defaultPriorityBurstSize;
  private final long defaultPriorityKbpsRate;
  private final long defaultPriorityPercentRate;
  private final int defaultFairNumQueues;
  private final int defaultFairDepth;
  private final QueueLimit.Unit defaultQueueLimitUnit;

  /* Nexus Queueing stuff */
  private CiscoOsType osType;
  private JRadioButton nxBandwidthRadioBtn;
  private JRadioButton nxPriorityRadioBtn;
  private JCheckBox nxQueueLimitCheck;
  private JFormattedTextField nxRateTextField;
  private JComboBox nxRateUnitTypeCombo;
  private JSpinner nxPrioritySpinner;
  private JFormattedTextField nxQueueLimitTextField;
  private JComboBox nxQueueDepthUnitTypeCombo;

  // Registers the editor listeners and computes the defaults; no widget exists yet, so no method
  // that touches widgets may run before makeContentPane.
  public QueueingTab(DeviceInfo deviceInfo, ConfigEditor editor) {
    super(editor, REFERENCE_KEY);
    // A null device is rejected at once rather than failing later when makeContentPane builds its
    // capability error message.
    if (deviceInfo == null) {
      throw new IllegalArgumentException("deviceInfo is null");
    }

    this.deviceInfo = deviceInfo;

    // ChangeListener here is the inner class of this tab, not the Swing interface of the same
    // simple name.
    editor.addConfigChangeListener(new ChangeListener());
    editor.addErrorListener(new ErrorListener());

    // Every queue depth field without a stored unit falls back to packets, the one unit offered on
    // devices without HQF.
    defaultQueueLimitUnit = QueueLimit.Unit.PACKETS;
    // Each default is what Utils.getClosestValidValue returns for the matching validator and seed.
    // The seed is 0 for rates, depths and counts and 1 for the remaining ratio, so the pre-filled
    // values always pass the same validators the forms use.
    defaultClassKbpsRate =
        Utils.getClosestValidValue(entityValidator.getClassBasedQueueingKbpsRateValidator(), 0L);
    defaultClassPercentRate = Utils.getClosestValidValue(entityValidator.getPercentRateValidator(), 0L);
    defaultClassRemainingRatio =
        Utils.getClosestValidValue(entityValidator.getRemainingRatioValidator(), 1L);
    defaultClassDepth =
        Utils.getClosestValidValue(entityValidator.getClassBasedQueueingQueueDepthPacketsValidator(), 0);
    defaultPriorityBurstSize =
        Utils.getClosestValidValue(entityValidator.getPriorityQueueingBurstSizeValidator(), 0L);
    defaultPriorityKbpsRate =
        Utils.getClosestValidValue(entityValidator.getPriorityQueueingKbpsRateValidator(), 0L);
    defaultPriorityPercentRate =
        Utils.getClosestValidValue(entityValidator.getPercentRateValidator(), 0L);
    defaultFairNumQueues =
        Utils.getClosestValidValue(entityValidator.getFairQueueingNumQueuesValidator(), 0);
    defaultFairDepth =
        Utils.getClosestValidValue(entityValidator.getFairQueueingQueueDepthPacketsValidator(), 0);
  }

  @Override
  public void setSelection(Mapping mapping) {
    priorityLevelCombo.setVisible(true);
    priorityLevelLabel.setVisible(true);
    super.setSelection(mapping);
    updateErrors();

    // Queueing is not allowed on a policy applied inbound, so the form stays disabled with an
    // explanation whatever the mapping already holds.
    if (editor.getConfigModel().isPolicyInboundServicePolicy(mapping.getPolicyName())) {
      disableForm("Can't add queueing to a policy which has been applied to the inbound direction of an interface");
    }
    else if (osType == CiscoOsType.NX_OS) {
      // On NX-OS only queuing-type classes take queueing. For other classes the combo is forced to
      // None and locked. If that selection changes the item, the None branch of the type listener
      // runs, which calls updateModel and removes the mapping's queueings.
      if (!ClassMapTypeQueuings.isTypeQueuingClass(mapping.getClassName())) {
        typeCombo.setSelectedIndex(0);
        typeCombo.setEnabled(false);
      }
      else {
        enableForm();
      }
    }
    else {
      enableForm();
    }
  }

  @Override
  public void clearSelection() {
    disableForm(null);
    super.clearSelection();
    updateErrors();
  }


  // Builds the toolbar and table of queueings. The panel is capped at 400 by 100 pixels and the
  // scroll pane at 400 by 75.
  private JPanel makeQueueingTablePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setMaximumSize(new Dimension(400, 100));

    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    addQueueingButton = SdfUiUtils.makeToolBarButton(new ActionBean() {
        // Add rebuilds the queueing from the current form through updateModel rather than adding a
        // blank entry, so it repeats what the form already says.
        public void actionPerformed(ActionEvent e) {
          updateModel();
          removeQueueingButton.setEnabled(true);
        }
      }.setName("Add Queueing")
        .setShortDescription("Add Queueing")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_add.png")));

    removeQueueingButton = SdfUiUtils.makeToolBarButton(new ActionBean() {
        // Remove acts on selectedQueueing, whichever of the table selection or the last
        // updateModel run set it most recently. The button is turned off once the table has no
        // rows left.
        public void actionPerformed(ActionEvent e) {
          makeRemoveQueueingOp(selectedQueueing);
          if (queueingTableModel.getRowCount() == 0) {
            removeQueueingButton.setEnabled(false);
          }
        }
      }.setName("Remove Queueing")
        .setShortDescription("Remove Queueing")
        .setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_delete.png")));
    // Nothing can be removed until a row is picked or Add is used.
    removeQueueingButton.setEnabled(false);

    toolbar.add(addQueueingButton);
    toolbar.add(removeQueueingButton);

    JPanel btnPanel = new JPanel(new BorderLayout());
    btnPanel.add(toolbar, BorderLayout.EAST);
    panel.add(btnPanel, BorderLayout.NORTH);

    JScrollPane pane = new JScrollPane(createQueueingTable());
    pane.getViewport().setBackground(Color.WHITE);
    pane.setMaximumSize(new Dimension(400, 75));
    panel.add(pane, BorderLayout.CENTER);

    return panel;
  }

  // Creates the table over a QueueingTableModel. Column 0 must hold Queueing objects, because its
  // renderer casts each value to show the type's display name.
  private JTable createQueueingTable() {
    queueingTable = new JTable();
    queueingTableModel = new QueueingTableModel();
    queueingTable.setModel(queueingTableModel);
    // Every column first gets a plain renderer; column 0 then gets the type-name renderer below,
    // which replaces the one set here.
    for (int idx = 0; idx < queueingTable.getColumnCount(); idx++) {
      queueingTable.getColumnModel().getColumn(idx).setCellRenderer(new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         boolean hasFocus,
                                                         int row,
                                                         int column) {
            table.setShowHorizontalLines(false);
            table.setShowHorizontalLines(false);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          }
        });

    }
    queueingTable.getTableHeader().setReorderingAllowed(false);
    // Runs after the loop so that column 0 keeps this renderer.
    queueingTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int rowIndex,
                                                       int vColIndex) {
          value = ((Queueing)value).getType().getDisplayName();
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, vColIndex);
        }
      });
    queueingTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    queueingTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        // Picks up a selection as the target of Remove. The view index is mapped to the model
        // index so the correct queueing is taken even if the rows are sorted; a cleared selection
        // (index -1) is ignored and keeps the previous target.
        public void valueChanged(ListSelectionEvent e) {
          int index = queueingTable.getSelectedRow();
          if (index < 0) {
            return;
          }
          int row = queueingTable.convertRowIndexToModel(index);
          selectedQueueing = (Queueing)queueingTableModel.getValueAt(row, 0);
          removeQueueingButton.setEnabled(true);
        }
      });
    queueingTable.setShowGrid(false);
    return queueingTable;
  }


  // Enables the widgets, then picks which of the mapping's queueings to show and passes it to
  // updateForm together with which types to offer.
  private void enableForm() {
    toggleComponents(true);

    ConfigModel model = editor.getConfigModel();

    // Fair queueing is offered when the device supports HQF, or for class-default on any device.
    boolean showFairType = model.getDeviceCapabilities().isHqfSupported() || mapping.getClassName().equals("class-default");
    // Priority is offered only while the mapping has no shaping; ChangeListener updates this when
    // shaping changes later.
    boolean showPriorityType = model.getShaping(mapping) == null;

    // Index choice: with no fair queueing the first entry is shown. If fair exists, the
    // class-based one is shown if present, else the fair one. For example [FAIR, CLASS_BASED]
    // shows index 1, [FAIR] shows index 0, and [PRIORITY] shows index 0.
    int index = QueueingUtils.getIndexOfQueueingOfType(model, mapping, Queueing.Type.FAIR);
    if (index == -1) {
      index = 0;
    }
    else {
      // preferentially show CBQ queueing first.
      int cbqIndex = QueueingUtils.getIndexOfQueueingOfType(model, mapping, Queueing.Type.CLASS_BASED);
      if (cbqIndex != -1) {
        index = cbqIndex;
      }
    }

    // An empty list gives null, which updateForm turns into the None selection.
    List<Queueing> queueings = model.getQueueings(mapping);
    Queueing queueing = queueings.isEmpty() ? null : queueings.get(index);
    updateForm(queueing, showFairType, showPriorityType);

    setInfoMessage(null);
  }

  // The counter is raised so that nothing the disable step triggers writes to the model; the
  // finally block lowers it again even if a widget call throws.
  private void disableForm(String message) {
    try {
      // ignore any change events
      updatingFormCount++;

      toggleComponents(false);
      setInfoMessage(message);
    }
    finally {
      updatingFormCount--;
    }
  }

  // Enables or disables the IOS widgets; the Nexus widgets are not touched. The depth unit combos
  // follow both the selection and the enabled state of their check box, so each check must be
  // toggled before its combo. The overhead offset field follows its check in the same way.
  private void toggleComponents(boolean isEnabled) {
    typeCombo.setEnabled(isEnabled);

    // CBQ
    classBasedRateField.setEnabled(isEnabled);
    classBasedRateUnitCombo.setEnabled(isEnabled);
    classBasedUnknownList.setEnabled(isEnabled);
    classBasedDepthCheck.setEnabled(isEnabled);
    classBasedDepthField.setEnabled(isEnabled);
    classBasedDepthUnitCombo.setEnabled(classBasedDepthCheck.isSelected() && classBasedDepthCheck.isEnabled());
    // pq
    priorityRateField.setEnabled(isEnabled);
    priorityRateUnitCombo.setEnabled(isEnabled);
    priorityBurstCheck.setEnabled(isEnabled);
    priorityBurstField.setEnabled(isEnabled);
    priorityUnknownList.setEnabled(isEnabled);
    priorityLevelCombo.setEnabled(isEnabled);

    // fq
    addFairQueueingCheck.setEnabled(isEnabled);
    fairNumQueuesCheck.setEnabled(isEnabled);
    fairDepthCheck.setEnabled(isEnabled);
    fairDepthField.setEnabled(isEnabled);
    fairUnknownList.setEnabled(isEnabled);
    fairNumQueuesField.setEnabled(isEnabled);
    fairDepthUnitCombo.setEnabled(fairDepthCheck.isSelected() && fairDepthCheck.isEnabled());
    // OA

    overheadAccountingCheck.setEnabled(isEnabled);
    overheadAccountingOffsetField.setEnabled(overheadAccountingCheck.isSelected() && overheadAccountingCheck.isEnabled());
  }

  // Builds the NX-OS form: a bandwidth or priority choice held in one button group, plus an
  // optional queue limit. Each widget pushes its change to the model at once unless a fill is in
  // progress.
  private JPanel makeNexusQueueingPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
    JPanel innerPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;

    JPanel bandwidthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    nxBandwidthRadioBtn = new JRadioButton("Bandwidth:");
    // Selected before its listener is attached, because that listener reaches nxRateTextField,
    // which is created further down.
    nxBandwidthRadioBtn.setSelected(true);

    nxBandwidthRadioBtn.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          // With the button group, picking one radio deselects the other, so both radio listeners
          // fire and updateModel can run twice for one click.
          boolean enabled = event.getStateChange() == ItemEvent.SELECTED;
          nxRateTextField.setEnabled(enabled);
          nxRateUnitTypeCombo.setEnabled(enabled);
          // An empty rate is refilled with 100 in the first rate unit, so the Nexus queueing never
          // goes out without a rate value.
          if (enabled && (nxRateTextField.getValue() == null || nxRateTextField.getValue().toString().isEmpty())) {
            nxRateTextField.setValue("100");
            nxRateUnitTypeCombo.setSelectedIndex(0);

          }
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });

    bandwidthPanel.add(nxBandwidthRadioBtn);

    // Shared by both Nexus unit combos. Only SELECTED events count, so each unit change gives one
    // model write rather than two.
    ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() == ItemEvent.SELECTED) {
            if (updatingFormCount == 0) {
              updateModel();
            }
          }
        }
      };

    // Each key release pushes the text field's current value to the model, so edits take effect
    // without leaving the field.
    KeyAdapter keyListener = new KeyAdapter() {
        public void keyReleased(KeyEvent ke) {
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      };


    // The pattern admits only digit strings, the empty string included; updateModel treats empty
    // as 0.
    String regex = "(\\d+)*";
    nxRateTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
    nxRateTextField.setPreferredSize(new Dimension(75, nxRateTextField.getPreferredSize().height));
    nxRateTextField.setEnabled(true);
    nxRateTextField.setValue("100");
    nxRateTextField.addKeyListener(keyListener);
    bandwidthPanel.add(nxRateTextField);

    nxRateUnitTypeCombo = new JComboBox(ClassBasedQueueing.RateUnit.values());
    nxRateUnitTypeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    nxRateUnitTypeCombo.setEnabled(true);
    nxRateUnitTypeCombo.addItemListener(itemListener);
    bandwidthPanel.add(nxRateUnitTypeCombo);

    // *******************   Priority Level   *******************************
    JPanel priorityPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    nxPriorityRadioBtn = new JRadioButton("Priority level:");
    nxPriorityRadioBtn.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          nxPrioritySpinner.setEnabled(event.getStateChange() == ItemEvent.SELECTED);
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });
    nxBandwidthRadioBtn.setPreferredSize(nxPriorityRadioBtn.getPreferredSize());
    priorityPanel.add(nxPriorityRadioBtn);

    ButtonGroup group = new ButtonGroup();
    group.add(nxBandwidthRadioBtn);
    group.add(nxPriorityRadioBtn);

    // Priority levels 1 to 2 in steps of 1, starting at 1. Invalid edits are refused by the
    // spinner's formatter, so getValue always holds 1 or 2.
    SpinnerModel model = new SpinnerNumberModel(1, 1, 2, 1);
    nxPrioritySpinner = new JSpinner(model);
    JFormattedTextField textField = ((JSpinner.NumberEditor)nxPrioritySpinner.getEditor()).getTextField();
    ((NumberFormatter)textField.getFormatter()).setAllowsInvalid(false);
    nxPrioritySpinner.setPreferredSize(nxRateTextField.getPreferredSize());
    nxPrioritySpinner.setEnabled(false);
    // Written with the full Swing name because the inner ChangeListener class shadows the
    // interface in this file.
    nxPrioritySpinner.addChangeListener(new javax.swing.event.ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });
    priorityPanel.add(nxPrioritySpinner);

    JPanel queueLimitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    nxQueueLimitCheck = new JCheckBox("Queue limit:");
    nxQueueLimitCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          boolean enabled = event.getStateChange() == ItemEvent.SELECTED;
          nxQueueLimitTextField.setEnabled(enabled);
          nxQueueDepthUnitTypeCombo.setEnabled(enabled);
          // Turning the limit on with an empty field pre-fills 1 packet; turning it off leaves the
          // old text in place for next time.
          if (enabled && (nxQueueLimitTextField.getValue() == null || (nxQueueLimitTextField.getValue()).toString().isEmpty())) {
            nxQueueLimitTextField.setValue("1");
            nxQueueDepthUnitTypeCombo.setSelectedItem(QueueLimit.Unit.PACKETS); // default
          }
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });
    // The checkbox and both radios share one preferred width so the three rows line up.
    nxQueueLimitCheck.setPreferredSize(nxPriorityRadioBtn.getPreferredSize());
    queueLimitPanel.add(nxQueueLimitCheck);

    nxQueueLimitTextField = new JFormattedTextField(Formatters.getRegexFormatter(regex));
    nxQueueLimitTextField.setPreferredSize(nxRateTextField.getPreferredSize());
    nxQueueLimitTextField.setEnabled(false);
    nxQueueLimitTextField.setValue("1");
    nxQueueLimitTextField.addKeyListener(keyListener);
    queueLimitPanel.add(nxQueueLimitTextField);

    nxQueueDepthUnitTypeCombo = new JComboBox(QueueLimit.Unit.values());
    nxQueueDepthUnitTypeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    nxQueueDepthUnitTypeCombo.setEnabled(false);
    nxQueueDepthUnitTypeCombo.addItemListener(itemListener);
    nxQueueDepthUnitTypeCombo.setPreferredSize(nxRateUnitTypeCombo.getPreferredSize());
    queueLimitPanel.add(nxQueueDepthUnitTypeCombo);

    innerPanel.add(bandwidthPanel, constraints);
    constraints.gridy = 1;
    innerPanel.add(priorityPanel, constraints);
    constraints.gridy = 2;
    innerPanel.add(queueLimitPanel, constraints);
    panel.add(innerPanel);
    return panel;
  }


  @Override
  protected JPanel makeContentPane() {
    if (editor.getConfigModel().getDeviceCapabilities() == null) {
      throw new IllegalStateException("Unable to determine capabilities for device "
                                      + deviceInfo.getSystemName()
                                      + " ("
                                      + deviceInfo.getAddress().format()
                                      + ").");
    }
    osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

    JPanel panel = new JPanel();
    layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel typeLabel = new JLabel("Queueing type:");
    typeComboModel = new DefaultComboBoxModel<Object>(DEFAULT_CLASS_QUEUEING_TYPES);
    typeCombo = new JComboBox(typeComboModel);
    // On NX-OS the combo gets its own String model, so showFairType and showPriorityType then
    // change typeComboModel, which is no longer on screen.
    if (osType == CiscoOsType.NX_OS) {
      typeLabel = new JLabel("Queueing:");
      // similar to IOS but where Type is replaced with Enabled
      typeCombo = new JComboBox(new String[] {TYPE_NONE, ENABLED});
    }
    typeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    // Stays disabled until setSelection enables the form for a mapping.
    typeCombo.setEnabled(false);
    typeCombo.setName("queueingTypeCombo");

    classBasedPanel = makeClassBasedPanel();
    JComponent priorityPanel = makePriorityPanel();
    JComponent fairPanel = makeFairPanel();
    JComponent nonePanel = new JPanel();
    JComponent nxPanel = makeNexusQueueingPanel();

    // The empty panel is placed first so showSubPanel always has a component in the layout to
    // replace.
    subPanel = nonePanel;

    // change the panel that shows when the queueing type is changed
    typeCombo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Only the SELECTED half of an item change is acted on; the DESELECTED event for the old
          // item is ignored.
          if (e.getStateChange() == ItemEvent.SELECTED) {
            Object o = e.getItem();

            // Choosing None shows the empty panel and calls updateModel directly, which removes
            // every queueing on the mapping and clears selectedQueueing.
            if (o.equals(TYPE_NONE)) {
              showSubPanel(nonePanel);
              updateModel();
              return;
            }

            // The NX-OS combo holds only None and Enabled, so any other item there is a
            // programming error.
            if (osType == CiscoOsType.NX_OS) {
              if (o.equals(ENABLED)) {
                showSubPanel(nxPanel);
                if (updatingFormCount == 0) {
                  updateModel();
                }
                return;
              }
              else {
                throw new RuntimeException("Unhandled combo entry: " + o);
              }
            }

            // A new class-based queueing takes its rate unit from other classes in the same policy
            // and then the default rate for that unit. Setting the unit combo first runs its clamp
            // listener; the rate is then overwritten with the unit's default.
            if (o.equals(Queueing.Type.CLASS_BASED)) {
              showSubPanel(classBasedPanel);
              ClassBasedQueueing.RateUnit rateUnit = getDefaultCbqRateUnit();
              classBasedRateUnitCombo.setSelectedItem(rateUnit);
              switch (rateUnit) {
                case KBPS:
                  classBasedRateField.setValue(defaultClassKbpsRate);
                  break;
                case PERCENT_REMAINING:
                case PERCENT:
                  classBasedRateField.setValue(defaultClassPercentRate);
                  break;
                case REMAINING_RATIO:
                  classBasedRateField.setValue(defaultClassRemainingRatio);
                  break;
                default:
                  throw new RuntimeException("unhandled cbq rate unit: " + rateUnit);
              }
              // Depth and offset are reset as well, so a class-based form never keeps values left
              // from another mapping.
              classBasedDepthField.setValue(defaultClassDepth);
              overheadAccountingOffsetField.setText("");
            }
            else if (o.equals(Queueing.Type.PRIORITY)) {
              showSubPanel(priorityPanel);

              // A null unit means no class in the policy has a priority queueing with a rate unit.
              // The form then falls back to the None rate entry, with rate and burst cleared and
              // the burst row disabled.
              PriorityQueueing.RateUnit rateUnit = getDefaultPqRateUnit();
              if (rateUnit != null) {
                // Setting the unit combo fires its own listener, which also fills the default rate
                // and may push to the model. The values set below repeat that fill so the form
                // stays right even when the combo already held this unit and no event fired.
                priorityRateUnitCombo.setSelectedItem(rateUnit);
                switch (rateUnit) {
                  case KBPS:
                    priorityRateField.setEditable(true);
                    priorityRateField.setValue(defaultPriorityKbpsRate);
                    priorityBurstCheck.setEnabled(true);
                    burstUnitsLabel.setEnabled(true);
                    priorityBurstField.setValue(defaultPriorityBurstSize);
                    break;
                  case PERCENT:
                    priorityRateField.setEditable(true);
                    priorityRateField.setValue(defaultPriorityPercentRate);
                    priorityBurstCheck.setEnabled(true);
                    burstUnitsLabel.setEnabled(true);
                    priorityBurstField.setValue(defaultPriorityBurstSize);
                    break;
                  default:
                    throw new RuntimeException("unhandled pq rate unit: " + rateUnit);
                }
              }
              else {
                priorityBurstField.setValue(null);
                priorityRateField.setValue(null);
                priorityRateField.setEditable(false);
                priorityBurstCheck.setEnabled(false);
                burstUnitsLabel.setEnabled(false);
                priorityRateUnitCombo.setSelectedItem("None");
              }
              // default to not using burst
              priorityBurstCheck.setSelected(false);
            }
            else if (o.equals(Queueing.Type.FAIR)) {
              showSubPanel(fairPanel);
              // The number-of-queues row is hidden in the fair form, but it is still unchecked so
              // updateModel never sees an old check state.
              fairNumQueuesCheck.setSelected(false);
              fairNumQueuesField.setValue(defaultFairNumQueues);
              fairDepthField.setValue(defaultFairDepth);
            }
            else {
              throw new RuntimeException("Unhandled combo entry: " + o);
            }

            // One model write per user choice; during updateForm the counter keeps this quiet and
            // the loaded values are left as they are.
            if (updatingFormCount == 0) {
              updateModel();
            }
          }
        }
      });

    layout.setHorizontalGroup(
        layout.createParallelGroup()
          .addGroup(layout.createSequentialGroup()
            .addComponent(typeLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(typeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
              GroupLayout.PREFERRED_SIZE)
          )
          .addGroup(layout.createSequentialGroup()
            .addGap(20)
            .addComponent(subPanel)
          )
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(typeLabel)
              .addComponent(typeCombo)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(subPanel)
    );

    JPanel parent = new JPanel(new BorderLayout());
    parent.add(panel, BorderLayout.WEST);
    return parent;
  }

  // Adds or removes FAIR in the IOS type model; a re-added entry goes to the end. For example
  // [None, CLASS_BASED, PRIORITY, FAIR] without FAIR is [None, CLASS_BASED, PRIORITY], and showing
  // it again gives back the same order.
  private void showFairType(boolean show) {
    int index = typeComboModel.getIndexOf(Queueing.Type.FAIR);
    if (index == -1 && show) {
      typeComboModel.addElement(Queueing.Type.FAIR);
    }
    else if (index != -1 && !show) {
      typeComboModel.removeElementAt(index);
    }
  }

  // Same as showFairType for PRIORITY. Hiding then showing [None, CLASS_BASED, PRIORITY, FAIR]
  // yields [None, CLASS_BASED, FAIR, PRIORITY].
  private void showPriorityType(boolean show) {
    int index = typeComboModel.getIndexOf(Queueing.Type.PRIORITY);
    if (index == -1 && show) {
      typeComboModel.addElement(Queueing.Type.PRIORITY);
    }
    else if (index != -1 && !show) {
      typeComboModel.removeElementAt(index);
    }
  }

  // Walks every mapping of the current policy, this one included, and returns the rate unit of the
  // first class-based queueing found, so classes in one policy tend to share a unit. With none
  // found it returns PERCENT.
  private ClassBasedQueueing.RateUnit getDefaultCbqRateUnit() {
    ConfigModel model = editor.getConfigModel();
    for (Mapping mapping : model.getMappingsForPolicy(this.mapping.getPolicyName())) {
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof ClassBasedQueueing) {
          return ((ClassBasedQueueing)q).getRateUnit();
        }
      }
    }
    return ClassBasedQueueing.RateUnit.PERCENT;
  }

  // Like getDefaultCbqRateUnit but skips priority queueings without a unit. It returns null when
  // none has one, which the type listener maps to the None rate entry.
  private PriorityQueueing.RateUnit getDefaultPqRateUnit() {
    ConfigModel model = editor.getConfigModel();
    for (Mapping mapping : model.getMappingsForPolicy(this.mapping.getPolicyName())) {
      for (Queueing q : model.getQueueings(mapping)) {
        if (q instanceof PriorityQueueing) {
          PriorityQueueing pq = (PriorityQueueing)q;
          if (pq.getRateUnit() != null) {
            return pq.getRateUnit();
          }
        }
      }
    }
    return null;
  }

  // Swaps the visible form only when a different panel is asked for, then revalidates and repaints
  // so the new panel is laid out at once.
  private void showSubPanel(JComponent panel) {
    if (!subPanel.equals(panel)) {
      layout.replace(subPanel, panel);
      subPanel = panel;
      revalidate();
      repaint();
    }
  }

  // Builds the class-based form: rate and unit, optional queue depth, overhead accounting offset
  // and an embedded fair-queueing option. Every change goes through updateQueueings so the fair
  // queueing is re-added along with the class-based one.
  private JComponent makeClassBasedPanel() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel rateLabel = new JLabel("Rate:");

    // Formatter factories for whole numbers, one set for int fields and one for long fields; the
    // two formatters in each are passed as the default and display formatters of the factory.
    DefaultFormatterFactory integerFormatterFactory =
        new DefaultFormatterFactory(Formatters.getIntegerFormatter(true, false),
          Formatters.getIntegerFormatter(true, true));
    DefaultFormatterFactory longFormatterFactory =
        new DefaultFormatterFactory(Formatters.getLongFormatter(true, false),
          Formatters.getLongFormatter(true, true));

    classBasedRateField = new JFormattedTextField(longFormatterFactory);
    classBasedRateField.setColumns(8);
    classBasedRateField.setName("classRateField");

    ClassBasedQueueing.RateUnit[] units =
        {
            ClassBasedQueueing.RateUnit.KBPS,
            ClassBasedQueueing.RateUnit.PERCENT,
            ClassBasedQueueing.RateUnit.PERCENT_REMAINING,
            ClassBasedQueueing.RateUnit.REMAINING_RATIO
        };
    classBasedRateUnitCombo = new JComboBox(units);
    classBasedRateUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    classBasedRateUnitCombo.setName("classUnitCombo");

    JLabel unknownLabel = new JLabel("Unknown elements:");
    classBasedUnknownList = new JList();
    classBasedUnknownList.setVisibleRowCount(2);
    JScrollPane scrolledList = new JScrollPane(classBasedUnknownList);
    scrolledList.setPreferredSize(new Dimension(250, classBasedUnknownList.getPreferredSize().height));
    classBasedUnknownList.setName("classUnknownElementsList");

    classBasedDepthCheck = new JCheckBox("Queue depth:");
    classBasedDepthField = new JFormattedTextField(integerFormatterFactory);
    classBasedDepthField.setName("classDepthField");
    // Depth stays read-only until its checkbox is ticked; updateModel ignores the value while the
    // box is off.
    classBasedDepthField.setEditable(false);
    classBasedDepthField.setColumns(6);

    DeviceCapabilities capabilities = editor.getConfigModel().getDeviceCapabilities();
    boolean isHqfSupported = capabilities != null && capabilities.isHqfSupported();

    // With HQF the depth may be in bytes, milliseconds or packets; without it only packets is
    // offered, and the layout shows a Packets label in place of the combo.
    if (isHqfSupported) {
      classBasedDepthUnitCombo =
          new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.BYTES, QueueLimit.Unit.MS, QueueLimit.Unit.PACKETS});
    }
    else {
      classBasedDepthUnitCombo = new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.PACKETS});
      classBasedDepthUnitCombo.setSelectedIndex(0);
    }
    classBasedDepthUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    classBasedDepthUnitCombo.setName("classDepthUnitCombo");
    classBasedDepthUnitCombo.setEnabled(false);

    classBasedRateUnitCombo.addItemListener(new ItemListener() {
        // On a unit switch the current rate is clamped into the range of the new unit's validator,
        // so for example a kbps value that the percent validator refuses is replaced by
        // Utils.getClosestValidValue for that validator before the model is updated.
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            ClassBasedQueueing.RateUnit type = (ClassBasedQueueing.RateUnit)e.getItem();
            RangeValidator<Long> validator;
            switch (type) {
              case KBPS:
                validator = entityValidator.getClassBasedQueueingKbpsRateValidator();
                break;
              case PERCENT:
              case PERCENT_REMAINING:
                validator = entityValidator.getPercentRateValidator();
                break;
              case REMAINING_RATIO:
                validator = entityValidator.getRemainingRatioValidator();
                break;
              default:
                throw new RuntimeException("unhandled rate type: " + type);
            }

            Long rate = (Long)classBasedRateField.getValue();
            if (rate != null && !validator.validate(rate)) {
              classBasedRateField.setValue(Utils.getClosestValidValue(validator, rate.longValue()));
            }

            updateQueueings();
          }
        }
      });

    // Ticking depth makes the field editable and the unit combo usable; both are turned off again
    // when unticked, and the model is updated either way.
    classBasedDepthCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          boolean checked = e.getStateChange() == ItemEvent.SELECTED;
          classBasedDepthField.setEditable(checked);
          classBasedDepthUnitCombo.setEnabled(checked);
          updateQueueings();
        }
      });

    classBasedDepthUnitCombo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          if (event.getStateChange() == ItemEvent.SELECTED) {
            updateQueueings();
          }
        }
      });


    // Fires on each committed value change of the rate or depth field, not on every keystroke.
    PropertyChangeListener pcl = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
          updateQueueings();
        }
      };

    classBasedRateField.addPropertyChangeListener("value", pcl);
    classBasedDepthField.addPropertyChangeListener("value", pcl);

    // add fair queuing
    addFairQueueingCheck = new JCheckBox("Enable Fair Queueing");
    // Builds the fair queueing from its controls, then adds or removes it on the mapping right
    // away. The depth option only becomes usable while fair queueing is on.
    addFairQueueingCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
          setFairQueueing();
          boolean isSelected = (event.getStateChange() == ItemEvent.SELECTED);
          if (isSelected) {
            makeAddQueueingOp(fairQueueing);
          }
          else {
            makeRemoveQueueingOp(fairQueueing);
          }
          fairDepthCheck2.setEnabled(isSelected);
        }
      });

    fairDepthCheck2 = new JCheckBox("Queue depth:");
    fairDepthCheck2.setEnabled(false);
    fairDepthCheck2.addItemListener(new ItemListener() {
        // Unticking depth removes the fair queueing and, while fair queueing is still on, adds it
        // back rebuilt without a queue limit, so the model never keeps the old depth.
        public void itemStateChanged(ItemEvent event) {
          setFairQueueing();
          boolean isSelected = event.getStateChange() == ItemEvent.SELECTED;
          if (isSelected) {
            makeAddQueueingOp(fairQueueing);
          }
          else {
            makeRemoveQueueingOp(fairQueueing);
            if (addFairQueueingCheck.isSelected()) {
              makeAddQueueingOp(fairQueueing);
            }
          }
          fairDepthField2.setEnabled(isSelected);
          fairDepthUnitCombo2.setEnabled(isSelected);
        }
      });
    fairDepthField2 = new JFormattedTextField(integerFormatterFactory);
    fairDepthField2.setName("fairDepthField2");
    fairDepthField2.setColumns(6);
    // Starts at 1 so the depth holds a value the first time the depth box is ticked.
    fairDepthField2.setValue(1);
    fairDepthField2.setEnabled(false);

    // Each committed depth value rebuilds the fair queueing and sends an add op for it.
    fairDepthField2.addPropertyChangeListener("value", new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
          setFairQueueing();
          makeAddQueueingOp(fairQueueing);
        }
      });

    if (isHqfSupported) {
      fairDepthUnitCombo2 =
          new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.BYTES, QueueLimit.Unit.MS, QueueLimit.Unit.PACKETS});
    }
    else {
      fairDepthUnitCombo2 = new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.PACKETS});
    }

    fairDepthUnitCombo2.setRenderer(Renderers.getLabeledListCellRenderer());
    fairDepthUnitCombo2.setName("fairDepthUnitCombo");
    fairDepthUnitCombo2.setEnabled(false);
    fairDepthUnitCombo2.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          updateQueueings();
        }
      });

    JLabel gap = new JLabel(" ");
    // The second fair-queueing row is laid out in MiG cells; the blank label in cell 0 indents the
    // row under the Enable Fair Queueing check.
    fairQueuePanel = new JPanel(new MigLayout());
    fairQueuePanel.add(gap, "cell 0 0");
    fairQueuePanel.add(fairDepthCheck2, "cell 1 0");
    fairQueuePanel.add(fairDepthField2, "cell 2 0");
    if (isHqfSupported) {
      fairQueuePanel.add(fairDepthUnitCombo2, "cell 3 0");
    }
    else {
      fairQueuePanel.add(new JLabel(QueueLimit.Unit.PACKETS.getDisplayName()), "cell 3 0");
    }
    fairQueuePanel.setMaximumSize(new Dimension(500, 25));

    // add overhead accounting
    overheadAccountingCheck = new JCheckBox("Overhead Accounting Offset:");
    // Disabled until toggleComponents enables the form, which also ties the offset field to this
    // check.
    overheadAccountingCheck.setEnabled(false);

    // The offset field follows the check; the model reads the offset only while the check is
    // ticked.
    overheadAccountingCheck.addItemListener(event -> {
      overheadAccountingOffsetField.setEnabled(overheadAccountingCheck.isSelected());
      updateQueueings();
    });


    overheadAccountingOffsetField = new JTextField();
    overheadAccountingOffsetField.setName("overheadAccountingOffsetField");
    overheadAccountingOffsetField.setColumns(4);
    overheadAccountingOffsetField.setText("");
    overheadAccountingOffsetField.setEnabled(false);
    // Every insert, removal or attribute change of the offset text pushes to the model, so a
    // partly typed or non-numeric offset is sent as no offset.
    overheadAccountingOffsetField.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
          updateQueueings();
        }

        public void removeUpdate(DocumentEvent e) {
          updateQueueings();
        }

        public void changedUpdate(DocumentEvent e) {
          updateQueueings();
        }
      });


    JLabel packetsLabel = new JLabel("Packets");
    layout.setHorizontalGroup(
        layout.createParallelGroup()
          .addGroup(layout.createSequentialGroup()
              .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(classBasedRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(classBasedRateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addGroup(layout.createSequentialGroup()
              .addComponent(classBasedDepthCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(classBasedDepthField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(isHqfSupported ? classBasedDepthUnitCombo : packetsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addGroup(layout.createSequentialGroup()
              .addComponent(overheadAccountingCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(overheadAccountingOffsetField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addComponent(addFairQueueingCheck)
          .addComponent(unknownLabel)
          .addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
            GroupLayout.PREFERRED_SIZE)
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(rateLabel)
              .addComponent(classBasedRateField)
              .addComponent(classBasedRateUnitCombo)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(classBasedDepthCheck)
              .addComponent(classBasedDepthField)
              .addComponent(isHqfSupported ? classBasedDepthUnitCombo : packetsLabel)
          )
          .addComponent(addFairQueueingCheck)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(overheadAccountingCheck)
              .addComponent(overheadAccountingOffsetField)
          )
          .addComponent(unknownLabel)
          .addComponent(scrolledList)
    );

    return panel;
  }

  // Common update for class-based controls: when no fill is in progress, rebuild the class-based
  // queueing and then re-add the fair queueing from the second set of fair controls if its check
  // is ticked.
  private void updateQueueings() {
    if (updatingFormCount == 0) {
      updateModel();
      if (addFairQueueingCheck.isSelected()) {
        setFairQueueing();
        makeAddQueueingOp(fairQueueing);
      }
    }
  }

  // Builds the fair queueing to pair with a class-based one. The number of queues is always null,
  // and a null depth becomes 0. For example depth 32 in MS with depth ticked gives
  // FairQueueing(null, QueueLimit(32, MS)); with depth unticked the queue limit is null whatever
  // the field holds.
  private void setFairQueueing() {
    Integer numQueues = null;

    Integer depth = (Integer)fairDepthField2.getValue();
    if (depth == null) {
      depth = 0;
    }

    // only create a queue depth entry when the queue depth box is checked
    QueueLimit queueLimit = null;
    if (fairDepthCheck2.isSelected()) {
      queueLimit = new QueueLimit(depth, (QueueLimit.Unit)fairDepthUnitCombo2.getSelectedItem());
    }
    else {
      queueLimit = null;
    }

    fairQueueing = new FairQueueing(numQueues, queueLimit);
  }

  // Builds the priority form: rate and unit, priority level, optional burst size. Choosing a unit
  // resets the rate to that unit's default, and choosing None clears rate, burst and level.
  private JComponent makePriorityPanel() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    JLabel rateLabel = new JLabel("Rate:");
    burstUnitsLabel = new JLabel("bytes");

    DefaultFormatterFactory longFormatterFactory =
        new DefaultFormatterFactory(Formatters.getLongFormatter(true, false),
          Formatters.getLongFormatter(true, true));

    priorityRateField = new JFormattedTextField(longFormatterFactory);
    priorityRateField.setName("priorityRateField");
    priorityRateUnitCombo = new JComboBox(RATE_UNITS);
    priorityRateUnitCombo.setName("priorityUnitCombo");

    priorityBurstCheck = new JCheckBox("Burst size:");
    priorityBurstField = new JFormattedTextField(longFormatterFactory);
    priorityBurstField.setName("priorityBurstField");

    JLabel unknownLabel = new JLabel("Unknown elements:");
    priorityUnknownList = new JList();
    priorityUnknownList.setVisibleRowCount(2);
    priorityUnknownList.setName("priorityUnknownElementsList");

    JScrollPane scrolledList = new JScrollPane(priorityUnknownList);
    scrolledList.setPreferredSize(new Dimension(250, priorityUnknownList.getPreferredSize().height));

    // Priority Level
    priorityLevelCombo = new JComboBox(new Integer[] {null, 1, 2});
    priorityLevelCombo.setName("priorityLevelCombo");
    priorityLevelCombo.setRenderer(new PriorityLevelComboRenderer());
    priorityLevelLabel = new JLabel("Priority Level");


    // Burst starts read-only and becomes editable only when the burst check is ticked.
    priorityBurstField.setEditable(false);
    priorityBurstField.setColumns(8);

    priorityRateUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    priorityRateField.setColumns(8);
    priorityRateUnitCombo.addItemListener(event -> {
      // Only SELECTED events count. KBPS and PERCENT make the rate editable and fill that unit's
      // default; the None String clears the level, rate and burst and locks them.
      if (event.getStateChange() == ItemEvent.SELECTED) {
        Object rateUnit = priorityRateUnitCombo.getSelectedItem();
        RangeValidator<Long> validator = null;
        Long rate = null;
        if (rateUnit instanceof PriorityQueueing.RateUnit) {
          PriorityQueueing.RateUnit rateUnitValue = (PriorityQueueing.RateUnit)rateUnit;
          switch (rateUnitValue) {
            case KBPS:
              priorityRateField.setEditable(true);
              priorityRateField.setValue(defaultPriorityKbpsRate);
              priorityBurstCheck.setEnabled(true);
              priorityBurstCheck.setForeground(Color.BLACK);
              burstUnitsLabel.setEnabled(true);
              validator = entityValidator.getPriorityQueueingKbpsRateValidator();
              rate = (Long)priorityRateField.getValue();
              break;
            case PERCENT:
              priorityRateField.setEditable(true);
              priorityRateField.setValue(defaultPriorityPercentRate);
              priorityBurstCheck.setEnabled(true);
              priorityBurstCheck.setForeground(Color.BLACK);
              burstUnitsLabel.setEnabled(true);
              validator = entityValidator.getPercentRateValidator();
              rate = (Long)priorityRateField.getValue();
              break;
            default:
              throw new RuntimeException("unhandled rate type: " + rateUnitValue);
          }
        }
        else {
          priorityLevelCombo.setSelectedItem(null);
          priorityBurstField.setValue(null);
          priorityRateField.setValue(null);
          priorityRateField.setEditable(false);
          priorityBurstCheck.setEnabled(false);
          burstUnitsLabel.setEnabled(false);
          priorityBurstCheck.setSelected(false);
        }

        // The clamp runs on the freshly set default, so it only changes the rate if that default
        // falls outside the unit's validator.
        if (rate != null && validator != null && !validator.validate(rate)) {
          priorityRateField.setValue(Utils.getClosestValidValue(validator, rate.longValue()));
        }
        if (updatingFormCount == 0) {
          updateModel();
        }
      }
    });

    // Runs for both halves of a level change, so updateModel can run twice. Burst controls are
    // turned off whenever the rate unit is the None String.
    priorityLevelCombo.addItemListener(event -> {
      Object rateUnit = priorityRateUnitCombo.getSelectedItem();
      if (rateUnit instanceof String) {
        if (rateUnit.equals(TYPE_NONE)) {
          priorityBurstCheck.setEnabled(false);
          priorityBurstCheck.setSelected(false);
          burstUnitsLabel.setEnabled(false);
          priorityBurstField.setValue(null);
        }
        else {
          priorityBurstCheck.setEnabled(true);
          priorityBurstCheck.setForeground(Color.BLACK);
          burstUnitsLabel.setEnabled(true);
        }
      }
      if (updatingFormCount == 0) {
        updateModel();
      }
    });

    // Rate or burst edits reach the model only once committed to the field's value, and only
    // outside a fill.
    Updater updater = new Updater();
    priorityRateField.addPropertyChangeListener("value", updater);
    priorityBurstField.addPropertyChangeListener("value", updater);

    priorityBurstCheck.addItemListener(event -> {
      boolean checked = event.getStateChange() == ItemEvent.SELECTED;
      priorityBurstField.setEditable(checked);
      // Unticking burst also empties the field, so a later tick starts from no value.
      if (!checked) {
        priorityBurstField.setValue(null);
      }
      if (updatingFormCount == 0) {
        updateModel();
      }
    });

    layout.setHorizontalGroup(
        layout.createParallelGroup()
          .addGroup(layout.createSequentialGroup()
              .addComponent(rateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(priorityRateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(priorityRateUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addGroup(layout.createSequentialGroup()
              .addComponent(priorityLevelLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(priorityLevelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addGroup(layout.createSequentialGroup()
              .addComponent(priorityBurstCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(priorityBurstField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(burstUnitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                GroupLayout.PREFERRED_SIZE)
          )
          .addComponent(unknownLabel)
          .addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
            GroupLayout.PREFERRED_SIZE)
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(rateLabel)
              .addComponent(priorityRateField)
              .addComponent(priorityRateUnitCombo)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(priorityLevelLabel)
              .addComponent(priorityLevelCombo)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createBaselineGroup(true, true)
              .addComponent(priorityBurstCheck)
              .addComponent(priorityBurstField)
              .addComponent(burstUnitsLabel)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(unknownLabel)
          .addComponent(scrolledList)
    );

    return panel;
  }

  // Builds the standalone fair form. The number-of-queues row is created and wired but hidden, so
  // only queue depth is editable here.
  private JComponent makeFairPanel() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    panel.setLayout(layout);

    fairNumQueuesCheck = new JCheckBox("Number of queues:");
    fairDepthCheck = new JCheckBox("Queue depth:");

    JLabel unknownLabel = new JLabel("Unknown elements:");
    fairUnknownList = new JList();
    fairUnknownList.setName("fairUnknownElementsList");
    fairUnknownList.setVisibleRowCount(2);

    JScrollPane scrolledList = new JScrollPane(fairUnknownList);
    scrolledList.setPreferredSize(new Dimension(250, fairUnknownList.getPreferredSize().height));

    DefaultFormatterFactory integerFormatterFactory =
        new DefaultFormatterFactory(Formatters.getIntegerFormatter(true, false),
          Formatters.getIntegerFormatter(true, true));

    fairNumQueuesField = new JFormattedTextField(integerFormatterFactory);
    fairNumQueuesField.setName("fairNumQueuesField");
    fairDepthField = new JFormattedTextField(integerFormatterFactory);
    fairDepthField.setName("fairDepthField");

    DeviceCapabilities capabilities = editor.getConfigModel().getDeviceCapabilities();
    if (capabilities != null && capabilities.isHqfSupported()) {
      fairDepthUnitCombo =
          new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.BYTES, QueueLimit.Unit.MS, QueueLimit.Unit.PACKETS});
    }
    else {
      fairDepthUnitCombo = new JComboBox(new QueueLimit.Unit[] {QueueLimit.Unit.PACKETS});
    }

    fairDepthUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());
    fairDepthUnitCombo.setName("fairDepthUnitCombo");
    fairDepthUnitCombo.setEnabled(false);

    // Hidden and read-only, so this row never sets a value; updateModel always sends a null number
    // of queues for this form.
    fairNumQueuesCheck.setVisible(false);
    fairNumQueuesField.setVisible(false);
    fairNumQueuesField.setEditable(false);
    fairDepthField.setEditable(false);
    fairNumQueuesField.setColumns(6);
    fairDepthField.setColumns(6);

    fairNumQueuesCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          boolean checked = e.getStateChange() == ItemEvent.SELECTED;
          fairNumQueuesField.setEditable(checked);
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });

    fairDepthCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          boolean checked = e.getStateChange() == ItemEvent.SELECTED;
          fairDepthField.setEditable(checked);
          fairDepthUnitCombo.setEnabled(checked);
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });

    fairDepthUnitCombo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (updatingFormCount == 0) {
            updateModel();
          }
        }
      });


    // A separate Updater instance from the priority form's; both only call updateModel outside a
    // fill.
    Updater updater = new Updater();
    fairNumQueuesField.addPropertyChangeListener("value", updater);
    fairDepthField.addPropertyChangeListener("value", updater);

    layout.setHorizontalGroup(
        layout.createParallelGroup()
          .addGroup(layout.createSequentialGroup()
              .addGroup(layout.createParallelGroup()
                  .addComponent(fairNumQueuesCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                  .addComponent(fairDepthCheck, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE)
              )
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addGroup(layout.createSequentialGroup()
                  .addComponent(fairNumQueuesField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(fairDepthField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(fairDepthUnitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                    GroupLayout.PREFERRED_SIZE)
              )
          )
          .addComponent(unknownLabel)
          .addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
            GroupLayout.PREFERRED_SIZE)
    );

    layout.setVerticalGroup(
        layout.createSequentialGroup()
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(fairNumQueuesCheck)
              .addComponent(fairNumQueuesField)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
              .addComponent(fairDepthCheck)
              .addComponent(fairDepthField)
              .addComponent(fairDepthUnitCombo)
          )
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(unknownLabel)
          .addComponent(scrolledList)
    );

    return panel;
  }

  // Copies one queueing into the widgets and sets which types the combo offers. The counter is
  // raised for the whole fill so the listeners fired by these setters do not write back to the
  // model; a null queueing selects None.
  private void updateForm(Queueing queueing, boolean showFairType, boolean showPriorityType) {
    try {
      updatingFormCount++;

      showFairType(showFairType);
      showPriorityType(showPriorityType);

      if (queueing == null) {
        typeCombo.setSelectedItem(TYPE_NONE);
      }
      else {
        switch (queueing.getType()) {
          case NEXUS:
            NexusQueueing nxQueueing = (NexusQueueing)queueing;
            typeCombo.setSelectedItem(ENABLED);
            // The bandwidth row is filled only when both the rate and its unit are present.
            if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null) {
              nxBandwidthRadioBtn.setSelected(true);
              nxRateTextField.setValue(nxQueueing.getRate().toString());
              nxRateUnitTypeCombo.setSelectedItem(nxQueueing.getRateUnit());
            }
            else {
              nxBandwidthRadioBtn.setSelected(false);
            }
            if (nxQueueing.getPriorityLevel() == null) {
              nxPriorityRadioBtn.setSelected(false);
            }
            else {
              nxPriorityRadioBtn.setSelected(true);
              nxPrioritySpinner.setValue(nxQueueing.getPriorityLevel());
            }
            if (nxQueueing.getQueueDepth() == null) {
              nxQueueLimitCheck.setSelected(false);
            }
            else {
              nxQueueLimitCheck.setSelected(true);
              // The field holds text, so the depth number is turned into a String.
              nxQueueLimitTextField.setValue("" + nxQueueing.getQueueDepth().getValue());
              nxQueueDepthUnitTypeCombo.setSelectedItem(nxQueueing.getQueueDepth().getUnit());
            }
            break;
          case CLASS_BASED:
            // see if we can find a fair queueing to add to this queueing
            Queueing q =
                QueueingUtils.getQueueingOfType(editor.getConfigModel().getQueueings(mapping), Queueing.Type.FAIR);
            FairQueueing fairQueueing = null;

            // Takes the first item listener on the type combo. It is only detached when a fair
            // queueing exists, so selecting CLASS_BASED does not pre-fill defaults that would
            // overwrite the loaded fair settings.
            ItemListener typeComboListener = typeCombo.getItemListeners()[0];

            // we do have a fair queueing for this policy-map-class.
            if (q != null) {
              fairQueueing = (FairQueueing)q;
              // suppress the type combo listener while the form is filled in
              typeCombo.removeItemListener(typeComboListener);
            }

            // Without a fair queueing the type listener does run here and fills defaults; the
            // stored rate, unit, depth and offset set next then replace them, so this order must
            // be kept.
            typeCombo.setSelectedItem(Queueing.Type.CLASS_BASED);
            ClassBasedQueueing cbq = (ClassBasedQueueing)queueing;
            // The unit goes in before the rate, because the unit listener clamps whatever rate the
            // field holds and would change a rate set earlier.
            classBasedRateUnitCombo.setSelectedItem(cbq.getRateUnit());
            classBasedRateField.setValue(cbq.getRate());
            classBasedUnknownList.setListData(queueing.getUnknownElements().toArray());
            QueueLimit cbqQueueLimit = cbq.getQueueDepth();
            Integer classDepth = cbqQueueLimit != null ? cbqQueueLimit.getValue() : null;
            QueueLimit.Unit cbqQueueLimitUnit = cbqQueueLimit != null ? cbqQueueLimit.getUnit() : null;
            classBasedDepthCheck.setSelected(classDepth != null);
            // An unset depth leaves the box unticked but still shows the default depth, ready for
            // when the user ticks it.
            classBasedDepthField.setValue(classDepth != null ? classDepth : defaultClassDepth);
            classBasedDepthUnitCombo.setSelectedItem(cbqQueueLimitUnit != null ? cbqQueueLimitUnit
                : defaultQueueLimitUnit);

            if (fairQueueing != null) {
              // The first listener of each fair control is detached while the loaded fair queueing
              // is shown, so none of them sends add or remove ops for it.
              ItemListener addFairQueueingCheckListener = addFairQueueingCheck.getItemListeners()[0];
              addFairQueueingCheck.removeItemListener(addFairQueueingCheckListener);

              ItemListener fairDepthCheckListener = fairDepthCheck2.getItemListeners()[0];
              fairDepthCheck2.removeItemListener(fairDepthCheckListener);

              PropertyChangeListener fairDepthFieldListener = fairDepthField2.getPropertyChangeListeners("value")[0];
              fairDepthField2.removePropertyChangeListener("value", fairDepthFieldListener);

              ItemListener fairDepthUnitComboListener = fairDepthUnitCombo2.getItemListeners()[0];
              fairDepthUnitCombo2.removeItemListener(fairDepthUnitComboListener);


              addFairQueueingCheck.setSelected(true);

              if (fairQueueing.getQueueDepth() != null) {

                fairDepthCheck2.setEnabled(true);
                fairDepthCheck2.setSelected(true);
                fairDepthField2.setValue(fairQueueing.getQueueDepth().getValue());
                fairDepthUnitCombo2.setSelectedItem(fairQueueing.getQueueDepth().getUnit());
              }
              // The listeners are put back in the reverse order of their removal.
              fairDepthUnitCombo2.addItemListener(fairDepthUnitComboListener);
              fairDepthField2.addPropertyChangeListener("value", fairDepthFieldListener);
              fairDepthCheck2.addItemListener(fairDepthCheckListener);
              addFairQueueingCheck.addItemListener(addFairQueueingCheckListener);

              typeCombo.addItemListener(typeComboListener);
              // The type listener was detached when CLASS_BASED was selected, so the class-based
              // panel has to be shown here by hand.
              showSubPanel(classBasedPanel);
            }
            overheadAccountingCheck.setSelected(cbq.getUserDefinedOffset() != null);
            if (cbq.getUserDefinedOffset() != null) {
              overheadAccountingOffsetField.setText(String.valueOf(cbq.getUserDefinedOffset()));
            }
            else {
              overheadAccountingOffsetField.setText("");
            }
            break;
          case PRIORITY:
            typeCombo.setSelectedItem(Queueing.Type.PRIORITY);
            PriorityQueueing pq = (PriorityQueueing)queueing;

            // A queueing with no rate unit is shown with the None String entry, which clears rate
            // and burst through the unit listener.
            PriorityQueueing.RateUnit rateUnit = pq.getRateUnit();
            if (rateUnit == null) {
              priorityRateUnitCombo.setSelectedItem(TYPE_NONE);
            }
            else {
              priorityRateUnitCombo.setSelectedItem(rateUnit);
            }

            // The rate is set after the unit because the unit listener resets the rate to that
            // unit's default.
            priorityRateField.setValue(pq.getRate());

            Long burstSize = pq.getBurstSize();
            priorityBurstCheck.setSelected(burstSize != null);
            priorityBurstField.setValue(burstSize);
            priorityUnknownList.setListData(queueing.getUnknownElements().toArray());
            // Set last; its listener turns burst off again when the unit is the None String.
            priorityLevelCombo.setSelectedItem(pq.getPriorityLevel());
            break;
          case FAIR:
            typeCombo.setSelectedItem(Queueing.Type.FAIR);
            FairQueueing fq = (FairQueueing)queueing;
            Integer numQueues = fq.getNumQueues();
            QueueLimit fqQueueLimit = fq.getQueueDepth();
            Integer fairDepth = fqQueueLimit != null ? fqQueueLimit.getValue() : null;
            QueueLimit.Unit fqQueueLimitUnit = fqQueueLimit != null ? fqQueueLimit.getUnit() : null;
            // Check states are set before the values. With the counter raised, their listeners
            // only change editability and do not write to the model.
            fairNumQueuesCheck.setSelected(numQueues != null);
            fairDepthCheck.setSelected(fairDepth != null);
            fairNumQueuesField.setValue(numQueues != null ? numQueues : defaultFairNumQueues);
            fairDepthField.setValue(fairDepth != null ? fairDepth : defaultFairDepth);
            fairDepthUnitCombo.setSelectedItem(fqQueueLimitUnit != null ? fqQueueLimitUnit : defaultQueueLimitUnit);
            fairUnknownList.setListData(queueing.getUnknownElements().toArray());
            break;
          default:
            throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
      }
    }
    finally {
      updatingFormCount--;
    }
  }

  // Rebuilds the model from the form. Every existing queueing of the mapping is first removed,
  // then at most one new queueing of the chosen type is built into selectedQueueing and added. For
  // class-based, the paired fair queueing is also added or removed to match its check.
  private void updateModel() {
    Object type = typeCombo.getSelectedItem();
    for (Queueing queueing : editor.getConfigModel().getQueueings(mapping)) {
      makeRemoveQueueingOp(queueing);
    }

    // None leaves the mapping with no queueing at all.
    if (type.equals(TYPE_NONE)) {
      selectedQueueing = null;
      return;
    }

    if (type.equals(ENABLED)) {
      // With neither bandwidth, priority nor queue limit chosen, the Nexus queueing is dropped and
      // nothing is added.
      if (!nxBandwidthRadioBtn.isSelected() && !nxPriorityRadioBtn.isSelected() && !nxQueueLimitCheck.isSelected()) {
        return;
      }
      Long rate = null;
      ClassBasedQueueing.RateUnit rateUnit = null;
      QueueLimit queueDepth = null;
      Integer priorityLevel = null;
      if (nxBandwidthRadioBtn.isSelected()) {
        rateUnit = (ClassBasedQueueing.RateUnit)nxRateUnitTypeCombo.getSelectedItem();
        Object value = nxRateTextField.getValue();
        // An empty rate is sent as 0. For example text 100 with the first unit gives rate 100 in
        // that unit; with priority also chosen, the spinner's 1 or 2 is added as the level.
        if (value != null && (!value.toString().isEmpty())) {
          rate = Long.parseLong(value.toString());
        }
        else {
          rate = 0L; // default
        }
      }

      if (nxPriorityRadioBtn.isSelected()) {
        priorityLevel = Integer.parseInt(nxPrioritySpinner.getValue().toString());
      }
      if (nxQueueLimitCheck.isSelected()) {
        Object value = nxQueueLimitTextField.getValue();
        int queueLimitRate = 0;
        // An empty queue limit, or one outside the int range, is sent as 0.
        if (value != null && (!value.toString().isEmpty())) {
          try {
            queueLimitRate = Integer.parseInt(value.toString());
          }
          catch (NumberFormatException e) {
            queueLimitRate = 0;
          }
        }
        QueueLimit.Unit unit = (QueueLimit.Unit)nxQueueDepthUnitTypeCombo.getSelectedItem();
        queueDepth = new QueueLimit(queueLimitRate, unit);
      }
      selectedQueueing = new NexusQueueing(rate, rateUnit, queueDepth, priorityLevel);

    }
    else if (type.equals(Queueing.Type.PRIORITY)) {
      Long rate = (Long)priorityRateField.getValue();

      // Burst is sent only while its check is ticked, whatever the field holds.
      Long burst = priorityBurstCheck.isSelected() ? (Long)priorityBurstField.getValue() : null;

      Object rateUnit = priorityRateUnitCombo.getSelectedItem();
      // No rate unit selected at all leaves the mapping without a priority queueing.
      if (rateUnit == null) {
        selectedQueueing = null;
        return;
      }
      else if (rateUnit instanceof PriorityQueueing.RateUnit) {
        PriorityQueueing.RateUnit rateUnitValue = (PriorityQueueing.RateUnit)rateUnit;

        // A missing rate is replaced by the unit's default and written back to the field, so form
        // and model show the same number.
        if (rateUnitValue.equals(PriorityQueueing.RateUnit.KBPS)) {
          rate = rate != null ? rate : defaultPriorityKbpsRate;
        }
        else if (rateUnitValue.equals(PriorityQueueing.RateUnit.PERCENT)) {
          rate = rate != null ? rate : defaultPriorityPercentRate;
        }

        priorityRateField.setValue(rate);
        selectedQueueing = new PriorityQueueing((Integer)priorityLevelCombo.getSelectedItem(), rate, rateUnitValue,
            burst);
      }
      else {
        // The None rate entry gives a priority queueing that carries only the level.
        selectedQueueing = new PriorityQueueing((Integer)priorityLevelCombo.getSelectedItem(), null, null, null);
      }
    }
    else if (type.equals(Queueing.Type.CLASS_BASED)) {
      // A class-based queueing always has a rate; an empty field is sent as 0. For example rate 20
      // in PERCENT with depth 64 in packets ticked gives ClassBasedQueueing(20, PERCENT,
      // QueueLimit(64, PACKETS), offset).
      Long rate = (Long)classBasedRateField.getValue();
      if (rate == null) {
        rate = 0L;
      }

      ClassBasedQueueing.RateUnit rateUnit = (ClassBasedQueueing.RateUnit)classBasedRateUnitCombo.getSelectedItem();

      Integer depth = (Integer)classBasedDepthField.getValue();
      if (depth == null) {
        depth = 0;
      }

      // only create a queue depth entry when the queue depth box is checked
      QueueLimit queueLimit = null;
      if (classBasedDepthCheck.isSelected()) {
        queueLimit = new QueueLimit(depth, (QueueLimit.Unit)classBasedDepthUnitCombo.getSelectedItem());
      }
      else {
        queueLimit = null;
      }

      selectedQueueing = new ClassBasedQueueing(rate, rateUnit, queueLimit, getOverheadAccountingOffsetFieldValue());
    }
    else if (type.equals(Queueing.Type.FAIR)) {
      // An empty depth becomes 0, and the queue limit is dropped unless the depth box is ticked;
      // the number of queues is always null.
      Integer depth = (Integer)fairDepthField.getValue();
      if (depth == null) {
        depth = 0;
      }

      QueueLimit queueLimit = new QueueLimit(depth, (QueueLimit.Unit)fairDepthUnitCombo.getSelectedItem());
      if (!fairDepthCheck.isSelected()) {
        queueLimit = null;
      }

      selectedQueueing = new FairQueueing(null, queueLimit);
    }
    else {
      throw new RuntimeException("Unhandled combo entry: " + type);
    }

    // Adds the queueing just built, which must not be null at this point; every path that leaves
    // it null has already returned.
    makeAddQueueingOp();

    if (type.equals(Queueing.Type.CLASS_BASED)) {
      setFairQueueing();
      if (addFairQueueingCheck.isSelected()) {
        makeAddQueueingOp(fairQueueing);
      }
      else {
        makeRemoveQueueingOp(fairQueueing);
      }
    }
  }

  // Offset parsing: an unchecked box gives null, and text that Integer.parseInt rejects also gives
  // null. For example an empty field or 12a gives null, and -4 gives -4.
  private Integer getOverheadAccountingOffsetFieldValue() {
    if (overheadAccountingCheck.isSelected()) {
      String overheadAccountingOffsetString = overheadAccountingOffsetField.getText();
      try {
        Integer overheadAccountingOffset = Integer.parseInt(overheadAccountingOffsetString);
        return overheadAccountingOffset;
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    else {
      return null;
    }

  }

  // Adds selectedQueueing to the mapping. An invalid change is logged and dropped, so the form can
  // disagree with the model until the next successful update.
  private void makeAddQueueingOp() {
    try {
      editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, selectedQueueing));
    }
    catch (InvalidChangeException ice) {
      LOGGER.error("failed to change queueing", ice);
    }
  }

  // Same as makeAddQueueingOp() but for the paired fair queueing built by setFairQueueing.
  private void makeAddQueueingOp(FairQueueing queueing) {
    try {
      editor.performChange(OP_FACTORY.makeAddQueueingOp(mapping, queueing));
    }
    catch (InvalidChangeException ice) {
      LOGGER.error("failed to change queueing", ice);
    }
  }

  // Used both for clearing all queueings before a rebuild and for the Remove button; a refused
  // removal is only logged.
  private void makeRemoveQueueingOp(Queueing queueing) {
    try {
      editor.performChange(OP_FACTORY.makeRemoveQueueingOp(mapping, queueing));
    }
    catch (InvalidChangeException ice) {
      LOGGER.error("failed to change queueing", ice);
    }
  }

  // Shows only validation errors about queueing on the current mapping; with no mapping the list
  // is cleared.
  private void updateErrors() {
    if (mapping == null) {
      setErrorMessages(Collections.<String>emptyList());
    }
    else {
      List<String> messages = new ArrayList<String>();
      for (ValidationError error : editor.getValidationErrors()) {
        EntityRef source = error.getSource();
        if (source.getType().equals(EntityRef.Type.QUEUEING) && source.getMapping().equals(mapping)) {

          messages.add(error.getErrorMessage());
        }
      }
      setErrorMessages(messages);
    }
  }

  // Keeps the priority choice in step with shaping changes made elsewhere: shaping set on this
  // mapping hides PRIORITY, and shaping cleared shows it again.
  private class ChangeListener implements ConfigChangeListener {
    public void configChanged(ConfigChangeEvent event) {
      if (mapping == null) {
        return;
      }
      ChangeOp change = event.getChange();
      if (change instanceof ChangeShapingOp) {
        ChangeShapingOp op = (ChangeShapingOp)change;
        if (mapping.equals(op.getMapping())) {
          showPriorityType(op.getShaping() == null);
        }
      }
    }
  }

  // Any change in the editor's validation state refreshes the error list for the current mapping.
  private class ErrorListener implements ValidationChangeListener {
    public void validationChanged(ValidationChangeEvent e) {
      updateErrors();
    }
  }

  // Shared value listener for formatted fields; it writes to the model only outside a form fill.
  private class Updater implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      if (updatingFormCount == 0) {
        updateModel();
      }
    }
  }

  // Renders the null priority level as the None text instead of an empty cell.
  private class PriorityLevelComboRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value == null) {
        label.setText(TYPE_NONE);
      }
      return label;
    }
  }

}
