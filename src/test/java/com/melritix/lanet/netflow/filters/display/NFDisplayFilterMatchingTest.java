/*
 * The flow helper builds a fixed v9 template and encodes one record of it, so each matching test
 * varies only the addresses and the DSCP value. The ipEntry and serverFilter helpers supply the
 * filter side. Further tests check that a data-record filter survives conversion from its resolved
 * form and that unparsable address values are flagged. They also check that unsupported match
 * types are refused and that a repository rejects names that differ only in case.
 */
package com.melritix.lanet.netflow.filters.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.server.core.nfstore.query.filter.DataRecordFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Builds display filters the way the filter editor stores them, resolves them through the
 * repository set and applies them to decoded NetFlow v9 records the way the server's flow queries
 * do (DisplayNetFlowFilter).
 */
class NFDisplayFilterMatchingTest {

    private static final BandPath<String, ExporterId> BAND_PATH = new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1}));

    /** src/dst IPv4 address, src/dst port, protocol, TOS */
    private static final int[][] FIELDS = {{8, 4}, {12, 4}, {7, 2}, {11, 2}, {4, 1}, {5, 1}};

    private static FlexDataRecordImpl flow(String source, String destination, int dscp) throws Exception {
        // The template body holds template id 256 and a field count of 6, then one type and length
        // pair per FIELDS entry.
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        template.putShort(256);
        template.putShort(FIELDS.length);
        for (int[] field : FIELDS) {
            template.putShort(field[0]);
            template.putShort(field[1]);
        }
        // The record bytes below must follow this field order and these lengths, 4 + 4 + 2 + 2 + 1
        // + 1 = 14 bytes.
        Template parsed = NF9Utils.parseTemplate(0, template.freeze(), false);

        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        // Each address is written as its four bytes in network order, read as one int.
        record.putInt(ByteBuffer.wrap(InetAddress.getByName(source).getAddress()).getInt());
        record.putInt(ByteBuffer.wrap(InetAddress.getByName(destination).getAddress()).getInt());
        record.putShort(50000);
        record.putShort(443);
        // Ports 50000 and 443 and protocol 6 are the same for every flow.
        record.putByte(6);
        // DSCP occupies the upper six bits of the TOS byte, so 46 becomes 46 << 2 = 184.
        record.putByte(dscp << 2);
        // The two long arguments are fixed for every flow, so only the addresses and DSCP differ
        // between test records.
        return new FlexDataRecordImpl(DataRecord.interpret(parsed, record.freeze(), BAND_PATH, 1_700_000_000_000L, 600_000L));
    }

    /**
     * Builds an entry that filters on IP only, with the given action, match type and address
     * strings for source and destination.
     */
    private static NFDisplayFilterSettingsEntry ipEntry(FilterEntryAction action, SourceDestinationMatchType matchType, String source, String destination) {
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
        entry.setFilterEntryAction(action);
        entry.getFilterOnSet().add(FilterOn.IP);
        entry.setIpv4Filter(Ipv4AddressSourceDestinationFilter.newInstance(matchType, source, destination));
        return entry;
    }

    /**
     * Resolves placeholders through a fresh repository set, with a null second argument, and wraps
     * the result in the server-side filter whose accept method the tests call.
     */
    private static DisplayNetFlowFilter serverFilter(NFDisplayFilter filter) {
        return new DisplayNetFlowFilter(NFDisplayFilterRepositorySet.newInstance().getPlaceholderResolvedDisplayFilter(filter, null));
    }

    @Test
    void aDisplayFilterShowsItsSubnetAndHidesVoiceFlows() throws Exception {
        NFDisplayFilterSettingsEntry hideVoice = NFDisplayFilterSettingsEntry.newInstance();
        hideVoice.setFilterEntryAction(FilterEntryAction.HIDE);
        hideVoice.getFilterOnSet().add(FilterOn.DSCP);
        hideVoice.setDscpValue(46);
        NFDisplayFilter filter = NFDisplayFilter.newInstance("Branch without voice");
        filter.addFilterEntry(ipEntry(FilterEntryAction.SHOW, SourceDestinationMatchType.SOURCE, "127.0.0.0/24", ""));
        // Added after the SHOW entry, this entry hides DSCP 46 flows even when their source is in
        // the subnet.
        filter.addFilterEntry(hideVoice);

        DisplayNetFlowFilter displayFilter = serverFilter(filter);

        assertTrue(displayFilter.accept(flow("127.0.0.2", "127.0.1.3", 0)));
        assertFalse(displayFilter.accept(flow("127.0.1.2", "127.0.0.3", 0)), "source outside the subnet");
        assertFalse(displayFilter.accept(flow("127.0.0.2", "127.0.1.3", 46)), "voice is hidden");
    }

    @Test
    void bidirectionalMatchingAcceptsBothDirectionsOfAConversationOnly() throws Exception {
        NFDisplayFilter filter = NFDisplayFilter.newInstance("Conversation");
        // Bidirectional matching accepts a flow whose two ends are the given addresses in either
        // order.
        filter.addFilterEntry(ipEntry(FilterEntryAction.SHOW, SourceDestinationMatchType.SOURCE_AND_DESTINATION_BIDIRECTIONAL, "127.0.0.2", "127.0.0.3"));

        DisplayNetFlowFilter displayFilter = serverFilter(filter);

        assertTrue(displayFilter.accept(flow("127.0.0.2", "127.0.0.3", 0)));
        assertTrue(displayFilter.accept(flow("127.0.0.3", "127.0.0.2", 0)));
        assertFalse(displayFilter.accept(flow("127.0.0.2", "127.0.0.2", 0)));
    }

    /** A filter on a flow's data record keeps that record when converted back from its resolved form. */
    @Test
    void aDataRecordFilterSurvivesTheRoundTripThroughItsResolvedForm() throws Exception {
        NFDisplayFilterSettingsEntry entry = NFDisplayFilterSettingsEntry.newInstance();
        entry.setFilterEntryAction(FilterEntryAction.SHOW);
        entry.getFilterOnSet().add(FilterOn.DATA_RECORD);
        // The entry's filter holds the data record of a decoded flow built by the helper.
        entry.setDataRecordFilter(new DataRecordFilter(flow("127.0.0.2", "127.0.0.3", 0).getDataRecord(), "Flow"));
        NFDisplayFilter filter = NFDisplayFilter.newInstance("From a flow");
        filter.addFilterEntry(entry);

        // Building a filter again from the resolved form completes the round trip; its first entry
        // must still carry a data-record filter.
        NFDisplayFilter converted = NFDisplayFilter.newInstance(NFDisplayFilterRepositorySet.newInstance().getPlaceholderResolvedDisplayFilter(filter, null));

        assertNotNull(((NFDisplayFilterSettingsEntry) converted.getFilterEntries().get(0)).getDataRecordFilter());
    }

    @Test
    void addressValuesThatDoNotParseAreFlaggedAndMatchTypesTheFilterLacksAreRefused() {
        // Octet 300 is outside 0 to 255, so the source string fails to parse and leaves an empty
        // value list.
        Ipv4AddressSourceDestinationFilter malformed = Ipv4AddressSourceDestinationFilter.newInstance(SourceDestinationMatchType.SOURCE, "127.0.0.300", "");
        Ipv4AddressSourceDestinationFilter reversedRange = Ipv4AddressSourceDestinationFilter.newInstance(SourceDestinationMatchType.DESTINATION, "", "127.0.0.9-127.0.0.1");

        assertTrue(malformed.didSourceValuesStringParsingFail());
        assertEquals(0, malformed.getSourceValuesList().size());
        assertTrue(reversedRange.didDestinationValuesStringParsingFail());
        assertFalse(reversedRange.didSourceValuesStringParsingFail());
        // The ANY match type is refused by this factory with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> Ipv4AddressSourceDestinationFilter.newInstance(SourceDestinationMatchType.ANY, "127.0.0.2", ""));
    }

    @Test
    void theRepositoryRefusesASecondFilterWhoseNameDiffersOnlyInCase() throws Exception {
        NFDisplayFilterRepository repository = NFDisplayFilterRepository.newInstance();
        repository.addEntry(NFDisplayFilter.newInstance("Web"));

        // Web and web differ only in case, so the repository throws DuplicateNameException and
        // keeps its single entry.
        assertThrows(DuplicateNameException.class, () -> repository.addEntry(NFDisplayFilter.newInstance("web")));
        assertEquals(1, repository.getEntryList().size());
    }
}
