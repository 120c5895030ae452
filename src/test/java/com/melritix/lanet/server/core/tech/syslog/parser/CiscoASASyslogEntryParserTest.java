/*
 * Parses an ASA message with ID 500005 through the parser registered for that ID, and checks both
 * the extracted values and that the keys equal the fields the parser declares for the ID.
 */
package com.melritix.lanet.server.core.tech.syslog.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CiscoASASyslogEntryParserTest {

    @Test
    void parses500005IntoDeclaredFields() {
        String message = "%ASA-3-500005: connection terminated for TCP from inside:10.1.1.1/1025 to outside:10.2.2.2/80"
                + " due to invalid combination of inspections on same flow. Inspect http is not compatible with filter ftpfilter";
        CiscoASASyslogEntryParser parser = CiscoASASyslogEntryParser.getInstance();
        // The result parser is chosen by numeric message ID, and it turns the whole message text
        // into field-name to value pairs.
        Map<String, String> results = parser.getResultParserForID(500005).parse(message);

        assertEquals("TCP", results.get("protocol"));
        assertEquals("inside", results.get("in_int_name"));
        assertEquals("10.1.1.1", results.get("src_addr"));
        assertEquals("80", results.get("dst_port"));
        assertEquals("outside", results.get("out_int_name"));
        assertEquals("http", results.get("inspect_name"));
        assertEquals("ftpfilter", results.get("filter_name"));
        // Comparing whole key sets fails on any extra or missing field, and Set.of also throws if
        // the declared fields contain a duplicate.
        assertEquals(results.keySet(), java.util.Set.of(parser.getParserOutputFieldsForID(500005)));
    }
}
