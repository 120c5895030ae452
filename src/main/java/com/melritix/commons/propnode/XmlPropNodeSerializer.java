/*
 * Converts a PropNode tree to and from XML, with one element per node and one attribute per
 * property. Element and attribute names are escaped so arbitrary strings fit XML name rules, and
 * each attribute name carries a one-letter type-code suffix telling the reader which Stringer
 * parses the value. Attribute values are escaped to printable ASCII without backslashes. Writing
 * recurses from the root, while reading is a StAX event loop that keeps a stack of open nodes and
 * returns when the root element closes. Failures in either direction surface as an IOException
 * wrapping the cause.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.BooleanStringer;
import com.melritix.commons.text.stringers.ByteStringer;
import com.melritix.commons.text.stringers.CharacterStringer;
import com.melritix.commons.text.stringers.DoubleStringer;
import com.melritix.commons.text.stringers.FloatStringer;
import com.melritix.commons.text.stringers.IntegerStringer;
import com.melritix.commons.text.stringers.LongStringer;
import com.melritix.commons.text.stringers.ShortStringer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A {@link PropNodeSerializer} that reads and writes nodes using XML.
 */
public class XmlPropNodeSerializer implements PropNodeSerializer {
    private static final String INDENTATION_STRING = " ";

    private static final Stringer<Byte> BYTE_STRINGER = new ByteStringer();
    private static final Stringer<Short> SHORT_STRINGER = new ShortStringer();
    private static final Stringer<Integer> INTEGER_STRINGER = new IntegerStringer();
    private static final Stringer<Long> LONG_STRINGER = new LongStringer();
    private static final Stringer<Float> FLOAT_STRINGER = new FloatStringer();
    private static final Stringer<Double> DOUBLE_STRINGER = new DoubleStringer();
    private static final Stringer<Boolean> BOOLEAN_STRINGER = new BooleanStringer();
    private static final Stringer<Character> CHARACTER_STRINGER = new CharacterStringer();

    /**
     * Suffixes appended to attribute names; they are all distinct, so decodeValue can choose the
     * parser from the last character alone.
     */
    private static final char BYTE_CODE = 'Y';
    private static final char SHORT_CODE = 'T';
    private static final char INTEGER_CODE = 'I';
    private static final char LONG_CODE = 'L';
    private static final char FLOAT_CODE = 'F';
    private static final char DOUBLE_CODE = 'D';
    private static final char BOOLEAN_CODE = 'B';
    private static final char CHARACTER_CODE = 'H';
    private static final char STRING_CODE = 'R';

    /**
     * Keyed by exact runtime class, so getTypeCode accepts only these nine wrapper and String
     * types.
     */
    private static final Map<Class<?>, Character> typeCodeMap;
    static {
        ImmutableMapBuilder<Class<?>, Character> map = new ImmutableMapBuilder<Class<?>, Character>();
        map.put(Byte.class, BYTE_CODE);
        map.put(Short.class, SHORT_CODE);
        map.put(Integer.class, INTEGER_CODE);
        map.put(Long.class, LONG_CODE);
        map.put(Float.class, FLOAT_CODE);
        map.put(Double.class, DOUBLE_CODE);
        map.put(Boolean.class, BOOLEAN_CODE);
        map.put(Character.class, CHARACTER_CODE);
        map.put(String.class, STRING_CODE);
        typeCodeMap = map.freeze();
    }

    /**
     * Each of these patterns matches exactly one character; the encoders test characters one at a
     * time against them.
     */
    private static final Pattern XML_NAME_INIT_CHARS_PATTERN = Pattern.compile("^[a-zA-Z_]$");
    private static final Pattern XML_NAME_CHARS_PATTERN = Pattern.compile("^[a-zA-Z0-9-_]$");
    /**
     * Encodes the empty name; a real name "_." cannot collide with it, because its '.' is escaped
     * and it becomes "_.002e".
     */
    private static final String EMPTY_STRING_XML_NAME = "_.";
    /**
     * Printable ASCII from space to tilde, minus the backslash, which introduces escapes.
     */
    private static final Pattern XML_ATTRIBUTE_CHARS_PATTERN = Pattern.compile("^[\\x20-\\x7e&&[^\\\\]]$");
    /**
     * Lowercase only, matching the %04x output of the encoders.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^[0-9a-f]{4}$");

    private boolean indent;

    /**
     * Creates a new {@link XmlPropNodeSerializer}.
     * @param indent
     *            Indicates whether the resulting XML should be indented.
     */
    public XmlPropNodeSerializer(boolean indent) {
        this.indent = indent;
    }

