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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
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

/**
 * Editor panel for the set-next-hop command. The user types one or more IPv4 next hops as a
 * whitespace-separated list.
 */
public class SetNextHopPanel extends AddEditSetCommandPanel {

  // A regex 'fragment' that matches an IP address.
  private static final String IP_ADDRESS_REGEX =
      "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";

  // A validator that matches a single IP address string of the form "a.b.c.d", each part 0-255.
  private static final Validator<String> IP_ADDRESS_VALIDATOR = Ipv4Address.getStringValidator();

  // A regular expression that can be used as the format and input filter on a text
  // field for IP addresses.  Basically permits digits, periods, spaces, and forward slashes.
  private static final String IP_ADDRESS_COMP_REGEX = "[\\d\\./\\s]*";

  // A validator that only admits digits, periods, forward slashes and whitespace.
  private static final Validator<String> IP_ADDRESS_COMP_VALIDATOR =
      (Validator) new RegexValidator(IP_ADDRESS_COMP_REGEX);

  // Regular expression used to validate input in the text field - one or more IP addresses
  // separated by one or more spaces.
  private static final String INPUT_REGEX =
      "[" + IP_ADDRESS_REGEX + "\\s+]*" + IP_ADDRESS_REGEX;

  /**
   * Coarse whole-text check. The pattern ends with one full address, and validateNextHopInput
   * additionally checks every token against IP_ADDRESS_VALIDATOR.
   */
  private static final Validator<String> INPUT_VALIDATOR = (Validator) new RegexValidator(INPUT_REGEX);


  // GUI components
  private JFormattedTextField nextHopField;

  public SetNextHopPanel(Dialog parent, ConfigModel model,
      String routeMapName, int sequence, RouteMapSet existingSet) {
    super(parent, model, routeMapName, sequence, existingSet);
  }

  @Override
  JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createTitledBorder("Set Next Hop"));
    GroupLayout panelLayout = new GroupLayout(panel);
    panel.setLayout(panelLayout);
    JLabel label = new JLabel("Next Hops");
    MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\neg. 192.168.0.1 192.168.0.2");

    // Setup the field that will contain the list of next hops.
    // It will only accept digits, periods, slashes and whitespace.
    DefaultFormatter formatter = Formatters.getStringFormatter(IP_ADDRESS_COMP_VALIDATOR);
    // The formatter's validator limits the text to digits, periods, slashes and whitespace. That
    // alone does not make it an address list, hence the value listener below.
    nextHopField = new JFormattedTextField(formatter);
    nextHopField.setColumns(25);
    // OK state follows the committed "value" property and is re-evaluated on each commit.
    nextHopField.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent e) {
        // The new value can be null, and validateNextHopInput treats null as invalid.
        String value = (String) e.getNewValue();
        ((AddEditSetCommandDialog) parent).enableOkButton(validateNextHopInput(value));
      }
    });

    // Horizontal group
    panelLayout.setHorizontalGroup(panelLayout.createSequentialGroup()
        .addComponent(label)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(nextHopField)
            .addComponent(explanationLabel)));

    // Vertical group
    panelLayout.setVerticalGroup(panelLayout.createSequentialGroup()
        .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(nextHopField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

    if (existingSet != null) {
      if (!(existingSet instanceof RouteMapSetNextHop)) {
        throw new RuntimeException("existing set not of type RouteMapSetInterface");
      }
      RouteMapSetNextHop set = (RouteMapSetNextHop) existingSet;
      StringBuffer nextHopsBuf = new StringBuffer();
      for (Ipv4Address hop : set.getNextHops()) {
        nextHopsBuf.append(hop.format());
        nextHopsBuf.append(" ");
      }
      nextHopField.setText(nextHopsBuf.toString().trim());
    }

    ((AddEditSetCommandDialog) parent).enableOkButton(validateNextHopInput(nextHopField.getText()));
    return panel;
  }

  private boolean validateNextHopInput(String s) {
    if (s == null) {
      return false;
    }

    if (!INPUT_VALIDATOR.validate(s)) {
      return false;
    }

    // The input string is of the correct format.
    // Split into constituent parts.
    String[] addresses = s.split("\\s+");
    List<String> inputAddresses = Arrays.asList(addresses);

    // Validate each address against standard criteria
    for (String inputAddress : inputAddresses) {
      if (!IP_ADDRESS_VALIDATOR.validate(inputAddress)) {
        return false;
      }
    }
    return true;
  }

  @Override
  void performChange(ConfigEditor editor) {
    RemoveRouteMapSetOp removeOp = null;

    if (existingSet != null) {
      removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(
          routeMapName, sequence, existingSet);
    }

    // Splits the field's text exactly as validateNextHopInput does, and keeps the hops in typed
    // order.
    String[] nextHops = nextHopField.getText().split("\\s+");
    List<Ipv4Address> nextHopList = new ArrayList<Ipv4Address>();
    for (String hop : nextHops) {
      nextHopList.add(new Ipv4Address(hop));
    }
    RouteMapSetNextHop set = new RouteMapSetNextHop(nextHopList);

    AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(
        routeMapName, sequence, set);

    // The remove runs before the add, since both use the same route map name and sequence. Errors
    // are logged and shown to the user.
    replaceSet(editor, removeOp, addOp);
  }
}
