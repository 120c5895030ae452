/*
 * Ties one SLA warning/error value pair to the info elements it applies to, all sharing element
 * type T. Callers check whether a given element is covered through contains, which compares
 * element ids.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * ApplicationThreshold.
 */
public class ApplicationThreshold<T> implements Serializable {

    private List<InfoElement<T>> infoElements;
    private SlaWarningErrorValues<T> threshold;


    public ApplicationThreshold(InfoElement<T> infoElement, SlaWarningErrorValues<T> threshold) {
        // Wraps the single element with Arrays.asList, a fixed-size list.
        this(Arrays.asList(infoElement), threshold);
    }

    public ApplicationThreshold(List<InfoElement<T>> infoElements, SlaWarningErrorValues<T> threshold) {
        this.infoElements = infoElements;
        this.threshold = threshold;
    }

    public SlaWarningErrorValues<T> getThreshold() {
        return threshold;
    }

    public List<InfoElement<T>> getInfoElements() {
        // Returns a fresh ArrayList on each call, so callers can modify it without touching this
        // threshold.
        return new ArrayList<>(infoElements);
    }

    /**
     * Matches by getId() equality rather than element equality, and accepts an element of any
     * type; an empty list returns false.
     */
    public boolean contains(InfoElement<?> infoElement) {

        for (InfoElement<T> ie : infoElements) {
            if (ie.getId().equals(infoElement.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationThreshold<?> that = (ApplicationThreshold<?>) o;
        // Element order counts, since List equality compares position by position.
        return Objects.equals(infoElements, that.infoElements) && Objects.equals(threshold, that.threshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infoElements, threshold);
    }
}
