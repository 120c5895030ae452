/*
 * Non-resizable dialog wrapping a RouteFilterPanel, where the user edits route filter settings and
 * pushes them with Update. The panel's "value" events enable Update whenever its settings are
 * changed and valid, and a successful send disables it again. Construction shows the dialog at its
 * last saved position, or centered when none is stored. Every close path goes through
 * performWindowClosing, which saves the position and closes the panel.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class RouteFilterDlg extends StandardDialog {

  private ClientServices services;
  private ClientPreferences preferences;
  private RouteFilterPanel filterPanel;
  private JButton updateButton;

  // A Dialog parent uses the Dialog constructor; any other parent is cast to Frame.
  public static RouteFilterDlg createDialog(Window parent, boolean modal, ClientServices services) {
    if (parent instanceof Dialog) {
      return new RouteFilterDlg((Dialog) parent, modal, services);
    } else {
      return new RouteFilterDlg((Frame) parent, modal, services);
    }
  }

  public RouteFilterDlg(Frame parent, boolean modal, ClientServices services) {
    super(parent, modal);
    if (services == null) {
      throw new IllegalArgumentException("services is null");
    }
    init(modal, services);
  }

  public RouteFilterDlg(Dialog parent, boolean modal, ClientServices services) {
    super(parent, modal);
    init(modal, services);
  }

  // Both constructors end here, so a null services fails before any state is set. The dialog is
  // shown at the end of construction; for a modal dialog, setVisible(true) blocks the constructor
  // until the dialog is hidden.
  private void init(boolean modal, ClientServices services) {
    if (services == null) {
      throw new IllegalArgumentException("services is null");
    }
    this.services = services;
    this.preferences = services.getClientPreferences();

    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        performWindowClosing();
      }
    });

    setResizable(false);
    setTitle("Filter Routes");

    // pack() runs first so the dialog has its laid-out size before it is centered or placed. A
    // stored -1 for both coordinates is treated as unset, and the window is then centered.
    pack();
    final int x = preferences.getWindowPreference(RouteFilterDlg.class.getName(), "windowX");
    final int y = preferences.getWindowPreference(RouteFilterDlg.class.getName(), "windowY");
    if ((x == -1) && (y == -1)) {
      UiUtils.centerWindow(this);
    } else {
      setLocation(x, y);
    }
    setVisible(true);
  }

  public JComponent createBannerPanel() {
    return null;
  }

  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    updateButton = new JButton(new ActionBean()
        .setName("Update")
        .setActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The && short-circuits, so nothing is sent unless the settings changed and are valid.
            // Update is disabled only when the send also reports success; otherwise it stays
            // enabled for another try.
            if (filterPanel.filterSettingsChangedAndValid() && filterPanel.createAndSendChangeEvent()) {
              updateButton.setEnabled(false);
            }
          }
        }));
    // Starts disabled until the panel reports a valid change.
    updateButton.setEnabled(false);
    panel.add(updateButton, ButtonPanel.AFFIRMATIVE_BUTTON);

    JButton closeButton = new JButton(new ActionBean()
        .setName("Close")
        .setActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent event) {
            performWindowClosing();
          }
        }));
    panel.add(closeButton);

    return panel;
  }

  public JComponent createContentPanel() {
    filterPanel = new RouteFilterPanel(services.getRouteFilterSettingsManager(), 1);
    filterPanel.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        updateButton.setEnabled(filterPanel.filterSettingsChangedAndValid());
      }
    });
    return filterPanel;
  }

  public void setDestinationNetwork(String destinationNetwork) {
    filterPanel.setDestinationNetwork(destinationNetwork);
  }

  // Shared by the Close button and the window-close handler. It stores the current x and y under
  // this class's name so the next dialog opens there, closes the filter panel, then hides and
  // disposes.
  public void performWindowClosing() {
    preferences.putWindowPreference(RouteFilterDlg.class.getName(), "windowX", getX());
    preferences.putWindowPreference(RouteFilterDlg.class.getName(), "windowY", getY());
    filterPanel.closePanel();
    setVisible(false);
    dispose();
  }

}
