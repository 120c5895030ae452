/*
 * Keeps a colour palette in memory and persists it as an XML file in the application data
 * directory; the palette is a map from name to LiveActionColor plus one class index. loadColors()
 * rebuilds the map from that file, or from the palette bundled on the classpath when the file is
 * absent or cannot be parsed. saveColor() updates one entry, rewrites the whole file and then
 * notifies registered listeners through the event dispatcher. The XML layout is a root element
 * holding one element per colour followed by a final index element, and both the reader and the
 * writer depend on that order. Callers receive the synchronized map itself.
 */
package com.melritix.lanet.server.core.colors;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.colors.ColorChangeEvent;
import com.melritix.lanet.commons.core.colors.ColorChangeListener;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColor;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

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
public class ColorsServiceImpl implements ColorsService {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String SDF_COLOR_PALETTE_FILE = "SDFColorPalette.xml";

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    private final FileLocations fileLocations;

    /**
     * Keyed by the colour's name exactly as stored, with no case folding; cleared and refilled on
     * each load and returned as-is by getColorsMap().
     */
    private Map<String, LiveActionColor> colorsMap = Collections.synchronizedMap(new HashMap<>());
    private static final String FILENAME = "SDFColorPalette.xml";
    /**
     * Holds the value of the palette's trailing index element; only a load sets it, and a save
     * writes it back unchanged.
     */
    private final AtomicInteger currentClassIndex = new AtomicInteger();

    /**
     * colorsChanged uses this dispatcher's proxy to reach the registered listeners.
     */
    private final EventDispatcher<ColorChangeListener> dispatcher = new EventDispatcher<>(ColorChangeListener.class);

    public ColorsServiceImpl(FileLocations fileLocations) {
        ValidationUtils.checkNull(fileLocations);

        this.fileLocations = fileLocations;
    }

    /**
     * Loading only rebuilds the map and returns an event for it; listeners are not notified here,
     * only by saveColor.
     */
    @Override
    public synchronized ColorChangeEvent loadColors() {
        // Cleared first so that entries removed from the file do not survive a reload; if no
        // palette can be read, the returned event carries an empty map.
        colorsMap.clear();
        File file = new File(fileLocations.getAppDataDir(), "SDFColorPalette.xml");
        // A palette written by saveColor takes precedence; the bundled resource, resolved relative
        // to this class's package, is used only when no such file exists yet.
        if (!file.exists()) {
            URL url = ColorsServiceImpl.class.getResource(SDF_COLOR_PALETTE_FILE);
            if (url == null) {
                LOGGER.error("Missing color palette file. Unable to load LiveAction colors.");
                return new ColorChangeEvent(colorsMap);
            }
            loadColors(url, colorsMap, currentClassIndex);
            return new ColorChangeEvent(colorsMap);
        }
        loadColors(file, colorsMap, currentClassIndex);
        return new ColorChangeEvent(colorsMap);
    }

    // Reader that does not resolve external entities or DTDs
    private static SAXReader createReader() {
        // A feature that cannot be set is only logged, so the reader is still returned and used
        // with the parser's defaults for that feature.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        return reader;
    }

