/*
 * Builds the dialog body for a route-map set that lists default next-hop IPv4 addresses, and turns
 * the typed list into configuration edits. getPanel creates a text field whose formatter admits
 * only address-like characters. A value listener on that field enables the dialog's OK button only
 * when validateNextHopInput accepts the text. In edit mode the field is filled from the existing
 * set's addresses, joined by single spaces. performChange later splits the field's text on
 * whitespace, builds one Ipv4Address per token and replaces the old set with the new one.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatter;

public class SetDefaultNextHopPanel extends AddEditSetCommandPanel {

   /**
    * Checks only the shape of four dot-separated groups of one to three digits. Any limit on a
    * group's value is left to the Ipv4Address validator.
    */
   private static final String IP_ADDRESS_REGEX = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
   private static final Validator<String> IP_ADDRESS_VALIDATOR = Ipv4Address.getStringValidator();

   private static final String IP_ADDRESS_COMP_REGEX = "[\\d\\./\\s]*";
   private static final Validator<String> IP_ADDRESS_COMP_VALIDATOR = (Validator) new RegexValidator(IP_ADDRESS_COMP_REGEX);

   /**
    * Whole-text pattern that validateNextHopInput tries first, before each address is checked on
    * its own.
    */
   private static final String INPUT_REGEX = "[" + IP_ADDRESS_REGEX + "\\s+]*" + IP_ADDRESS_REGEX;
   private static final Validator<String> INPUT_VALIDATOR = (Validator) new RegexValidator(INPUT_REGEX);

   /**
    * Created in getPanel and read in performChange, so it stays null until getPanel runs.
    */
   private JFormattedTextField nextHopField;

   public SetDefaultNextHopPanel(Dialog parent, ConfigModel model, String routeMapName, int sequence, RouteMapSet existingSet) {
      super(parent, model, routeMapName, sequence, existingSet);
   }

   @Override
   JPanel getPanel() {

      final JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder("Set Default Next Hop"));

      final GroupLayout panelLayout = new GroupLayout(panel);
      panel.setLayout(panelLayout);

      final JLabel label = new JLabel("Next Hops");
      // The "\n" splits the hint over two lines of the multiline label.
      final MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\neg. 192.168.0.1 192.168.0.2");
      final DefaultFormatter formatter = Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR);
      nextHopField = new JFormattedTextField(formatter);
      nextHopField.setColumns(25);
      nextHopField.addPropertyChangeListener("value", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent e) {
            String value = (String) e.getNewValue();

            boolean isInputValid = validateNextHopInput(value);
            ((AddEditSetCommandDialog) parent).enableOkButton(isInputValid);
         }
      });

      // The field and the hint share a column to the right of the label. Vertically, the hint sits
      // below the label-and-field row.
      panelLayout.setHorizontalGroup(
         panelLayout.createSequentialGroup()
            .addComponent(label)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(
               panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                  .addComponent(nextHopField)
                  .addComponent(explanationLabel)
            )
      );
      panelLayout.setVerticalGroup(
         panelLayout.createSequentialGroup()
            .addGroup(
               panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                  .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(nextHopField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
      );

      //init values if this is an "edit" GUI
      if (existingSet != null) {
         if (!(existingSet instanceof RouteMapSetDefaultNextHop)) {
            throw new RuntimeException("existing set not of type RouteMapSetInterface");
         }
         RouteMapSetDefaultNextHop set = (RouteMapSetDefaultNextHop) existingSet;

         StringBuffer nextHopsBuf = new StringBuffer();
         for (Ipv4Address hop : set.getDefaultNextHops()) {
            nextHopsBuf.append(hop.format());
            nextHopsBuf.append(" ");
         }
         // setText does not commit a value, so the value listener may not run here. The OK button
         // is therefore set directly from the text right after this block.
         nextHopField.setText(nextHopsBuf.toString().trim());
      }
      ((AddEditSetCommandDialog) parent).enableOkButton(validateNextHopInput(nextHopField.getText()));

      return panel;
   }

   /**
    * Returns true only when the text passes the whole-text pattern and every whitespace-separated
    * token passes the Ipv4Address validator. Null is rejected at once.
    */
   private boolean validateNextHopInput(String s) {
      if (s == null) {
         return false;
      }

      if (!INPUT_VALIDATOR.validate(s)) {
         return false;
      }

      String[] addresses = s.split("\\s+");
      List<String> inputAddresses = Arrays.asList(addresses);
      // Stops at the first token that fails, so one bad address disables OK for the whole list.
      for (String inputAddress : inputAddresses) {
         if (!IP_ADDRESS_VALIDATOR.validate(inputAddress)) {
            return false;
         }
      }

      return true;
   }

   @Override
   void performChange(ConfigEditor editor) {
      // Null when a new set is being added, so only the add takes effect.
      RemoveRouteMapSetOp removeOp = null;
      if (existingSet != null) {
         removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(routeMapName, sequence, existingSet);
      }

      // Splits the same way as validateNextHopInput and keeps the typed order in the list. Each
      // token goes straight to the Ipv4Address constructor.
      String[] nextHops = nextHopField.getText().split("\\s+");
      List<Ipv4Address> nextHopList = new ArrayList<Ipv4Address>();
      for (String hop : nextHops) {
         nextHopList.add(new Ipv4Address(hop));
      }
      RouteMapSetDefaultNextHop set = new RouteMapSetDefaultNextHop(nextHopList);
      AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(routeMapName, sequence, set);

      // The old set is removed before the new one is added. An InvalidChangeException is logged,
      // shown to the user and not passed on to the caller.
      replaceSet(editor, removeOp, addOp);

   }
}
