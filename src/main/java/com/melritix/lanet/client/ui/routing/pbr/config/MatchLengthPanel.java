/*
 * Builds the editor panel for a route-map "match length" entry with minimum and maximum packet
 * length fields. getPanel creates both fields and must run before performChange, which reads their
 * values and replaces any existing match through replaceMatch. A shared Updater listens for value
 * changes on either field and checks the range with checkValidRange. It then shows any message in
 * errorComponent and enables the parent dialog's OK button only when there is no message.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.client.ui.configure.ErrorComponent;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class MatchLengthPanel extends AddEditMatchCommandPanel {

   /**
    * Integer fields whose formatters limit them to 0 through Integer.MAX_VALUE; performChange
    * casts their values to Integer.
    */
   private JFormattedTextField minField;
   private JFormattedTextField maxField;

   /**
    * Created in the constructor so it exists before getPanel places it below the fields; it shows
    * the current range error messages.
    */
   private ErrorComponent errorComponent;

   public MatchLengthPanel(Dialog parent,
                           String routeMapName,
                           int sequence,
                           RouteMapMatch existingMatch,
                           ConfigModel configModel) {
      super(parent, routeMapName, sequence, existingMatch, configModel);
      errorComponent = new ErrorComponent();
   }

   @Override
   public JPanel getPanel() {
      JPanel panel = new JPanel();

      panel.setBorder(BorderFactory.createTitledBorder("Match Length"));
      GroupLayout panelLayout = new GroupLayout(panel);
      panel.setLayout(panelLayout);

      // One Updater instance serves both fields, so a change to either one re-checks the whole
      // range.
      Updater updater = new Updater();

      JLabel minLabel = new JLabel("Minimum Packet Length");
      minField = new JFormattedTextField(Formatters.getIntegerFormatter(0, Integer.MAX_VALUE, true, false));
      minField.setColumns(25);
      minField.addPropertyChangeListener("value", updater);

      JLabel maxLabel = new JLabel("Maximum Packet Length");
      maxField = new JFormattedTextField(Formatters.getIntegerFormatter(0, Integer.MAX_VALUE, true, false));
      maxField.setColumns(25);
      maxField.addPropertyChangeListener("value", updater);

      panelLayout.setHorizontalGroup(panelLayout.createParallelGroup()
            .addGroup(panelLayout.createSequentialGroup()
                  .addGroup(panelLayout.createParallelGroup()
                        .addComponent(minLabel)
                        .addComponent(maxLabel))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(panelLayout.createParallelGroup()
                        .addComponent(minField)
                        .addComponent(maxField))
            )
            .addComponent(errorComponent)
      );

      panelLayout.setVerticalGroup(panelLayout.createSequentialGroup()
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                  .addComponent(minLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(minField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                  .addComponent(maxLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addComponent(maxField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(errorComponent)
      );

      // Pre-filling through setValue fires the Updater, so an edited match gets its OK state and
      // error message computed right away; other match types raise a RuntimeException.
      if (existingMatch != null) {
         if (existingMatch instanceof RouteMapMatchLength) {
            RouteMapMatchLength match = (RouteMapMatchLength)existingMatch;
            minField.setValue(match.getMinLength());
            maxField.setValue(match.getMaxLength());
         } else {
            throw new RuntimeException("existing match not of type RouteMapMatchLength");
         }
      }
      return panel;
   }

   @Override
   public void performChange(ConfigEditor editor) {
      // Null when adding, so only the new match is applied; when editing, the old match at this
      // route-map name and sequence is removed first.
      RemoveRouteMapMatchOp removeOp = null;
      if (existingMatch != null) {
         removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapMatchOp(routeMapName, sequence, existingMatch);
      }
      // Builds the match from the fields' committed values, not from their displayed text.
      RouteMapMatchLength match = new RouteMapMatchLength((Integer)minField.getValue(), (Integer)maxField.getValue());
      AddRouteMapMatchOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapMatchOp(routeMapName, sequence, match);
      replaceMatch(editor, removeOp, addOp);
   }

   /**
    * A PropertyChangeListener that checks when there are property changes for the min / max length fields
    * If there are, the range of the fields is compared against the intended value (min less than max)
    * OK button is enabled when there is valid input ; disabled when input is invalid
    */
   private class Updater implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         // Collects messages so that the OK decision below depends only on whether the list is
         // empty.
         List<String> messages = new ArrayList<String>();

         // Check that the length range itself is valid
         if (!checkValidRange()) {
            messages.add("The length range is invalid.");
         }
         setErrorMessages(messages);

         // OK button is enabled only when there are no error messages
         if (messages.size() == 0) {
            ((AddEditMatchCommandDialog) parent).enableOkButton(true);
         } else {
            ((AddEditMatchCommandDialog) parent).enableOkButton(false);
         }
      }
   }

   /**
    * Returns true only when both fields have text, both texts parse as int and min is strictly
    * below max. Example: 64 and 1500 pass; 100 and 100 fail; an empty max field fails whatever min
    * holds.
    */
   private boolean checkValidRange() {
      boolean validRangeInput = false;
      boolean hasMinValue = false;
      boolean hasMaxValue = false;
      // The -1 values are never compared, because the comparison runs only when both fields have
      // text and have been parsed.
      int minValueInt = -1;
      int maxValueInt = -1;

      // check to see if both fields have values
      hasMinValue = !("".equals(minField.getText()));
      hasMaxValue = !("".equals(maxField.getText()));

      // if something other than numeric digits is entered, return false / disable OK button
      try {
         if (hasMinValue) {
            minValueInt = Integer.parseInt(minField.getText()); }
         if (hasMaxValue) {
            maxValueInt = Integer.parseInt(maxField.getText());
         }
      } catch(NumberFormatException nfe) {
         return false;
      }

      if (hasMinValue && hasMaxValue) {
         // if both fields have values, the minimum must be less than the maximum
         if (minValueInt < maxValueInt) {
            validRangeInput = true;
         }
      } else {
         // if at least one of the fields is empty, the range can't be valid
         validRangeInput = false;
      }
      return validRangeInput;
   }

   /**
    * Updates the component only when the message list differs from the one shown, so repeated
    * edits that keep the same error do not re-show the tooltip or repaint; an empty list still
    * differs from an earlier error and so replaces it.
    */
   private void setErrorMessages(List<String> messages) {
      List<String> oldMessages = errorComponent.getErrorMessages();

      if (!oldMessages.equals(messages)) {
         errorComponent.showToolTip(true);
         errorComponent.setErrorMessages(messages);
         errorComponent.revalidate();
         errorComponent.repaint();
      }
   }
}
