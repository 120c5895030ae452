/*
 * Builds, once when the class loads, a static table from NBAR application id to a record of
 * application name, traffic class and business relevance, and exposes sorted sets of the distinct
 * names. The static block first calls generateDefaultMapping, which parses nbar_taxonomy.xml with
 * JAXB, falls back to a text list of putIn lines if that throws, and then adds a fixed set of
 * extra applications. Every insertion goes through putIn, which keys by application id and logs a
 * warning when an id is replaced. Only after the map is filled are the name sets built from it.
 * printMappingRecord writes records in the same line form that the fallback reads back.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Constants;
import com.melritix.lanet.commons.nbar.NbarUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultNbarEasyQosExporterIdMapping {

    private static final Logger LOGGER = LogManager.getLogger();
		
	public static final boolean DEBUG_MAPPING = false;
	
	/**
	 * Keyed by application id and filled only during class initialization; a later putIn with the
	 * same id replaces the earlier record.
	 */
	private static final Map<Long, NbarEasyQosMappingRecord> mapping = new HashMap<>();

	/**
	 * The list printMappingRecord writes (its file name plus ".txt"), read by the manual fallback.
	 */
	static final String DEFAULT_MAPPING_LIST_FILE = "nbar_easyqos_mapping.txt";
	/**
	 * Matches a whole trimmed line as printMappingRecord writes it: group 1 is the decimal id with
	 * an optional L suffix, and groups 2 to 4 are the three quoted strings, none of which may
	 * contain a double quote. For example putIn(new NbarEasyQosMappingRecord(42,"x","y","z"));
	 * yields 42, x, y and z.
	 */
	private static final Pattern MAPPING_LINE_PATTERN = Pattern.compile(
			"putIn\\(new NbarEasyQosMappingRecord\\((\\d+)L?,\\s*\"([^\"]*)\",\\s*\"([^\"]*)\",\\s*\"([^\"]*)\"\\)\\);");

	private static final Set<String> applicationNames;
	private static final Set<String> trafficClassNames;
	private static final Set<String> businessRelevanceNames;
	
	static {
		// Must run before the sets are built, because they are read from the filled map; mapping
		// and MAPPING_LINE_PATTERN are declared above this block, so they are already initialized
		// when it runs.
		generateDefaultMapping();
		NbarEasyQosExporterIdMapping defaultMapping = getDefaultMapping();
		// A TreeMap that maps each name to itself both removes duplicates and sorts the names in
		// natural, case-sensitive order; every name put here must be non-null, since a TreeMap
		// with natural ordering rejects null keys.
		Map<String, String> applicationNamesMap = new TreeMap<>();
		Map<String, String> trafficClassNamesMap = new TreeMap<>();
		Map<String, String> businessRelevanceNamesMap = new TreeMap<>();
		for (NbarEasyQosMappingRecord nbarEasyQosMappingRecord : defaultMapping.getMapping().values()) {
			applicationNamesMap.put(nbarEasyQosMappingRecord.getApplicationName(), nbarEasyQosMappingRecord.getApplicationName());
			trafficClassNamesMap.put(nbarEasyQosMappingRecord.getTrafficClassName(), nbarEasyQosMappingRecord.getTrafficClassName());
			businessRelevanceNamesMap.put(nbarEasyQosMappingRecord.getBusinessRelevanceName(), nbarEasyQosMappingRecord.getBusinessRelevanceName());
		}
		// Smart Probe Exporter Id Mapping entries
		applicationNamesMap.put("rtp-audio-smartprobe", "rtp-audio-smartprobe");
		// Added after the loop, so these names appear in the sets even when no record uses them,
		// sorted among the others.
		trafficClassNamesMap.put("unknown", "unknown");
		businessRelevanceNamesMap.put("unknown", "unknown");
		// LinkedHashSet keeps the TreeMap's sorted order, and the unmodifiable wrapper makes the
		// returned sets read-only.
		applicationNames = Collections.unmodifiableSet(new LinkedHashSet<>(applicationNamesMap.values()));
		trafficClassNames = Collections.unmodifiableSet(new LinkedHashSet<>(trafficClassNamesMap.values()));
		businessRelevanceNames = Collections.unmodifiableSet(new LinkedHashSet<>(businessRelevanceNamesMap.values()));
	}
	
	private DefaultNbarEasyQosExporterIdMapping() {
		
	}
	
	/**
	 * Each call wraps the same shared static map in a new NbarEasyQosExporterIdMapping.
	 */
	public static NbarEasyQosExporterIdMapping getDefaultMapping() {
		return new NbarEasyQosExporterIdMapping(mapping);
	}
	
	public static Set<String> getTrafficClassNames() {
		return trafficClassNames;
	}
	
	public static Set<String> getBusinessRelevanceNames() {
		return businessRelevanceNames;
	}
	
	public static Set<String> getApplicationNames() {
		return applicationNames;
	}
	
	private static void putIn(NbarEasyQosMappingRecord nbarEasyQosMappingRecord) {
		// HashMap.put returns the record previously stored under the id, or null if there was
		// none.
		NbarEasyQosMappingRecord existing = mapping.put(nbarEasyQosMappingRecord.getApplicationId(), nbarEasyQosMappingRecord);		
		if (existing != null) {
			LOGGER.warn("Default application mapping for {} overwritten with {}.", existing, nbarEasyQosMappingRecord);
		}
	}
	
	/**
	 * Prints the sorted traffic class and business relevance names to the console; application
	 * names are not printed.
	 */
	public static void main(String[] args) {
		Log4jUtils.configureConsoleAppender();
		LOGGER.info("======================================");
		LOGGER.info("traffic class");
		for (String trafficClassName : getTrafficClassNames()) {
			LOGGER.info("\t" + trafficClassName);
		}
		LOGGER.info("======================================");
		LOGGER.info("business relevance");
		for (String businessRelevanceName : getBusinessRelevanceNames()) {
			LOGGER.info("\t" + businessRelevanceName);
		}
	}
	
	/**
	 * Writes one putIn line per record, in list order, to fileName plus ".txt" in UTF-8. The id is
	 * written without an L suffix, which MAPPING_LINE_PATTERN accepts because the suffix is
	 * optional there. A name containing a double quote is written as is, and such a line would not
	 * match the pattern when read back.
	 */
	public static void printMappingRecord(String fileName, List<NbarEasyQosMappingRecord> nbarEasyQosMappingRecords) {
		try {
			@SuppressWarnings("PMD.CloseResource") PrintWriter writer = new PrintWriter(fileName + ".txt", "UTF-8");
			for (NbarEasyQosMappingRecord nbarEasyQosMappingRecord : nbarEasyQosMappingRecords) {
				writer.println("putIn(new NbarEasyQosMappingRecord(" +
							   nbarEasyQosMappingRecord.getApplicationId() +
							   ",\"" +
							   nbarEasyQosMappingRecord.getApplicationName() +
							   "\",\"" +
							   nbarEasyQosMappingRecord.getTrafficClassName() +
							   "\",\"" +
							   nbarEasyQosMappingRecord.getBusinessRelevanceName() +
							   "\"));");
			}
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			LOGGER.error("", e);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("", e);
		}
	}
	
	private static void generateDefaultMapping() {
		try {
			// Records are collected in a list and put into the map only after the whole taxonomy
			// has been parsed, so a failed parse adds nothing before the fallback runs.
			List<NbarEasyQosMappingRecord> nbarEasyQosMappingRecords = generateDefaultNbarMappingRecords();
			for (NbarEasyQosMappingRecord nbarEasyQosMappingRecord : nbarEasyQosMappingRecords) {
				putIn(nbarEasyQosMappingRecord);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.info("Resolving to manual loading of NBAR applications");
			generateDefaultMappingOld();
		}
				
		// Runs last on both paths, so these built-in entries replace any taxonomy or fallback
		// record that has the same id.
		generateLiveWireApplicationMapping();
	}
	
	private static List<NbarEasyQosMappingRecord> generateDefaultNbarMappingRecords() throws IOException, JAXBException {
		LOGGER.info("Generating default NBAR protocol mapping from {} file...", "nbar_taxonomy.xml");
		List<NbarEasyQosMappingRecord> defaults = new ArrayList<>();
		long currentTimeMillis = System.currentTimeMillis();
		// The taxonomy is looked up relative to Nbar2Constants's package, while the fallback list
		// is looked up relative to this class. Try-with-resources closes the stream.
		try (InputStream nbarResourceStream = Nbar2Constants.class.getResourceAsStream("nbar_taxonomy.xml")) {
			if (nbarResourceStream != null) {
				LOGGER.info("Parsing {} for NBAR applications", "nbar_taxonomy.xml");
				JAXBContext jaxbContext = JAXBContext.newInstance(Nbar2Taxonomy.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				Nbar2Taxonomy taxonomy = (Nbar2Taxonomy) jaxbUnmarshaller.unmarshal(nbarResourceStream);
				// Applications
				List<Protocol> protocols = taxonomy.getProtocols();
				for (Protocol protocol : protocols) {
					Integer engineId = protocol.getEngineId();
					Integer globalId = protocol.getSelectorId();
					// The single long key is built from the engine id and the selector id by
					// NbarUtils.
					long applicationId = NbarUtils.getNbarIdLong(engineId, globalId);
					String name = protocol.getName();
					String businessRelevance = protocol.getAttributes().getBusinessRelevance();
					String trafficClass = protocol.getAttributes().getTrafficClass();
					defaults.add(new NbarEasyQosMappingRecord(applicationId, name, trafficClass, businessRelevance));
				}
			} else {
				throw new FileNotFoundException("nbar_taxonomy.xml not found");
			}
			LOGGER.info("Finished generating {} default NBAR protocol entries in {} ms",
						defaults.size(),
						System.currentTimeMillis() - currentTimeMillis);
			return defaults;
		}
	}
	
	/**
	 * The manual fallback: reads the records from the list that printMappingRecord writes, one
	 * "putIn(new NbarEasyQosMappingRecord(id,\"name\",\"traffic class\",\"business relevance\"));"
	 * line per record, kept as the resource DEFAULT_MAPPING_LIST_FILE beside this class. Lines in
	 * any other form are skipped.
	 */
	private static void generateDefaultMappingOld() {
		try (InputStream listStream = DefaultNbarEasyQosExporterIdMapping.class.getResourceAsStream(DEFAULT_MAPPING_LIST_FILE)) {
			// A missing list is logged rather than thrown, which leaves the map holding only the
			// entries added by generateLiveWireApplicationMapping.
			if (listStream == null) {
				LOGGER.error("Neither {} nor {} was found; only the built-in application mappings are available.", "nbar_taxonomy.xml", DEFAULT_MAPPING_LIST_FILE);
				return;
			}
			int count = 0;
			// Reads the whole resource and splits it on any line break sequence; each line is
			// trimmed first, so indentation and trailing spaces do not stop a match.
			for (String line : new String(listStream.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				Matcher matcher = MAPPING_LINE_PATTERN.matcher(line.trim());
				if (matcher.matches()) {
					// Group 1 holds only digits, so Long.parseLong fails only for a value outside
					// the long range.
					putIn(new NbarEasyQosMappingRecord(Long.parseLong(matcher.group(1)), matcher.group(2), matcher.group(3), matcher.group(4)));
					count++;
				}
			}
			LOGGER.info("Loaded {} NBAR application mappings from {}", count, DEFAULT_MAPPING_LIST_FILE);
		} catch (IOException e) {
			LOGGER.error("Unable to read " + DEFAULT_MAPPING_LIST_FILE, e);
		}
	}

	/**
	 * Each of these ids is distinct within this method, so the only overwrite warnings they can
	 * produce come from ids already loaded from the taxonomy or the fallback list.
	 */
	private static void generateLiveWireApplicationMapping() {
		putIn(new NbarEasyQosMappingRecord(117440511L, "MS Outlook", "bulk-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440510L, "MS Word", "transactional-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440509L, "MS Excel", "transactional-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440508L, "MS PowerPoint", "transactional-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440507L, "MS OneNote", "transactional-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440505L, "MS OneDrive", "bulk-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440504L, "MS Yammer", "transactional-data", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440502L, "avaya-audio", "voip-telephony", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440501L, "avaya-video", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440500L, "avaya-scopia", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440499L, "scopia-audio", "voip-telephony", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440498L, "scopia-video", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440497L, "cisco-uc", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440496L, "skype-p2p", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440495L, "skype-video", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440494L, "skype-video-message", "multimedia-conferencing", "business-relevant"));
        putIn(new NbarEasyQosMappingRecord(117440493L, "srtp", "voip-telephony", "business-relevant"));
        putIn(new NbarEasyQosMappingRecord(117440492L, "srtp-audio", "voip-telephony", "business-relevant"));
        putIn(new NbarEasyQosMappingRecord(117440491L, "srtp-video", "multimedia-conferencing", "business-relevant"));
		putIn(new NbarEasyQosMappingRecord(117440484L, "Omnipeek", "ops-admin-mgmt", "business-relevant"));
	}

}
