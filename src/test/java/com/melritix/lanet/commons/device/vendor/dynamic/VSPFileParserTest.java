/*
 * Checks how VSP files are parsed into a list of OIDs and a string. A file without a superclass
 * line yields null. In a comma-separated classOID list, an entry that does not parse is dropped
 * and the others are kept.
 */
package com.melritix.lanet.commons.device.vendor.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VSPFileParserTest {

    @TempDir
    Path dir;

    @Test
    void fileWithoutSuperclassIsSkipped() throws Exception {
        assertNull(VSPFileParser.parse(write("plain.vsp", "classOID:9304\nvendor:Acme\n")));
    }

    @Test
    void unparsableOidAmongSeveralIsLeftOut() throws Exception {
        // Of the three classOID entries, 171 and 9304 become OIDs under .1.3.6.1.4.1 and the entry
        // x y is left out, giving two OIDs.
        Pair<List<Oid>, String> parsed = VSPFileParser.parse(write("acme.vsp", "superclass:SNMPRoot\nclassOID:171, x y, 9304\nvendor:Acme\n"));
        assertEquals(Arrays.asList(new Oid(".1.3.6.1.4.1.171"), new Oid(".1.3.6.1.4.1.9304")), parsed.getFirst());
    }

    /**
     * Writes the text as UTF-8 into the per-test temporary directory and returns the file for the
     * parser.
     */
    private File write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }
}
