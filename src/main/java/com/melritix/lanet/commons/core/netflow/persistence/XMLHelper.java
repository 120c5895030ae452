/*
 * Converts between Java values and dom4j attribute strings and writes dom4j documents to disk.
 * Each typed addAttribute overload turns its value into a String and passes it to the String
 * overload. Each getValue method parses an attribute's text and, when parsing fails, logs the
 * error and returns a fixed fallback. atomicWrite keeps a recovery copy of an existing file while
 * writeXML rewrites it, whereas write overwrites with no copy and no success flag; notifyUser
 * shows a Swing warning dialog.
 */
package com.melritix.lanet.commons.core.netflow.persistence;

import com.melritix.commons.io.FileUtils;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Helper class that handles conversion of data types for conversion to/from XML
 * attributes
 */
public class XMLHelper {

    private final static Logger LOGGER = LogManager.getLogger();



    /**
     * Beeps, then opens a modal warning dialog titled "Topology" with no parent component; the
     * call blocks until the user dismisses it.
     */
    public static void notifyUser(String msg) {
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(null, msg, "Topology", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns the element that dom4j hands back, so calls can be chained.
     */
    public static Element addAttribute(Element element, String tag, String value) {
        return element.addAttribute(tag, value);
    }

    public static Element addAttribute(Element element, String tag, int value) {
        return addAttribute(element, tag, Integer.toString(value));
    }

    public static Element addAttribute(Element element, String tag, float value) {
        return addAttribute(element, tag, String.valueOf(value));
    }

    public static Element addAttribute(Element element, String tag, long value) {
        return addAttribute(element, tag, String.valueOf(value));
    }

    public static Element addAttribute(Element element, String tag, boolean value) {
        return addAttribute(element, tag, String.valueOf(value));
    }

    public static Element addAttribute(Element element, String tag, double value) {
        return addAttribute(element, tag, String.valueOf(value));
    }

    /**
     * Stores the colour as a signed ARGB int including alpha; opaque red, for example, is written
     * as "-65536", and getValueColor reads it back with alpha enabled.
     */
    public static Element addAttribute(Element element, String tag, Color value) {
        return addAttribute(element, tag, value.getRGB());
    }

    /**
     * The value must be a Color; any other Paint makes the cast throw ClassCastException.
     */
    public static Element addAttribute(Element element, String tag, Paint value) {
        return addAttribute(element, tag, ((Color) value).getRGB());
    }

    public static String getValueString(Attribute attribute) {
        return attribute.getValue();
    }

    /**
     * On text that does not parse, logs the error and returns -1. The Long reader below returns 0
     * in the same case, and the Float and Double readers return -1.
     */
    public static Integer getValueInt(Attribute attribute) {
        try {
            return Integer.parseInt(attribute.getValue());
        } catch (NumberFormatException e) {
            LOGGER.error("Unable to convert attribute", e);
        }
        return -1;
    }

    public static Long getValueLong(Attribute attribute) {
        try {
            return Long.parseLong(attribute.getValue());
        } catch (NumberFormatException e) {
            LOGGER.error("Unable to convert attribute", e);
        }
        return 0L;
    }
    public static Float getValueFloat(Attribute attribute) {
        try {
            return Float.parseFloat(attribute.getValue());
        } catch (NumberFormatException e) {
            LOGGER.error("Unable to convert attribute", e);
        }
        return -1.0f;
    }

    public static Boolean getValueBool(Attribute attribute) {
        // Parsing never fails: only "true" in any letter case yields true, and any other text,
        // including "yes" or "1", yields false.
        return Boolean.parseBoolean(attribute.getValue());  //FIXME: no exception thrown -> check if valid property
    }

    public static Double getValueDouble(Attribute attribute) {
        try {
            return Double.parseDouble(attribute.getValue());
        } catch (NumberFormatException e) {
            LOGGER.error("Unable to convert attribute", e);
        }
        return -1.0d;
    }

    public static Color getValueColor(Attribute attribute) {
        // A value that fails to parse becomes -1, which with alpha enabled is opaque white, since
        // all ARGB bits are set.
        return new Color(XMLHelper.getValueInt(attribute), true);
    }

    /**
     * Encapsulates the logic checks necessary to find an arbitrary element based on the name
     * <br/>The returned element can be cast to a respective type if necessary.
     * @param element whose child elements will be examined
     * @param name of the element to find
     * @return found element
     */
    public static Element findElement(Element element, String name)
    {
        // Looks only at direct children and returns the first one with the given name, or null
        // when there is none.
        if(element.elementIterator(name).hasNext()) {
            return element.elementIterator(name).next();
        } else {
            return null;
        }
    }


    /**
     * Helper method to perform synchronized write on XML database. Saves
     * a recovery copy of the original file while writing the new file and
     * deletes the copy only if the write succeeds.
     */
    public static synchronized void atomicWrite(File file, Document doc) {
        // If file exists backup original
        if(file.exists()) {
            // The copy sits next to the file, with "-recovery" appended to its absolute path, e.g.
            // "/data/net.xml-recovery".
            File temp_file = new File(file.getAbsoluteFile() + "-recovery");
            try {
                FileUtils.copyFile(file, temp_file);
                // The copy has to finish first. If copying throws, writeXML is never called and
                // the original stays untouched; if the write fails, the recovery copy is kept
                // beside the partly written file.
                if(writeXML(file, doc)) {
                    temp_file.delete();
                }
            } catch (IOException ex) {
                LOGGER.error("Unable to create recovery XML file", ex);
            }
        } else {
            // A new file has no previous content to protect, so it is written directly and the
            // result is ignored.
            writeXML(file, doc);
        }
    }

    private static boolean writeXML(File file, Document doc) {
        boolean writeOk = true;
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            // Opening the FileWriter can also throw IOException; that goes to the outer catch, is
            // logged with the close message and makes the method return false.
            XMLWriter writer = new XMLWriter(new FileWriter(file), format);
            try {
                writer.write(doc);
            } catch (IOException e) {
                writeOk = false;
                LOGGER.error("Unable to write XML file", e);
            }
            // Closing flushes the buffered output. It runs even after a failed write, and a
            // failure here also makes the method return false.
            writer.close();
        } catch (IOException e) {
            writeOk = false;
            LOGGER.error("Unable to close file", e);
        }
        return writeOk;
    }


    /**
     * Produces the same output as writeXML, but with no recovery copy, no success flag and no
     * synchronization.
     */
    public static void write(File file, Document doc) {
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(new FileWriter(file), format);
            try {
                writer.write(doc);
            } catch (IOException e) {
                LOGGER.error("Unable to write XML file", e);
            }
            writer.close();
        } catch (IOException e) {
            LOGGER.error("Unable to close file", e);
        }
    }

}
