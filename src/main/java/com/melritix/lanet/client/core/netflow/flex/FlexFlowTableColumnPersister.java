/*
 * Saves and restores a flow table's layout in client preferences, keyed per flow technology: the
 * column order as one comma-joined string, the sort column, and the sort direction. Each key is
 * the technology name with spaces turned into underscores, upper-cased, plus a fixed suffix.
 * Reading the column order falls back to a per-technology default list, then to a general default,
 * when nothing is saved. Writing it caps the joined string at 8192 characters, drops the column
 * that crosses the cap and every later column, and logs a warning. The main method runs the same
 * capping on a fixed list and logs the text before and after.
 */
package com.melritix.lanet.client.core.netflow.flex;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.formatter.TimeDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowTableColumnPersister {
    
    private static final Logger LOGGER = LogManager.getLogger();
    private static final TimeDisplayFormatter  TIME_FORMATTER    = new TimeDisplayFormatter();
    
    /**
     * Suffixes appended to the normalized technology name, so each technology gets its own three
     * distinct keys.
     */
    private static final String                BASE_COL_ORDER_PREF_NAME     = "_COLUMN_ORDER";
    private static final String                BASE_SORT_COL_PREF_NAME      = "_SORT_COLUMN";
    private static final String                BASE_SORT_COL_DIR_PREF_NAME  = "_SORT_COLUMN_DIR";
    private static final String                BASE_COL_SIZE_PREF_NAME      = "_COLUMN_WIDTH";  // Currently not used
    
    /**
     * General default order, used when nothing is saved and the technology has no entry in
     * DEFAULT_TECH_COL_ORDERS; it is also the first nine entries of the AVC default.
     */
    private static final String[]              DEFAULT_COL_ORDER            = new String[] {"Time", 
                                                                                            "Protocol", 
                                                                                            "Src IP Addr", 
                                                                                            "Src Port", 
                                                                                            "Src Cntry", 
                                                                                            "Dst IP Addr", 
                                                                                            "Dst Port", 
                                                                                            "Dst Cntry", 
                                                                                            "Application"};
    
    /**
     * Per-technology default orders keyed by technology display name. The map is static, so every
     * instance shares it, and each constructor call replaces the AVC entry with a fresh list of
     * the same contents.
     */
    private static final Map<String, List<String>>  DEFAULT_TECH_COL_ORDERS = new HashMap<String, List<String>>();
    
    /**
     * Preference store behind every getter and setter; this class holds no layout state of its
     * own.
     */
    private ClientPreferences clientPreferences;
    
    
    /**
     * Besides storing the preferences, registers the AVC default: the nine general columns
     * followed by the two QoS hierarchy columns, eleven names in all.
     */
    public FlexFlowTableColumnPersister(ClientPreferences clientPreferences) {
        this.clientPreferences = clientPreferences;
        ArrayList<String> avcCols = new ArrayList<String>();
        avcCols.addAll(Arrays.asList(DEFAULT_COL_ORDER));
        avcCols.add("Policy QoS Classification Hierarchy");
        avcCols.add("QoS Classification Hierarchy");
        DEFAULT_TECH_COL_ORDERS.put(FlowTechnologyType.AVC.getDisplayName(), avcCols);
    }
    
    /**
     * Returns the saved order if one exists, otherwise a default; the result is never null, since
     * both fallbacks return a list.
     */
    public List<String> getSavedColumnOrder(String flowTechnologyName) {
        // Attempt to load saved pref value...
        String prefName = getColumnOrderPrefName(flowTechnologyName);
        // An empty default means a missing key and an empty saved value are treated the same, both
        // leading to the defaults below.
        String columns = clientPreferences.getCustomStringPreference(prefName, "");
        // If no data was loaded from prefs, then use the default column order
        if (columns.isEmpty()) {
            // Only AVC has an entry, so every other technology name yields null here and falls
            // through to the general default.
            List<String> defaultColOrder = DEFAULT_TECH_COL_ORDERS.get(flowTechnologyName);
            if (defaultColOrder != null) {
                // This is the list held in the shared map, not a copy, so changes a caller makes
                // to it are seen by later reads for AVC.
                return defaultColOrder;
            }
            // Arrays.asList gives a fixed-size list backed by the static array: add or remove
            // throws UnsupportedOperationException, and set writes through to DEFAULT_COL_ORDER.
            return Arrays.asList(DEFAULT_COL_ORDER);
        }        
        // Splits on every comma, matching how setSavedColumnOrder joins names; for example
        // "Time,Protocol" becomes ["Time", "Protocol"], and String.split drops trailing empty
        // strings.
        String[] columnNames = columns.split(",");
        // The split names are passed through the template configuration manager's filter, and its
        // result is returned as the saved order.
        List<String> columnNamesList = FlexFlowTemplateConfigurationManager.removeUndefinedFieldNamesFromList( Arrays.asList( columnNames ));
        return columnNamesList;
    }
    
    /**
     * Joins the names with commas in list order and stores the result under the technology's
     * column-order key, keeping the string at 8192 characters or fewer.
     */
    public void setSavedColumnOrder(String flowTechnologyName, List<String> orderedColumnNames) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	for(int i=0; i < orderedColumnNames.size(); i++) {
    		if(i > 0) {
    			sb.append(",");
    		}
    		sb.append(orderedColumnNames.get(i));
    		
    		// Test if length exceeds preference store limit
    		if(sb.length() > 8192) {
    			// Backs out the name just appended plus its leading comma. Example: with 8190
    			// characters built and ",Protocol" appended the length is 8199, so start = 8199 -
    			// 8 - 1 = 8190 and the builder returns to its 8190 characters.
    			int start = sb.length() - orderedColumnNames.get(i).length() - 1;
    			sb.delete(start, sb.length());    			
    			
    			// The warning names the column that crossed the limit and every column after it,
    			// none of which are written.
    			StringBuilder warningMessage = new StringBuilder();
    			warningMessage.append("Length of saved table column names exceeds the maximum character limit of ");
    			warningMessage.append(8192);
    			warningMessage.append(". The column order for these columns will not be saved: ");
    			for(int j = i; j < orderedColumnNames.size(); j++) { 
    				if(j > i) {
    					warningMessage.append(", ");
    				}						
    				warningMessage.append(orderedColumnNames.get(j));
    			}
    			LOGGER.warn(warningMessage.toString());
    			
    			// Stops the loop so no later, possibly shorter, name is squeezed in; the saved
    			// order is always a prefix of the requested order.
    			break;
    		}    		    		
    	}    	
        String prefName = getColumnOrderPrefName(flowTechnologyName);       
        // A failure from the store is logged and swallowed here, so callers never see it; the
        // sort-column setters below have no such handling.
        try {  
            clientPreferences.putCustomStringPreference(prefName, sb.toString());            
        } catch (Exception e) {
        	LOGGER.error("An exception occurred while attempting to save the table column order", e);
        }
    }
    
    /**
     * Returns an empty string when no sort column has been saved for this technology.
     */
    public String getSavedSortColumn(String flowTechnologyName) {        
        // Attempt to load saved pref value...
        String prefName = getSortColumnPrefName(flowTechnologyName);
        return clientPreferences.getCustomStringPreference(prefName, "");
    }
    
    /**
     * Writes the value as given; nothing checks it against the saved column order.
     */
    public void setSavedSortColumn(String flowTechnologyName, String sortColumn) {
        String prefName = getSortColumnPrefName(flowTechnologyName);
        clientPreferences.putCustomStringPreference(prefName, sortColumn);
    }

    /**
     * Writes the column first and the direction second, as two separate preference writes.
     */
    public void setSavedSortColumnWithDirection(String flowTechnologyName, String sortColumn, boolean ascending) {
        setSavedSortColumn(flowTechnologyName, sortColumn);
        setSavedSortColumnDirection(flowTechnologyName, ascending);
    }
    
    /**
     * Defaults to true, read as ascending by setSavedSortColumnDirection, when no direction has
     * been saved.
     */
    public boolean getSavedColumnSortDirection(String flowTechnologyName) {        
        // Attempt to load saved pref value...
        String prefName = getSortColumnDirectionPrefName(flowTechnologyName);
        return clientPreferences.getCustomBooleanPreference(prefName, true);   
    }
    
    /**
     * Stored as a boolean preference under its own key, apart from the sort column string.
     */
    public void setSavedSortColumnDirection(String flowTechnologyName, boolean ascending) {
        String prefName = getSortColumnDirectionPrefName(flowTechnologyName);
        clientPreferences.putCustomBooleanPreference(prefName, ascending);
    }
    
    /**
     * Example: "Some Tech" becomes "SOME_TECH_COLUMN_ORDER". Only space characters are replaced,
     * each one separately, and the upper-casing uses the default locale.
     */
    public static String getColumnOrderPrefName(String flowTechnologyName) {
        String editedName = flowTechnologyName.replaceAll(" ", "_");
        return editedName.toUpperCase() + BASE_COL_ORDER_PREF_NAME;
    }
    
    /**
     * Same normalization as the column-order key; "Some Tech" becomes "SOME_TECH_SORT_COLUMN".
     */
    public static String getSortColumnPrefName(String flowTechnologyName) {
        String editedName = flowTechnologyName.replaceAll(" ", "_");
        return editedName.toUpperCase() + BASE_SORT_COL_PREF_NAME;
    }
    
    /**
     * "Some Tech" becomes "SOME_TECH_SORT_COLUMN_DIR", which extends the sort-column key but is a
     * separate key.
     */
    public static String getSortColumnDirectionPrefName(String flowTechnologyName) {
        String editedName = flowTechnologyName.replaceAll(" ", "_");
        return editedName.toUpperCase() + BASE_SORT_COL_DIR_PREF_NAME;
    }
    
    /**
     * Runs the capping loop from setSavedColumnOrder on a fixed comma list, logging the input and
     * the capped result, without touching any preferences.
     */
    public static void main(String ... args) {    	
    	// Sets up console logging so the two info messages below are printed.
    	Log4jUtils.configureConsoleAppender();
    	   
    	// A fixed list long enough to pass the 8192-character limit, so the capping branch is
    	// taken.
    	String string = "Time,Protocol,Src IP Addr,Src Port,Src Country,Src Cntry,Dst IP Addr,Dst Port,Dst Country,Dst Cntry,Application,Bit Rate,Packet Rate,In Bytes,In Packets,Src DSCP,TCP Flags,In IF,Out IF,Last Switch,First Switch,Src Prefix Len,Dst Prefix Len,RTP SSRC,Next Hop IP Addr,Src AS,Dst AS,Sampler ID,Direction,DSCP and IPv6 Traffic Class,Out Bytes,Out Packets,IPv4 Src Prefix,IPv4 Ident,IPv6 Src Prefix Len,IPv6 Dst Prefix Len,IPv6 Flow Label,IPv6 Option Headers,In Src MAC,Flow Fragments,In Dst MAC,Forwarding Status,IP TTL,ART Client Bytes,ART Server Bytes,IP Bit Rate,Media Byte Count,Media Bit Rate,Media Packet Count,Media Packet Rate,Media Event,Media Event Stop,Monitor Event Error,Packet Expected Count,Loss Event Count,Packet Loss Count,Packet Loss Percentage,RFC3550 Jitter Mean,RFC3550 Jitter Min,RFC3550 Jitter Max,WAAS Opti Segment,ART Client Packets,ART Server Packets,Retransmissions,Transactions,TT Sum,TT Max,TT Min,New Connections,Responses,Histogram Bucket 1,Histogram Bucket 2,Histogram Bucket 3,Histogram Bucket 4,Histogram Bucket 5,Histogram Bucket 6,Histogram Bucket 7,Late Responses,RT Sum,RT Max,RT Min,AD Sum,AD Max,AD Min,TD Sum,TD Max,TD Min,ND Sum,ND Max,ND Min,CND Sum,CND Max,CND Min,SND Sum,SND Max,SND Min,Perf Rate,Dst DSCP,Policy QoS Classification Hierarchy,QoS Classification Hierarchy,Packet Drops,Flows,TC: Src IP Addr,TC: Src Prefix Len,TC: Dst IP Addr,TC: Dst Prefix Len,Active Flow Timeout,Loss (ppm),Unreachable (fpm),Latency,Samples,Flow ID,TC: Application name,Flow End Time,TC: DSCP and IPv6 Traffic Class,TC: Policy ID,Round Trip Time (RTT),BR IP Addr,PfR Status,PfR Reason,PfR Long Term RTT,PfR Below Mos Percent,PfR RSVP Bandwidth Poll,TC: Src Port Min,TC: Src Port Max,TC: Dst Port Min,TC: Dst Port Max,PfR Capacity,PfR Ingress BW,PfR Egress BW,PfR KTH Rollup BW,PfR BGP Community,PfR BGP Prepend,BGP Next Hop,IGMP Type,IPv4 Dst Prefix,Out Dst MAC,BGP IPv6 Next Hop,Out Src MAC,Fragment Offset,Flow Create Time,ICMP IPv4 TYPE,ICMP IPv4 CODE,ICMP IPv6 TYPE,ICMP IPv6 CODE,UDP Src Port,UDP Dst Port,TCP Src Port,TCP Dst Port,Undefined ID (2305843011361177589),Routing VRF Input,Layer 2 Bytes,Jitter Mean,Jitter Min,Jitter Max,Class ID,Media Stream Packet Count,HTTP Host,Application(NBAR),Client IPv4 Address,Multicast Dst Packets,Multicast Dst Bytes,Application name,Policy ID,Src Port Min,Src Port Max,Dst Port Min,Dst Port Max,FW Event Time,Ingress ACL ID,Egress ACL ID,FW Ext Event,FW Event,Policy QoS Queue Index,Policy QoS Queue Drops,Undefined Info Element ID (InternalInfoElementId[fieldId=2147483637]),Undefined Info Element ID (InternalInfoElementId[fieldId=2147483582]),Undefined Info Element ID (2305843011361177589),Undefined Info Element ID (2305843011361177599),Undefined Info Element ID (2305843011361177598),Undefined Info Element ID (8),Undefined Info Element ID (7),Undefined Info Element ID (10),Undefined Info Element ID (12),Undefined Info Element ID (11),Undefined Info Element ID (14),Undefined Info Element ID (4),Undefined Info Element ID (176),Undefined Info Element ID (177),Undefined Info Element ID (40005),Undefined Info Element ID (33002),Undefined Info Element ID (323),Undefined Info Element ID (33000),Undefined Info Element ID (33001),Undefined Info Element ID (2305843011361177534),Undefined ID (27),Undefined ID (28),Undefined ID (62),Undefined ID (176),Undefined ID (1152921504607478925),Undefined ID (2305843011361177588),Undefined ID (2305843011361177587),Undefined ID (2305843011361177599),Undefined ID (2305843011361177598),Undefined ID (8),Undefined ID (12),Undefined ID (15),Undefined ID (10),Undefined ID (14),Undefined ID (24),Undefined ID (23),Undefined ID (22),Undefined ID (21),Undefined ID (7),Undefined ID (11),Undefined ID (6),Undefined ID (4),Undefined ID (55),Undefined ID (16),Undefined ID (17),Undefined ID (9),Undefined ID (13),Undefined ID (5),Undefined ID (61),Undefined ID (195),Undefined ID (56),Undefined ID (80),Undefined ID (182),Undefined ID (183),Undefined ID (180),Undefined ID (181),Undefined ID (44),Undefined ID (48),Undefined ID (1),Undefined ID (2),Undefined ID (54),Undefined ID (64),Undefined ID (31),Undefined ID (29),Undefined ID (30),Undefined ID (51),Undefined ID (1152921504606846984),Undefined ID (1152921504606846988),Undefined ID (1152921504606846991),Undefined ID (1152921504606846986),Undefined ID (1152921504606846990),Undefined ID (1152921504606847000),Undefined ID (1152921504606846999),Undefined ID (1152921504606846998),Undefined ID (1152921504606846997),Undefined ID (1152921504606846983),Undefined ID (1152921504606846987),Undefined ID (1152921504606846982),Undefined ID (1152921504606846980),Undefined ID (1152921504606847031),Undefined ID (1152921504606846992),Undefined ID (1152921504606846993),Undefined ID (1152921504606846985),Undefined ID (1152921504606846989),Undefined ID (1152921504606846981),Undefined ID (1152921504606847037),Undefined ID (1152921504606847171),Undefined ID (1152921504606847032),Undefined ID (1152921504606847056),Undefined ID (1152921504606847158),Undefined ID (1152921504606847159),Undefined ID (1152921504606847156),Undefined ID (1152921504606847157),Undefined ID (1152921504606847020),Undefined ID (1152921504606847024),Undefined ID (1152921504606846977),Undefined ID (1152921504606846978),Undefined ID (1152921504606847030),Undefined ID (1152921504606847003),Undefined ID (1152921504606847004),Undefined ID (1152921504606847040),Undefined ID (1152921504606847007),Undefined ID (1152921504606847005),Undefined ID (1152921504606847006),Undefined ID (1152921504606847038),Undefined ID (177),Undefined ID (40005),Undefined ID (33002),Undefined ID (323),Undefined ID (33000),Undefined ID (33001),Undefined ID (148),Undefined ID (40001),Undefined ID (40002),Undefined ID (40003),Undefined ID (40004),Undefined ID (85),Undefined ID (42020),Undefined ID (42071),Undefined ID (42073),Undefined ID (42072),Undefined ID (42074),Undefined ID (42076),Undefined ID (42075),Undefined ID (42081),Undefined ID (42083),Undefined ID (42082),Undefined ID (42084),Undefined ID (42086),Undefined ID (42085),Undefined ID (42087),Undefined ID (42089),Undefined ID (42088),Undefined ID (42077),Undefined ID (42079),Undefined ID (42078),Undefined ID (42041),Undefined ID (42043),Undefined ID (42042),Undefined ID (42040),Undefined ID (42036),Undefined ID (42050),Undefined ID (42060),Undefined ID (42068),Undefined ID (42061),Undefined ID (42062),Undefined ID (42063),Undefined ID (42064),Undefined ID (42065),Undefined ID (42066),Undefined ID (42067),Undefined ID (42034),Undefined ID (232),Undefined ID (42033),Undefined ID (231),Undefined ID (37022),Undefined ID (89),Undefined ID (37011),Undefined ID (37012),Undefined ID (192),Undefined ID (37014),Undefined ID (37019),Undefined ID (37021),Undefined ID (37017),Undefined ID (37023),Undefined ID (37024),Undefined ID (37025),Undefined ID (37003),Undefined ID (37004),Undefined ID (37006),Undefined ID (37007),Undefined ID (37009),Undefined ID (37013),Undefined ID (194),Undefined ID (9:12236),Undefined ID (9:12237),Undefined ID (9:12241),Undefined ID (234),Undefined ID (239),Undefined ID (278),Undefined ID (279),Undefined ID (9:9252),Undefined ID (95),Undefined ID (9:9319),Undefined ID (9:9316),Undefined ID (9:9313),Undefined ID (9:9253),Undefined ID (9:12235),Undefined ID (9:9303),Undefined ID (9:9292),Undefined ID (9:9300),Undefined ID (9:9268),Undefined ID (9:9306),Undefined ID (9:9309),Undefined ID (299),Undefined ID (298),Undefined ID (9:9305),Undefined ID (9:9304),Undefined ID (9:9308),Undefined ID (9:9307),Undefined ID (9:9315),Undefined ID (9:9314),Undefined ID (9:9318),Undefined ID (9:9317),Undefined ID (9:9321),Undefined ID (9:9320),Undefined ID (9:9311),Undefined ID (9:9310),Undefined ID (9:9273),Undefined ID (9:9275),Undefined ID (9:9274),Undefined ID (9:9272),Undefined ID (9:9282),Undefined ID (9:9293),Undefined ID (9:9294),Undefined ID (9:9295),Undefined ID (9:9296),Undefined ID (9:9297),Undefined ID (9:9298),Undefined ID (9:9299),Undefined ID (9:9266),Undefined ID (9:9265),Server IPv4 Address,Server Port,Undefined ID (9:9347),Undefined ID (9:4233),Undefined ID (9:4252),Undefined ID (143),Undefined ID (9:4284),Undefined ID (9:4285),Undefined ID (9:4282),Undefined ID (9:9356)";
    	LOGGER.info("Original String: " + string);
    	
    	String[] parts = string.split(",");
    	// The split gives the same list shape that setSavedColumnOrder receives.
    	List<String> columnNames = Arrays.asList(parts);
    		
    	StringBuilder sb = new StringBuilder();
    	
    	for(int i=0; i < columnNames.size(); i++) {
    		if(i > 0) {
    			sb.append(",");
    		}
    		sb.append(columnNames.get(i));
    		
    		// Test if length exceeds preference store limit
    		if(sb.length() > 8192) {
    			// Same back-out arithmetic as in setSavedColumnOrder: subtract the last name's
    			// length and one for its comma.
    			int start = sb.length() - columnNames.get(i).length() - 1;
    			sb.delete(start, sb.length());
    			// Stops at the first overflow, like the setter, but logs no warning listing the
    			// dropped names.
    			break;
    		}
    	}
    	// The logged result is the comma-joined prefix that setSavedColumnOrder would store for
    	// this list.
    	LOGGER.info("Truncated String: " + sb.toString());
    }
}
