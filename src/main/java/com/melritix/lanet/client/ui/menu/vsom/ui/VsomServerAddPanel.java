/*
 * Collects a host, user name, password, domain and node for a new server. On OK it builds a server
 * record, registers it with the server service and refreshes data for just that one server. The OK
 * action stays disabled until the host field holds at least one character, which a document
 * listener on that field tracks. The node list is read once, when the panel is built. The work
 * runs through a progress window, any error text from the refresh is shown on the event dispatch
 * thread, and the owning dialog is disposed afterwards.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.NodeInfoCellRenderer;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.VsomServerService;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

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
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomServerAddPanel extends JPanel {
  private static final Logger LOGGER = LogManager.getLogger();


  /**
   * This is a field so that updateOKbutton can enable or disable the same action the OK button was
   * built from.
   */
  private final ActionBean okAction = new ActionBean();

  private JTextField hostText;
  private ClientServices clientServices;
  private Window parentWindow;
  private JTextField userNameText;
  private JPasswordField passwordText;
  private JTextField domainText;
  private JComboBox<NodeInfo> nodeSelector;
  private NodeManager nodeManager;


  /**
   * Create the panel.
   */
  public VsomServerAddPanel(Window parentWindow, final ClientServices clientServices) {
    this.clientServices = clientServices;
    this.parentWindow = parentWindow;
    nodeManager = clientServices.getNodeManager();
    // There is one growing column. The form row grows, and the button row keeps its preferred
    // height.
    setLayout(new MigLayout("", "grow", "[grow][]"));
    add(createPanel(), "growx, cell 0 0");
    add(createButtonPanel(), "growx, cell 0 1");
  }


  private JPanel createPanel() {
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new MigLayout("", "[][grow]", ""));
    JLabel hostLabel = new JLabel("Host: ");
    hostText = new JTextField();
    // Only the host field gets this listener, so user name, password and domain may be left empty
    // while OK is enabled.
    hostText.getDocument().addDocumentListener(new UpdateOkayButtonListener());
    hostText.setSize(160, 20);
    contentPanel.add(hostLabel, "align right, cell 0 0");
    contentPanel.add(hostText, "growx, cell 1 0");

    JLabel userNameLabel = new JLabel("User Name: ");
    userNameText = new JTextField();
    userNameText.setSize(160, 20);
    contentPanel.add(userNameLabel, "align right, cell 0 1");
    contentPanel.add(userNameText, "growx, cell 1 1");

    JLabel passwordLabel = new JLabel("Password: ");

    passwordText = new JPasswordField();
    passwordText.setSize(160, 20);
    contentPanel.add(passwordLabel, "align right, cell 0 2");
    contentPanel.add(passwordText, "growx, cell 1 2");

    JLabel domainLabel = new JLabel("Domain: ");
    domainText = new JTextField();
    domainText.setSize(160, 20);
    contentPanel.add(domainLabel, "align right, cell 0 3");
    contentPanel.add(domainText, "growx, cell 1 3");

    JLabel nodeLabel = new JLabel("Node: ");
    nodeSelector = new JComboBox<>();
    nodeSelector.setRenderer(new NodeInfoCellRenderer());
    // The combo box is filled once here. With its default model the first node added becomes
    // selected, so the selection is null only when the list is empty.
    List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
    for (NodeInfo info : nodeInfos) {
      nodeSelector.addItem(info);
    }
    contentPanel.add(nodeLabel, "align right, cell 0 4");
    contentPanel.add(nodeSelector, "growx, cell 1 4");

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

    okAction.setName("OK");
    okAction.setActionListener(new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent event) {
        try {

          // The password is read before the background work starts and held in a final local so
          // the anonymous runnable can capture it.
          final String password = new String(passwordText.getPassword());
          // With no nodes nothing can be selected. The user is told, and the dialog stays open
          // with nothing added.
          if (nodeSelector.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(parentWindow, "No node is available for the server.", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
          }
          UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
              VsomServerService vsomService = clientServices.getVsomService();

              // The cast is needed because getSelectedItem returns Object.
              NodeInfo selectedItem = (NodeInfo) nodeSelector.getSelectedItem();
              VsomServer vsomServer = new VsomServer(hostText.getText(), userNameText.getText(), password,
                      domainText.getText(), selectedItem.getNodeId(), selectedItem.getName());
              vsomService.addVsomServer(vsomServer);
              // The query id from the service goes to refreshData together with a one-element list
              // holding only the new server.
              String queryId = vsomService.getQueryId();
              ArrayList<VsomServer> servers = new ArrayList<>();
              servers.add(vsomServer);
              final String errorData = vsomService.refreshData(servers, queryId);
              // An empty string from refreshData means no error, and any other text is shown to
              // the user. invokeLater queues the message box onto the event dispatch thread,
              // whichever thread runs this runnable.
              if (!errorData.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                  @Override public void run() {
                    JOptionPane.showMessageDialog(null, errorData, "Error", JOptionPane.ERROR_MESSAGE);
                  }
                });
              }
            }
          }, parentWindow, "Creating Server...");
          parentWindow.dispose();
        } catch (Exception e) {
          // The exception is logged with its stack trace, reported to the user and not rethrown;
          // the dialog still closes below.
          LOGGER.error("Unable to create Server", e);
          JOptionPane.showMessageDialog(parentWindow, "Unable to create Server", "Error",
                  JOptionPane.ERROR_MESSAGE);
        }
        parentWindow.dispose();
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
    // The action starts disabled because the host field is empty when built. updateOKbutton turns
    // it on once text is entered.
    okAction.setEnabled(false);
    return panel;
  }

  private void updateOKbutton() {
    boolean okFlag = false;
    // Whitespace counts as text, so a host of a single space enables OK.
    okFlag = !hostText.getText().isEmpty();
    okAction.setEnabled(okFlag);
  }

  /**
   * All three document events run the same check, so typing, deleting and pasting all keep the
   * button state in step with the host text.
   */
  class UpdateOkayButtonListener implements DocumentListener {

    @Override
    public void insertUpdate(DocumentEvent e) {
      updateOKbutton();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      updateOKbutton();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      updateOKbutton();
    }
  }

  /**
   * The owning dialog's close() calls this before it disposes, and the body does nothing.
   */
  public void close() {
  }

  /**
   * Disposes the owning dialog directly, without going through the dialog's close().
   */
  private void cancelAction() {
    parentWindow.dispose();
  }


}
