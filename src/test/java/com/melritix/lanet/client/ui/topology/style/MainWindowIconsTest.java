/*
 * Loads the images the main window depends on and fails at the first one that is missing. One test
 * builds the system topology, then paints every Icon field of three style classes and every
 * built-in network object shape icon into a 32 by 32 image and counts them. The other test reads
 * each String field of SDFIconsFactory's nested classes as a class-path resource and decodes it
 * with ImageIO.
 */
package com.melritix.lanet.client.ui.topology.style;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.client.ui.topology.system.InterfaceLayoutSystemTopology;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.graph.SparseMultigraph;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.junit.jupiter.api.Test;

/**
 * The main window's technology panels (LiveActionDockingFrame.setupTechnologyPanels) start with
 * the interface layout system topology, whose styles load the topology node icons through
 * TopologyIconUtil; the window's menus, tables and dialogs take their images from
 * SDFIconsFactory. Runs headless.
 */
class MainWindowIconsTest {

    @Test
    void theSystemTopologyBuildsWithEveryNodeIcon() throws Exception {
        // The topology is built on an empty static layout so that its style classes are loaded,
        // and their icons created, before their fields are read reflectively below.
        assertNotNull(new InterfaceLayoutSystemTopology(new StaticLayout<>(new SparseMultigraph<>())));

        // Read reflectively because the field need not be public; the value serves as the instance
        // for InterfaceVertexStyle's non-static Icon fields.
        Object interfaceStyle = staticValue(TopologyStyles.class.getDeclaredField("NETFLOW_INTERFACE_STYLE"));
        // A null instance only works for classes whose Icon fields are static;
        // InterfaceVertexStyle gets the style object so that its instance fields can be read.
        int icons = checkIcons(TopologyStyles.class, null) + checkIcons(DeviceVertexStyle.class, null)
                + checkIcons(InterfaceVertexStyle.class, interfaceStyle);
        for (GenericNetworkObjectShapeType shape : GenericNetworkObjectShapeType.values()) {
            // CUSTOM is left out of the check; each other shape must supply an icon that paints.
            if (shape != GenericNetworkObjectShapeType.CUSTOM) {
                paint(shape.getIcon(), shape.name());
                icons++;
            }
        }
        // Fails if reflection finds far fewer icons than expected, for example when the fields
        // stop being declared as Icon; the message reports the count found.
        assertTrue(icons > 40, icons + " icons");
    }

    @Test
    void everySdfIconsFactoryImageIsOnTheClassPath() throws Exception {
        // Each nested class of SDFIconsFactory is treated as a group of image path constants.
        for (Class<?> group : SDFIconsFactory.class.getDeclaredClasses()) {
            for (Field field : group.getDeclaredFields()) {
                // The mail header logo is the server's mails', not the window's.
                if (field.getType() != String.class) {
                    continue;
                }
                // Reads the static value; Class.getResource resolves a path without a leading
                // slash relative to SDFIconsFactory's package.
                String path = (String) field.get(null);
                URL url = SDFIconsFactory.class.getResource(path);
                assertNotNull(url, group.getSimpleName() + "." + field.getName() + ": " + path);
                // ImageIO.read returns null when no registered reader understands the data, so a
                // resource that exists but is not an image fails here.
                assertNotNull(ImageIO.read(url), "not an image: " + path);
            }
        }
    }

    /**
     * Counts and paints each declared field of type exactly Icon. Inherited fields and fields
     * declared as an Icon subtype are not counted. Static fields are read with a null receiver and
     * instance fields from the given instance; setAccessible lets private fields be read.
     */
    private static int checkIcons(Class<?> type, Object instance) throws Exception {
        int icons = 0;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == Icon.class) {
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                field.setAccessible(true);
                paint((Icon) field.get(isStatic ? null : instance), type.getSimpleName() + "." + field.getName());
                icons++;
            }
        }
        return icons;
    }

    private static Object staticValue(Field field) throws Exception {
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A null icon fails with the field's name. Drawing onto an ARGB buffer with no component also
     * runs the icon's paint code, so an icon that fails only when drawn is caught as well.
     */
    private static void paint(Icon icon, String name) {
        assertNotNull(icon, name);
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.createGraphics(), 0, 0);
    }
}
