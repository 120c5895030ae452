/*
 * Turns Cisco ASA syslog text into string-keyed maps through one lazily built instance holding
 * four tables keyed by the six-digit message id. The constructor fills these tables: a cause text,
 * an action-required flag, a list of output field names and an anonymous result parser for each
 * id. After construction the shown code only reads them. parseMetadata cuts the id and severity
 * out of fixed character positions at the start of the message. parseResults picks the parser
 * registered for the entry's id and passes it the whole message. Each parser splits the message on
 * whitespace, counts tokens from zero and copies the tokens at fixed positions into a new map,
 * trimming punctuation or splitting on ':' and '/' where one token packs several values.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Every table is a private instance map filled once in the constructor, and every parse call
 * builds and returns its own map. The tables hold plain per-id data: adding a message id means
 * adding a put in each populate method that should know it, with the parser's token positions
 * matching that message layout.
 */
public class CiscoASASyslogEntryParser {

	/**
	 * Short human-readable cause per message id, for example 106017 maps to "Land Attack
	 * (Connection denied)" and 201008 to "?".
	 */
	private Map<Integer, String> causes = new HashMap<Integer, String>();
	/**
	 * Boolean flag per message id. The ids here are the same ones causes and resultFields hold, so
	 * a lookup that hits one of the three hits the others.
	 */
	private Map<Integer, Boolean> actionRequiredMap = new HashMap<Integer, Boolean>();
	/**
	 * Ordered field names per message id. The keys a parser writes are hard-coded inside its own
	 * parse method, so editing a name here does not change what parseResults returns.
	 */
	private Map<Integer, String[]> resultFields = new HashMap<Integer, String[]>();
	/**
	 * Parser per message id. It covers fewer ids than the other three maps: 338003 through 338008,
	 * 338201 through 338204 and every 415xxx id have no parser here, so parseResults returns an
	 * empty map for them.
	 */
	private Map<Integer, CiscoASASyslogMessageResultParser> resultParsers = new HashMap<Integer, CiscoASASyslogMessageResultParser>();
	
	/**
	 * Null until the first getInstance call and then the one shared object.
	 */
	private static CiscoASASyslogEntryParser instance;
	
