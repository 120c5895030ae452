/*
 * Pairs a flow field id with the color it is drawn in, as an immutable value. Equality and the
 * hash code use both fields, so two series match only when the field and the color both match.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.awt.Color;
import java.util.Objects;

/**
 * One series of a dashboard chart: the flow field it charts and the color it is drawn in.
 */
public final class SeriesDataWrapper {

    private final InfoElementId infoElementId;
    private final Color color;

    public SeriesDataWrapper(InfoElementId infoElementId, Color color) {
        this.infoElementId = infoElementId;
        this.color = color;
    }

    public InfoElementId getInfoElementId() {
        return infoElementId;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SeriesDataWrapper)) {
            return false;
        }
        final SeriesDataWrapper other = (SeriesDataWrapper) obj;
        // Objects.equals lets either field be null; two wrappers with null ids and equal colors
        // are equal.
        return Objects.equals(infoElementId, other.infoElementId) && Objects.equals(color, other.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(infoElementId, color);
    }
}
