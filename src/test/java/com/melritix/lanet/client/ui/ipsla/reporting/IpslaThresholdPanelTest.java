package com.melritix.lanet.client.ui.ipsla.reporting;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The main window's dashboard and the IP SLA reports show their titles as jide-oss StyledLabels.
 * Painting one must not need the Windows look and feel, which JDK 17 ships only on Windows (the
 * com.jidesoft build of jide-oss 3.6 referenced it and threw NoClassDefFoundError on every paint).
 * Runs headless.
 */
class IpslaThresholdPanelTest {

    @Test
    void theStyledTitlesPaint() {
        IpslaThresholdPanel panel = new IpslaThresholdPanel();
        panel.setSize(600, 200);
        layOut(panel);
        Graphics2D graphics = new BufferedImage(600, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
        assertDoesNotThrow(() -> panel.paint(graphics));
    }

    private static void layOut(Component component) {
        if (component instanceof Container) {
            ((Container) component).doLayout();
            for (Component child : ((Container) component).getComponents()) {
                layOut(child);
            }
        }
    }
}
