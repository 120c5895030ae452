/*
 * Builds the edit panel for a route-map set clause whose text is kept as a raw string after the
 * word "set", and turns that text into config changes. getPanel lays out a label and a formatted
 * text field, fills the field from an existing RouteMapSetUnknown when editing, and keeps the
 * parent dialog's OK button in step with the field's validity. performChange then builds a remove
 * op for the old clause, if any, and an add op for the new one, and hands both to replaceSet from
 * the base class.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetUnknown;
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

public class SetUnknownPanel extends AddEditSetCommandPanel {

    /**
     * Created in getPanel and read in performChange, so getPanel must run before performChange or
     * the field is still null.
     */
    private JFormattedTextField commandField;

    private static final String INPUT_REGEX = ".*";
    /**
     * Given to the field's formatter and reused in both OK-button checks, so the field and the
     * button judge input by the same rule.
     */
    private static final Validator<String> INPUT_VALIDATOR = new RegexValidator(INPUT_REGEX);

    public SetUnknownPanel(Dialog parent, ConfigModel model, String routeMapName, int sequence, RouteMapSet existingSet) {
        super(parent, model, routeMapName, sequence, existingSet);
    }

    @Override
    public JPanel getPanel() {
        // set up the panel component
        final JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Unknown Set"));
        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);

        JLabel label = new JLabel("Command: set");

        DefaultFormatter formatter = Formatters.getStringFormatter(INPUT_VALIDATOR);
        commandField = new JFormattedTextField(formatter);
        commandField.setColumns(25);
        // Runs when the field commits a new value, not on each keystroke; a null value disables
        // OK, and the cast requires the owning dialog to be an AddEditSetCommandDialog.
        commandField.addPropertyChangeListener("value", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                String value = (String) e.getNewValue();
                ((AddEditSetCommandDialog)parent).enableOkButton((value != null) && INPUT_VALIDATOR.validate(value));
            }
        });

        panelLayout.setHorizontalGroup(
                panelLayout.createSequentialGroup()
                        .addComponent(label)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(commandField));

        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(commandField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));


        // set panel fields, based on settings from the existing entry
        if (existingSet != null) {
            // Editing accepts only the unknown-type set; any other RouteMapSet subtype fails at
            // once here instead of being shown as raw text.
            if (!(existingSet instanceof RouteMapSetUnknown)) {
                throw new RuntimeException("existing match not of type RouteMapMatchUnknown");
            }

            RouteMapSetUnknown match = (RouteMapSetUnknown)existingSet;
            // Puts the stored string after the fixed "set" label, so the user edits only the part
            // that follows the keyword.
            commandField.setText(match.getUnknownString());
        }

        ((AddEditSetCommandDialog)parent).enableOkButton((commandField.getValue() != null) && INPUT_VALIDATOR.validate(commandField.getText()));

        return panel;
    }

    @Override
    public void performChange(ConfigEditor editor) {
        // Stays null for a new clause, so replaceSet then gets only an add op.
        RemoveRouteMapSetOp removeOp = null;
        if (existingSet != null) {
            removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapSetOp(routeMapName, sequence, existingSet);
        }

        // Uses the field's current text rather than its committed value, so whatever is on screen
        // when the change runs is what gets stored.
        RouteMapSetUnknown set = new RouteMapSetUnknown(commandField.getText());
        AddRouteMapSetOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapSetOp(routeMapName, sequence, set);

        replaceSet(editor, removeOp, addOp);
    }
}
