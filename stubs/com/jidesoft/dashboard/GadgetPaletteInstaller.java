// Stand-in for JIDE Dashboard's GadgetPaletteInstaller (commercial, not served by Maven Central): shows
// and hides a gadget palette.
package com.jidesoft.dashboard;

import java.awt.Component;

public interface GadgetPaletteInstaller {

    boolean isPaletteVisible();

    /** Shows the palette if hidden, hides it if shown; a floating palette is placed by this component. */
    void togglePalette(Component owner);
}
