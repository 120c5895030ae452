/*
 * Static protocol colour palette behind a lazily created singleton, whose construction loads the
 * app-data palette file into a static map and falls back to the bundled resource when the file
 * cannot be parsed. storeColors() writes the map back in the same layout, with the colours first
 * and the index last. Keys are lower-cased names and every lookup lower-cases its argument, so
 * matching ignores case. setColor and addColor announce changes to PropertyChangeListeners
 * registered through the static add and remove methods. All state is static and shared by every
 * caller.
 */
package com.melritix.lanet.server.core.colors;

import com.melritix.commons.io.FileManagement;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * This class is used to load the NBAR protocol colour.
 */
class ProtocolColors {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by all callers; the key is the lower-cased name, while the ProtocolColor keeps the
     * name as written.
     */
    private static HashMap<String, ProtocolColor> colorMap = new HashMap<>();
    private static ProtocolColors instance = null;
    private static File file;
    /**
     * Events name the changed colour as the property; the map object serves only as the event
     * source.
     */
    private static final PropertyChangeSupport colorChangeSupport = new PropertyChangeSupport(ProtocolColors.colorMap);

    /**
     * Set from the palette's trailing index element and written back unchanged by storeColors.
     */
    public static int CURRENT_CLASS_INDEX = 0;

    private ProtocolColors() {
        // Load local colours
        file = new File(FileManagement.getAppDataDir(), "SDFColorPalette.xml");
        loadColors(file);

    }

    /**
     * The constructor, and with it the file load, runs only when no instance exists yet; later
     * calls reuse the loaded map.
     */
    public static ProtocolColors getInstance() {
        if (instance == null) {
            instance = new ProtocolColors();
        }
        return instance;
    }

    public static void addProtocolColorListener(PropertyChangeListener pcl) {
        colorChangeSupport.addPropertyChangeListener(pcl);
    }

    public static void removeProtocolColorListener(PropertyChangeListener pcl) {
        colorChangeSupport.removePropertyChangeListener(pcl);
    }

    public HashMap<String, ProtocolColor> getColors() {
        return colorMap;
    }

    public ProtocolColor getProtocolColor(String name) {
        // Lower-casing the key means "HTTP" and "http" find the same entry; a null name throws
        // NullPointerException.
        if (colorMap.get(name.toLowerCase()) != null) {
            return colorMap.get(name.toLowerCase());
        } else {
            return null;
        }
    }

    public Color getColor(String name) {

        if (colorMap.get(name.toLowerCase()) != null) {
            return colorMap.get(name.toLowerCase()).getColor();
        } else {
            // Unknown names get one of the Class_0..Class_19 entries, where % before abs keeps the
            // index non-negative; getProtocolColor lower-cases that key, so the entry matches in
            // whatever case it was saved.
            return getProtocolColor("Class_" + Math.abs(name.hashCode() % 20)).getColor();
        }
    }

    public void setColor(String name, Color rgb) {
        ProtocolColor color = getProtocolColor(name);
        // Unknown names are ignored silently; a known colour is changed in place, so holders of
        // that ProtocolColor see the new values.
        if (color != null) {
            color.setRed(rgb.getRed());
            color.setGreen(rgb.getGreen());
            color.setBlue(rgb.getBlue());
            // With an old value of null, PropertyChangeSupport fires even when the colour is
            // unchanged.
            colorChangeSupport.firePropertyChange(name, null, rgb);
        }
    }

    public void addColor(ProtocolColor color) {
        // Replaces any entry whose name differs only in case, and fires with the name as given
        // rather than lower-cased.
        colorMap.put(color.getName().toLowerCase(), color);
        colorChangeSupport.firePropertyChange(color.getName(), null, color.getColor());
    }

    // Reader that does not resolve external entities or DTDs
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.warn("Unable to configure XML reader", e);
        }
        return reader;
    }

    /**
     * Entries are added without clearing the map, so a load merges over existing entries; the
     * return value is always the static map itself.
     */
    private static HashMap<String, ProtocolColor> loadColors(InputStream stream) {

        try {
            SAXReader reader = createReader();
            Document document = reader.read(stream);
            Element colorsElement = document.getRootElement();
            loadColors(colorsElement);
        } catch (DocumentException de) {
            LOGGER.error("Error reading document", de);
        }

        return colorMap;
    }

    private static HashMap<String, ProtocolColor> loadColors(File file) {
        try {
            SAXReader reader = createReader();
            Document document = reader.read(file);
            Element colorsElement = document.getRootElement();
            loadColors(colorsElement);
        } catch (DocumentException de) {
            // A palette file that cannot be parsed is replaced by the bundled copy in this
            // package.
            try (InputStream stream = ProtocolColors.class.getResourceAsStream("SDFColorPalette.xml")) {
                loadColors(stream);
            } catch (IOException e) {
                LOGGER.error("IO exception", e);
            }
        }

        return colorMap;
    }

    private static void loadColors(Element colorsElement) {
        Iterator i = colorsElement.elementIterator();
        while (i.hasNext()) {
            Element element = (Element) i.next();
            // All children except the last are colours, and the last is taken as the index, the
            // same layout rule as in ColorsServiceImpl.
            if (i.hasNext()) {
                // color information
                String name = element.attributeValue("name");
                String red = element.attributeValue("red");
                String green = element.attributeValue("green");
                String blue = element.attributeValue("blue");
                String category = element.attributeValue("category");

                ProtocolColor protocolColor = new ProtocolColor();
                protocolColor.setName(name);
                // Channels are parsed directly, so a missing or non-numeric value throws
                // NumberFormatException, which the DocumentException handlers do not catch; a
                // missing name throws NullPointerException at toLowerCase below.
                protocolColor.setRed(Integer.parseInt(red));
                protocolColor.setGreen(Integer.parseInt(green));
                protocolColor.setBlue(Integer.parseInt(blue));
                protocolColor.setCategory(category);

                colorMap.put(name.toLowerCase(), protocolColor);
            } else {
                // last element -> index
                String value = element.attributeValue("value");
                CURRENT_CLASS_INDEX = Integer.parseInt(value);
            }
        }
    }

    /**
     * Writes the static map's colours and then CURRENT_CLASS_INDEX to the given file, replacing
     * its contents; I/O failures are only logged.
     */
    private static void storeColors(ProtocolColors colors, File file) {
        try {
            Document doc = DocumentHelper.createDocument();
            Element configNode = doc.addElement("colors");
            for (ProtocolColor color : colorMap.values()) {
                Element colorNode = configNode.addElement("color");
                colorNode.addAttribute("name", color.getName());
                colorNode.addAttribute("red", String.valueOf(color.getRed()));
                colorNode.addAttribute("green", String.valueOf(color.getGreen()));
                colorNode.addAttribute("blue", String.valueOf(color.getBlue()));
                colorNode.addAttribute("category", color.getCategory());
            }
            // Written last so that the reader finds it as the final child.
            Element indexNode = configNode.addElement("index");
            indexNode.addAttribute("value", String.valueOf(CURRENT_CLASS_INDEX));

            OutputFormat format = OutputFormat.createPrettyPrint();

            try (FileOutputStream out = new FileOutputStream(file)) {
                XMLWriter writer = new XMLWriter(out, format);
                writer.write(doc);
                writer.close();
            }
        } catch (IOException e) {
            LOGGER.error("IO exception", e);
        }
    }

    public void storeColors() {
        if (file == null) {
            file = new File(FileManagement.getAppDataDir(), "SDFColorPalette.xml");
        }
        storeColors(this, file);
    }

}
