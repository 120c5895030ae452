/*
 * Wraps a MAC address source/destination filter that is re-parsed from a match type and two
 * address texts. Unlike the IP and port variants, it does not merge the texts for
 * SOURCE_OR_DESTINATION and does not remove duplicate ranges. Every getter passes straight through
 * to the inner filter.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedMacAddressSourceDestinationFilter implements ResolvedSourceDestinationMatchingFilter<MacAddressRange>, Serializable {

    /**
     * Parsed inner filter that all getters and equals read; it is set once.
     */
    private final ResolvedSourceDestinationMatchingFilter<MacAddressRange> settings;

    /**
     * Null checks on all three inputs come before parsing, so a null fails here rather than inside
     * the MAC filter.
     */
    private ResolvedMacAddressSourceDestinationFilter(SourceDestinationMatchType sourceDestinationMatchType, String sourceMacString, String destMacString) {
        ValidationUtils.checkNull(sourceDestinationMatchType);
        ValidationUtils.checkNull(sourceMacString);
        ValidationUtils.checkNull(destMacString);

        // The texts are passed on as given; the match type alone decides how they are used.
        this.settings = MacAddressSourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceMacString, destMacString);
    }

    public static ResolvedMacAddressSourceDestinationFilter newInstance(SourceDestinationMatchType sourceDestinationMatchType, String sourceMacString, String destMacString) {
        return new ResolvedMacAddressSourceDestinationFilter(sourceDestinationMatchType, sourceMacString, destMacString);
    }

    /**
     * Only the given filter's match type and texts are used, and they are parsed again; the
     * argument object is not kept.
     */
    public static ResolvedMacAddressSourceDestinationFilter newInstance(MacAddressSourceDestinationFilter macAddressSourceDestinationFilter) {
        ValidationUtils.checkNull(macAddressSourceDestinationFilter);
        return new ResolvedMacAddressSourceDestinationFilter(
                macAddressSourceDestinationFilter.getMatchType(),
                macAddressSourceDestinationFilter.getSourceValuesString(),
                macAddressSourceDestinationFilter.getDestinationValuesString()
        );
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return settings.getMatchType();
    }

    @Override
    public List<MacAddressRange> getSourceValuesList() {
        // Ranges are returned as the inner filter produced them, including any repeats.
        return settings.getSourceValuesList();
    }

    @Override
    public List<MacAddressRange> getDestinationValuesList() {
        return settings.getDestinationValuesList();
    }

    @Override
    public String getSourceValuesString() {
        return settings.getSourceValuesString();
    }

    @Override
    public String getDestinationValuesString() {
        return settings.getDestinationValuesString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedMacAddressSourceDestinationFilter other = (ResolvedMacAddressSourceDestinationFilter) obj;
        // The comparison covers the match type and both range lists, in order and with repeats.
        return settings.getMatchType().equals(other.getMatchType()) &&
                settings.getSourceValuesList().equals(other.getSourceValuesList()) &&
                settings.getDestinationValuesList().equals(other.getDestinationValuesList());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash is taken only from the inner filter's hashCode.
        hash = 73 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
