/*
 * Builds a modal dialog for adding or editing one set command on the route map entry given by name
 * and sequence. The content offers every set type except IP_DF in a combo and shows the
 * AddEditSetCommandPanel for the selected type. That value panel is replaced in the GroupLayout on
 * each new selection. OK passes the shared ConfigEditor to that panel's performChange and disposes
 * the dialog, while Cancel only disposes it. An existing set preselects its own type and disables
 * the combo.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHopVerify;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetPrecedence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetTos;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

public class AddEditSetCommandDialog extends StandardDialog {

  private static final ListCellRenderer ENUM_LIST_CELL_RENDERER = Renderers.getLabeledListCellRenderer();
  /**
   * Holds the dialog most recently made by the factory; each call replaces it.
   */
  private static AddEditSetCommandDialog dialog;

  private String routeMapName;
  private int sequence;
  /**
   * Null when adding; otherwise the set being edited, which fixes the combo type and is handed to
   * every value panel.
   */
  private RouteMapSet existingSet;
  private ConfigEditor editor;

  private JComboBox setTypesCombo;
  private JPanel valuesJPanel = null;
  /**
   * Panel whose performChange runs on OK; valuesJPanel is its component, kept so the layout can
   * swap it.
   */
  private AddEditSetCommandPanel valuesPanel = null;
  private GroupLayout layout;
  private JButton okButton;

  /**
   * A Frame owner takes the Frame constructor and any other Window is cast to Dialog, so a Window
   * that is neither throws ClassCastException, and null takes the Dialog branch. The dialog comes
   * back unshown.
   */
  public static AddEditSetCommandDialog showAddEditSetCommandDialog(Window mainDialog,
                                                                    ConfigEditor editor,
                                                                    String routeMapName,
                                                                    int sequence,
                                                                    RouteMapSet existingSet) {
    if (mainDialog instanceof Frame) {
      dialog = new AddEditSetCommandDialog((Frame) mainDialog, editor, routeMapName, sequence, existingSet);
    } else {
      dialog = new AddEditSetCommandDialog((Dialog) mainDialog, editor, routeMapName, sequence, existingSet);
    }

    return dialog;
  }

  private AddEditSetCommandDialog(Frame mainDialog,
                                  ConfigEditor editor,
                                  String routeMapName,
                                  int sequence,
                                  RouteMapSet existingSet) {
    // Fields are set before pack(), since StandardDialog builds its panels on the first pack and
    // createContentPanel reads editor, routeMapName, sequence and existingSet.
    super(mainDialog, "Create Set Command");
    this.routeMapName = routeMapName;
    this.editor = editor;
    this.existingSet = existingSet;
    this.sequence = sequence;
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    SDFGUIHelper.centerWindow(this);
    setModal(true);
  }

  private AddEditSetCommandDialog(Dialog mainDialog,
                                  ConfigEditor editor,
                                  String routeMapName,
                                  int sequence,
                                  RouteMapSet existingSet) {
    // Same setup and ordering as the Frame constructor, for a Dialog owner.
    super(mainDialog, "Create Set Command");
    this.routeMapName = routeMapName;
    this.editor = editor;
    this.existingSet = existingSet;
    this.sequence = sequence;
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    SDFGUIHelper.centerWindow(this);
    setModal(true);
  }

  /**
   * Show specific panel in the dialog.
   */
  private void initPanel(RouteMapSet set) {
    // Each tested set subclass maps to its own type; null, meaning a new set, starts on
    // DEFAULT_INTERFACE_TYPE, and any other class lands on UNKNOWN_SET_TYPE, which has its own
    // panel.
    RouteMapSet.Type type = null;
    if (set == null) {
      type = RouteMapSet.Type.DEFAULT_INTERFACE_TYPE;
    } else if (set instanceof RouteMapSetInterface) {
      type = RouteMapSet.Type.INTERFACE_TYPE;
    } else if (set instanceof RouteMapSetDefaultInterface) {
      type = RouteMapSet.Type.DEFAULT_INTERFACE_TYPE;
    } else if (set instanceof RouteMapSetNextHop) {
      type = RouteMapSet.Type.IP_NEXT_HOP;
    } else if (set instanceof RouteMapSetNextHopVerify) {
      type = RouteMapSet.Type.IP_NEXT_HOP_VERIFY;
    } else if (set instanceof RouteMapSetDefaultNextHop) {
      type = RouteMapSet.Type.IP_DEFAULT_NEXT_HOP;
    } else if (set instanceof RouteMapSetDefaultNextHopVerify) {
      type = RouteMapSet.Type.IP_DEFAULT_NEXT_HOP_VERIFY;
    } else if (set instanceof RouteMapSetPrecedence) {
      type = RouteMapSet.Type.IP_PRECEDENCE;
    } else if (set instanceof RouteMapSetTos) {
      type = RouteMapSet.Type.IP_TOS;
    } else {
      type = RouteMapSet.Type.UNKNOWN_SET_TYPE;
    }

    // Runs before the combo's action listener is registered in createContentPanel, so this
    // selection does not swap the panel a second time.
    setTypesCombo.setSelectedItem(type);
    if (existingSet != null) {
      // Editing keeps the type fixed to the existing set's type.
      setTypesCombo.setEnabled(false);
    }
    // On this first call valuesJPanel and layout are still null, so the panel is only recorded and
    // createContentPanel adds it to the groups.
    showPanel(type);
  }

  /**
   * Show specific panel in the dialog.
   */
  private void showPanel(RouteMapSet.Type type) {
    // A new panel is built for each call, so values entered in the previous panel are lost when
    // the type changes.
    showPanel(AddEditSetCommandPanel.getPanel(this, editor.getConfigModel(), type, routeMapName, sequence, existingSet));
  }


  private void showPanel(AddEditSetCommandPanel newPanel) {
    valuesPanel = newPanel;
    JPanel panel = newPanel.getPanel();
    // Null only on the first call from initPanel; afterwards the component is replaced in place
    // within the existing groups.
    if (valuesJPanel != null) {
      layout.replace(valuesJPanel, panel);
    }
    valuesJPanel = panel;
  }

  @Override
  public JComponent createBannerPanel() {
    // No banner area is shown above the content.
    return null;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    // 1.0f is the right-alignment value, read by layouts that honour alignmentX.
    buttonPanel.setAlignmentX(1.0f);

    // Kept in a field so enableOkButton can change its state later.
    okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The change is applied through the shared editor before the dialog is hidden and
        // disposed.
        valuesPanel.performChange(editor);
        AddEditSetCommandDialog.this.setVisible(false);
        AddEditSetCommandDialog.this.dispose();
      }
    });
    buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        AddEditSetCommandDialog.this.setVisible(false);
        AddEditSetCommandDialog.this.dispose();
      }
    });
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

    return buttonPanel;
  }

  @Override
  public JComponent createContentPanel() {
    JLabel setTypesLabel = new JLabel("Set type:");
    EnumSet<RouteMapSet.Type> supportedIfTypes = EnumSet.allOf(RouteMapSet.Type.class);
    // IP_DF has no case in AddEditSetCommandPanel.getPanel, which would throw
    // IllegalArgumentException for it, so it is kept out of the combo.
    supportedIfTypes.remove(RouteMapSet.Type.IP_DF);

    // EnumSet.toArray returns the remaining types in declaration order, which the combo keeps.
    setTypesCombo = new JComboBox(supportedIfTypes.toArray());
    setTypesCombo.setRenderer(ENUM_LIST_CELL_RENDERER);
    // Must run before the groups below are built, because they add valuesJPanel, which this call
    // sets.
    initPanel(existingSet);

    setTypesCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each selection builds a new value panel, and pack() resizes the dialog to fit it.
        showPanel((RouteMapSet.Type) setTypesCombo.getSelectedItem());
        pack();
      }
    });

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    layout = new GroupLayout(panel);
    panel.setLayout(layout);
    // The label and combo share the first row; the value panel spans the width below them.
    layout.setHorizontalGroup(
      layout.createParallelGroup()
        .addGroup(layout.createSequentialGroup()
                    .addComponent(setTypesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(setTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addComponent(valuesJPanel)
    );
    layout.setVerticalGroup(
      layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(setTypesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(setTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(valuesJPanel)
    );

    return panel;
  }

  /**
   * Package-private so other classes here can enable or disable OK; okButton exists only after
   * createButtonPanel has run.
   */
  void enableOkButton(boolean isEnabled) {
    okButton.setEnabled(isEnabled);
  }
}
