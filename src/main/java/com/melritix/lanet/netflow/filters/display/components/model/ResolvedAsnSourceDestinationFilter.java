package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedIntRange;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Read-only view over the settings object made by AsnSourceDestinationFilter.newInstance; every
 * getter delegates to it.
 */
@Immutable
public class ResolvedAsnSourceDestinationFilter implements ResolvedSourceDestinationMatchingFilter<UnsignedIntRange>, Serializable {

    private final AsnSourceDestinationFilter settings;

    /**
     * Private, so instances come only from the newInstance factories.
     */
    private ResolvedAsnSourceDestinationFilter(AsnSourceDestinationFilter asnSourceDestinationFilter) {
        settings = asnSourceDestinationFilter;
    }

    /**
     * Tries to initialize, then returns a new ASN SD filter instance.
     *
     * @param asnSourceDestinationFilter the ASN source destination filter object
     * @return the ASN SD filter instance
     */
    public static ResolvedAsnSourceDestinationFilter newInstance(AsnSourceDestinationFilter asnSourceDestinationFilter) {
        // Wraps what AsnSourceDestinationFilter.newInstance returns, not the argument object.
        AsnSourceDestinationFilter copy = AsnSourceDestinationFilter.newInstance(asnSourceDestinationFilter);
        return new ResolvedAsnSourceDestinationFilter(copy);
    }

    /**
     * Tries to initialize, then returns a new ASN SD filter instance.
     *
     * @param matchType     the match type
     * @param sourceAsnString  the source ASN range value string
     * @param destAsnString the destination ASN range value string
     * @return the ASN SD filter instance
     */
    public static ResolvedAsnSourceDestinationFilter newInstance(SourceDestinationMatchType matchType, String sourceAsnString,
                                                                 String destAsnString) {
        // The range strings are handled by AsnSourceDestinationFilter.newInstance; nothing here
        // catches what it throws.
        AsnSourceDestinationFilter copy = AsnSourceDestinationFilter.newInstance(matchType, sourceAsnString,
                destAsnString);
        return new ResolvedAsnSourceDestinationFilter(copy);
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return settings.getMatchType();
    }

    @Override
    public List<UnsignedIntRange> getSourceValuesList() {
        return settings.getSourceValuesList();
    }

    @Override
    public List<UnsignedIntRange> getDestinationValuesList() {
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
        // Needs the exact same class, so subclasses never compare equal. Equal means the same
        // match type and equal source and destination range lists.
        if (obj != null && getClass().equals(obj.getClass())) {
            ResolvedAsnSourceDestinationFilter other = (ResolvedAsnSourceDestinationFilter) obj;
            return getMatchType().equals(other.getMatchType()) &&
                    getSourceValuesList().equals(other.getSourceValuesList()) &&
                    getDestinationValuesList().equals(other.getDestinationValuesList());
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + (settings != null ? settings.hashCode() : 0);
        return hash;
    }
}