    private static void loadColors(URL file, Map<String, LiveActionColor> colorsMap, AtomicInteger currentClassIndex) {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(colorsMap);
        ValidationUtils.checkNull(currentClassIndex);

        try {
            SAXReader reader = createReader();
            Document document = reader.read(file);
            Element colorsElement = document.getRootElement();
            loadColors(colorsElement, colorsMap, currentClassIndex);
        } catch (DocumentException de) {
            // A palette that cannot be parsed falls back to the copy bundled beside
            // ProtocolColors, which is in this same package, so the name resolves to the same
            // resource path.
            try (InputStream stream = ProtocolColors.class.getResourceAsStream("SDFColorPalette.xml")) {
                loadColors(stream, colorsMap, currentClassIndex);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private static void loadColors(File file, Map<String, LiveActionColor> colorsMap, AtomicInteger currentClassIndex) {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(colorsMap);
        ValidationUtils.checkNull(currentClassIndex);

        try {
            SAXReader reader = createReader();
            Document document = reader.read(file);
            Element colorsElement = document.getRootElement();
            loadColors(colorsElement, colorsMap, currentClassIndex);
        } catch (DocumentException de) {
            // Same fallback as the URL variant: a saved file that fails to parse is ignored in
            // favour of the bundled palette.
            try (InputStream stream = ProtocolColors.class.getResourceAsStream("SDFColorPalette.xml")) {
                loadColors(stream, colorsMap, currentClassIndex);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private static void loadColors(InputStream stream, Map<String, LiveActionColor> colorsMap, AtomicInteger currentClassIndex) {
        ValidationUtils.checkNull(stream);
        ValidationUtils.checkNull(colorsMap);
        ValidationUtils.checkNull(currentClassIndex);

        try {
            SAXReader reader = createReader();
            Document document = reader.read(stream);
            Element colorsElement = document.getRootElement();
            loadColors(colorsElement, colorsMap, currentClassIndex);
        } catch (DocumentException de) {
            // This is the last fallback, so a parse failure here is only logged and leaves the map
            // as it was, which after loadColors() cleared it is empty.
            LOGGER.error(de.getMessage(), de);
        }
    }

    private static void loadColors(Element colorsElement, Map<String, LiveActionColor> colorsMap, AtomicInteger currentClassIndex) {
        ValidationUtils.checkNull(colorsElement);
        ValidationUtils.checkNull(colorsMap);
        ValidationUtils.checkNull(currentClassIndex);

        // Every child except the last is read as a colour, and the last child, whatever its name,
        // is taken as the index. For example, the children color, color, index give two map
        // entries and set the index from the third; a root with a single child yields no colours
        // at all.
        Iterator<?> i = colorsElement.elementIterator();
        while (i.hasNext()) {
            Element element = (Element) i.next();
            if (i.hasNext()) {
                // color information
                String name = getStringValue(element, "name");
                // Missing or non-numeric channels become 0 through getIntValue instead of failing,
                // unlike the index below.
                int red = getIntValue(element.attributeValue("red"));
                int green = getIntValue(element.attributeValue("green"));
                int blue = getIntValue(element.attributeValue("blue"));
                String category = getStringValue(element, "category");

                LiveActionColor protocolColor = new LiveActionColor(name, red, green, blue, category);

                // A repeated name overwrites the earlier entry, so the later element wins.
                colorsMap.put(name, protocolColor);
            } else {
                // last element -> index
                String value = element.attributeValue("value");
                // Integer.parseInt throws NumberFormatException on a missing or non-numeric value
                // attribute, and nothing on this load path catches it, so it reaches the caller of
                // loadColors().
                currentClassIndex.set(Integer.parseInt(value));

            }
        }
    }

    private static String getStringValue(Element element, String attribute) {
        ValidationUtils.checkNull(element);

        // Absent attributes read as the empty string, so name and category are never null.
        if (attribute == null || attribute.isEmpty()) {
            return "";
        }
        String name = element.attributeValue(attribute);
        if (name == null) {
            return "";
        }
        return name;
    }

    private static int getIntValue(String string) {
        // Examples: "128" gives 128, while null, "" or "abc" give 0. There is no range check, so
        // "300" or "-5" pass through unchanged.
        if (string == null || string.isEmpty()) {
            return 0;
        }
        try {
            int value = Integer.parseInt(string);
            return value;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @Override
    public synchronized void saveColor(LiveActionColor nbarProtocolColor) {
        ValidationUtils.checkNull(nbarProtocolColor);

        // The entry is replaced by name before writing, so the file holds the in-memory palette
        // including this change; listeners are notified after the write attempt, even when the
        // write failed and was only logged.
        colorsMap.put(nbarProtocolColor.getName(), nbarProtocolColor);
        saveColors(fileLocations, colorsMap, currentClassIndex);
        colorsChanged(new ColorChangeEvent(colorsMap));
    }

    private static void saveColors(FileLocations fileLocations, Map<String, LiveActionColor> colorsMap, AtomicInteger currentClassIndex) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(colorsMap);
        ValidationUtils.checkNull(currentClassIndex);

        // Always the app-data copy and never the bundled resource, so the next loadColors()
        // prefers it.
        File file = new File(fileLocations.getAppDataDir(), "SDFColorPalette.xml");

        try {
            Document doc = DocumentHelper.createDocument();
            Element configNode = doc.addElement("colors");
            for (LiveActionColor nbc : colorsMap.values()) {
                Element colorNode = configNode.addElement("color");
                colorNode.addAttribute("name", nbc.getName());
                colorNode.addAttribute("red", String.valueOf(nbc.getRed()));
                colorNode.addAttribute("green", String.valueOf(nbc.getGreen()));
                colorNode.addAttribute("blue", String.valueOf(nbc.getBlue()));
                colorNode.addAttribute("category", nbc.getCategory());
            }
            // Written after all colours so that it is the last child, which is how the reader
            // recognises it.
            Element indexNode = configNode.addElement("index");
            indexNode.addAttribute("value", String.valueOf(currentClassIndex.get()));

            OutputFormat format = OutputFormat.createPrettyPrint();

            // FileOutputStream replaces the file's previous contents.
            try (FileOutputStream out = new FileOutputStream(file)) {
                XMLWriter writer = new XMLWriter(out, format);
                writer.write(doc);
                writer.close();
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void close() {
        // Waits for shutdown only when shutdown() returns true; no other member of this class uses
        // the synchronizer.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
        }
    }

    @Override
    public void addColorChangeListener(ColorChangeListener listener) {
        ValidationUtils.checkNull(listener);

        dispatcher.addListener(listener);
    }

    @Override
    public void removeColorChangeListener(ColorChangeListener listener) {
        ValidationUtils.checkNull(listener);

        dispatcher.removeListener(listener);
    }

    private void colorsChanged(ColorChangeEvent event) {
        ValidationUtils.checkNull(event);

        // Delivered through the dispatcher's proxy, so saveColor reaches the registered listeners
        // without iterating over them here.
        dispatcher.getDispatchingProxy().colorsChanged(event);
    }

    @Override
    public Map<String, LiveActionColor> getColorsMap() {
        // Returns the synchronized map itself, so callers see later loads and saves and share its
        // lock.
        return colorsMap;
    }

    @Override
    public java.awt.Color getColor(String qosClass) {
        ValidationUtils.checkNull(qosClass);

        // Holding the map's own lock, which Collections.synchronizedMap uses as its mutex, keeps
        // the null check and the second get atomic against a concurrent clear() in loadColors().
        synchronized (colorsMap) {
            if (colorsMap.get(qosClass) == null) {
                return null;
            } else {
                return colorsMap.get(qosClass).getColor();
            }
        }
    }

    @Override
    public LiveActionColor getLiveActionColor(String qosClass) {
        ValidationUtils.checkNull(qosClass);

        // Returns null for names the palette does not contain.
        if (colorsMap.get(qosClass) == null) {
            return null;
        } else {
            return colorsMap.get(qosClass);
        }
    }

    @Override
    public java.awt.Color getDefaultColor(String name) {
        ValidationUtils.checkNull(name);

        // Picks one of 20 fallback entries, Class_0 to Class_19. Taking % before abs keeps the
        // result in 0..19 even for negative hash codes; for example, a hash code of -45 gives -45
        // % 20 = -5 and the key Class_5.
        String hashedName = "Class_" + Math.abs(name.hashCode() % 20);

        java.awt.Color color = getColor(hashedName);

        // Falls back to the shared default when the palette has no such Class_n entry, for example
        // after an empty load.
        if (color == null) {
            return LiveActionColorUtils.DEFAULT_COLOR;
        } else {
            return color;
        }
    }
}
