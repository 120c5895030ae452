/*
 * Shows a saved server's host as read-only and its user name, password, domain and node as
 * editable fields. On OK it replaces the stored server with a new record built from those fields
 * and then refreshes it. The host name always comes from the original server, so it cannot change
 * here. Replacement and refresh run as two separate progress-window steps. Only the refresh step
 * is wrapped in a catch that logs failures, and okAction disposes the owning dialog at its end.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.vsom.CancellableServerRefreshTask;
import com.melritix.lanet.client.ui.netflow.renderer.NodeInfoCellRenderer;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomServerEditPanel extends JPanel {
  private static final Logger LOGGER = LogManager.getLogger();


  private final ActionBean okAction = new ActionBean();

  private ClientServices clientServices;
  private Window parentWindow;
  /**
   * Holds the server as it was when the dialog opened. Its host name is reused, and it is the
   * record removed on OK.
   */
  private VsomServer server;
  private JTextField userNameText;
  private JTextField domainText;
  private JPasswordField passwordText;
  private JComboBox<NodeInfo> nodeSelector;
  private NodeManager nodeManager;


  /**
   * Create the panel.
   */
  public VsomServerEditPanel(Window parentWindow, final ClientServices clientServices, VsomServer server) {
    this.clientServices = clientServices;
    this.parentWindow = parentWindow;
    this.server = server;
    nodeManager = clientServices.getNodeManager();
    setLayout(new MigLayout());
    add(createPanel(), "grow, cell 0 1");
    add(createButtonPanel(), "growx, cell 0 2");
  }


  private JPanel createPanel() {
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new MigLayout());
    JLabel ipLabel = new JLabel("IP: ");
    JTextField ip = new JTextField();
    ip.setPreferredSize(new Dimension(150, 20));
    // The host is shown but not editable. okAction takes the host from the stored server, never
    // from this field.
    ip.setEditable(false);
    ip.setText(server.getVsomHostName());
    contentPanel.add(ipLabel, "cell 0 1");
    contentPanel.add(ip, "cell 1 1");

    JLabel userNameLabel = new JLabel("User Name: ");
    userNameText = new JTextField();
    userNameText.setSize(150, 20);
    userNameText.setText(server.getVsomUserName());
    contentPanel.add(userNameLabel, "cell 0 2");
    contentPanel.add(userNameText, "grow, cell 1 2");

    JLabel passwordLabel = new JLabel("Password: ");

    passwordText = new JPasswordField();
    passwordText.setSize(150, 20);
    // The stored password is preloaded, so saving without touching the field keeps it.
    passwordText.setText(server.getVsomUserPassword());
    contentPanel.add(passwordLabel, "cell 0 3");
    contentPanel.add(passwordText, "grow, cell 1 3");

    JLabel domainLabel = new JLabel("Domain: ");
    domainText = new JTextField();
    domainText.setSize(150, 20);
    domainText.setText(server.getVsomDomain());
    contentPanel.add(domainLabel, "cell 0 4");
    contentPanel.add(domainText, "grow, cell 1 4");

    JLabel nodeLabel = new JLabel("Node: ");
    nodeSelector = new JComboBox<>();
    nodeSelector.setRenderer(new NodeInfoCellRenderer());
    List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
    // The node whose id equals the server's node id becomes selected. If none matches, the default
    // selection stays on the first node added, and saving then assigns the server to that node.
    // With an empty list the selection stays null.
    for (NodeInfo info : nodeInfos) {
      nodeSelector.addItem(info);
      if (info.getNodeId().equals(server.getNodeId())) {
        nodeSelector.setSelectedItem(info);
      }
    }
    contentPanel.add(nodeLabel, "cell 0 5");
    contentPanel.add(nodeSelector, "growx, cell 1 5");

    return contentPanel;
  }

  /**
   * Create the OK / Cancel buttons panel
   *
   * @return the panel
   */
  public ButtonPanel createButtonPanel() {
    ButtonPanel panel = new ButtonPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    // Unlike in the add panel, this action is never disabled, because the host cannot be edited
    // here.
    okAction.setName("OK");
    okAction.setActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent event) {
        okAction();
      }
    });
    panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

    ActionBean cancelAction = new ActionBean();
    cancelAction.setName("Cancel");
    cancelAction.setActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent e) {
        cancelAction();
      }
    });
    panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

    return panel;
  }

  /**
   * The owning dialog's close() calls this before it disposes, and the body does nothing.
   */
  public void close() {
  }

  /**
   * Disposes the owning dialog directly, bypassing its close().
   */
  private void cancelAction() {
    parentWindow.dispose();
  }


  private void okAction() {
    // The check runs before any change, so an empty node list leaves the stored server untouched
    // and the dialog open.
    if (nodeSelector.getSelectedItem() == null) {
      JOptionPane.showMessageDialog(parentWindow, "No node is available for the server.", "Error",
              JOptionPane.ERROR_MESSAGE);
      return;
    }
    UiUtils.runWithProgressWindow(new Runnable() {
      @Override
      public void run() {
        VsomServerService vsomService = clientServices.getVsomService();
        // The edit is a removal of the old record followed by adding a rebuilt one with the same
        // host name, rather than a change in place.
        vsomService.removeVsomServer(server);
        NodeInfo selectedItem = (NodeInfo) nodeSelector.getSelectedItem();
        VsomServer vsomServer = new VsomServer(server.getVsomHostName(), userNameText.getText(), new String(
            passwordText
                .getPassword()), domainText.getText(), selectedItem.getNodeId(), selectedItem.getName());
        vsomService.addVsomServer(vsomServer);
      }
    }, parentWindow, "Updating Endpoint...");
    try {
      // A second record with the same field values is built here because the one added above is
      // local to the runnable. Only this copy goes into the one-element list handed to the refresh
      // task.
      NodeInfo selectedItem = (NodeInfo) nodeSelector.getSelectedItem();
      VsomServer vsomServer = new VsomServer(server.getVsomHostName(), userNameText.getText(), new String(
          passwordText
              .getPassword()), domainText.getText(), selectedItem.getNodeId(), selectedItem.getName());
      ArrayList<VsomServer> servers = new ArrayList<>();
      servers.add(vsomServer);
      // An exception from this refresh step is logged and not shown to the user. The dialog is
      // still disposed afterwards.
      UiUtils.runWithProgressWindow(new CancellableServerRefreshTask(clientServices, servers),
          parentWindow,
          "Refreshing Server...");
    } catch (Exception e) {
      LOGGER.error("Could not refresh selected servers", e);
    }
    parentWindow.dispose();
  }
}
