/*
 * DSCP color rules with a fallback color, plus a default palette of ten distinct colors.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DscpColorMappings extends AbstractColorMappings<Dscp, DscpColorMapping> implements Serializable {

    public DscpColorMappings(List<DscpColorMapping> dscpColorMappings, Color remainingColor) {
        super(dscpColorMappings, remainingColor);
    }

    /**
     * Returns a new list on each call; list order, not the variable names, decides which color is
     * which.
     */
    public static List<Color> getDefaultColors() {
        List<Color> defaultColors = new ArrayList<Color>();

        // The first entry, lightGreen, is RGB (0, 255, 255), which is cyan.
        Color lightGreen = new Color(0, 255, 255);    //00ffff
        Color darkGreen = new Color(0, 153, 51);    //009933
        Color lightPurple = new Color(153, 153, 255); //9999ff
        Color darkPurple = new Color(204, 204, 0);    //cccc00
        Color maroon = new Color(204, 0, 204);        //cc00cc
        Color darkMaroon = new Color(132, 4, 132);    //840484
        Color orange = new Color(255, 102, 102);    //ff6666
        Color darkOrange = new Color(204, 51, 0);    //cc3300
        // Likewise the ninth entry, lightBlue, is RGB (255, 255, 0), which is yellow; rely on the
        // numbers when changing the palette.
        Color lightBlue = new Color(255, 255, 0);    //ffff00
        Color darkBlue = new Color(51, 255, 0);    //33ff00

        defaultColors.add(lightGreen);
        defaultColors.add(darkGreen);
        defaultColors.add(lightPurple);
        defaultColors.add(darkPurple);
        defaultColors.add(maroon);
        defaultColors.add(darkMaroon);
        defaultColors.add(orange);
        defaultColors.add(darkOrange);
        defaultColors.add(lightBlue);
        defaultColors.add(darkBlue);

        return defaultColors;
    }
}
