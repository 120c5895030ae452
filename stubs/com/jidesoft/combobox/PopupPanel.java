// Stand-in for JIDE's com.jidesoft.combobox.PopupPanel (commercial JIDE Grids, not served by Maven
// Central): the content of a combo box popup, naming the component that gets the focus when it shows.
package com.jidesoft.combobox;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Component;

public class PopupPanel extends JPanel {

    private Component defaultFocusComponent;

    public PopupPanel() {
        super(new BorderLayout());
    }

    public Component getDefaultFocusComponent() {
        return defaultFocusComponent;
    }

    public void setDefaultFocusComponent(Component defaultFocusComponent) {
        this.defaultFocusComponent = defaultFocusComponent;
    }
}
