/*
 * Reads and writes address-to-host data in two formats. loadMappingFile parses a plain-text file
 * where each line is a name followed by addresses or host names, and returns IpMappingDefinition
 * objects. The two loadXMLFile methods read an XML file of property elements into a map from
 * MappingAddress to HostProperties. saveXMLFile writes such a map back with the same element and
 * attribute names, so loadXMLFile can read its output again.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.util.HostProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IpAddressPropertiesFileUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The schema URI that saveXMLFile writes is the same system id that the loader's entity resolver
   * maps to the bundled resource, so saved files are checked against that resource.
   */
  private static final String CONFIG_SCHEMA_RESOURCE   = "ipmapping.xsd";
  private static final String CONFIG_SCHEMA_URI        = "http://www.vendor.example/xml-schema/xmlns/" + CONFIG_SCHEMA_RESOURCE;
  private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
  /**
   * Element and attribute names shared by loadXMLFile and saveXMLFile; changing one changes the
   * file format for both reading and writing.
   */
  private static final String ROOT_NAME        = "ipaddressproperties";
  private static final String PROPERTY_NAME    = "property";
  private static final String NAME_NAME        = "address";
  private static final String COMMON_NAME_NAME = "common_name";
  private static final String BLACKLISTED      = "blacklisted";

  /**
   * Returns one definition per usable line, in file order. A missing file is thrown as
   * FileNotFoundException; other read errors are logged and the definitions collected so far are
   * returned.
   */
  public static List<IpMappingDefinition> loadMappingFile(File file) throws FileNotFoundException {
    List<IpMappingDefinition> definitions = new ArrayList<>();
    BufferedReader buf = null;
    try {
      // The patterns are compiled once, and each matcher is reset for every word instead of being
      // created per line.
      final Matcher hostnameMatcher = Pattern.compile("\\w+(?:\\.\\w+)*").matcher("");
      final Matcher nameMatcher = Pattern.compile("("+IpMappingNameRegex.IP_MAPPING_NAME_REGEX+")").matcher("");

      buf = new BufferedReader(new FileReader(file));
      String line;
      while ((line = buf.readLine()) != null) {
        line = line.trim();
        try {
          List<MappingAddress> addressList = new ArrayList<MappingAddress>();

          String[] words = line.split("\\s+");
          // The whole first word must match the name pattern; because matches() is used, group 1
          // is that whole word.
          if (words.length >= 2 && nameMatcher.reset(words[0]).matches()) {
            final String name = nameMatcher.group(1);

            for (int i = 1; i < words.length; i++) {
              MappingAddress mappingAddress = null;
              try {
                // Each word is tried first as an IPv4 or IPv6 range. Only on ParseException is it
                // taken as a host name of word characters joined by dots; otherwise it is dropped.
                mappingAddress = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, words[i]));
              } catch (ParseException e) {
                if (hostnameMatcher.reset(words[i]).matches()) {
                  mappingAddress = new MappingAddress(words[i]);
                }
              }
              if (mappingAddress != null) {
                addressList.add(mappingAddress);
              }
            }

            // A line whose addresses all fail yields no definition; definitions read from the file
            // are marked edited.
            if (addressList.size() > 0) {
              definitions.add(new IpMappingDefinition(name, addressList, true));
            }
          }
        } catch (IllegalArgumentException e) {
          // do nothing, just go to next line
        }
      }
    } catch (IOException e) {
      // FileReader's constructor reports a missing file inside the try, so it is rethrown here to
      // keep the declared exception.
      if (e instanceof FileNotFoundException) {
        throw (FileNotFoundException)e;
      } else {
        LOGGER.error("IOException while parsing file: " + file.getName(), e);
      }
    } finally {
      if (buf != null) {
        try {
          buf.close();
        } catch (IOException e) {
          LOGGER.error("Cannot close file: " + file.getName(), e);
        }
      }
    }
    return definitions;
  }

  /**
   * Opens the file, delegates to the stream overload, and closes the stream even when reading
   * throws.
   */
  public static Map<MappingAddress, HostProperties> loadXMLFile(File file) throws IOException {
    final InputStream stream = new FileInputStream(file);
    try {
      return loadXMLFile(stream);
    } finally {
      stream.close();
    }
  }

  /**
   * If a reader feature cannot be set or the document cannot be read, the returned map is empty. A
   * later property whose key equals an earlier one replaces it in the map.
   */
  public static Map<MappingAddress, HostProperties> loadXMLFile(InputStream inputStream) throws IOException {
    final Map<MappingAddress, HostProperties> properties = new HashMap<MappingAddress, HostProperties>();
    final InputStream in = new BufferedInputStream(inputStream);

    try {
      final SAXReader reader = new SAXReader();
      reader.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          // Only the schema URI is redirected to the resource beside this class; returning null
          // leaves other ids to the parser's default resolution.
          if (systemId.equals(CONFIG_SCHEMA_URI)) {
            return new InputSource(this.getClass().getResourceAsStream(CONFIG_SCHEMA_RESOURCE));
          } else {
            return null;
          }
        }
      });
      reader.setFeature("http://xml.org/sax/features/validation", true);
      reader.setFeature("http://apache.org/xml/features/validation/schema", true);
      // Do not resolve external entities from the document
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      final Document document = reader.read(in);

      // Selects every property element under a root element of that name anywhere in the document.
      final List<?> nodes = document.selectNodes(String.format("//%s/%s", ROOT_NAME, PROPERTY_NAME));
      for (Object o : nodes) {
        final Node n = (Node)o;
        final String name = n.valueOf("@" + NAME_NAME);
        // Properties without a non-empty address attribute are skipped.
        if ((name == null) || (name.isEmpty())) {
          continue;
        }

        String cn = n.valueOf("@" + COMMON_NAME_NAME);
        if (cn == null) {
          cn = "";
        }

        // Boolean.valueOf is true only for "true" ignoring case, so a missing or different value
        // means not blacklisted.
        final boolean blacklisted = Boolean.valueOf(n.valueOf("@"+BLACKLISTED));
        final HostProperties host = new HostProperties(name, cn, blacklisted);

        MappingAddress mappingAddress = null;
        try {
          // The key is a parsed range when possible, and otherwise the raw name; unlike
          // loadMappingFile, no host-name pattern check is applied.
          mappingAddress = new MappingAddress(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, name));
        } catch (ParseException pe) {
          mappingAddress = new MappingAddress(name);
        }
        if (mappingAddress != null) {
          properties.put(mappingAddress, host);
        }
      }

    } catch (SAXException se) {
    } catch (DocumentException de) {
      LOGGER.warn("File contents are invalid...ignoring.");
    }

    return properties;
  }

  /**
   * Writes one property element per distinct HostProperties value and replaces the file's
   * contents.
   */
  public static void saveXMLFile(File file, Map<MappingAddress, HostProperties> properties)
        throws IOException {
    final Document doc = DocumentHelper.createDocument();
    final Element rootNode = doc.addElement(ROOT_NAME);

    rootNode.add(new Namespace("xsi", SCHEMA_INSTANCE_NAMESPACE));
    rootNode.addAttribute("xsi:noNamespaceSchemaLocation", CONFIG_SCHEMA_URI);

    // Several addresses may share one HostProperties. The LinkedHashSet drops repeats, as judged
    // by HostProperties equality, and keeps the map's iteration order.
    final Set<HostProperties> propertiesSet = new LinkedHashSet<HostProperties>(); // Enforce ordering
    for (Map.Entry<MappingAddress, HostProperties> p : properties.entrySet()) {
      propertiesSet.add(p.getValue());
    }
    for (HostProperties p : propertiesSet) {
      // A null common name is written as an empty attribute.
      String commonName = "";
      if (p.getCommonName() != null) {
        commonName = p.getCommonName();
      }

      final Element property = rootNode.addElement(PROPERTY_NAME);
      property.addAttribute(NAME_NAME, p.getName());
      property.addAttribute(COMMON_NAME_NAME, commonName);
      property.addAttribute(BLACKLISTED, Boolean.toString(p.isBlacklisted()));
    }

    final OutputFormat format = OutputFormat.createPrettyPrint();
    final XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
    try {
      writer.write(doc);
    } finally {
      // Closing in finally releases the output even if writing fails.
      writer.close();
    }
  }

  private static String stringToNonNullString(String s) {
    return (s != null) ? s : "";
  }

}
