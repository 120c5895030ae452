// Stand-in for JIDE Dashboard's GadgetContainer (commercial, not served by Maven Central): one column of
// a Dashboard, holding gadget components top to bottom unless the callers set another layout.
package com.jidesoft.dashboard;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class GadgetContainer extends JPanel {

    GadgetContainer() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }
}
