// Stand-in for JIDE Components' LabelStatusBarItem (commercial, not served by Maven Central): a status
// bar item showing a text.
package com.jidesoft.status;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

public class LabelStatusBarItem extends JLabel {

    public LabelStatusBarItem() {
        this("");
    }

    public LabelStatusBarItem(String text) {
        super(text);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    }
}
