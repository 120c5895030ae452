/*
 * Reads the user name, domain and a logoff marker for event 551 from the same fixed token
 * positions that the 540 parser uses for user and domain.
 */
package com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types;

import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSFields;
import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSSyslogEntry;

import java.util.List;

public class MSWinEvent551 implements MSWinEventType {
    public static final int TYPE = 551;

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void parseEntry(MSSyslogEntry entry, List<String> parsed) {
        if ("User".equals(token(parsed, 21)) && "Name:".equals(token(parsed, 22)) && token(parsed, 23) != null) {
            entry.addValue(MSFields.USER_NAME, parsed.get(23));
        }

        // Only token 20 being "logoff:" is checked. The label is stored as the value so that
        // isLogoffEvent can test for presence.
        if ("logoff:".equals(token(parsed, 20))) {
            entry.addValue(MSFields.LOGOFF, MSFields.LOGOFF.getFieldName());
        }
        if ("Domain:".equals(token(parsed, 24)) && token(parsed, 25) != null) {
            entry.addValue(MSFields.DOMAIN, parsed.get(25));
        }
    }

    private static String token(List<String> parsed, int index) {
        return index >= 0 && index < parsed.size() ? parsed.get(index) : null;
    }
}
