/*
 * Reads event-540 fields from fixed positions in the whitespace token list. A field is set only
 * when the expected label words sit right before it, so a line with a different layout simply
 * leaves that field unset.
 */
package com.melritix.lanet.server.core.tech.syslog.parser.microsoft.types;

import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSFields;
import com.melritix.lanet.server.core.tech.syslog.parser.microsoft.MSSyslogEntry;

import java.util.List;

public class MSWinEvent540 implements MSWinEventType {
    public static final int TYPE = 540;
    private static final String SECURITY_SYSTEM = "SYSTEM";

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void parseEntry(MSSyslogEntry entry, List<String> parsed) {
        // token returns null past the end, so short lines skip a field instead of throwing; once
        // token 23 is non-null, parsed.get(23) is in range.
        if ("User".equals(token(parsed, 21)) && "Name:".equals(token(parsed, 22)) && token(parsed, 23) != null) {
            entry.addValue(MSFields.USER_NAME, parsed.get(23));
        }
        if ("Source".equals(token(parsed, 61)) && "Network".equals(token(parsed, 62)) && "Address:".equals(token(parsed, 63))
                && token(parsed, 64) != null) {
            entry.addValue(MSFields.SOURCE_NETWORK_ADDRESS, parsed.get(64));
        }

        // Logon is flagged only when token 12 is not SYSTEM, tokens 29 and 30 read "Logon Type:",
        // and token 32 is "Logon". The stored value is just the label, because callers only test
        // whether it is present.
        if (!SECURITY_SYSTEM.equals(token(parsed, 12)) && "Logon".equals(token(parsed, 29)) && "Type:".equals(token(parsed, 30))) {
            if ("Logon".equals(token(parsed, 32))) {
                entry.addValue(MSFields.LOGON, MSFields.LOGON.getFieldName());
            }
        }
        if ("Domain:".equals(token(parsed, 24)) && token(parsed, 25) != null) {
            entry.addValue(MSFields.DOMAIN, parsed.get(25));
        }
    }

    private static String token(List<String> parsed, int index) {
        return index >= 0 && index < parsed.size() ? parsed.get(index) : null;
    }
}
