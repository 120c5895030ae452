package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.ValueRangeImpl;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * A single MAC address or an inclusive range of MAC addresses, written as "start-end", for example
 * "00:00:5e:00:53:00-00:00:5e:00:53:ff".
 */
@Immutable
public class MacAddressRange extends ValueRangeImpl<MacAddress> {

    private static final long serialVersionUID = 1L;

    public MacAddressRange(MacAddress value) {
        super(value);
    }

    /**
     * @throws IllegalArgumentException if start is null or greater than end
     */
    public MacAddressRange(MacAddress start, MacAddress end) {
        super(start, end);
    }

    /**
     * Parses a single MAC address or a range "start-end", each address in any {@link MacAddress}
     * format. The dash format itself contains dashes, so every dash is tried as the separator
     * until both sides parse.
     *
     * @throws ParseException if the text is neither an address nor a range of addresses
     * @throws IllegalArgumentException if the start of a range is greater than its end
     */
    public static MacAddressRange parse(String text) throws ParseException {
        ValidationUtils.checkNull(text);
        final String trimmed = text.trim();
        try {
            return new MacAddressRange(MacAddress.parse(trimmed));
        } catch (ParseException pe) {
            // not a single address, try it as a range below
        }
        for (int pos = trimmed.indexOf('-'); pos > 0; pos = trimmed.indexOf('-', pos + 1)) {
            final MacAddress start;
            final MacAddress end;
            try {
                start = MacAddress.parse(trimmed.substring(0, pos).trim());
                end = MacAddress.parse(trimmed.substring(pos + 1).trim());
            } catch (ParseException pe) {
                continue;
            }
            return new MacAddressRange(start, end);
        }
        throw new ParseException("failed to parse MAC address range: " + text);
    }

    /**
     * @return the start, and for a range "-" and the end, in the specified format
     */
    public String format(MacAddress.Format format) {
        ValidationUtils.checkNull(format);
        if (isRange()) {
            return getStart().format(format) + "-" + getEnd().format(format);
        }
        return getStart().format(format);
    }
}
