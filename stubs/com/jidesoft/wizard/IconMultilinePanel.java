// Stand-in for JIDE Dialogs' IconMultilinePanel (commercial, not served by Maven Central): an icon
// beside a wrapped, read-only message.
package com.jidesoft.wizard;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.jidesoft.swing.MultilineLabel;

public class IconMultilinePanel extends JPanel {

    public IconMultilinePanel(Icon icon, String text) {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JLabel iconLabel = new JLabel(icon);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        add(iconLabel, BorderLayout.WEST);
        add(new MultilineLabel(text), BorderLayout.CENTER);
    }
}
