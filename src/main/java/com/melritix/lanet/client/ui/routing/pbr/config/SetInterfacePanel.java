/*
 * Builds the dialog panel for a route-map set command that picks one interface, and turns that
 * choice into config edits. getPanel fills a combo-box with the model's interface names in
 * collator order, preselects the interface of an existing set, and enables OK at once.
 * performChange needs the combo built by getPanel. It removes any existing set at this route map
 * name and sequence and adds a new RouteMapSetInterface for the selected name through replaceSet.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class SetInterfacePanel extends AddEditSetCommandPanel {
  private static final Comparator<Object> INTERFACE_COMPARATOR = Utils.getPrimaryCollator();

  // GUI components
  private JComboBox interfaceCombo;

  public SetInterfacePanel(Dialog parent, ConfigModel model,
      String routeMapName, int sequence, RouteMapSet existingSet) {
    super(parent, model, routeMapName, sequence, existingSet);
  }

  @Override
  JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createTitledBorder("Set Interface"));
    GroupLayout panelLayout = new GroupLayout(panel);
    panel.setLayout(panelLayout);

    // Set up the combo-box containing the list of interfaces
    List<String> interfaces = new ArrayList<String>(model.getInterfaceNames());
    // Sorting a copy leaves the model's own collection in its original order.
    Collections.sort(interfaces, INTERFACE_COMPARATOR);
    // With at least one name the first sorted entry starts selected; with none the combo is empty
    // and its selection is null.
    interfaceCombo = new JComboBox(interfaces.toArray());

    JLabel label = new JLabel("Interface Name");

    // Horizontal group
    panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
        .addComponent(label)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(interfaceCombo));

    // Vertical group
    panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
        .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(interfaceCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

    if (existingSet != null) {
      // Precondition: an existing set handed to this panel must be a RouteMapSetInterface, or
      // building the panel fails with a RuntimeException.
      if (!(existingSet instanceof RouteMapSetInterface)) {
        throw new RuntimeException("existing set not of type RouteMapSetInterface");
      }
      RouteMapSetInterface set = (RouteMapSetInterface) existingSet;
      // The combo is not editable, so a name missing from the model's list is ignored and the
      // first entry stays selected.
      interfaceCombo.setSelectedItem(set.getInterfaceName());
    }

    ((AddEditSetCommandDialog) parent).enableOkButton(true);
    return panel;
  }

  @Override
  void performChange(ConfigEditor editor) {
    RemoveRouteMapSetOp removeOp = null;

    if (existingSet != null) {
      removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(
          routeMapName, sequence, existingSet);
    }

    // Items are the Strings taken from the model, so the cast holds; an empty combo gives null
    // here.
    RouteMapSetInterface set = new RouteMapSetInterface((String) interfaceCombo.getSelectedItem());

    AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(
        routeMapName, sequence, set);

    // Failures are logged and shown to the user. A failed add after a successful remove puts the
    // existing set back.
    replaceSet(editor, removeOp, addOp);
  }
}
