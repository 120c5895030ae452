/*
 * Provides the display-filter choice for flow coloring: a combo of filter names, a button that
 * opens the display filter dialog for the chosen filter, and the UUID of the current choice. The
 * UUID starts from the view's NFViewSettings, follows the combo through its item listener, and is
 * read by ColorMappingDialog on OK. As a view-settings listener, registered and removed by that
 * dialog, it moves the combo to the new filter whenever the view's selected filter UUID changes.
 */
package com.melritix.lanet.client.ui.topology.colormapping.ui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayFilterMappingPanel extends ColorMappingPanel implements NFViewSettingsChangeListener {
  private final NFViewId viewId;
  private final Window parent;
  private final DeviceSerial deviceSerial;
  private final ClientServices services;
  private final NFViewSettingsManager viewSettingsManager;
  private final NFDisplayFilterClientManager displayFilterManager;
  private final JPanel panel;
  /**
   * Holds filter names as strings, and displayFilterManager converts between names and UUIDs in
   * both directions.
   */
  private final JComboBox displayFilterCombo;
  //stores the selected display filter UUID.
  private volatile UUID selectedFilterUuid;


  public DisplayFilterMappingPanel(NFViewId viewId, Window parent, DeviceSerial deviceSerial,
                                   ClientServices services) {
    ValidationUtils.checkNull(viewId);
    if (viewId != NFViewId.getInstance(NFViewId.Type.SYSTEM)) {
      // Device serial is only needed if it is not System view.
      ValidationUtils.checkNull(deviceSerial);
    }
    ValidationUtils.checkNull(services);
    this.parent = parent;
    this.viewId = viewId;
    this.deviceSerial = deviceSerial;
    this.services = services;
    this.viewSettingsManager = this.services.getNFViewSettingsManager();
    this.displayFilterManager = this.services.getNFDisplayFilterManager();
    // The base panel stacks the rows below vertically, so they must be added in display order.
    this.panel = getBasePanel();

    //Add the description label.
    MultilineLabel descriptionLabel = new MultilineLabel(
      "To configure the flow labels and colors, edit the display filter settings:");
    descriptionLabel.setRows(0);

    //Add a button to launch Display Filter Dialog
    JideButton displayFilterButton = getDisplayFilterButton();

    //Add a combo box to select the filter.
    JLabel comboBoxLabel = new JLabel("Current Display Filter:");
    // The button listener reads this field only when clicked, so it is fine to build the combo
    // after the button.
    displayFilterCombo = getDisplayFilterCombo();

    //Add elements to the panel.
    Box labelBox = Box.createHorizontalBox();
    labelBox.add(descriptionLabel);
    panel.add(labelBox);
    panel.add(Box.createVerticalStrut(6));

    Box buttonBox = Box.createHorizontalBox();
    buttonBox.add(displayFilterButton);
    buttonBox.add(Box.createHorizontalGlue());
    panel.add(buttonBox);
    panel.add(Box.createVerticalStrut(6));

    Box comboBoxBox = Box.createHorizontalBox();
    comboBoxBox.add(comboBoxLabel);
    comboBoxBox.add(Box.createHorizontalStrut(4));
    comboBoxBox.add(displayFilterCombo);
    // These rigid struts enlarge the panel's preferred size, which the dialog's pack() uses when
    // this panel is shown.
    comboBoxBox.add(Box.createHorizontalStrut(150));
    panel.add(comboBoxBox);
    panel.add(Box.createVerticalStrut(200));
  }

  private JPanel getBasePanel() {
    JPanel basePanel = new JPanel();
    basePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    BoxLayout layout = new BoxLayout(basePanel, BoxLayout.Y_AXIS);
    basePanel.setLayout(layout);
    return basePanel;
  }

  //Button to launch DisplayFilterDialog.
  private JideButton getDisplayFilterButton() {
    ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_display.png");
    JideButton displayFilterButton = new JideButton("Edit Display Filter", icon);
    displayFilterButton.setToolTipText("Edit Display Filter");
    displayFilterButton.setMargin(new Insets(5, 5, 5, 5));
    displayFilterButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        //Launch the Display Filter Dialog
        final String filterName = (String) displayFilterCombo.getSelectedItem();
        // The UUID is resolved again from the name shown now, so the dialog opens on the filter
        // the combo displays.
        selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);
        DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(parent), true, selectedFilterUuid,
            displayFilterManager.getRepositorySetCopy(), viewId, deviceSerial, services);
      }
    });
    return displayFilterButton;
  }

  //Display filters combo.
  private JComboBox getDisplayFilterCombo() {
    final JComboBox combo = new JComboBox();
    // The view must already have settings here, since they are dereferenced directly; their
    // selected UUID seeds both the field and the combo's initial item.
    final NFViewSettings deviceViewSettings = viewSettingsManager.getViewSettings(viewId);
    selectedFilterUuid =
      deviceViewSettings.getSelectedDisplayFilterUuid();
    final String selectedFilterName = displayFilterManager.getFilterName(selectedFilterUuid);
    // The combo is filled with the sorted filter names and the name for that UUID is preselected;
    // the prompt text is passed to the helper along with them.
    DisplayFilterUiUtilities2.initializeComboBox(combo, "Select a Display Filter",
      displayFilterManager.getSortedFilterNameList(), selectedFilterName);
    combo.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // A selection change fires DESELECTED for the old item and SELECTED for the new one; only
        // SELECTED updates the UUID, so it changes once per switch.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          final String filterName = (String) combo.getSelectedItem();
          selectedFilterUuid = displayFilterManager.getFilterUuid(filterName);
        }
      }
    });
    return combo;
  }


  @Override
  JPanel getPanel() {
    return panel;
  }

  /**
   * Read by ColorMappingDialog when OK is pressed with the display-filter type selected.
   */
  public UUID getSelectedFilterUuid() {
    return selectedFilterUuid;
  }

  /**
   * Listen for the NFViewSettings changes.
   */
  @Override
  public void viewSettingsChanged(NFViewSettings oldNFViewSettings, NFViewSettings newNFViewSettings) {
    // The combo is updated only when the selected filter UUID changed, so other settings changes
    // leave it alone. Either UUID may be null. Setting the item fires the item listener, which
    // also refreshes selectedFilterUuid.
    if (!Objects.equals(oldNFViewSettings.getSelectedDisplayFilterUuid(), newNFViewSettings.getSelectedDisplayFilterUuid())) {
      // Both settings objects are dereferenced, so neither may be null; the new UUID is turned
      // back into a name because the combo holds names.
      String selectedFilterName = displayFilterManager.getFilterName
        (newNFViewSettings.getSelectedDisplayFilterUuid());
      displayFilterCombo.setSelectedItem(selectedFilterName);
    }
  }
}
