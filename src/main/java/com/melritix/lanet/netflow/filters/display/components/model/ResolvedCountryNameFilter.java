package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a CountrySourceDestinationFilter built from a match type and two value strings; every
 * getter delegates to it.
 */
public class ResolvedCountryNameFilter implements ResolvedSourceDestinationMatchingFilter<String>, Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ResolvedSourceDestinationMatchingFilter<String> settings;

    /**
     * All three arguments must be non-null. The strings are turned into value lists by
     * CountrySourceDestinationFilter.newInstance.
     */
    private ResolvedCountryNameFilter(SourceDestinationMatchType sourceDestinationMatchType, String sourceCountryString, String destCountryString) {
        ValidationUtils.checkNull(sourceDestinationMatchType);
        ValidationUtils.checkNull(sourceCountryString);
        ValidationUtils.checkNull(destCountryString);
        settings = CountrySourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceCountryString, destCountryString);
    }

    /**
     * Creates and returns a new instance from a source/destination match type,
     * a source country value list string, and a destination country value list string.
     *
     * @param sourceDestinationMatchType the source/destination match type
     * @param sourceCountryString        the source country value list string
     * @param destCountryString          the destination country value list string
     * @return a new instance from a source/destination match type,
     * a source country value list string, and a destination country value list string
     */
    public static ResolvedCountryNameFilter newInstance(SourceDestinationMatchType sourceDestinationMatchType, String sourceCountryString,
                                                        String destCountryString) {
        return new ResolvedCountryNameFilter(sourceDestinationMatchType, sourceCountryString, destCountryString);
    }

    /**
     * Creates and returns a new instance from an ipv4 country source/destination filter model object.
     *
     * @param ipv4CountrySourceDestinationFilter the ipv4 country source/destination filter model object
     * @return a new instance from an ipv4 country source/destination filter model object
     */
    public static ResolvedCountryNameFilter newInstance(CountrySourceDestinationFilter ipv4CountrySourceDestinationFilter) {
        // Rebuilds from the model's match type and value strings rather than keeping the given
        // object. The resulting settings therefore come only from those string forms.
        ValidationUtils.checkNull(ipv4CountrySourceDestinationFilter);
        return new ResolvedCountryNameFilter(
                ipv4CountrySourceDestinationFilter.getMatchType(),
                ipv4CountrySourceDestinationFilter.getSourceValuesString(),
                ipv4CountrySourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return settings.getMatchType();
    }

    @Override
    public List<String> getSourceValuesList() {
        return settings.getSourceValuesList();
    }

    @Override
    public List<String> getDestinationValuesList() {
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
        // Needs the exact same class. Equal means an equal match type and equal source and
        // destination lists, where List.equals also requires the same order.
        if (obj != null && getClass().equals(obj.getClass())) {
            ResolvedCountryNameFilter other = (ResolvedCountryNameFilter) obj;
            return settings.getMatchType().equals(other.getMatchType()) &&
                    settings.getSourceValuesList().equals(other.getSourceValuesList()) &&
                    settings.getDestinationValuesList().equals(other.getDestinationValuesList());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Derived from the settings object rather than from the three values equals compares.
        int hash = 3;
        hash = 61 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
