/*
 * Builds the dialog panel for a route-map set command that turns on default next hop verification,
 * and turns the user's choice into config edits. getPanel creates a single check-box whose state
 * drives the parent dialog's OK button, and performChange later reads that same check-box, so
 * getPanel must run first. The change removes any existing set at this route map name and sequence
 * and, while the box is checked, adds a fresh RouteMapSetDefaultNextHopVerify in its place.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHopVerify;

import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SetDefaultNextHopVerifyPanel extends AddEditSetCommandPanel {

  // GUI components
  private JCheckBox enabledCheckBox;
  private GroupLayout layout;

  public SetDefaultNextHopVerifyPanel(Dialog parent, ConfigModel model,
      String routeMapName, int sequence, RouteMapSet existingSet) {
    super(parent, model, routeMapName, sequence, existingSet);
  }

  @Override
  JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createTitledBorder("Set Default Next Hop Verification"));
    layout = new GroupLayout(panel);
    panel.setLayout(layout);

    enabledCheckBox = new JCheckBox("Enable Default Next Hop Verification");
    // The parent must be an AddEditSetCommandDialog or this cast throws ClassCastException;
    // unchecking the box disables OK and checking it enables OK.
    enabledCheckBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        boolean checked = e.getStateChange() == ItemEvent.SELECTED;
        ((AddEditSetCommandDialog) parent).enableOkButton(checked);
      }
    });

    // Horizontal layout group (a single 'parallel' group holding the check-box)
    layout.setHorizontalGroup(layout.createParallelGroup()
        .addComponent(enabledCheckBox));

    // Vertical layout group (a single 'sequential' group holding the check-box)
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addComponent(enabledCheckBox));

    // The check-box is checked by default.
    enabledCheckBox.setSelected(true);

    ((AddEditSetCommandDialog) parent).enableOkButton(enabledCheckBox.isSelected());
    return panel;
  }

  @Override
  void performChange(ConfigEditor editor) {
    // Stays null when there is no existing set, so replaceSet receives only an add.
    RemoveRouteMapSetOp removeOp = null;

    if (existingSet != null) {
      removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(
          routeMapName, sequence, existingSet);
    }

    AddRouteMapSetOp addOp = null;
    // An unchecked box leaves addOp null, so the change only removes the existing set, or does
    // nothing when there is none.
    if (enabledCheckBox.isSelected()) {
      // Built with no arguments, so the new set carries nothing over from the existing one.
      RouteMapSetDefaultNextHopVerify set = new RouteMapSetDefaultNextHopVerify();
      addOp = ChangeOpFactory.getInstance().
          makeAddRouteMapSetOp(routeMapName, sequence, set);
    }

    // An InvalidChangeException from either op is logged and shown, not rethrown. If the remove
    // succeeded and the add fails, the previous set is added back.
    replaceSet(editor, removeOp, addOp);
  }
}