    /**{@inheritDoc}*/
    @Override
    public void write(OutputStream out, PropNode root) throws IOException {
        try {
            // This writer and the reader in read both use the platform default charset, and no XML
            // declaration is emitted.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            if (indent) {
                IndentingXMLStreamWriter indenting = new IndentingXMLStreamWriter(xmlWriter);
                indenting.setIndent(INDENTATION_STRING);
                xmlWriter = indenting;
            }
            // XMLStreamWriter.close does not close the underlying output, so the caller's stream
            // stays open.
            writeNode(xmlWriter, root);
            xmlWriter.close();
        }
        catch (Exception e) {
            throw new IOException("failed to write prop node", e);
        }
    }

    /**{@inheritDoc}*/
    @Override
    public PropNode read(InputStream in) throws IOException {
        try {
            InputStreamReader reader = new InputStreamReader(in);
            // DTDs and external entities are never needed for prop nodes
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = factory.createXMLStreamReader(reader);
            // Open nodes with the innermost first; its size equals the current element depth.
            Deque<PropNode> stack = new ArrayDeque<PropNode>();
            while (true) {
                // Only start and end events are handled; text, comments and whitespace between
                // elements are skipped, so indented input reads the same.
                int event = xmlReader.next();
                switch (event) {
                    case XMLStreamConstants.START_ELEMENT: {
                        PropNode parent = stack.peekFirst();
                        String xmlName = xmlReader.getLocalName();
                        // Names are interned so repeated names across many nodes share one String
                        // instance.
                        String nodeName = fromXmlName(xmlName).intern();
                        // The first element becomes the root PropNodeImpl; each later one is added
                        // under the node on top of the stack.
                        PropNode node = (parent == null) ? new PropNodeImpl(nodeName) : parent.addChild(nodeName);
                        stack.addFirst(node);
                        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                            String codedName = xmlReader.getAttributeLocalName(i);
                            String codedValue = xmlReader.getAttributeValue(i);
                            // read the type code from the name
                            if (codedName.isEmpty())
                                throw new IOException("attribute name is empty");
                            char typeCode = codedName.charAt(codedName.length() - 1);
                            String propName = fromXmlName(codedName.substring(0, codedName.length() - 1)).intern();
                            // decode the value accordingly
                            Object value = decodeValue(fromXmlAttribute(codedValue), typeCode);
                            node.putProperty(propName, value);
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        PropNode top = stack.removeFirst();
                        // An empty stack means the root element has closed; anything after it in
                        // the stream is never read.
                        if (stack.isEmpty()) {
                            xmlReader.close();
                            return top;
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException("failed to read prop node", e);
        }
    }

    private static void writeNode(XMLStreamWriter writer, PropNode node) throws XMLStreamException, ConversionException {
        String xmlName = toXmlName(node.getName());
        writer.writeStartElement(xmlName);
        // Attributes are written before recursing into children because StAX accepts attributes
        // only directly after writeStartElement.
        Iterator<Map.Entry<String, Object>> iter = node.propertyEntryIterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String name = entry.getKey();
            Object value = entry.getValue();
            // append the type code onto the name
            char typeCode = getTypeCode(value.getClass());
            String codedName = toXmlName(name) + typeCode;
            // append the encoded value
            String codedValue = toXmlAttribute(encodeValue(value, typeCode));
            writer.writeAttribute(codedName, codedValue);
        }
        for (PropNode child : node) {
            writeNode(writer, child);
        }
        writer.writeEndElement();
    }

    private static char getTypeCode(Class<?> type) {
        Character typeCode = typeCodeMap.get(type);
        if (typeCode == null)
            throw new IllegalArgumentException("unsupported type: " + type);
        return typeCode;
    }

    /**
     * Each character outside the allowed set becomes a marker plus four lowercase hex digits of
     * its UTF-16 code unit: '_..' for the first character, '.' for later ones, which keeps names
     * from starting with a digit. Example: "1a b" becomes "_..0031a.0020b".
     */
    private static String toXmlName(String s) {
        if (s.isEmpty())
            return EMPTY_STRING_XML_NAME;
        // xml name restrictions:
        // – Names can contain letters, numbers, and other characters
        // – Names cannot start with a number
        // – Names cannot start with the letters xml (or XML, or Xml, etc)
        // – Names cannot contain spaces
        // – Any name can be used, no words are reserved
        // – Names can be reused in different namespaces
        Matcher initMatcher = XML_NAME_INIT_CHARS_PATTERN.matcher("");
        Matcher matcher = XML_NAME_CHARS_PATTERN.matcher("");
        StringBuilder buf = new StringBuilder(s.length());
        // examine first character
        String initChar = s.substring(0, 1);
        if (initMatcher.reset(initChar).matches())
            buf.append(initChar);
        else
            buf.append("_..").append(String.format("%04x", (int) initChar.charAt(0)));
        // examine each remaining character
        for (int i = 1; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            matcher.reset(ch);
            if (matcher.matches())
                buf.append(ch);
            else
                buf.append('.').append(String.format("%04x", (int) ch.charAt(0)));
        }
        return buf.toString();
    }

    /**
     * Reverses toXmlName. Dropping the first two characters of a '_..' prefix leaves a plain '.'
     * escape, so one loop decodes both markers. Example: "_..0031a" becomes ".0031a", which
     * decodes to '1' followed by 'a'.
     */
    private static String fromXmlName(String s) throws ParseException {
        if (s.equals(EMPTY_STRING_XML_NAME))
            return "";
        // fast path
        if (!s.contains("."))
            return s;
        // skip initial name character encoding
        if (s.startsWith("_.."))
            s = s.substring(2);
        // decode the remaining characters
        StringBuilder buf = new StringBuilder(s.length());
        Matcher hexMatcher = HEX_PATTERN.matcher("");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') {
                // the next four characters contain hex value of encoded character
                String hex = null;
                // Fewer than four characters left, or any character outside lowercase hex, raises
                // ParseException; otherwise i advances past the four digits.
                if (s.length() < i + 1 + 4 || !hexMatcher.reset(hex = s.substring(i + 1, i + 1 + 4)).matches())
                    throw new ParseException("failed to parse encoded xml name");
                c = (char) Integer.parseInt(hex, 16);
                i += 4;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Example: a\b becomes a\005cb and a tab becomes \0009; characters above 0x7e are escaped per
     * UTF-16 code unit, so a surrogate pair yields two escapes.
     */
    private static String toXmlAttribute(String s) {
        // only printable ASCII characters other than the backslash escape character are kept as they are
        Matcher matcher = XML_ATTRIBUTE_CHARS_PATTERN.matcher(s);
        if (matcher.matches())
            return s;
        // must escape certain characters
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            matcher.reset(ch);
            if (matcher.matches())
                buf.append(ch);
            else
                buf.append('\\').append(String.format("%04x", (int) ch.charAt(0)));
        }
        return buf.toString();
    }

    /**
     * The XML parser has already resolved entity references in attribute values, so only the
     * backslash escapes from toXmlAttribute remain to decode.
     */
    private static String fromXmlAttribute(String s) throws ParseException {
        // fast path
        if (!s.contains("\\"))
            return s;
        // decode the characters
        StringBuilder buf = new StringBuilder(s.length());
        Matcher hexMatcher = HEX_PATTERN.matcher("");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // the next four characters contain hex value of escaped character
                String hex = null;
                if (s.length() < i + 1 + 4 || !hexMatcher.reset(hex = s.substring(i + 1, i + 1 + 4)).matches())
                    throw new ParseException("failed to parse encoded xml attribute");
                c = (char) Integer.parseInt(hex, 16);
                i += 4;
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * The code comes from getTypeCode on the same value, so each cast matches its class; strings
     * need no conversion because toXmlAttribute handles escaping.
     */
    private static String encodeValue(Object o, char typeCode) {
        switch (typeCode) {
            case BYTE_CODE: return BYTE_STRINGER.toString((Byte)o);
            case SHORT_CODE: return SHORT_STRINGER.toString((Short)o);
            case INTEGER_CODE: return INTEGER_STRINGER.toString((Integer)o);
            case LONG_CODE: return LONG_STRINGER.toString((Long)o);
            case FLOAT_CODE: return FLOAT_STRINGER.toString((Float)o);
            case DOUBLE_CODE: return DOUBLE_STRINGER.toString((Double)o);
            case BOOLEAN_CODE: return BOOLEAN_STRINGER.toString((Boolean)o);
            case CHARACTER_CODE: return CHARACTER_STRINGER.toString((Character)o);
            case STRING_CODE: return (String)o;
            default: throw new IllegalArgumentException("unhandled type code: " + typeCode);
        }
    }

    /**
     * An unknown suffix letter throws IllegalArgumentException, which read reports as IOException;
     * string values are interned like names.
     */
    private static Object decodeValue(String s, char typeCode) throws ConversionException {
        switch (typeCode) {
            case BYTE_CODE: return BYTE_STRINGER.fromString(s);
            case SHORT_CODE: return SHORT_STRINGER.fromString(s);
            case INTEGER_CODE: return INTEGER_STRINGER.fromString(s);
            case LONG_CODE: return LONG_STRINGER.fromString(s);
            case FLOAT_CODE: return FLOAT_STRINGER.fromString(s);
            case DOUBLE_CODE: return DOUBLE_STRINGER.fromString(s);
            case BOOLEAN_CODE: return BOOLEAN_STRINGER.fromString(s);
            case CHARACTER_CODE: return CHARACTER_STRINGER.fromString(s);
            case STRING_CODE: return s.intern();
            default: throw new IllegalArgumentException("unhandled type code: " + typeCode);
        }
    }
}
