/*
 * Status bar for the playback window. It holds a hidden fixed-width label and a transparent,
 * borderless text field that takes up the remaining width.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.status.LabelStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.lanet.commons.ui.TextStatusField;

import javax.swing.BoxLayout;

public class NFPlaybackStatusBar extends StatusBar {
    private TextStatusField statusTextField;

    public NFPlaybackStatusBar() {
        super();

        // Separators are turned off, so nothing is inserted between the hidden label and the text
        // field.
        setAutoAddSeparator(false);
        setLayout(new JideBoxLayout(this, BoxLayout.X_AXIS));

        LabelStatusBarItem emptyLabel = createLabel("");
        emptyLabel.setVisible(false);
        add(emptyLabel, "fix");

        statusTextField = new TextStatusField(" ");
        statusTextField.setBorder(null);
        statusTextField.setOpaque(false);
        // In JideBoxLayout, "fix" keeps an item at its preferred size while "vary" lets it absorb
        // the leftover space.
        add(statusTextField, "vary");
    }

    private LabelStatusBarItem createLabel(String label) {
        LabelStatusBarItem item = new LabelStatusBarItem(label);
        return item;
    }

    public void setStatusTextField(String statusTextFieldString) {
        // A leading space is added to every message, matching the single-space initial text, so
        // status text keeps a one-character gap from the left edge.
        this.statusTextField.setText(" " + statusTextFieldString);
    }
}
