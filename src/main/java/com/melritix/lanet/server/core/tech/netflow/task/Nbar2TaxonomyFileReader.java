/*
 * Parses an NBAR2 taxonomy XML document with dom4j and turns each top-level protocol element into
 * an NbarEasyQosMappingRecord, keyed by an application id built from its engine id and selector
 * id. The records are then passed to DefaultNbarEasyQosExporterIdMapping.printMappingRecord. main
 * is a console entry point that sets up console logging and reads the file from the working
 * directory. A parse or data error ends the loop and is logged, and the records read before it are
 * still printed.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Nbar2TaxonomyFileReader {

	private static final Logger LOGGER = LogManager.getLogger();

	public static void main(String args[]) {
		Log4jUtils.configureConsoleAppender();

		InputStream inputStream = Nbar2TaxonomyFileReader.class.getClass().getResourceAsStream("PP17-stile_pp_taxonomy.xml");
		// This is a relative path, resolved against the process working directory; the resource
		// stream from the line above is replaced by this one before use.
		File f = new File("PP17-stile_pp_taxonomy.xml");
		try (InputStream fileStream = new FileInputStream(f)) {
			inputStream = fileStream;
			Nbar2TaxonomyFileReader.populateNbar2AttributesFromXMLFile(inputStream);
		} catch (IOException e) {
			LOGGER.error("", e);
		}

	}

	/**
	 * The caller owns inputStream and closes it, as main does with try-with-resources.
	 */
	public static void populateNbar2AttributesFromXMLFile(InputStream inputStream) throws IOException {

		List<NbarEasyQosMappingRecord> records = new ArrayList<>();

		InputStream in = new BufferedInputStream(inputStream);

		try {
			// Read the XML file using dom4j, without resolving external entities
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This also stops the parser from fetching an external DTD named in the DOCTYPE.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(in);
			Element nbar2TaxonomyElement = document.getRootElement();
			// Iterate over each protocol element
			Iterator<Element> protocolElementIterator = nbar2TaxonomyElement.elementIterator("protocol");

			while (protocolElementIterator.hasNext()) {
				Element protocolElement = protocolElementIterator.next();
				// dom4j element returns null for a missing child, so a protocol that lacks name,
				// attributes or an id child throws a NullPointerException, which ends the loop in
				// the catch below.
				String applicationName = protocolElement.element("name").getStringValue();
				Element attributesElement = protocolElement.element("attributes");
				String businessRelevanceName = attributesElement.element("business-relevance").getStringValue();
				String trafficClassName = attributesElement.element("traffic-class").getStringValue();

				String engineIdString = protocolElement.element("engine-id").getStringValue();
				String globalId = protocolElement.element("global-id").getStringValue();
				String selectorIdString = protocolElement.element("selector-id").getStringValue();
				// This is a plain substring test: selector-id "80" passes against a global-id of
				// "3:80" but fails against "3:81", and the failure aborts the rest of the file.
				if (!globalId.contains(selectorIdString)) {
					throw new Exception("fail");
				}
				int selectorId = Integer.parseInt(selectorIdString);
				// An engine id outside -128..127 throws NumberFormatException here.
				byte engineId = Byte.parseByte(engineIdString);
				byte[] nbarByteValue = FFDataHelper.intToByteArray(selectorId);
				// The engine id overwrites the first byte of the selector's byte form, so one int
				// carries both values.
				nbarByteValue[0] = engineId;
				int applicationId = FFDataHelper.byteArrayToInt(nbarByteValue);

				LOGGER.info(engineIdString + ":" + selectorIdString + ", " + applicationId + ", " + applicationName + ", " + businessRelevanceName + ", " + trafficClassName);
				records.add(new NbarEasyQosMappingRecord(applicationId, applicationName, trafficClassName, businessRelevanceName));
			}

		} catch (Exception e) {
			LOGGER.error("", e);
			LOGGER.error("", e);

		}

		// This also runs after an exception, so only the protocols parsed before the failure are
		// printed.
		DefaultNbarEasyQosExporterIdMapping.printMappingRecord("nbar2TaxonomyFileReader", records);

	}

}
