/*
 * Builds a modal dialog for adding or editing one match command on the route map entry given by a
 * route map name and sequence number. Building the content fills a combo of match types and shows
 * the AddEditMatchCommandPanel for the selected type. That value panel is swapped inside the
 * GroupLayout each time the selection changes. OK hands the shared ConfigEditor to the current
 * value panel's performChange and then disposes the dialog, while Cancel only disposes it. When an
 * existing match is passed in, its type is preselected and the combo is locked.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Set;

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

public class AddEditMatchCommandDialog extends StandardDialog {

  private static final ListCellRenderer ENUM_LIST_CELL_RENDERER = Renderers.getLabeledListCellRenderer();
  /**
   * Holds the dialog most recently made by the factory; each call overwrites it.
   */
  private static AddEditMatchCommandDialog dialog;

  private String routeMapName;
  private int sequence;
  /**
   * Null when adding a new match; otherwise the match being edited, which fixes the combo type and
   * is passed to every value panel built here.
   */
  private RouteMapMatch existingMatch;
  private ConfigEditor editor;

  private JComboBox matchTypesCombo;
  private JPanel valuesJPanel = null;
  /**
   * The value panel whose performChange runs on OK; valuesJPanel is its Swing component, kept so
   * the layout can replace it when the type changes.
   */
  private AddEditMatchCommandPanel valuesPanel = null;
  private GroupLayout layout;
  private JButton okButton;

  /**
   * Picks the constructor by the owner's runtime class. A Frame owner uses the Frame constructor
   * and any other Window is cast to Dialog, so a Window that is neither throws ClassCastException,
   * and a null owner takes the Dialog branch. The dialog is returned without being made visible
   * here.
   */
  public static AddEditMatchCommandDialog showAddEditMatchCommandDialog(Window mainDialog,
                                                                        ConfigEditor editor,
                                                                        String routeMapName,
                                                                        int sequence,
                                                                        RouteMapMatch existingMatch) {
    if (mainDialog instanceof Frame) {
      dialog = new AddEditMatchCommandDialog((Frame) mainDialog, editor, routeMapName, sequence, existingMatch);
    } else {
      dialog = new AddEditMatchCommandDialog((Dialog) mainDialog, editor, routeMapName, sequence, existingMatch);
    }

    return dialog;
  }

  private AddEditMatchCommandDialog(Frame mainDialog,
                                    ConfigEditor editor,
                                    String routeMapName,
                                    int sequence,
                                    RouteMapMatch existingMatch) {
    // The fields are assigned before pack(), because StandardDialog builds its panels when first
    // packed and createContentPanel reads editor, routeMapName, sequence and existingMatch.
    super(mainDialog, "Create Match Command");
    this.routeMapName = routeMapName;
    this.editor = editor;
    this.existingMatch = existingMatch;
    this.sequence = sequence;
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    SDFGUIHelper.centerWindow(this);
    setModal(true);
  }

  private AddEditMatchCommandDialog(Dialog mainDialog,
                                    ConfigEditor editor,
                                    String routeMapName,
                                    int sequence,
                                    RouteMapMatch existingMatch) {
    // Same setup and ordering as the Frame constructor, for a Dialog owner.
    super(mainDialog, "Create Match Command");
    this.routeMapName = routeMapName;
    this.editor = editor;
    this.existingMatch = existingMatch;
    this.sequence = sequence;
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    SDFGUIHelper.centerWindow(this);
    setModal(true);
  }

  /**
   * Show specific panel in the dialog.
   */
  private void initPanel(RouteMapMatch match) {
    // Maps the match's concrete class to a combo type: null, meaning a new match, defaults to
    // ADDRESS, and any class not tested here falls back to UNKNOWN.
    RouteMapMatch.Type type = null;
    if (match == null) {
      type = RouteMapMatch.Type.ADDRESS;
    } else if (match instanceof RouteMapMatchLength) {
      type = RouteMapMatch.Type.LENGTH;
    } else if (match instanceof RouteMapMatchAddress) {
      type = RouteMapMatch.Type.ADDRESS;
    } else {
      type = RouteMapMatch.Type.UNKNOWN;
    }

    // Runs before createContentPanel registers the combo's action listener, so this selection does
    // not trigger a second panel swap.
    matchTypesCombo.setSelectedItem(type);
    // When editing, the type stays fixed to the existing match's type.
    if (existingMatch != null) {
      matchTypesCombo.setEnabled(false);
    }
    // On this first call valuesJPanel is still null and layout not yet built, so showPanel only
    // records the panel and createContentPanel adds it to the groups afterwards.
    showPanel(AddEditMatchCommandPanel.getPanel(this, type, routeMapName, sequence, existingMatch, editor.getConfigModel()));
  }

  private void showPanel(RouteMapMatch.Type type) {
    // Builds a fresh panel for the type, so values typed into the previous panel are dropped when
    // the user switches type.
    showPanel(AddEditMatchCommandPanel.getPanel(this, type, routeMapName, sequence, existingMatch, editor.getConfigModel()));
  }


  /**
   * Show specific panel in the dialog.
   */
  private void showPanel(AddEditMatchCommandPanel newPanel) {
    valuesPanel = newPanel;
    JPanel panel = newPanel.getPanel();
    // Null only on the first call, which comes from initPanel before layout exists; later calls
    // replace the component in place inside the existing groups.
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

    // Kept in a field so enableOkButton can toggle it later.
    okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The change goes through the shared editor before the dialog is hidden and disposed.
        valuesPanel.performChange(editor);
        AddEditMatchCommandDialog.this.setVisible(false);
        AddEditMatchCommandDialog.this.dispose();
      }
    });
    buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        AddEditMatchCommandDialog.this.setVisible(false);
        AddEditMatchCommandDialog.this.dispose();
      }
    });
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

    return buttonPanel;
  }

  @Override
  public JComponent createContentPanel() {
    JLabel matchTypesLabel = new JLabel("Match type:");
    EnumSet<RouteMapMatch.Type> matchTypes = EnumSet.allOf(RouteMapMatch.Type.class);

    // search in the entry if there is already a ip length match statement
    RouteMapEntry routeMapEntry = editor.getConfigModel().getRouteMapEntry(routeMapName, sequence);
    if (routeMapEntry != null) {
      Set<RouteMapMatch> matches = editor.getConfigModel().getRouteMapMatches(routeMapEntry);
      for (RouteMapMatch match : matches) {
        // Adding drops LENGTH when the entry already holds a LENGTH match, so this dialog gives an
        // entry at most one length match. Because existingMatch is tested inside the loop, editing
        // scans the matches without removing anything. Example: adding to an entry with an address
        // match and a length match offers every type but LENGTH. If no entry exists for the name
        // and sequence, every type stays in the combo.
        if (existingMatch == null && match.getType() == RouteMapMatch.Type.LENGTH) {
          matchTypes.remove(RouteMapMatch.Type.LENGTH);
          break;
        }
      }
    }

    // EnumSet.toArray yields the types in declaration order, which becomes the combo's order.
    matchTypesCombo = new JComboBox(matchTypes.toArray());
    matchTypesCombo.setRenderer(ENUM_LIST_CELL_RENDERER);
    // Must run before the layout groups are built below, since they add valuesJPanel, which
    // initPanel sets.
    initPanel(existingMatch);

    matchTypesCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each new selection builds a new value panel, and pack() resizes the dialog to fit it.
        showPanel((RouteMapMatch.Type) matchTypesCombo.getSelectedItem());
        pack();
      }
    });

    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    layout = new GroupLayout(panel);
    panel.setLayout(layout);
    // The label and combo share the first row; the value panel spans the width beneath them.
    layout.setHorizontalGroup(
      layout.createParallelGroup()
        .addGroup(layout.createSequentialGroup()
                    .addComponent(matchTypesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(matchTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addComponent(valuesJPanel)
    );
    layout.setVerticalGroup(
      layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(matchTypesLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(matchTypesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(valuesJPanel)
    );

    return panel;
  }

  /**
   * Package-private so other classes here can enable or disable OK; okButton is only assigned once
   * createButtonPanel has run.
   */
  void enableOkButton(boolean isEnabled) {
    okButton.setEnabled(isEnabled);
  }
}
