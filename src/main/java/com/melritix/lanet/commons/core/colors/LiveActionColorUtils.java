/*
 * Helpers around ColorsService: look up a name's category or color with a default fallback, save a
 * color while keeping its existing category, and pick colors by position for alerts and chart
 * series.
 */
package com.melritix.lanet.commons.core.colors;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.List;
import java.util.Random;

public final class LiveActionColorUtils {

    /**
     * Green fallback, also used by the LiveActionColor constructor that takes no components.
     */
    public static final Color DEFAULT_COLOR = Color.GREEN;

    private LiveActionColorUtils() {
        // utility class
    }

    public static String getCategory(ColorsService service, String name) {

        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(name);

        LiveActionColor classColor = service.getColorsMap().get(name);
        // A name missing from the map yields an empty category rather than null.
        return classColor == null ? "" : classColor.getCategory();

    }

    public static Color getColor(ColorsService service, String name) {

        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(name);

        Color color = service.getColor(name);
        // A null from the service means no stored color, so the service's per-name default is
        // asked instead.
        if (color == null) {
            return service.getDefaultColor(name);
        }
        return color;

    }

    public static void saveColor(ColorsService service, String name, Color color) {

        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(color);

        // The existing category is carried over; a name not yet in the map is saved with an empty
        // category.
        String category = getCategory(service, name);
        service.saveColor(new LiveActionColor(name, color, category));

    }

    public static Color getColorForAlerts(int position) {
        Color color;
        switch (position) {
            case 0:
                color = new Color(46, 92, 138);
                break;
            case 1:
                color = new Color(204, 102, 204);
                break;
            case 2:
                color = new Color(102, 153, 204);
                break;
            case 3:
                color = new Color(102, 204, 204);
                break;
            default:
                // Positions other than 0 to 3, negatives included, get a random color;
                // nextInt(255) yields 0 to 254, so no component reaches 255.
                Random rand = new Random();
                color = new Color(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
                break;
        }
        return color;
    }

    public static Color getColorFor10ColorScheme(int position) {

        List<Color> colors = ColorUtils.getColors();
        // A position below the ColorUtils list size reads from that list, so switch cases 0 to 9
        // apply only when the list is shorter than the position; a negative position also passes
        // this test and makes get throw IndexOutOfBoundsException.
        if (position < colors.size()) {
            return colors.get(position);
        }

        switch (position) {
            case 0:
                return new Color(204, 0x66, 0x66);
            case 1:
                return new Color(184, 122, 61);
            case 2:
                return new Color(0x8a, 0x5c, 0x2e);
            case 3:
                return new Color(255, 177, 20);
            case 4:
                return new Color(46, 92, 138);
            case 5:
                return new Color(204, 102, 204);
            case 6:
                return new Color(102, 102, 204);
            case 7:
                return new Color(102, 153, 204);
            case 8:
                return new Color(102, 204, 204);
            case 9:
                return new Color(128, 153, 0);
            default:
                Random rand = new Random();
                return new Color(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
        }
    }

}
