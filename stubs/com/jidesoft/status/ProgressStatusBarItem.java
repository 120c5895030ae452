// Stand-in for JIDE Components' ProgressStatusBarItem (commercial, not served by Maven Central): a
// status bar item with a label, a progress bar showing the progress status and an optional cancel
// button. Written from the callers: the label shows the default status whenever no progress runs,
// and the status texts set are kept as a history shown in the bar's tool tip.
package com.jidesoft.status;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressStatusBarItem extends JPanel {

    /** Called when the item's cancel button is pressed. */
    public interface CancelCallback {
        void cancelPerformed();
    }

    private final JLabel progressLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final List<String> history = new ArrayList<>();
    private String defaultStatus = "";
    private String cancelText = "Cancel";
    private AbstractButton cancelButton;
    private CancelCallback cancelCallback;

    public ProgressStatusBarItem() {
        super(new BorderLayout(4, 0));
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        progressBar.setStringPainted(true);
        progressBar.setString("");
        add(progressLabel, BorderLayout.WEST);
        add(progressBar, BorderLayout.CENTER);
    }

    public JLabel getProgressLabel() {
        return progressLabel;
    }

    /** The label text while no progress runs. */
    public void setDefaultStatus(String status) {
        defaultStatus = status == null ? "" : status;
        if (progressBar.getValue() == 0 || progressBar.getValue() >= 100) {
            progressLabel.setText(defaultStatus);
        }
    }

    /** Progress in percent; at 100 the progress is over and the label goes back to the default status. */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
        if (progress >= 100) {
            progressLabel.setText(defaultStatus);
        }
    }

    public void setProgressStatus(String status) {
        progressBar.setString(status == null ? "" : status);
        if (status != null && !status.isEmpty()) {
            history.add(status);
            progressBar.setToolTipText("<html>" + String.join("<br>", history) + "</html>");
        }
    }

    /** Forgets the earlier statuses and resets the bar. */
    public void clearHistory() {
        history.clear();
        progressBar.setToolTipText(null);
        progressBar.setString("");
        progressBar.setValue(0);
        progressLabel.setText(defaultStatus);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgressBarWidth(int width) {
        progressBar.setPreferredSize(new Dimension(width, progressBar.getPreferredSize().height));
        revalidate();
    }

    /** Shows a cancel button that runs this callback; null removes the button. */
    public void setCancelCallback(CancelCallback callback) {
        cancelCallback = callback;
        if (callback != null && cancelButton == null) {
            cancelButton = createCancelButton();
            cancelButton.setText(cancelText);
            cancelButton.addActionListener(e -> {
                if (cancelCallback != null) {
                    cancelCallback.cancelPerformed();
                }
            });
            add(cancelButton, BorderLayout.EAST);
        }
        if (cancelButton != null) {
            cancelButton.setVisible(callback != null);
        }
        revalidate();
    }

    public void setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(text);
        }
    }

    protected AbstractButton createCancelButton() {
        JButton button = new JButton(cancelText);
        button.setMargin(new java.awt.Insets(0, 2, 0, 2));
        button.setFocusable(false);
        return button;
    }
}