	/**
	 * Private, so instances come only from getInstance. Each populate call fills only its own map
	 * and none reads another, so their order does not change the result.
	 */
	private CiscoASASyslogEntryParser()
	{
		this.populateASASyslogCauses();
		this.populateASASyslogActionRequired();
		this.populateParserOutputForID();
		this.populateResultParsers();
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call, so
	 * all four tables are filled exactly once per class load.
	 */
	public static CiscoASASyslogEntryParser getInstance()
	{
		if(instance == null)
		{
			instance = new CiscoASASyslogEntryParser();
		}
		
		return instance;
	}
	
	public Map<String,String> parseMetadata(CiscoASASyslogEntry syslogEntry)
	{
		// The map is new per call and holds two entries: the id and severity, both as strings cut
		// from fixed character offsets. The message must start with the "%ASA-n-nnnnnn:" tag that
		// the ruler below lines up against.
		Map<String,String> metadata = new HashMap<String,String>();
		//CISCOASA message format :
		//012345678901234567890123456789012345
		//%ASA-1-106021: Deny TCP reverse...
		metadata.put("id", syslogEntry.getMessage().substring(7, 13));
		// Offset 5 is the single character between the first two hyphens, "1" in the sample above,
		// while offsets 7 to 12 gave the six-digit id "106021". A message shorter than 13
		// characters makes the id substring throw StringIndexOutOfBoundsException before this line
		// runs.
		metadata.put("severity", syslogEntry.getMessage().substring(5, 6));
		return metadata;
	}
	
	/**
	 * Dispatches on the entry's id rather than on the id text inside the message, so the entry's
	 * id must already match the message for the right token positions to be used.
	 */
	public Map<String,String> parseResults(CiscoASASyslogEntry syslogEntry)
	{
		// HashMap.get yields null for any id that has no registered parser, including every id
		// that is only in causes, actionRequiredMap and resultFields.
		CiscoASASyslogMessageResultParser parser = resultParsers.get(syslogEntry.getId());
		// With no parser the caller still gets a new empty mutable map rather than null, so it can
		// iterate or add keys without a null check.
		if(parser != null)
			return parser.parse(syslogEntry.getMessage());
		else
			return new HashMap<String,String>();
	}
	
	/**
	 * Returns the array stored in resultFields, or null when the id was never registered; the
	 * array is not copied, so writing into it changes the table for every later caller.
	 */
	public String[] getParserOutputFieldsForID(int id)
	{
		return resultFields.get(id);
	}
	
	/**
	 * Returns null for ids without a parser, unlike parseResults, which substitutes an empty map.
	 */
	public CiscoASASyslogMessageResultParser getResultParserForID(int id)
	{
		return resultParsers.get(id);
	}	
	
	/**
	 * Lists, per id, the field names that describe the parsed values; none of these arrays are
	 * read by the parsers themselves.
	 */
	private void populateParserOutputForID()
	{
		resultFields.put(106021,new String[] {"src_addr","dst_addr","int_name"});
		resultFields.put(106022,new String[] {"protocol","src_addr","dst_addr","int_name"});
		resultFields.put(106001,new String[] {"src_addr","src_port","dst_addr","dst_port","tcp_flags","int_name"});
		resultFields.put(106002,new String[] {"ACL_ID","in_addr","out_addr"});
		resultFields.put(106006,new String[] {"out_addr","out_port","in_addr","in_port","int_name"});
		resultFields.put(106007,new String[] {"out_addr","out_port","in_addr","in_port","DNS_Type"});
		resultFields.put(106013,new String[] {"src_addr","dest_addr"});
		resultFields.put(106016,new String[] {"src_addr","dst_addr","int_name"});
		resultFields.put(106017,new String[] {"src_addr","dst_addr"});
		resultFields.put(106018,new String[] {"ICMP_Type","ACL_ID","in_addr","out_addr"});
		resultFields.put(106020,new String[] {"size","offset","src_addr","dst_addr"});
		resultFields.put(106010,new String[] {"protocol","src_int_name","dst_addr","dst_port","dst_int_name","src_addr","src_port"});
		resultFields.put(106011,new String[] {"string"});
		resultFields.put(106014,new String[] {"src_int_name","src_addr","dst_int_name","dst_addr","icmp_type","icmp_code"});
		resultFields.put(201002,new String[] {"NAT_addr_type","global_addr","econns","nconns"});
		resultFields.put(201004,new String[] {"NAT_addr_type","global_addr","udp_con_limit"});
		resultFields.put(201005,new String[] {"src_addr"});
		// 201008 gets a one-element array holding an empty string, and its parser returns an empty
		// map.
		resultFields.put(201008,new String[] {""});
		resultFields.put(322001,new String[] {"MAC_addr","int_name"});
		resultFields.put(322002,new String[] {"arp_packet_type","src_MAC_addr","src_int_name","adv_MAC_addr","adv_ip_addr","ip_bound_type","bound_MAC_addr"});
		resultFields.put(322003,new String[] {"arp_packet_type","src_MAC_addr","src_int_name","adv_MAC_addr","adv_ip_addr"});
		resultFields.put(421001,new String[] {"layer4_protocol","src_int_name","src_addr","src_port","dst_int_name","dst_addr","dst_port","app_name"});
		// Same shape as 201008: a single empty-string name, with a parser that always returns an
		// empty map.
		resultFields.put(421003,new String[] {""});
		resultFields.put(421007,new String[] {"layer4_protocol","src_int_name","src_addr","src_port","dst_int_name","dst_addr","dst_port","app_name"});
		resultFields.put(500005,new String[] {"protocol","in_int_name","src_addr","src_port","out_int_name","dst_addr","dst_port","inspect_name","filter_name"});
		resultFields.put(507003,new String[] {"protocol","src_addr","src_port","dst_int_name","dst_addr","dst_port","reason"});
		resultFields.put(713012,new String[] {"ipsec_protocol","SPI_value"});
		resultFields.put(713014,new String[] {"DOI_value"});
		resultFields.put(713016,new String[] {"ID_Type"});
		resultFields.put(713017,new String[] {"ID_Type"});
		resultFields.put(713018,new String[] {"ID_Type"});
		resultFields.put(713020,new String[] {"OU_value"});
		// The first element is the single string "peer_ID or ip_addr"; the 713022 parser writes
		// the keys peer_ID, ip_addr_1 and ip_addr_2.
		resultFields.put(713022,new String[] {"peer_ID or ip_addr","ip_addr"});
		resultFields.put(713032,new String[] {"ip_addr_range"});
		resultFields.put(713033,new String[] {"ip_addr_range"});
		// Sixteen names. The 338003, 338004, 338007 and 338008 lists below replace domain_name
		// with ip_address and netmask, giving seventeen names.
		resultFields.put(338001,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","src_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338002,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","dst_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338003,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","src_malicious_addr","local/dynamic","ip_address","netmask","threat_level_value","category_name"});
		resultFields.put(338004,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","dst_malicious_addr","local/dynamic","ip_address","netmask","threat_level_value","category_name"});
		resultFields.put(338005,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","dst_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338006,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","dst_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338007,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped_port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","src_malicious_addr","local/dynamic","ip_address","netmask","threat_level_value","category_name"});
		resultFields.put(338008,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped-port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped_port","dst_malicious_addr","local/dynamic","ip_address","netmask","threat_level_value","category_name"});
		resultFields.put(338201,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped-port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped-port","src_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		// Each of these three entries holds one element per field name.
		resultFields.put(338202,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped-port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped-port","dst_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338203,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped-port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped-port","src_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		resultFields.put(338204,new String[] {"protocol","in_interface","src_ip_addr","src_port","src_mapped_ip","src_mapped-port","out_interface","dst_ip_addr","dest_port","dst_mapped_ip","dst_mapped-port","dst_malicious_addr","local/dynamic","domain_name","threat_level_value","category_name"});
		
		// Each 415xxx list holds nine names, except 415011 and 415013, which drop matched_string
		// and hold eight.
		resultFields.put(415004,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415005,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415006,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415007,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415008,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415009,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415010,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415011,new String[] {"map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415012,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415013,new String[] {"map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415014,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415015,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415018,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415019,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415020,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415001,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415002,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415003,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});
		resultFields.put(415017,new String[] {"matched_string","map_name","connection_action","src_int_type","src_ip_addr","src_port","dst_int_type","dst_ip_addr","dst_port"});

		
	}
	
	/**
	 * Fills one cause string per id, covering the same id list as populateParserOutputForID.
	 */
	private void populateASASyslogCauses()
	{
		causes.put(106021, "IP spoof attempt");
		causes.put(106022, "Connection spoof attempt");
		causes.put(106001, "Connection denied");
		causes.put(106002, "Connection denied");
		causes.put(106006, "Connection denied");
		causes.put(106007, "Connection denied");
		causes.put(106013, "Ping dropped");
		causes.put(106016, "IP spoof attempt");
		causes.put(106017, "Land Attack (Connection denied)");
		causes.put(106018, "ICMP denied");
		causes.put(106020, "Teardrop attack (Connection denied)");
		causes.put(106010, "Connection denied");
		causes.put(106011, "Connection denied");
		causes.put(106014, "Connection denied");
		causes.put(201002, "Connection limit exceeded");
		causes.put(201004, "Connection limit exceeded");
		causes.put(201005, "Connection failed");
		causes.put(201008, "?");
		causes.put(322001, "Possible spoof");
		causes.put(322002, "Possible ARP spoof");
		causes.put(322003, "Possible ARP spoof");	
		causes.put(421001, "Application failure");	
		causes.put(421003, "Configuration error");
		causes.put(421007, "Application failure");
		causes.put(500005, "Configuration error");
		causes.put(507003, "Connection denied");
		causes.put(713012, "Unknown protocol");
		causes.put(713014, "Unknown Domain of Interpretation");
		causes.put(713016, "Unknown ID type");
		causes.put(713017, "Unsupported ID type");
		causes.put(713018, "Unknown ID type");
		causes.put(713020, "No group found");
		causes.put(713022, "No group found");
		causes.put(713032, "Invalid proxy range");
		causes.put(713033, "Invalid proxy range");
		causes.put(338001, "Traffic from blacklisted domain appeared");		
		causes.put(338002, "Traffic to blacklisted domain appeared");		
		causes.put(338003, "Traffic from blacklisted domain appeared");
		causes.put(338004, "Traffic to blacklisted domain appeared");
		causes.put(338005, "Traffic from blacklisted domain appeared");		
		causes.put(338006, "Traffic to blacklisted domain appeared");		
		causes.put(338007, "Traffic from blacklisted domain appeared");
		causes.put(338008, "Traffic to blacklisted domain appeared");
		causes.put(338201, "Traffic from greylist domain appeared");
		causes.put(338202, "Traffic to greylist domain appeared");
		causes.put(338203, "Traffic from greylist domain appeared");
		causes.put(338204, "Traffic to greylist domain appeared");
		causes.put(415004, "content-type verification failed");
		causes.put(415005, "URI length exceeded");
		causes.put(415006, "URI matched");
		causes.put(415007, "message body matched");
		causes.put(415008, "header matched");
		causes.put(415009, "method matched");
		causes.put(415010, "transfer encoding matched");
		causes.put(415011, "Protocol violation");
		causes.put(415012, "unknown MIME type");
		causes.put(415013, "malformed chunk encoding");
		causes.put(415014, "MIME-type in HTTP response is not \"accepted\"");
		causes.put(415015, "transfer encoding unknown");
		causes.put(415018, "header length exceeded");
		causes.put(415019, "status line matched");
		causes.put(415020, "non-ascii character matched");
		causes.put(415001, "pattern in arguments matched");
		causes.put(415002, "HTTP header field length exceeded");
		causes.put(415003, "message body length exceeded");
		causes.put(415017, "arguments matched");
	}
	
	/**
	 * Fills one flag per id, covering the same id list. Within the 338 range, 338001 to 338004 are
	 * true, 338005 to 338008 false and 338201 to 338204 true again.
	 */
	private void populateASASyslogActionRequired()
	{
		actionRequiredMap.put(106021, false);
		actionRequiredMap.put(106022, true);
		actionRequiredMap.put(106001, false);
		actionRequiredMap.put(106002, true);
		actionRequiredMap.put(106006, false);
		actionRequiredMap.put(106007, true);
		actionRequiredMap.put(106013, false);
		actionRequiredMap.put(106016, true);
		actionRequiredMap.put(106017, true);
		actionRequiredMap.put(106018, false);
		actionRequiredMap.put(106020, true);
		actionRequiredMap.put(106010, true);
		actionRequiredMap.put(106011, true);
		actionRequiredMap.put(106014, false);
		actionRequiredMap.put(201002, true);
		actionRequiredMap.put(201004, true);
		actionRequiredMap.put(201005, true);
		actionRequiredMap.put(201008, true);
		actionRequiredMap.put(322001, true);
		actionRequiredMap.put(322002, true);
		actionRequiredMap.put(322003, true);
		actionRequiredMap.put(421001, true);
		actionRequiredMap.put(421003, true);
		actionRequiredMap.put(421007, true);
		actionRequiredMap.put(500005, true);
		actionRequiredMap.put(507003, false);
		actionRequiredMap.put(713012, true);
		actionRequiredMap.put(713014, true);
		actionRequiredMap.put(713016, true);
		actionRequiredMap.put(713017, true);
		actionRequiredMap.put(713018, true);
		actionRequiredMap.put(713020, true);
		actionRequiredMap.put(713022, true);
		actionRequiredMap.put(713032, true);
		actionRequiredMap.put(713033, true);
		actionRequiredMap.put(338001, true);
		actionRequiredMap.put(338002, true);
		actionRequiredMap.put(338003, true);
		actionRequiredMap.put(338004, true);
		actionRequiredMap.put(338005, false);
		actionRequiredMap.put(338006, false);
		actionRequiredMap.put(338007, false);
		actionRequiredMap.put(338008, false);
		actionRequiredMap.put(338201, true);
		actionRequiredMap.put(338202, true);
		actionRequiredMap.put(338203, true);
		actionRequiredMap.put(338204, true);
		actionRequiredMap.put(415004, true);
		actionRequiredMap.put(415005, true);
		actionRequiredMap.put(415006, false);
		actionRequiredMap.put(415007, false);
		actionRequiredMap.put(415008, false);
		actionRequiredMap.put(415009, false);
		actionRequiredMap.put(415010, false);
		actionRequiredMap.put(415011, true);
		actionRequiredMap.put(415012, true);
		actionRequiredMap.put(415013, true);
		actionRequiredMap.put(415014, true);
		actionRequiredMap.put(415015, true);
		actionRequiredMap.put(415018, true);
		actionRequiredMap.put(415019, false);
		actionRequiredMap.put(415020, true);
		actionRequiredMap.put(415001, true);
		actionRequiredMap.put(415002, true);
		actionRequiredMap.put(415003, true);
		actionRequiredMap.put(415017, false);
	}
	
	/**
	 * Registers one anonymous subclass per id, each overriding parse with fixed token positions
	 * for that message layout. Every parser that tokenizes follows one loop: walk all tokens, keep
	 * a zero-based index and store the tokens whose index matches. A message with fewer tokens
	 * than a position simply leaves that key out. Only parse is overridden here, and the
	 * constructor argument is passed straight to the superclass.
	 */
	private void populateResultParsers()
	{
		resultParsers.put(106021, new CiscoASASyslogMessageResultParser(106021){
	
			@Override
			public Map<String, String> parse(String message) {
				// StringTokenizer with no delimiter argument splits on space, tab, newline,
				// carriage return and form feed, and never returns an empty token, so runs of
				// spaces do not shift the positions.
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 0 is the "%ASA-1-106021:" tag that parseMetadata reads, so token 1 is
					// the first word after it, "Deny" in the sample format. Tokens 7, 9 and 12 are
					// copied unchanged.
					if(tokenIndex == 7)
						results.put("src_addr", value);
					else if(tokenIndex == 9)
						results.put("dst_addr", value);
					else if(tokenIndex == 12)
						results.put("int_name", value);
					// The index advances for every token, including the ones not kept, so the
					// positions count every word of the message.
					tokenIndex++;
				}
				// A fresh map per call, so the parser objects hold no state between messages and
				// the caller owns what is returned.
				return results;
			}
		});
		
		resultParsers.put(106022, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 2 goes to protocol through its own if, and the else-if chain that
					// follows handles 6, 8 and 11. A single index never matches both parts, so
					// each token lands under at most one key.
					if(tokenIndex == 2)
						results.put("protocol", value);
					if(tokenIndex == 6)
						results.put("src_addr", value);
					else if(tokenIndex == 8)
						results.put("dst_addr", value);
					else if(tokenIndex == 11)
						results.put("int_name", value);
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(106001, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 2 is also stored as protocol, alongside the six values split out of
					// tokens 6, 8, 10 and 13.
					if(tokenIndex == 2)
						results.put("protocol", value);
					if(tokenIndex == 6)
					{
						// A token "A/80" splits into ["A", "80"]. A token with no slash gives a
						// one-element array, so index 1 throws ArrayIndexOutOfBoundsException and
						// the whole parse call fails rather than returning a partial map.
						String[] ipAndPort = value.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 8)
					{
						String[] ipAndPort = value.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 10)
					{
						// Token 10 is kept whole, so any punctuation that is part of it stays in
						// the value.
						results.put("tcp_flags", value);
					}
					else if(tokenIndex == 13)
					{
						results.put("int_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});

		resultParsers.put(106002, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 7, 9 and 11 are copied unchanged as ACL_ID, in_addr and out_addr.
					if(tokenIndex == 7)
						results.put("ACL_ID", value);
					else if(tokenIndex == 9)
					{
						results.put("in_addr", value);
					}
					else if(tokenIndex == 11)
					{
						results.put("out_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(106006, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 5 carries the out_ address/port pair and token 7 the in_ pair, so the
					// outside side is read first here.
					if(tokenIndex == 5)
					{
						String[] ipAndPort = value.split("/");
						results.put("out_addr", ipAndPort[0]);
						results.put("out_port", ipAndPort[1]);
					}
					else if(tokenIndex == 7)
					{
						String[] ipAndPort = value.split("/");
						results.put("in_addr", ipAndPort[0]);
						results.put("in_port", ipAndPort[1]);
					}
					else if(tokenIndex == 10)
					{
						results.put("int_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});

		resultParsers.put(106007, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Same address positions as 106006, but the last kept value is token 11,
					// stored as DNS_Type, instead of an interface name at token 10.
					if(tokenIndex == 5)
					{
						String[] ipAndPort = value.split("/");
						results.put("out_addr", ipAndPort[0]);
						results.put("out_port", ipAndPort[1]);
					}
					else if(tokenIndex == 7)
					{
						String[] ipAndPort = value.split("/");
						results.put("in_addr", ipAndPort[0]);
						results.put("in_port", ipAndPort[1]);
					}
					else if(tokenIndex == 11)
					{
						results.put("DNS_Type", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(106013, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Only tokens 5 and 9 are kept; the four tokens between them are skipped.
					if(tokenIndex == 5)
					{
						results.put("src_addr", value);
					}
					else if(tokenIndex == 9)
					{
						results.put("dst_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(106016, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 5, 7 and 10 are copied unchanged, without any address/port split.
					if(tokenIndex == 5)
					{
						results.put("src_addr", value);
					}
					else if(tokenIndex == 7)
					{
						results.put("dst_addr", value);
					}
					else if(tokenIndex == 10)
					{
						results.put("int_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(106017, new CiscoASASyslogMessageResultParser(106021){
			
			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// The source sits at token 8 and the destination at token 10, later in the
					// message than for 106016.
					if(tokenIndex == 8)
					{
						results.put("src_addr", value);
					}
					else if(tokenIndex == 10)
					{
						results.put("dst_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(106018, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 4, 9, 11 and 13 are kept, for ICMP_Type, ACL_ID, in_addr and
					// out_addr.
					if(tokenIndex == 4)
					{
						results.put("ICMP_Type", value);
					}
					else if(tokenIndex == 9)
					{
						results.put("ACL_ID", value);
					}
					else if(tokenIndex == 11)
					{
						results.put("in_addr", value);
					}
					else if(tokenIndex == 13)
					{
						results.put("out_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(106020, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Drops the token's last character whatever it is: "1500," becomes "1500". A
					// one-character token would leave an empty string.
					if(tokenIndex == 7)
					{
						String sizeWithComma = value;
						String size = sizeWithComma.substring(0, sizeWithComma.length() - 1);
						results.put("size", size);
					}
					else if(tokenIndex == 10)
					{
						// Again only the final character is removed, so "20)" becomes "20"; a
						// token without a trailing character to drop loses a digit instead.
						String offsetWithRightParen = value;
						String offset = offsetWithRightParen.substring(0, offsetWithRightParen.length() - 1);
						results.put("offset", offset);
					}
					else if(tokenIndex == 12)
					{
						results.put("src_addr", value);
					}
					else if(tokenIndex == 14)
					{
						results.put("dst_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(106010, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Here token 5 holds the destination and token 7 the source, the reverse of
					// the order in the key names' field list. Token 3 is the protocol.
					if(tokenIndex == 3)
					{
						results.put("protocol", value);
					}
					else if(tokenIndex == 5)
					{
						// A token "X:A/80" first splits on ':' into ["X", "A/80"], then the second
						// part splits on '/' into ["A", "80"], giving dst_int_name X, dst_addr A
						// and dst_port 80. A token with no ':' or no '/' throws on the index 1
						// access.
						String[] ifNameAndAddress = value.split(":");
						results.put("dst_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 7)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("src_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(106011, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					if(tokenIndex == 5)
					{
						// Only the single token at index 5 is stored, so when the value spans
						// several words only its first word is kept.
						results.put("string", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(106014, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 5 and 8 lose a trailing character before being stored as interface
					// names, and tokens 6 and 9 are taken whole as addresses.
					if(tokenIndex == 5)
					{
						String nameWithColon = value;
						String name = nameWithColon.substring(0, nameWithColon.length() - 1);
						results.put("src_int_name", name);
					}
					else if(tokenIndex == 6)
					{
						results.put("src_addr", value);
					}
					else if(tokenIndex == 8)
					{
						String nameWithColon = value;
						String name = nameWithColon.substring(0, nameWithColon.length() - 1);
						results.put("dst_int_name", name);
					}
					else if(tokenIndex == 9)
					{
						results.put("dst_addr", value);
					}
					else if(tokenIndex == 11)
					{
						// Tokens 11 and 13 each lose their final character, so "8," gives
						// icmp_type "8" and "0)" gives icmp_code "0".
						String icmpTypeWithComma = value;
						String icmpType = icmpTypeWithComma.substring(0, icmpTypeWithComma.length() - 1);
						results.put("icmp_type", icmpType);
					}
					else if(tokenIndex == 13)
					{
						String icmpTypeWithRightParen = value;
						String icmpCode = icmpTypeWithRightParen.substring(0, icmpTypeWithRightParen.length() - 1);
						results.put("icmp_code", icmpCode);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(201002, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 6, 8 and 9 are copied as-is, and only token 7 is trimmed.
					if(tokenIndex == 6)
					{						
						results.put("NAT_addr_type", value);
					}
					else if(tokenIndex == 7)
					{
						// The last character of token 7 is dropped before storing, so "A!" becomes
						// "A".
						String globalAddressWithBang = value;
						String globalAddress = globalAddressWithBang.substring(0, globalAddressWithBang.length() - 1);
						results.put("global_addr", globalAddress);
					}
					else if(tokenIndex == 8)
					{
						results.put("econns", value);
					}
					else if(tokenIndex == 9)
					{
						results.put("nconns", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(201004, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Same handling of tokens 6 and 7 as 201002, then token 10 as udp_con_limit in
					// place of the two connection counts.
					if(tokenIndex == 6)
					{
						results.put("NAT_addr_type", value);
					}
					else if(tokenIndex == 7)
					{
						String globalAddressWithBang = value;
						String globalAddress = globalAddressWithBang.substring(0, globalAddressWithBang.length() - 1);
						results.put("global_addr", globalAddress);
					}
					else if(tokenIndex == 10)
					{
						results.put("udp_con_limit", value);
					}

					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(201005, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Only token 6 is kept, as src_addr.
					if(tokenIndex == 6)
					{						
						results.put("src_addr", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(201008, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				// Ignores the message and always returns a new empty map, matching the single
				// empty-string field name registered for 201008.
				return new HashMap<String,String>();
			}
			
		});
		
		resultParsers.put(322001, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 4 loses its last character before being stored as MAC_addr, and token
					// 10 is taken whole as int_name.
					if(tokenIndex == 4)
					{
						String macAddressWithComma = value;
						String macAddress = macAddressWithComma.substring(0, macAddressWithComma.length() - 1);
						results.put("MAC_addr", macAddress);
					}
					else if(tokenIndex == 10)
					{
						results.put("int_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(322002, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Seven positions up to token 33. Tokens 14, 25 and 33 each lose one trailing
					// character, while 7, 11, 21 and 28 are stored whole.
					if(tokenIndex == 7)
					{
						results.put("arp_packet_type", value);
					}
					else if(tokenIndex == 11)
					{
						results.put("src_MAC_addr", value);
					}	
					else if(tokenIndex == 14)
					{
						results.put("src_int_name", value.substring(0, value.length() - 1));
					}	
					else if(tokenIndex == 21)
					{
						results.put("adv_MAC_addr", value);
					}
					else if(tokenIndex == 25)
					{
						results.put("adv_ip_addr", value.substring(0, value.length() - 1));
					}
					else if(tokenIndex == 28)
					{
						results.put("ip_bound_type", value);
					}
					else if(tokenIndex == 33)
					{
						results.put("bound_MAC_addr", value.substring(0, value.length() - 1));
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(322003, new CiscoASASyslogMessageResultParser(106021) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Every kept position is one less than in the 322002 parser (6, 10, 13, 20, 24
					// against 7, 11, 14, 21, 25), and the two bound-address values are not read.
					if(tokenIndex == 6)
					{
						results.put("arp_packet_type", value);
					}
					else if(tokenIndex == 10)
					{
						results.put("src_MAC_addr", value);
					}	
					else if(tokenIndex == 13)
					{
						results.put("src_int_name", value.substring(0, value.length() - 1));
					}	
					else if(tokenIndex == 20)
					{
						results.put("adv_MAC_addr", value);
					}
					else if(tokenIndex == 24)
					{
						results.put("adv_ip_addr", value.substring(0, value.length() - 1));
					}
					
					tokenIndex++;
				}
				return results;
			}
		});
		
		// Token 1 is the protocol, tokens 4 and 6 are "ifname:addr/port" pairs for source and
		// destination, and token 10 is the application name.
		resultParsers.put(421001, new CiscoASASyslogMessageResultParser(421001) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					if(tokenIndex == 1)
					{
						results.put("layer4_protocol", value);
					}
					else if(tokenIndex == 4)
					{
						// For "X:A/80" this stores src_int_name X, src_addr A and src_port 80; a
						// token missing either separator throws on the index 1 access.
						String[] ifNameAndAddress = value.split(":");
						results.put("src_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 6)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("dst_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 10)
					{
						results.put("app_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(421003, new CiscoASASyslogMessageResultParser(421003) {

			@Override
			public Map<String, String> parse(String message) {
				// Always an empty map, whatever the message.
				return new HashMap<String,String>();
			}
			
		});
		
		// Same token positions and keys as the 421001 parser, so both ids produce maps of
		// identical shape.
		resultParsers.put(421007, new CiscoASASyslogMessageResultParser(421007) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					if(tokenIndex == 1)
					{
						results.put("layer4_protocol", value);
					}
					else if(tokenIndex == 4)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("src_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 6)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("dst_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 10)
					{
						results.put("app_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
			
		});
		
		resultParsers.put(500005, new CiscoASASyslogMessageResultParser(500005) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Protocol at index 4. Source at index 6 and destination at index 8 are both
					// "ifname:addr/port". The keys used here are in_int_name and out_int_name.
					if(tokenIndex == 4)
					{
						results.put("protocol", value);
					}
					else if(tokenIndex == 6)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("in_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 8)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("out_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 19)
					{
						// Tokens 19 and 25 are stored whole, so the two names must be single words
						// for the full name to be captured.
						results.put("inspect_name", value);
					}
					else if(tokenIndex == 25)
					{
						results.put("filter_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(507003, new CiscoASASyslogMessageResultParser(507003) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					
					// Token 5 is the protocol. Token 10 is a plain "addr/port" pair with no
					// interface, while token 12 carries "ifname:addr/port" for the destination,
					// and token 17 is the reason.
					if(tokenIndex == 5)
					{
						results.put("protocol", value);
					}
					else if(tokenIndex == 10)
					{
						String[] ipAndPort = value.split("/");
						results.put("src_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 12)
					{
						// Only the destination token has an interface prefix, so the source
						// interface never gets a key in this map.
						String[] ifNameAndAddress = value.split(":");
						results.put("dst_int_name", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_addr", ipAndPort[0]);
						results.put("dst_port", ipAndPort[1]);
					}
					else if(tokenIndex == 17)
					{
						results.put("reason", value);
					}
					
					tokenIndex++;
				}	
				
				return results;
			}
		});
		
		resultParsers.put(713012, new CiscoASASyslogMessageResultParser(713012) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					if(tokenIndex == 3)
					{
						// substring(1, length - 2) drops the first character and the last two:
						// "(ABC)," becomes "ABC". A token shorter than three characters makes
						// substring throw.
						results.put("protocol", value.substring(1, value.length() - 2));
					}
					else if(tokenIndex == 7)
					{
						// Keeps what follows the first '=': "x=42" gives "42", while "a=b=c" gives
						// only "b". A token with no '=' throws on index 1.
						results.put("SPI_value", value.split("=")[1]);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713014, new CiscoASASyslogMessageResultParser(713014) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 6 is stored whole as DOI_value.
					if(tokenIndex == 6)
					{
						results.put("DOI_value", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713016, new CiscoASASyslogMessageResultParser(713016) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 9 is the ID type, one position earlier than for 713017 and 713018.
					if(tokenIndex == 9)
					{
						results.put("ID_Type", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713017, new CiscoASASyslogMessageResultParser(713017) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 10 is stored whole as ID_Type.
					if(tokenIndex == 10)
					{
						results.put("ID_Type", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713018, new CiscoASASyslogMessageResultParser(713018) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Same position and key as 713017.
					if(tokenIndex == 10)
					{
						results.put("ID_Type", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713020, new CiscoASASyslogMessageResultParser(713020) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Token 10 is stored whole as OU_value.
					if(tokenIndex == 10)
					{
						results.put("OU_value", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713022, new CiscoASASyslogMessageResultParser(713022) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Three tokens are kept whole, 5, 7 and 12, under peer_ID, ip_addr_1 and
					// ip_addr_2.
					if(tokenIndex == 5)
					{
						results.put("peer_ID", value);
					}
					else if(tokenIndex == 7)
					{
						results.put("ip_addr_1", value);
					}
					else if(tokenIndex == 12)
					{
						results.put("ip_addr_2", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713032, new CiscoASASyslogMessageResultParser(713032) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Tokens 6 and 8 are kept whole, under IP_address and IP_address_2.
					if(tokenIndex == 6)
					{
						results.put("IP_address", value);
					}
					else if(tokenIndex == 8)
					{
						results.put("IP_address_2", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(713033, new CiscoASASyslogMessageResultParser(713033) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// Same token positions as 713032 but stored as ip_range_start and
					// ip_range_end.
					if(tokenIndex == 6)
					{
						results.put("ip_range_start", value);
					}
					else if(tokenIndex == 8)
					{
						results.put("ip_range_end", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(338001, new CiscoASASyslogMessageResultParser(338001) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// The source pair is at token 9 with its mapped form in parentheses at 10, and
					// the destination pair is at 12 with its mapped form at 13. Tokens 14, 21, 23
					// and 25 give the address, domain, threat level and category.
					if(tokenIndex == 6)
					{
						results.put("protocol", value);
					}
					else if(tokenIndex == 9)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("in_interface", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_ip_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 10)
					{
						// mapped address is wrapped in parentheses
						String[] mappedIpAndMappedPort = value.substring(1, value.length() - 1).split("/");
						// For a token "(A/80)" the inner text is "A/80", so src_mapped_ip is A and
						// src_mapped_port is 80.
						results.put("src_mapped_ip", mappedIpAndMappedPort[0]);
						results.put("src_mapped_port", mappedIpAndMappedPort[1]);
					}
					else if(tokenIndex == 12)
					{
						// One trailing character is removed before the ':' and '/' splits, so
						// "X:A/53," yields out_interface X, dst_ip_addr A and port 53, stored
						// under the key dest_port rather than dst_port.
						String[] ifNameAndAddress = value.substring(0, value.length() - 1).split(":");
						results.put("out_interface", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_ip_addr", ipAndPort[0]);
						results.put("dest_port", ipAndPort[1]);
					}
					else if(tokenIndex == 13)
					{
						// Drops the opening character and the last two, so "(A/53)," becomes
						// "A/53" before the '/' split. Fewer than three characters makes substring
						// throw.
						String[] mappedIpAndMappedPort = value.substring(1, value.length() - 2).split("/");
						results.put("dst_mapped_ip", mappedIpAndMappedPort[0]);
						results.put("dst_mapped_port", mappedIpAndMappedPort[1]);
					}
					else if(tokenIndex == 14)
					{
						// Token 14 is copied unchanged under src_malicious_addr.
						results.put("src_malicious_addr", value);
					}
					else if(tokenIndex == 21)
					{
						results.put("domain_name", value);
					}
					else if(tokenIndex == 23)
					{
						// Token 23 loses its last two characters, so "5)," gives "5".
						results.put("threat_level_value", value.substring(0, value.length() - 2));
					}
					else if(tokenIndex == 25)
					{
						// Only the single token at index 25 is stored, so a category of several
						// words keeps only its first word.
						results.put("category_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});
		
		resultParsers.put(338002, new CiscoASASyslogMessageResultParser(338002) {

			@Override
			public Map<String, String> parse(String message) {
				StringTokenizer st = new StringTokenizer(message);
				Map<String,String> results = new HashMap<String,String>();
				int tokenIndex = 0;
				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					// This layout puts each field one token earlier than the 338001 layout: 5, 8,
					// 9, 11, 12 and 13 here versus 6, 9, 10, 12, 13 and 14 there. The two ids
					// therefore cannot share one parser. Both store the source address under
					// src_ip_addr.
					if(tokenIndex == 5)
					{
						results.put("protocol", value);
					}
					else if(tokenIndex == 8)
					{
						String[] ifNameAndAddress = value.split(":");
						results.put("in_interface", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("src_ip_addr", ipAndPort[0]);
						results.put("src_port", ipAndPort[1]);
					}
					else if(tokenIndex == 9)
					{
						String[] mappedIpAndMappedPort = value.substring(1, value.length() - 1).split("/");
						results.put("src_mapped_ip", mappedIpAndMappedPort[0]);
						results.put("src_mapped_port", mappedIpAndMappedPort[1]);
					}
					else if(tokenIndex == 11)
					{
						// Two trailing characters are removed here, against one for the matching
						// token in 338001, before the ':' and '/' splits.
						String[] ifNameAndAddress = value.substring(0, value.length() - 2).split(":");
						results.put("out_interface", ifNameAndAddress[0]);
						
						String ipSlashPort = ifNameAndAddress[1];
						String[] ipAndPort = ipSlashPort.split("/");
						results.put("dst_ip_addr", ipAndPort[0]);
						results.put("dest_port", ipAndPort[1]);
					}
					else if(tokenIndex == 12)
					{
						// Same trimming as the 338001 destination mapping: the first character and
						// the last two are removed.
						String[] mappedIpAndMappedPort = value.substring(1, value.length() - 2).split("/");
						results.put("dst_mapped_ip", mappedIpAndMappedPort[0]);
						results.put("dst_mapped_port", mappedIpAndMappedPort[1]);
					}
					else if(tokenIndex == 13)
					{
						// This layout stores the flagged address under dst_malicious_addr, where
						// 338001 uses src_malicious_addr.
						results.put("dst_malicious_addr", value);
					}
					else if(tokenIndex == 20)
					{
						// Token 20 loses one trailing character, while the 338001 parser stores
						// its domain token whole.
						results.put("domain_name", value.substring(0, value.length() - 1));
					}
					else if(tokenIndex == 22)
					{
						// Removes one trailing character, against two in 338001, so "5," gives
						// "5".
						results.put("threat_level_value", value.substring(0, value.length() - 1));
					}
					else if(tokenIndex == 24)
					{
						// Token 24 is stored whole, one position before the category token in
						// 338001.
						results.put("category_name", value);
					}
					tokenIndex++;
				}
				return results;
			}
		});

	}
}
