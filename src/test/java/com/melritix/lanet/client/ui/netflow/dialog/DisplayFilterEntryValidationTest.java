/*
 * Calls the static checks in NFDisplayFilterParsers and FlowSizeFilter directly, then feeds each
 * result into a filter model the way the dialog does. One test follows valid text through to
 * parsed values. One covers keystroke character checks. One covers text whose characters are
 * allowed but whose values fail a range, order or country check.
 */
package com.melritix.lanet.client.ui.netflow.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.netflow.filters.display.components.model.CountrySourceDestinationFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FlowSizeFilter.FlowSizeType;
import com.melritix.lanet.netflow.filters.display.components.model.Ipv4AddressSourceDestinationFilter;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checks DisplayFilterDialog runs on an entry's text fields as they are typed: the character
 * check (a failing keystroke is undone), the value check (it marks the field and is stored with the
 * text in the entry's filter), and the flow size bounds.
 */
class DisplayFilterEntryValidationTest {

    @Test
    void typedEntriesThatPassTheChecksAreStoredAsParsedValues() {
        // One CIDR block and one dash range separated by a space; each becomes one parsed source
        // value, hence the list size of two below.
        String addresses = "127.0.0.0/24 127.0.1.1-127.0.1.9";
        assertTrue(NFDisplayFilterParsers.validateIpv4TextFieldCharacters(addresses));
        boolean validated = NFDisplayFilterParsers.validateIpv4AddressRangeString(addresses);
        Ipv4AddressSourceDestinationFilter ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
        // The second argument carries the validation result into the filter, which keeps it as the
        // parse-failure flag read below.
        ipFilter.setSourceValuesString(addresses, validated);

        assertTrue(validated);
        assertFalse(ipFilter.didSourceValuesStringParsingFail());
        assertEquals(2, ipFilter.getSourceValuesList().size());

        assertTrue(NFDisplayFilterParsers.validateUnsignedShortRangeString("100-200 300"));
        // On success validateFlowSizeTextFieldFormat returns the parsed size, here 10; on failure
        // it returns -1, as the out-of-range test shows.
        assertEquals(10, FlowSizeFilter.validateFlowSizeTextFieldFormat(FlowSizeType.RATE, "10"));
        // The maximum itself is accepted, so the upper bound is inclusive; one above it gives -1
        // in the later test.
        assertEquals(FlowSizeType.RATE.getMaximumSize(),
                FlowSizeFilter.validateFlowSizeTextFieldFormat(FlowSizeType.RATE, Long.toString(FlowSizeType.RATE.getMaximumSize())));

        List<String> countries = new ArrayList<>();
        // Lower-case codes and a doubled space are accepted, and the list is filled with
        // upper-case codes in input order.
        assertTrue(NFDisplayFilterParsers.validateCountryString("gb  us", countries));
        assertEquals(List.of("GB", "US"), countries);
    }

    @Test
    void keystrokesOutsideAFieldsCharacterSetAreRefused() {
        // The trailing x is refused even though the rest would be a valid address.
        assertFalse(NFDisplayFilterParsers.validateIpv4TextFieldCharacters("127.0.0.x"));
        // The letter O in place of a zero falls outside the digit set.
        assertFalse(NFDisplayFilterParsers.validateNumberRangeStringCharacters("10O"));
        assertFalse(FlowSizeFilter.validateFlowSizeTextFieldCharacters(FlowSizeType.RATE, "12a"));
        assertTrue(FlowSizeFilter.validateFlowSizeTextFieldCharacters(FlowSizeType.RATE, ""), "an emptied field is allowed while typing");
    }

    @Test
    void valuesOutOfRangeOrOutOfOrderMarkTheEntryInvalid() {
        // Every character is allowed, but the last octet, 300, is above 255, so the range check
        // fails.
        String addresses = "127.0.0.1-127.0.0.300";
        boolean validated = NFDisplayFilterParsers.validateIpv4AddressRangeString(addresses);
        Ipv4AddressSourceDestinationFilter ipFilter = Ipv4AddressSourceDestinationFilter.newInstance();
        ipFilter.setSourceValuesString(addresses, validated);

        assertFalse(validated);
        assertTrue(ipFilter.didSourceValuesStringParsingFail());
        assertEquals(addresses, ipFilter.getSourceValuesString(), "the typed text is kept for the user to correct");

        // 70000 is above 65535, the largest unsigned short.
        assertFalse(NFDisplayFilterParsers.validateUnsignedShortRangeString("70000"));
        // A range whose start is above its end is refused, and so is a range with no end.
        assertFalse(NFDisplayFilterParsers.validateUnsignedShortRangeString("200-100"));
        assertFalse(NFDisplayFilterParsers.validateUnsignedShortRangeString("5-"));
        assertEquals(-1, FlowSizeFilter.validateFlowSizeTextFieldFormat(FlowSizeType.RATE, Long.toString(FlowSizeType.RATE.getMaximumSize() + 1)));
        // A blank field fails the format check with -1, although an empty field passes the
        // character check.
        assertEquals(-1, FlowSizeFilter.validateFlowSizeTextFieldFormat(FlowSizeType.RATE, " "));

        List<String> countries = new ArrayList<>(List.of("GB"));
        // ZZ is not accepted as a country. The list already held GB before the call and is left
        // empty after the failure.
        assertFalse(NFDisplayFilterParsers.validateCountryString("US ZZ", countries));
        assertTrue(countries.isEmpty(), "no partial list is left behind");
        CountrySourceDestinationFilter countryFilter = CountrySourceDestinationFilter.newInstance();
        // false is passed directly, matching what validateCountryString returned for the same
        // text.
        countryFilter.setSourceValuesString("US ZZ", false);
        assertTrue(countryFilter.didSourceValuesStringParsingFail());
    }
}
