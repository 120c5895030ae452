/*
 * Builds the dialog body for a route-map match whose command is kept as raw text, and turns that
 * text into configuration edits. getPanel creates the text field and ties its committed value to
 * the parent dialog's OK button. When an existing match is being edited, getPanel also loads that
 * match's text into the field. performChange later reads the field's current text, so getPanel
 * must have run first. The edit is an optional remove of the old match followed by an add of the
 * new one, both for the inherited route-map name and sequence.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchUnknown;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatter;

public class MatchUnknownPanel extends AddEditMatchCommandPanel {

   /**
    * Created in getPanel and read again in performChange, so it stays null until getPanel has run.
    */
   private JFormattedTextField commandField;

   private static final String INPUT_REGEX = ".*";
   /**
    * The pattern ".*" puts next to no limit on content, so in practice the OK button tracks
    * whether the field holds a committed value at all.
    */
   private static final Validator<String> INPUT_VALIDATOR = (Validator) new RegexValidator(INPUT_REGEX);

   public MatchUnknownPanel(Dialog parent, String routeMapName, int sequence, RouteMapMatch existingMatch, ConfigModel configModel) {
      super(parent, routeMapName, sequence, existingMatch, configModel);
   }

   @Override
   public JPanel getPanel() {

      final JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder("Unknown Match"));

      final GroupLayout panelLayout = new GroupLayout(panel);
      panel.setLayout(panelLayout);

      final JLabel label = new JLabel("Command: match");
      final DefaultFormatter formatter = Formatters.getStringFormatter(INPUT_VALIDATOR);
      commandField = new JFormattedTextField(formatter);
      commandField.setColumns(25);
      // Fires only when the formatter commits an edit to the field's value, not on each keystroke.
      // A null value, as before any commit, keeps OK disabled.
      commandField.addPropertyChangeListener("value", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent e) {
            String value = (String) e.getNewValue();

            boolean isInputValid = (value != null) && INPUT_VALIDATOR.validate(value);
            ((AddEditMatchCommandDialog) parent).enableOkButton(isInputValid);
         }
      });

      panelLayout.setHorizontalGroup(
         panelLayout.createSequentialGroup()
            .addComponent(label)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(commandField)
      );
      panelLayout.setVerticalGroup(
         panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(commandField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
      );

      //init values if this is an "edit" GUI
      if (existingMatch != null) {
         // Edit mode requires the match being edited to be the raw-text type. Any other match type
         // stops panel construction with an unchecked exception.
         if (!(existingMatch instanceof RouteMapMatchUnknown)) {
            throw new RuntimeException("existing match not of type RouteMapMatchUnknown");
         }
         RouteMapMatchUnknown match = (RouteMapMatchUnknown) existingMatch;
         // setValue also fires the value listener above. The check after this block sets OK once
         // more for both modes: for a new match the value is still null, so OK starts disabled.
         commandField.setValue(match.getUnknownString());
      }
      ((AddEditMatchCommandDialog) parent).enableOkButton((commandField.getValue() != null) && INPUT_VALIDATOR.validate(commandField.getText()));

      return panel;
   }

   @Override
   public void performChange(ConfigEditor editor) {
      // Stays null when a new match is being added, so only the add takes effect.
      RemoveRouteMapMatchOp removeOp = null;
      if (existingMatch != null) {
         removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapMatchOp(routeMapName, sequence, existingMatch);
      }

      // Uses the visible text rather than the committed value, so typed text that was never
      // committed is still what gets saved.
      RouteMapMatchUnknown match = new RouteMapMatchUnknown(commandField.getText());
      AddRouteMapMatchOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapMatchOp(routeMapName, sequence, match);

      // The remove runs before the add, so the new match never sits next to the one it replaces.
      // An InvalidChangeException from either step is logged, shown to the user and not passed on
      // to the caller.
      replaceMatch(editor, removeOp, addOp);
   }
}
