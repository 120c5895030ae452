/*
 * Reads custom applications from a config file. loadCustomApplications first unmarshals the file
 * with a JAXB persister; if no customApplicationsList was read, the same file is parsed again with
 * dom4j in a legacy layout. There, every child of the root is read as one application, with name,
 * description, decimal and l4-protocol attributes and child elements carrying an ip attribute. Bad
 * ports, protocols and IP ranges are logged and skipped rather than failing the load, and legacy
 * entries get fresh random UUIDs.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ManageCustomApplicationsUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The custom applications resource
	 */
	private final static String CONFIG_SCHEMA_RESOURCE = "custom_applications.xsd";
	/**
	 * The custom application XSD Remote Address
	 */
	@Deprecated
	private static final String CONFIG_SCHEMA_URI = "http://schemas.example/xml-schema/xmlns/custom_applications.xsd";
	/**
	 * The XSD Instance Namespace
	 */
	private static final String SCHEMA_INSTANCE_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	// Element names
	private static final String ROOT = "custom-applications";
	private static final String CUSTOM_APP = "custom-application";
	// Attribute names
	private static final String NAME = "name";
	private static final String IP_RANGE = "ip-address-range";
	private static final String IP = "ip";
	/**
	 * The legacy "decimal" attribute holds a single port number.
	 */
	private static final String PORT = "decimal";
	private static final String PROTOCOL = "l4-protocol";
	private static final String DESCRIPTION = "description";

	/**
	 * Loads the custom applications file, falling back to the legacy format when the list is missing.
	 */
	public static List<CustomApplication> loadCustomApplications(File parentDir, String fileName) throws JAXBException, IOException, SAXException {
		ConfigFilePersister<CustomApplicationsXmlContainer> genericPersistence = ConfigFilePersisterFactory.makeXmlFilePersister(CustomApplicationsXmlContainer.class);
		// Errors from reading or unmarshalling propagate to the caller; the legacy path is taken
		// only on a successful read that found no list.
		CustomApplicationsXmlContainer customApplicationsXmlContainer = genericPersistence.readFile(parentDir, fileName);

		List<CustomApplicationXmlElement> customApplicationsList = customApplicationsXmlContainer.getCustomApplicationsList();
		if (customApplicationsList == null) {
			// The same file is read a second time with the legacy parser.
			return loadCustomApplicationFile(new File(parentDir, fileName));
		} else {
			return CustomApplicationResourceConverter.convert((Collection) customApplicationsList);
		}
	}

	/**
	 * Loads custom applications from a file in the legacy format.
	 *
	 * @param file the file to read
	 * @throws java.io.FileNotFoundException
	 */
	@Deprecated
	public static List<CustomApplication> loadCustomApplicationFile(File file) throws IOException {
		List<CustomApplication> list = new ArrayList<CustomApplication>();

		// Opened before the try, so a missing file throws FileNotFoundException to the caller;
		// once open, the stream is closed in the finally block.
		InputStream in = new BufferedInputStream(new FileInputStream(file));

		try {

			// parse the file
			SAXReader reader = new SAXReader();
			// Every entity lookup, whatever its public or system id, is answered with the bundled
			// custom_applications.xsd resource loaded through the class, so no external location
			// is fetched.
			reader.setEntityResolver( new EntityResolver() {
				public InputSource resolveEntity( String publicId, String systemId ) {
					return new InputSource( getClass().getResourceAsStream(CONFIG_SCHEMA_RESOURCE) );
				}
			});

			// A malformed document raises DocumentException before anything is added, so the
			// method returns an empty list instead of throwing.
			Document document = reader.read(in);
			Element customAppsElement = document.getRootElement();

			// only go one level deep
			list.addAll(loadCustomApplication(customAppsElement));

		} catch (DocumentException de) {
			// invalid contents are ignored
			LOGGER.warn("File contents are invalid...ignoring.");
		} finally {
			in.close();
		}

		return list;
	}
	/**
	 * @deprecated This method should be avoided except when used with {@link #loadCustomApplicationFile(File)}
	 */
	@Deprecated
	private static List<CustomApplication> loadCustomApplication(final Element customAppsElement) {

		List<CustomApplication> list = new ArrayList<CustomApplication>();

		// Children are not checked by element name; each one becomes an application.
		Iterator<Element> i = customAppsElement.elementIterator();
		while (i.hasNext()) {
			final Element customAppElement = i.next();

			String name = customAppElement.attributeValue(NAME);
			String description = customAppElement.attributeValue(DESCRIPTION);
			List<IpAddressRange> ranges = loadIpAddressRanges(customAppElement);
			// Stays null unless both port and protocol are present, the port parses and the
			// protocol is recognised.
			PortMap portMap = null;

			String decimalAtt = customAppElement.attributeValue(PORT);
			String protocolAtt = customAppElement.attributeValue(PROTOCOL);

			if (decimalAtt != null && !decimalAtt.isEmpty() && protocolAtt != null && !protocolAtt.isEmpty()) {

				try {
					int decimal = Integer.parseInt(decimalAtt);
					// The protocol text is upper-cased before lookup; a null result leaves the
					// application without a port map.
					StandardIpProtocol l4Protocol = StandardIpProtocol.getEnumForDisplayName(protocolAtt.toUpperCase(), true);

					if (l4Protocol != null) {
						// A single port becomes a one-port range: decimal="80" gives PortRange(80,
						// 80).
						PortRange portRange = new PortRange(decimal, decimal);
						List<PortRange> portRanges = new ArrayList<PortRange>();
						portRanges.add(portRange);

						portMap = new PortMap(Collections.singleton(l4Protocol), portRanges);
					}
				} catch (NumberFormatException e) {
					// A non-numeric port drops only the port map; the application is still added.
					LOGGER.warn("Invalid port number in custom application");
				}

			}

			// A new random UUID on every load, so the same legacy entry gets a different id each
			// time the file is read.
			CustomApplication customApp = new CustomApplication(UUID.randomUUID(), name, description, ranges, portMap, null);
			list.add(customApp);
		}
		return list;
	}
	/**
	 * Reads the IP address ranges of a legacy custom application element.
	 */
	private static List<IpAddressRange> loadIpAddressRanges(final Element customAppElement) {

		List<IpAddressRange> list = new ArrayList<IpAddressRange>();

		// Every child element of the application is read as an IP range, without checking its
		// name.
		Iterator<Element> i = customAppElement.elementIterator();
		while (i.hasNext()) {
			final Element ipAddressRangeElement = i.next();

			String addressEntriesString = ipAddressRangeElement.attributeValue(IP);

			try {
				IpAddressRange range = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, addressEntriesString);
				list.add(range);
			} catch (ParseException e) {
				// An unparseable range is skipped and the other ranges are kept.
				LOGGER.warn("Cannot parse IP address string.");
			}
		}
		return list;
	}

}
