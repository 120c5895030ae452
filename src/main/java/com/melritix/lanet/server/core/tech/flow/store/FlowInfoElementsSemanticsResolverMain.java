/*
 * Rewrites a text file of information-element declarations so that each declared element's name
 * and semantics agree with an IPFIX registry XML file. main first builds a map from element id to
 * InfoElementDefinition with parseXMLFile, whose records are filled in by the inner class using
 * parseSemantics and parseDataType. parseOriginalSemanticsFile then streams the old file line by
 * line, looks each declared id up in that map and writes the corrected, reformatted line to the
 * new file. The map is the only state the two stages share.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FlowInfoElementsSemanticsResolverMain {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String semanticsPath = "C:\\Users\\jdoe\\Desktop\\semantics_work\\";


    private static final String ianaIpfixFileName = "iana_ipfix_stuff_2.xml";
    private static final String originalSemanticsFileName = "flow.semantics.r0.1.txt";
    private static final String newSemanticsFileName = "flow.semantics.r1.1.txt";

    private static File originalSemanticsFile = new File(semanticsPath + originalSemanticsFileName);
    private static File newSemanticsFile = new File(semanticsPath + newSemanticsFileName);
    private static File ianaIpfixFile = new File(semanticsPath + ianaIpfixFileName);


    /**
     * If parseXMLFile throws, for example on a missing file or a duplicate id, the rewrite never
     * runs; if it only logs an XML parse error, the rewrite still runs against the empty map it
     * returned.
     */
    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();

        try {
            Map<Long, InfoElementDefinition> standardInfoElement = parseXMLFile(ianaIpfixFile);
            parseOriginalSemanticsFile(originalSemanticsFile, newSemanticsFile, standardInfoElement);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * The first marker opens a declaration whose id follows directly; the second comes just before
     * the semantics constant.
     */
    static final String beginningMatchLine = "makeStandardInfoElement(";
    static final String semanticsMatchLine = "InfoElementSemantics.";

    /**
     * Copies inputFile to outputFile one line at a time, in order, overwriting outputFile. Each
     * line is rewritten from the registry map, split after its opening parenthesis, or copied
     * unchanged.
     */
    public static void parseOriginalSemanticsFile(
            final File inputFile,
            final File outputFile,
            final Map<Long, InfoElementDefinition> standardInfoElement) {

        final int beginningMatchLineLength = beginningMatchLine.length();
        final int semanticsMatchLineLength = semanticsMatchLine.length();

        final String q = "\"";
        final String tab = "    ";

        try (InputStream fis = new FileInputStream(inputFile);
             BufferedReader br = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), Charset.forName("UTF-8")))) {

            String originalLine, writeLine;
            int count = 0;
            while ((originalLine = br.readLine()) != null) {

                writeLine = originalLine;
                String line = originalLine;
                try {

                    // A commented-out declaration is handled like any other line, so the else
                    // branch below can still split it.
                    if (line.contains(beginningMatchLine) && !line.trim().startsWith("//")) {

                        // The id runs from just after the marker to the first comma on the line
                        // and is parsed untrimmed. makeStandardInfoElement(12, ... yields 12,
                        // while a space after the parenthesis makes the parse fail.
                        int begEleIdx = line.indexOf(beginningMatchLine) + beginningMatchLineLength;
                        int endEleIdx = line.indexOf(",");
                        String elIdString = line.substring(begEleIdx, endEleIdx);
                        long elementId = Long.parseLong(elIdString);

                        InfoElementDefinition ied = standardInfoElement.get(elementId);

                        if (ied != null) {

                            writeLine = "";
                            StringBuilder sb = new StringBuilder();

                            // element id
                            sb.append(line.substring(0, begEleIdx)).append("\n" + tab).append(elementId);

                            // The name is the text between the first and last double quote on the
                            // line.
                            int begNmeIdx = line.indexOf(q) + q.length();
                            int endNmeIdx = line.lastIndexOf(q);
                            String existingNameString = line.substring(begNmeIdx, endNmeIdx);
                            String ianaNameString = ied.name;

                            // name
                            sb.append(line.substring(endEleIdx, begNmeIdx));
                            // The existing name is kept when it already matches, or when the
                            // registry entry only carries the NetFlow v9 placeholder name;
                            // otherwise the registry name replaces it.
                            if (existingNameString.equals(ianaNameString) || v9CompatibilityName.equals(ianaNameString)) {
                                sb.append(existingNameString);
                            } else {
                                sb.append(ianaNameString);
                            }

                            // For a line ending in InfoElementSemantics.QUANTITY); the token is
                            // QUANTITY.
                            int begSemIdx = line.indexOf(semanticsMatchLine) + semanticsMatchLineLength;
                            int endSemIdx = line.lastIndexOf(");");
                            String semString = line.substring(begSemIdx, endSemIdx);

                            // semantics
                            sb.append(line.substring(endNmeIdx, begSemIdx));
                            InfoElementSemantics existingSemantics = parseSemantics(semString);
                            InfoElementSemantics ianaSemantics = ied.dataTypeSemantics;
                            // Both branches emit the registry constant's name, because equal
                            // constants share a name. A token such as quantity, or an unknown one,
                            // therefore comes out as the registry value.
                            if (existingSemantics != ianaSemantics) {
                                sb.append(ianaSemantics.name());
                            } else {
                                sb.append(existingSemantics.name());
                            }

                            // other stuff
                            sb.append(line.substring(endSemIdx, line.length()));

                            LOGGER.info(sb.toString());
                            writeLine = sb.toString();
                        } else {
                            // The character class matches either a single quote or an opening
                            // parenthesis. Only a line with exactly one such separator and text
                            // after it gives two pieces. The separator is written back as ( plus a
                            // newline and indent, so a(b becomes a( then an indented b. A trailing
                            // ( gives one piece, because split drops trailing empty strings, and
                            // the line stays as it is.
                            String[] strings = line.split("['(']");
                            if (strings.length == 2) {
                                writeLine = strings[0] + "(\n" + tab + strings[1];
                                LOGGER.info("got here: " + writeLine);
                            }
                        }
                    } else {
                        if (line.contains("(")) {
                            String[] strings = line.split("['(']");
                            if (strings.length == 2) {
                                writeLine = strings[0] + "(\n" + tab + strings[1];
                                LOGGER.info("got here: " + writeLine);
                            }
                        }
                    }


                    LOGGER.info(writeLine);
                    bw.write(writeLine + "\n");


                } catch (NumberFormatException nfe) {
                    // The line that failed to parse is logged but not written, and processing
                    // continues with the next line.
                    LOGGER.error("", nfe);
                }

            }

        } catch (Exception e) {
            // Any other failure ends the loop; try-with-resources still closes the reader and
            // writer, so the output keeps the lines written so far.
            LOGGER.error("", e);
        }
    }

    /**
     * Keys every record element in the XML by its numeric elementId. Ids containing a dash are
     * skipped. A repeated id throws IllegalArgumentException and a non-numeric id throws
     * NumberFormatException, and both propagate to the caller. Reader and parse errors are only
     * logged, and an empty map is returned.
     */
    public static Map<Long, InfoElementDefinition> parseXMLFile(final File inputFile) throws IOException {

        final FileInputStream inputStream = new FileInputStream(inputFile);
        final InputStream in = new BufferedInputStream(inputStream);

        final Map<Long, InfoElementDefinition> standardInfoElementsMap = new HashMap<>();

        // InfoElementDefinition is a non-static inner class, so creating it with m.new needs an
        // enclosing instance.
        FlowInfoElementsSemanticsResolverMain m = new FlowInfoElementsSemanticsResolverMain();

        try {

            // parse the XML document
            final SAXReader reader = new SAXReader();
            // do not resolve external entities or external DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final Document document = reader.read(in);

            final List<?> recordNodes = document.selectNodes(String.format("//record"));

            LOGGER.info("size: " + recordNodes.size());

            for (final Object node : recordNodes) {
                final Node recordNode = (Node) node;

                final String elementIdStr = recordNode.valueOf("elementId");
                // An id with a dash, such as 100-120, cannot be parsed as one number, so it is
                // only logged for handling by hand.
                if (elementIdStr.contains("-")) {

                    LOGGER.info("manually do " + elementIdStr);
                    continue;
                }
                final Long elementId = Long.parseLong(elementIdStr);

                final InfoElementDefinition existing = standardInfoElementsMap.get(elementId);
                if (existing != null) {

                    throw new IllegalArgumentException(elementId + " already exists!" + standardInfoElementsMap);
                }

                InfoElementDefinition ieDef = m.new InfoElementDefinition(recordNode);
                if (ieDef != null) {

                    standardInfoElementsMap.put(elementId, ieDef);
                }
            }

        } catch (DocumentException e) {

            LOGGER.error("", e);

        } catch (SAXException e) {

            LOGGER.error("", e);
        }

        for (Map.Entry<Long, InfoElementDefinition> e : standardInfoElementsMap.entrySet()) {

            InfoElementDefinition value = e.getValue();
        }

        return standardInfoElementsMap;
    }

    /**
     * Accepts both the camelCase spelling and the constant's own name. Matching is case-sensitive,
     * and anything unlisted, including the empty string, gives DEFAULT, so the result is never
     * null. A null argument throws NullPointerException from the string switch.
     */
    private static InfoElementSemantics parseSemantics(final String dataTypeSemanticsStr) {
        switch (dataTypeSemanticsStr) {
            case "quantity":
            case "QUANTITY":
                return InfoElementSemantics.QUANTITY;
            case "totalCounter":
            case "TOTAL_COUNTER":
                return InfoElementSemantics.TOTAL_COUNTER;
            case "deltaCounter":
            case "DELTA_COUNTER":
                return InfoElementSemantics.DELTA_COUNTER;
            case "identifier":
            case "IDENTIFIER":
                return InfoElementSemantics.IDENTIFIER;
            case "flags":
            case "FLAGS":
                return InfoElementSemantics.FLAGS;
            case "list":
            case "LIST":
                return InfoElementSemantics.LIST;
            case "":
            case "default":
            case "DEFAULT":
            default:
                return InfoElementSemantics.DEFAULT;
        }
    }

    /**
     * The list types, an empty string and any unlisted name all return null, so dataType may be
     * null.
     */
    private static IpfixDataType parseDataType(final String dataTypeStr) {

        IpfixDataType returnType = null;

        switch (dataTypeStr.trim()) {

            case "octetArray":
                return IpfixDataType.OCTET_ARRAY;

            case "unsigned8":
                return IpfixDataType.OCTET;

            case "unsigned16":
                return IpfixDataType.UNSIGNED16;

            case "unsigned32":
                return IpfixDataType.UNSIGNED32;

            case "unsigned64":
                return IpfixDataType.UNSIGNED64;

            case "signed8":
                return IpfixDataType.SIGNED8;

            case "signed16":
                return IpfixDataType.SIGNED16;

            case "signed32":
                return IpfixDataType.SIGNED32;

            case "signed64":
                return IpfixDataType.SIGNED64;

            case "float32":
                return IpfixDataType.FLOAT32;

            case "float64":
                return IpfixDataType.FLOAT64;


            case "boolean":
                return IpfixDataType.BOOLEAN;

            case "macAddress":
                return IpfixDataType.MAC_ADDRESS;


            case "string":
                return IpfixDataType.STRING;

            case "dateTimeSeconds":
                return IpfixDataType.DATE_TIME_SECONDS;

            case "dateTimeMilliseconds":
                return IpfixDataType.DATE_TIME_MILLIS;

            case "dateTimeMicroseconds":
                return IpfixDataType.DATE_TIME_MICROS;

            case "dateTimeNanoseconds":
                return IpfixDataType.DATE_TIME_NANOS;


            case "ipv4Address":
                return IpfixDataType.IPV4_ADDRESS;

            case "ipv6Address":
                return IpfixDataType.IPV6_ADDRESS;


            // list types are not mapped
            case "basicList":
            case "subTemplateList":
            case "subTemplateMultiList":
                return null;
        }

        return returnType;
    }

    /**
     * When a registry record carries exactly this name, the rewrite keeps the name already in the
     * input file.
     */
    static final String v9CompatibilityName = "Assigned for NetFlow v9 compatibility";
    private class InfoElementDefinition {
        public long elementId; //ID of the record in the flat list of IPFIX Information Elements
        public String name;    //Name of the record in the flat list of IPFIX Information Elements ("Name")
        public String description; //Description of the record in the flat list of IPFIX Information Elements ("Description")
        public String group;
        public String status;
        public IpfixDataType dataType; //The data type. This is only an idea of how the data is encoded on the wire. It has nothing to do with semantics.
        public InfoElementSemantics dataTypeSemantics; //The semantic type: DEFAULT, LIST, QUANTITY, TOTAL_COUNTER, DELTA_COUNTER, IDENTIFIER or FLAGS.

        /**
         * Reads each field from the record's child element of the same name. A non-numeric
         * elementId is caught and leaves every field at its default, because the id is parsed
         * first.
         */
        public InfoElementDefinition(final Node recordNode) {

            try {

                String elementIdStr = recordNode.valueOf("elementId");
                elementId = Long.parseLong(elementIdStr);

                String dataTypeSemanticsStr = recordNode.valueOf("dataTypeSemantics");
                dataTypeSemantics = parseSemantics(dataTypeSemanticsStr);

                String dataTypeStr = recordNode.valueOf("dataType");
                dataType = parseDataType(dataTypeStr);

                // Trimming keeps whitespace around the XML text from breaking the equality check
                // against the quoted name in the input file; status is kept as read.
                name = recordNode.valueOf("name").trim();
                status = recordNode.valueOf("status");
                description = recordNode.valueOf("description").trim();

                String units = recordNode.valueOf("units");
                String revision = recordNode.valueOf("revision");
                String date = recordNode.valueOf("date");


            } catch (NumberFormatException e) {
            }
        }
    }
}
