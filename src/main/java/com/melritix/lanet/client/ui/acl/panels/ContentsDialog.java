package com.melritix.lanet.client.ui.acl.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Read-only view of one ACL's commands, opened from the ACL load and save dialogs. The owner sets
 * the ACL's name and commands before showing it.
 */
public class ContentsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JLabel aclLabel = new JLabel();
    private final JTextArea textArea = new JTextArea(15, 50);

    public ContentsDialog(JDialog owner) {
        super(owner, "ACL Contents", true);

        textArea.setEditable(false);
        final JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        final JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> setVisible(false));
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);

        final JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(aclLabel, BorderLayout.NORTH);
        content.add(scrollPane, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(closeButton);
    }

    /** Names the ACL shown. */
    public void setAclLabel(String aclId) {
        aclLabel.setText("ACL: " + aclId);
    }

    /** The ACL's commands, shown from the top. */
    public void setTextArea(String text) {
        textArea.setText(text);
        textArea.setCaretPosition(0);
    }
}
