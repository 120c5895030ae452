package com.melritix.lanet.client.ui.dashboard.combined;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows that work is running: a message, a busy bar and, when a cancel action is set, a button to
 * stop the work. Hidden until startActivity and again after stopActivity.
 */
public class ActivityIndicatorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel messageLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton cancelButton = new JButton();

    public ActivityIndicatorPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setOpaque(false);
        progressBar.setIndeterminate(true);
        cancelButton.setVisible(false);
        add(messageLabel);
        add(progressBar);
        add(cancelButton);
        setVisible(false);
    }

    /** The action of the cancel button; null hides the button. */
    public void setCancelAction(Action cancelAction) {
        cancelButton.setAction(cancelAction);
        cancelButton.setVisible(cancelAction != null);
    }

    public void startActivity(String message) {
        messageLabel.setText(message);
        progressBar.setIndeterminate(true);
        cancelButton.setEnabled(true);
        setVisible(true);
        revalidate();
    }

    public void stopActivity() {
        progressBar.setIndeterminate(false);
        setVisible(false);
        revalidate();
    }
}
