/*
 * Lists the sources an application name can come from, each with a suffix that DerivedApplication
 * appends to the name; several of them use an empty suffix.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

public enum ApplicationSourceType {
    CUSTOM("**"),
    VIPTELA_DPI("~"),
    NBAR(""),
    NPROBE(""),
    SMART_PROBE(""),
    PAN(""),
    DYNAMIC_CUSTOM("^"),
    IANA("*");

    private String annotation;

    ApplicationSourceType(String annotation) {
        this.annotation = annotation;
    }

    public String getAnnotation() {
        return annotation;
    }
}
