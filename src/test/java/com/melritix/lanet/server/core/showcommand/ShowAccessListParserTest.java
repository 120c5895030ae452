/*
 * Feeds parseOutput text shaped like an access-list listing and checks the resulting map, keyed by
 * list name. Each entry holds statistics keyed by sequence number, with the match count taken from
 * the parenthesised figure.
 */
package com.melritix.lanet.server.core.showcommand;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.remote.dto.acl.AclStatistics;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ShowAccessListParserTest {

    @Test
    void aclNamesDifferingOnlyInCaseStaySeparate() {
        Map<String, AclStatistics> acls = new ShowAccessListParser().parseOutput(
                "Extended IP access list web\n    10 permit tcp any any eq www (5 matches)\n"
                        + "Extended IP access list WEB\n    10 deny ip any any (7 matches)\n");

        // web and WEB give two keys, so list names are compared case-sensitively.
        assertEquals(2, acls.size());
        assertEquals(5L, acls.get("web").getEntryStatistics().get(10).getMatches());
        assertEquals(7L, acls.get("WEB").getEntryStatistics().get(10).getMatches());
    }

    @Test
    void entriesOfAnUnrecognizedListBeforeTheFirstHeaderAreSkipped() {
        // The role-based list's entry is dropped, and only the standard list 1 appears, with 3
        // matches on entry 10.
        Map<String, AclStatistics> acls = new ShowAccessListParser().parseOutput(
                "Role-based IP access list rbacl\n    10 permit ip\n"
                        + "Standard IP access list 1\n    10 permit 10.0.0.0, wildcard bits 0.255.255.255 (3 matches)\n");

        assertEquals(1, acls.size());
        assertEquals(3L, acls.get("1").getEntryStatistics().get(10).getMatches());
    }
}
