/*
 * Builds the editor panel for a route-map "match ip address" entry, where the user types
 * space-separated ACL names or picks them from a sorted list in a child dialog. getPanel creates
 * the text field and must run before performChange, which reads that field. Both methods share the
 * configModel, existingMatch, routeMapName and sequence supplied through the superclass. Each
 * change of the field's value re-runs validateAclNameInput, which requires the text to fit
 * INPUT_REGEX and every name to be an ACL in configModel, and passes the result to the parent
 * dialog's OK button. performChange then splits the text into names and, through replaceMatch,
 * replaces any existing match with a new RouteMapMatchAddress.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.list.SortableListModel;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultFormatter;

public class MatchIPAddressPanel extends AddEditMatchCommandPanel {

   /**
    * Holds the space-separated ACL names; it is created in getPanel and read by performChange, the
    * validator and the picker dialog, which also appends to it.
    */
   private JFormattedTextField aclNames;
   private JButton availableAclButton;
   /**
    * Whole-input pattern: one or more tokens of 1 to 40 printable non-space ASCII characters (0x21
    * to 0x7e) separated by whitespace; for example "ACL_1 ACL_2" fits, while a single 41-character
    * token with no whitespace does not.
    */
   private static final String INPUT_REGEX = "([\\x21-\\x7e]{1,40}\\s+)*[\\x21-\\x7e]{1,40}";
   private static final Validator<String> INPUT_VALIDATOR = new RegexValidator(INPUT_REGEX);

   /**
    * Looser pattern used by the field's formatter, allowing any mix of printable characters and
    * whitespace including empty text, so partial input can be committed while validateAclNameInput
    * applies INPUT_REGEX to decide whether OK is enabled.
    */
   private static final String INPUT_COMP_REGEX = "[\\x21-\\x7e\\s]*";
   private static final Validator<String> INPUT_COMP_VALIDATOR = new RegexValidator(INPUT_COMP_REGEX);

   public MatchIPAddressPanel(Dialog parent,
                              String routeMapName,
                              int sequence,
                              RouteMapMatch existingMatch,
                              ConfigModel configModel) {
      super(parent, routeMapName, sequence, existingMatch, configModel);
   }

   @Override
   public void performChange(ConfigEditor editor) {
      // Stays null for a new match, so replaceMatch receives no remove op; when editing, the old
      // match is removed under the same route-map name and sequence before the new one is added.
      RemoveRouteMapMatchOp removeOp = null;
      if (existingMatch != null) {
         removeOp = ChangeOpFactory.getInstance().makeRemoveRouteMapMatchOp(routeMapName, sequence, existingMatch);
      }
      String[] names = aclNames.getText().split("\\s+"); // break up the text field input data into a list of Strings (separated by spaces)
      // Example: the text "ACL_1   ACL_2" splits into [ACL_1, ACL_2], which become the new match's
      // ACL list.
      RouteMapMatchAddress match = new RouteMapMatchAddress(Arrays.asList(names));
      AddRouteMapMatchOp addOp = ChangeOpFactory.getInstance().makeAddRouteMapMatchOp(routeMapName, sequence, match);
      // A rejected change is logged and shown to the user.
      replaceMatch(editor, removeOp, addOp);
   }

   @Override
   public JPanel getPanel() {
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createTitledBorder("Match IP Address"));

      GroupLayout panelLayout = new GroupLayout(panel);
      panel.setLayout(panelLayout);

      JLabel label = new JLabel("Access-List");
      DefaultFormatter formatter = Formatters.getStringFormatter(INPUT_COMP_VALIDATOR);
      MultilineLabel explanationLabel = new MultilineLabel("Enter a space-separated list\neg. \"ACL_1 ACL_2\"");

      aclNames = new JFormattedTextField(formatter);
      aclNames.setColumns(25);
      // Re-validates whenever the committed value changes, including setValue calls from the
      // picker's Add button, and enables or disables the parent's OK button; parent must be an
      // AddEditMatchCommandDialog or this cast fails.
      aclNames.addPropertyChangeListener("value", new PropertyChangeListener() {
         @Override
         public void propertyChange (PropertyChangeEvent e) {
            String value = (String)e.getNewValue();

            ((AddEditMatchCommandDialog) parent).enableOkButton(validateAclNameInput(value));
         }
      });

      // Creates a new AvailableACLDialog on every click, so its list reflects configModel and the
      // field's text at that moment.
      availableAclButton = new JButton(new ActionBean().setName("Select...").setActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            AvailableACLDialog dialog = new AvailableACLDialog();
            dialog.pack();
            dialog.setVisible(true);
         }
      }));

      panelLayout.setHorizontalGroup(
            panelLayout.createSequentialGroup()
                  .addComponent(label)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(aclNames)
                        .addComponent(explanationLabel))
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(availableAclButton)
      );

      panelLayout.setVerticalGroup(
            panelLayout.createSequentialGroup()
                  .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(label, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(aclNames, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(availableAclButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                  )
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(explanationLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
      );

      // Editing an existing match pre-fills the field; any match type other than
      // RouteMapMatchAddress is rejected with a RuntimeException, so this panel must only be
      // paired with address matches.
      if (existingMatch != null) {
         if (existingMatch instanceof RouteMapMatchAddress) {
            RouteMapMatchAddress match = (RouteMapMatchAddress)existingMatch;
            // Example: names [A, B] build the text "A B".
            aclNames.setText(String.join(" ", match.getAclNames()));
         } else {
            throw new RuntimeException("existingMatch not instance of RouteMapMatchAddress");
         }
      }
      ((AddEditMatchCommandDialog) parent).enableOkButton(validateAclNameInput(aclNames.getText()));

      return panel;
   }

   /**
    * Returns true only when the text is non-null, fits INPUT_VALIDATOR and every
    * whitespace-separated name exists in configModel; repeated names are each checked and
    * accepted. Example: "A B" with ACLs A and B defined passes, while "A X" fails on X.
    */
   private boolean validateAclNameInput(String s) {
      boolean result = false;

      if (s == null) {
         return false; // OK button disabled if there is no text value
      }
      if (!INPUT_VALIDATOR.validate(s)) {
         return false; // OK (returned) button disabled if the text field does not contain at least one string of 1 to 40 visible characters
      }

      String[] names = s.split("\\s+"); // break up the text field String into a list of Strings (delimited by one or more white space characters)
      List<String> inputNames = Arrays.asList(names);
      for (String inputName : inputNames) {
         // if any of the Strings is not an ACL name, disable the dialog's OK button (return false)
         if (!configModel.hasAcl(inputName)) {
            return false;
         }
      }

      result = true;

      return result;
   }

   /**
    * Picker dialog listing configModel's ACL ids in collator order with a read-only preview of the
    * selected ACL's commands; Add appends the selected names to aclNames and closes, Cancel just
    * closes.
    */
   private class AvailableACLDialog extends StandardDialog {
      private JList aclNameList;
      private JTextArea previewTextArea;
      /**
       * Created in createButtonPanel and toggled by ListSelectionHandler; it starts disabled so
       * nothing can be added without a selection.
       */
      private Action addAction;

      public AvailableACLDialog() {
         setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
         setTitle("Access Control Lists");
         pack();
         SDFGUIHelper.centerWindowOnParent(this);
      }

      @Override
      public JComponent createBannerPanel() {
         return null;
      }

      @Override
      public ButtonPanel createButtonPanel() {
         ButtonPanel panel = new ButtonPanel();
         panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6)); // top, left, bottom, right
         // Appends each selected name in list order, putting a space before it unless the field is
         // empty; for example, text "A" with B and C selected becomes "A B" and then "A B C". Each
         // setValue fires the value listener, so the OK button is re-validated after every name.
         panel.add(new JButton(addAction = new ActionBean().setName("Add").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
               List<Object> selectedNames =  aclNameList.getSelectedValuesList();
               for (Object o : selectedNames) {
                  if (!"".equals(aclNames.getText())) {
                     aclNames.setValue(aclNames.getText().concat(" ").concat((String)o));
                  } else {
                     aclNames.setValue(o);
                  }
               }
               setVisible(false);
               dispose();
            }
         })), ButtonPanel.AFFIRMATIVE_BUTTON);
         Action cancelAction;
         panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               setVisible(false);
               dispose();
            }
         })), ButtonPanel.CANCEL_BUTTON);
         // Add is the dialog's default action and Cancel its default cancel action.
         setDefaultAction(addAction);
         setDefaultCancelAction(cancelAction);
         addAction.setEnabled(false);
         return panel;
      }

      @Override
      public JComponent createContentPanel() {
         JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
         splitPane.setDividerSize(6);
         splitPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6)); // top, left, bottom, right

         aclNameList = new JList();

         String[] names = aclNames.getText().split("\\s+"); // separate IP Address text field into Strings, delimited by one or more space characters
         List<String> nameList = new ArrayList<String>();
         for (int i = 0; i < names.length; i++) {
            nameList.add(names[i]);
         }

         // populate the list of available ACLs
         DefaultListModel aclNameListModel = new DefaultListModel();
         for (String aclId : configModel.getAclIds()) {
            aclNameListModel.addElement(aclId);
         }
         // Wraps the plain model so the list shows ids in collator order rather than in the order
         // configModel returned them.
         SortableListModel sortedAclNameListModel = new SortableListModel(aclNameListModel);
         sortedAclNameListModel.setComparator(Utils.getPrimaryCollator());
         sortedAclNameListModel.sort();
         aclNameList.setModel(sortedAclNameListModel);

         // add a list selection listener
         ListSelectionModel listSelectionModel = aclNameList.getSelectionModel();
         listSelectionModel.addListSelectionListener(new ListSelectionHandler());
         aclNameList.setSelectionModel(listSelectionModel);

         // ACL selection can be multiple
         aclNameList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         JScrollPane listScrollPane = new JScrollPane(aclNameList);
         TitledBorder listBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Access Control Lists");
         listBorder.setTitleColor(listScrollPane.getForeground());
         listScrollPane.setBorder(listBorder);

         // preview text area shows the selected ACL in detail
         previewTextArea = new JTextArea();
         previewTextArea.setEditable(false);
         JScrollPane previewPane = new JScrollPane(previewTextArea);
         TitledBorder previewBorder = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Preview");
         previewBorder.setTitleColor(listScrollPane.getForeground());
         previewPane.setBorder(previewBorder);

         listScrollPane.setPreferredSize(new Dimension(150, 300));
         previewPane.setPreferredSize(new Dimension(300, 300));

         splitPane.add(listScrollPane);
         splitPane.add(previewPane);
         return splitPane;
      }

      /**
       * Keeps the preview and Add button in step with the selection; with several rows selected,
       * getSelectedValue gives the lowest-index one, so only that ACL is previewed.
       */
      private class ListSelectionHandler implements ListSelectionListener {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            if (e.getSource() == aclNameList.getSelectionModel()) {
               String selectedName = (String)aclNameList.getSelectedValue();
               if (selectedName == null) {
                  // nothing selected: clear the preview
                  previewTextArea.setText("");
                  addAction.setEnabled(false);
                  return;
               }
               Acl acl = configModel.getAcl(selectedName);
               String aclId = acl.getId();
               // Starts as an empty list so getConcatenatedCommandString still gets a non-null
               // list when configModel has no ACL under this id.
               List<AclCommand> aclCommands = new ArrayList<AclCommand>();
               if (configModel.hasAcl(aclId)) {
                  aclCommands = configModel.getAclCommands(acl.getId());
               }
               previewTextArea.setText(AclUtility.getConcatenatedCommandString(aclCommands, acl, true));

               // Add should only be enabled when something is selected
               addAction.setEnabled(!aclNameList.getSelectionModel().isSelectionEmpty());
            }
         }
      }
   }
}
