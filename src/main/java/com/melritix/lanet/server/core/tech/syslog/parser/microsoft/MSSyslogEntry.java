/*
 * Holds a Windows event-log syslog line and extracts fields from it as soon as it is built. parse
 * splits the text on whitespace and reads an event number from the eleventh token. It hands the
 * token list to the matching MSWinEventType, which writes fields back through addValue. The
 * getters then read that field map and return an empty string or zero when a field is absent. Only
 * event numbers 540 and 551 are recognized; any other line yields no fields and an event type of
 * -1.
 */
package com.melritix.lanet.server.core.tech.syslog.parser.microsoft;

import com.melritix.lanet.server.core.tech.syslog.parser.SyslogEntry;
import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types.MSWinEvent540;
import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types.MSWinEvent551;
import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types.MSWinEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MSSyslogEntry implements SyslogEntry {
	private String message;
	private MSWinEventType winEvent;
	private Map<MSFields, String> values;

	public MSSyslogEntry(String message) {
		// Must exist before parse runs, because parse fills it through addValue.
		this.values = new HashMap<MSFields, String>();
        this.message = message;
        this.winEvent = null;
        this.parse();
	}

	@Override
	public String getMessage() {
		return this.message;
	}

    /**
     * -1 when parse found no recognized event number.
     */
    public int getWinEventType() {
        if (winEvent == null)
            return -1;
        return winEvent.getType();
    }

	public void addValue(MSFields field, String value) {
		this.values.put(field, value);
	}
	
	public String getValue(MSFields field){
		return this.values.get(field);
	}

    public String getUserName() {
        String userName = getValue(MSFields.USER_NAME);
        if (userName != null) {
            return userName;
        }
        return "";
    }

    public boolean isLogonEvent() {
        return getValue(MSFields.LOGON) != null;
    }

    public boolean isLogoffEvent() {
        return getValue(MSFields.LOGOFF) != null;
    }

    public String getDomain() {
        String domain = getValue(MSFields.DOMAIN);
        if (domain != null) {
            return domain;
        }
        return "";
    }

    public String getIpAddress() {
        String ip = getValue(MSFields.SOURCE_NETWORK_ADDRESS);
        if (ip != null) {
            return ip;
        }
        return "";
    }

    public long getEntryTime() {
        String strTime = getValue(MSFields.ENTRY_TIME);
        // A stored time that is not a plain integer makes Long.parseLong throw
        // NumberFormatException.
        if (strTime != null) {
            return Long.parseLong(strTime);
        }
        return 0;
    }

	public void parse(){
		// Default delimiters are space, tab, newline, carriage return and form feed, so runs of
		// whitespace never produce empty tokens.
		StringTokenizer tokenizer = new StringTokenizer(message);
        String curr;
        int i = 0;
        int type = 0;
        ArrayList<String> list = new ArrayList<String>();
		while(tokenizer.hasMoreTokens()) {
			curr = tokenizer.nextToken();
            list.add(curr);
			i++;
		}

        // Index 10 needs at least eleven tokens; a ten-token line leaves winEvent null and stores
        // no fields.
        if (list.size() <= 10) {
            winEvent = null;
            return;
        }

        // A non-numeric eleventh token becomes 0, which matches no case below.
        try {
            type = Integer.parseInt(list.get(10));
        } catch (NumberFormatException e) {
            type = 0;
        }

        switch (type) {
            case MSWinEvent540.TYPE:
                winEvent = new MSWinEvent540();
                break;
            case MSWinEvent551.TYPE:
                winEvent = new MSWinEvent551();
                break;
            default:
                winEvent = null;
                break;
        }

        // parse message fields
        if (winEvent != null) {
            // Runs only for 540 or 551, and only adds to values, so an unmatched line keeps an
            // empty map.
            winEvent.parseEntry(this, list);
        }
	}

    /**
     * Output is a colon followed by one bracketed label:value pair per stored field, in HashMap
     * iteration order, for example ":[Domain:X][User Name:Y]".
     */
    public String toPrettyPrint() {
        StringBuilder sb = new StringBuilder();
        sb.append(":");
        for (Map.Entry<MSFields, String> entry : values.entrySet()) {
            sb.append("["+entry.getKey().getFieldName()+":"+entry.getValue()+"]");
        }
        return sb.toString();
    }
}
