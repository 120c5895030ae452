/*
 * Shows an endpoint's node, alias, read-only address and the credential fields its authentication
 * type uses, and on OK writes the edits back through the endpoint service. The form fields are
 * filled once from the endpoint passed in and read again by okAction. okAction runs on the
 * progress window, removes the endpoint under its old IP and node ID, and adds it again with the
 * chosen node, the new alias and, for username types, new credentials. Cancel and OK both dispose
 * the window passed in, so the owning dialog closes either way.
 */
package com.melritix.lanet.client.ui.menu.msi.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.NodeInfoCellRenderer;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties.AuthenticationType;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointEditPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ActionBean okAction = new ActionBean();

    private ClientServices clientServices;
    private Window parentWindow;
    private MsiEndpoint endpoint;
    private JTextField alias;
    private JTextField userNameText;
    private JPasswordField passwordText;
    private JComboBox<NodeInfo> nodeSelector;
    private NodeManager nodeManager;

    public MsiEndpointEditPanel(Window parentWindow, ClientServices clientServices, MsiEndpoint endpoint) {
        this.clientServices = clientServices;
        this.parentWindow = parentWindow;
        this.endpoint = endpoint;

        // createPanel reads the node list from this manager, so it has to be set before the layout
        // is built.
        nodeManager = clientServices.getNodeManager();

        setLayout(new MigLayout());
        // Row 0 is left empty; the form goes in row 1 and the buttons in row 2.
        add(createPanel(), "grow, cell 0 1");
        add(createButtonPanel(), "growx, cell 0 2");
    }

    private JPanel createPanel() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new MigLayout());

        JLabel nodeLabel = new JLabel("Node: ");
        nodeSelector = new JComboBox<NodeInfo>();
        nodeSelector.setRenderer(new NodeInfoCellRenderer());
        // Every known node is listed, and the one whose ID equals the endpoint's is preselected.
        // If none matches, the combo keeps its default, the first item added, so pressing OK would
        // move the endpoint to that node.
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        for (NodeInfo info : nodeInfos) {
            nodeSelector.addItem(info);
            if (info.getNodeId().equals(endpoint.getNodeId())) {
                nodeSelector.setSelectedItem(info);
            }
        }
        contentPanel.add(nodeLabel, "cell 0 0");
        contentPanel.add(nodeSelector, "growx, cell 1 0");

        JLabel label = new JLabel("Alias: ");
        alias = new JTextField();
        alias.setPreferredSize(new Dimension(150, 20));
        alias.setEditable(true);
        alias.setText(endpoint.getAlias());
        contentPanel.add(label, "cell 0 1");
        contentPanel.add(alias, "cell 1 1");

        JLabel ipLabel = new JLabel("IP: ");
        JTextField ip = new JTextField();
        ip.setPreferredSize(new Dimension(150, 20));
        ip.setEditable(false);

        // A negative port is not shown: port 830 displays as "<ip>:830", while -1 displays the IP
        // alone. The field is read-only because okAction always reuses the endpoint's own IP and
        // port.
        int port = endpoint.getPort();
        if (port >= 0) {
            ip.setText(endpoint.getIp() + ":" + port);
        } else {
            ip.setText(endpoint.getIp());
        }

        contentPanel.add(ipLabel, "cell 0 2");
        contentPanel.add(ip, "cell 1 2");

        JLabel userNameLabel = new JLabel("User Name: ");
        userNameText = new JTextField();
        userNameText.setSize(150, 20);
        // Both credential fields are filled for every authentication type, even when they are not
        // placed on the panel, so okAction can read them in any case.
        userNameText.setText(endpoint.getAuthenticationProperties().getUserName());
        JLabel passwordLabel = new JLabel("Password: ");
        passwordText = new JPasswordField();
        passwordText.setSize(150, 20);
        passwordText.setText(endpoint.getAuthenticationProperties().getPassword());

        AuthenticationType authenticationType = endpoint.getAuthenticationProperties().getAuthenticationType();


        // The username row appears only for the two username types. The password row appears for
        // every type except CA_CERTIFICATE, so CERTIFICATE shows a password but no username.
        if (authenticationType == AuthenticationType.USERNAME_PASSWORD || authenticationType == AuthenticationType.USERNAME_PASSWORD_PROXY) {
            contentPanel.add(userNameLabel, "cell 0 3");
            contentPanel.add(userNameText, "grow, cell 1 3");
        }

        if (authenticationType != AuthenticationType.CA_CERTIFICATE) {
            contentPanel.add(passwordLabel, "cell 0 4");
            contentPanel.add(passwordText, "grow, cell 1 4");
        }

        return (contentPanel);
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        okAction.setName("OK");
        okAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                okAction();
            }
        });
        panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);

        ActionBean cancelAction = new ActionBean();
        cancelAction.setName("Cancel");
        cancelAction.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
        panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);

        return panel;
    }

    /**
     * Called by the dialog just before it is disposed; there is nothing here to release.
     */
    public void close() {
    }

    private void cancelAction() {
        // Disposes the owning dialog directly, without going through the dialog's close().
        parentWindow.dispose();
    }

    private void okAction() {
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                // The chosen node's ID and name are stored with the re-added endpoint, so picking
                // another node moves it there.
                NodeInfo selectedItem = (NodeInfo) nodeSelector.getSelectedItem();

                // Remove the old endpoint
                clientServices.getMsiEndpointService().removeEndpoint(endpoint.getIp(), endpoint.getNodeId());

                switch (endpoint.getAuthenticationProperties().getAuthenticationType()) {
                    // CERTIFICATE and CA_CERTIFICATE keep the endpoint's existing authentication
                    // properties, so only alias and node change.
                    case CERTIFICATE:
                    case CA_CERTIFICATE:
                        clientServices.getMsiEndpointService().addEndpoint(endpoint.getIp(), endpoint.getPort(),
                                alias.getText(), endpoint.getAuthenticationProperties(), null,
                                selectedItem.getNodeId(), selectedItem.getName());
                        break;
                    case USERNAME_PASSWORD:
                    case USERNAME_PASSWORD_PROXY:
                        // The new credentials combine the endpoint's IP with the form's username
                        // and password and keep the unchanged authentication type. The password is
                        // read as plain text from the password field.
                        MsiAuthenticationProperties msiAuthenticationProperties = new MsiAuthenticationProperties(endpoint.getIp(), userNameText.getText(),
                                passwordText.getText(), endpoint.getAuthenticationProperties().getAuthenticationType());

                        clientServices.getMsiEndpointService().addEndpoint(endpoint.getIp(), endpoint.getPort(),
                                alias.getText(), msiAuthenticationProperties, null,
                                selectedItem.getNodeId(), selectedItem.getName());
                        break;
                }
            }
        }, parentWindow, "Updating Endpoint...");
        // The dialog is disposed once runWithProgressWindow returns, whatever the service calls
        // did.
        parentWindow.dispose();
    }
}
