/*
 * Values filter over a list of Long identifiers written as a values string. Parsing uses
 * NFDisplayFilterParsers' unsigned-long parser and records whether it failed. The list is shown
 * joined with " OR ". Equality and hashing both use the values string only.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class NbarApplicationFilter extends AbstractValuesFilter<Long> implements Serializable {

    private NbarApplicationFilter() {
        super();
    }

    private NbarApplicationFilter(String nbarAppString) {
        super(nbarAppString);
    }

    public static NbarApplicationFilter newInstance(String nbarAppString) {
        return new NbarApplicationFilter(nbarAppString);
    }

    public static NbarApplicationFilter newInstance(NbarApplicationFilter filter) {
        ValidationUtils.checkNull(filter);
        // The copy is rebuilt from the raw values string, which the parent constructor handles
        // again.
        return new NbarApplicationFilter(filter.getValuesString());
    }

    @Override
    public List<Long> parseStringToValuesList(String nbarAppsString) {
        List<Long> result = NFDisplayFilterParsers.parseUnsignedLongValuesStringToList(nbarAppsString);
        // Null signals a parse failure; a successful parse clears the inherited flag, so a later
        // good string resets an earlier failure.
        this.valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<Long> nbarAppsList) {
        return NFDisplayFilterParsers.parseValuesListToString(nbarAppsList, " OR ");
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, as the MAC filter does.
        if ((obj == null) || (!(this.getClass().equals(obj.getClass())))) {
            return false;
        }

        NbarApplicationFilter other = (NbarApplicationFilter) obj;
        return this.getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // 7 plus the string hash, which keeps the hash consistent with equals comparing the same
        // string; it needs a non-null values string.
        hash += this.getValuesString().hashCode();
        return hash;
    }

}
