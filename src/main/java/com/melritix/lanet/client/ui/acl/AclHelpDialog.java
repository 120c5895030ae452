package com.melritix.lanet.client.ui.acl;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Explains how ACL rules are built and matched, opened from the ACL editor's Help button.
 */
public class AclHelpDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    static final String HELP_TEXT =
            "An access control list (ACL) is an ordered list of rules. Each packet is compared with the\n"
            + "rules from the top down, and the first rule that matches decides: permit or deny. A packet\n"
            + "that matches no rule is denied, as every ACL ends with an implicit \"deny any\".\n"
            + "\n"
            + "Standard ACLs (numbers 1-99 and 1300-1999, or a name) match on the source address only.\n"
            + "Extended ACLs (numbers 100-199 and 2000-2699, or a name) match on protocol, source and\n"
            + "destination address, ports and DSCP.\n"
            + "\n"
            + "Addresses are given with a wildcard mask, the inverse of a subnet mask: 0.0.0.255 matches\n"
            + "any value in the last octet. \"host A.B.C.D\" matches one address and \"any\" every address.\n"
            + "\n"
            + "Order matters: put the most specific rules first, and use Move Up and Move Down to\n"
            + "arrange them. Remarks document a rule without changing what it matches.\n"
            + "\n"
            + "The ACL takes effect only when it is applied to an interface in a direction (in or out)\n"
            + "or used by a policy.";

    public AclHelpDialog(Dialog owner) {
        super(owner, "ACL Help");

        final JTextArea textArea = new JTextArea(HELP_TEXT);
        textArea.setEditable(false);
        textArea.setCaretPosition(0);

        final JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);

        final JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(textArea), BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(closeButton);
    }
}
