/*
 * Wraps one ASA-style syslog line and derives its id, severity and per-message results lazily. The
 * constructor only stores the text. The first getter that needs metadata asks the shared
 * CiscoASASyslogEntryParser instance for it once, and the result is cached in a map for later
 * calls.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

import java.util.Map;

/**
 * The representation of a Cisco Syslog entry.
 */
public class CiscoASASyslogEntry implements SyslogEntry{
	/**
	 * -1 means the value has not been read yet; the first getter call parses it from the metadata
	 * map and caches it here.
	 */
	private int severity = -1;
	private int id = -1;
	private SyslogCategory category;
	private String message;
	private Map<String, String> parsedResults;
	private Map<String, String> parsedMetadata;

	public CiscoASASyslogEntry(String message) {
		this.message = message;
	}
	
	private void parseMetadataIfFirstTime(){
		if (parsedMetadata == null)
			parsedMetadata = CiscoASASyslogEntryParser.getInstance().parseMetadata(this);
	}

	public int getId() {
		this.parseMetadataIfFirstTime();
		// Integer.parseInt throws NumberFormatException if the metadata has no "id" entry or a
		// non-numeric one.
		if (this.id == -1)
			this.id = Integer.parseInt(this.parsedMetadata.get("id"));
		return this.id;
	}

	public int getSeverity() {
		this.parseMetadataIfFirstTime();
		if (this.severity == -1)
			this.severity = Integer.parseInt(this.parsedMetadata.get("severity"));
		return this.severity;
	}

	public SyslogCategory getCategory() {
		this.parseMetadataIfFirstTime();
		return category;
	}

	@Override
	public String getMessage() {
		return this.message;
	}

	public Map<String, String> getParsedResults() {
		// Results are parsed separately from the metadata, on the first call only, and then
		// cached.
		if (this.parsedResults == null)
			this.parsedResults = CiscoASASyslogEntryParser.getInstance().parseResults(this);
		return this.parsedResults;
	}

}
