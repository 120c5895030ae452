/*
 * Holds a mutable link between an annotation's id, an int corner and optional text, with plain
 * getters and setters.
 */
package com.melritix.lanet.client.ui.topology.annotation;

import com.melritix.lanet.commons.core.topology.AnnotationId;

public class AnnotationHandle {
    /**
     * Left null until setText is called, since the constructor does not set it.
     */
    private String text;
    private AnnotationId annId;
    /**
     * Stored exactly as given; no range is checked here or in setCorner.
     */
    private int corner;

    public AnnotationHandle(AnnotationId annId, int corner) {
        this.annId = annId;
        this.corner = corner;
    }

    /**
     * @param text
     *            the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    public AnnotationId getAnnId() {
        return annId;
    }

    public void setAnnId(AnnotationId annId) {
        this.annId = annId;
    }

    public int getCorner() {
        return corner;
    }

    public void setCorner(int corner) {
        this.corner = corner;
    }
}
