/*
 * Builds the dialog body for a route-map set that names a default interface, and turns the chosen
 * name into configuration edits. getPanel fills a combo box with the model's interface names in
 * sorted order. When an existing set is being edited, getPanel also selects that set's interface.
 * performChange then reads the selection, so getPanel must run first. The change is an optional
 * remove of the existing set followed by an add of a new one, for the inherited route-map name and
 * sequence.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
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

public class SetDefaultInterfacePanel extends AddEditSetCommandPanel {

   /**
    * Orders the names shown in the combo box, using the comparator from
    * Utils.getPrimaryCollator().
    */
   private static final Comparator<Object> INTERFACE_COMPARATOR = Utils.getPrimaryCollator();

   /**
    * Raw type: items are the sorted names stored as Objects, and performChange casts the selection
    * back to String.
    */
   private JComboBox interfaceCombo;

   public SetDefaultInterfacePanel(Dialog parent, ConfigModel model, String routeMapName, int sequence, RouteMapSet existingSet) {
      super(parent, model, routeMapName, sequence, existingSet);
   }

   @Override
   JPanel getPanel() {

      final JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder("Set Default Interface"));

      final GroupLayout panelLayout = new GroupLayout(panel);
      panel.setLayout(panelLayout);

      // Copies the names into a new list so that sorting never touches the model's own collection.
      List<String> interfaces = new ArrayList<String>(model.getInterfaceNames());
      Collections.sort(interfaces, INTERFACE_COMPARATOR);
      // A JComboBox built from a non-empty array selects its first item, so a new set starts with
      // the first name in sorted order.
      interfaceCombo = new JComboBox<>(interfaces.toArray());
      final JLabel label = new JLabel("Interface Name");

      panelLayout.setHorizontalGroup(
         panelLayout.createSequentialGroup()
            .addComponent(label)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(interfaceCombo)
      );
      panelLayout.setVerticalGroup(
         panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(interfaceCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
      );

      //init values if this is an "edit" GUI
      if (existingSet != null) {
         if (!(existingSet instanceof RouteMapSetDefaultInterface)) {
            throw new RuntimeException("existing set not of type RouteMapSetDefaultInterface");
         }
         RouteMapSetDefaultInterface set = (RouteMapSetDefaultInterface) existingSet;
         // On a non-editable combo box, a name that is not among the items leaves the selection
         // unchanged. OK is then enabled with no further check.
         interfaceCombo.setSelectedItem(set.getDefaultInterfaceName());
      }
      ((AddEditSetCommandDialog) parent).enableOkButton(true);

      return panel;
   }

   @Override
   void performChange(ConfigEditor editor) {
      // Null when a new set is being added, so only the add takes effect.
      RemoveRouteMapSetOp removeOp = null;
      if (existingSet != null) {
         removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(routeMapName, sequence, existingSet);
      }

      // If the model has no interfaces there is no selection, and getSelectedItem returns null
      // into the new set.
      RouteMapSetDefaultInterface set = new RouteMapSetDefaultInterface((String) interfaceCombo.getSelectedItem());
      AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(routeMapName, sequence, set);

      // The remove runs first. An InvalidChangeException from either step is logged, shown to the
      // user and not passed on to the caller.
      replaceSet(editor, removeOp, addOp);
   }
}
