package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * By annotating an event payload getter with this annotation you add an AlertDisplayField
 * to the display, showing the creation (initial) or end (latest) value of the field, or both.
 * <p>
 * The name parameter gives the name of the AlertDisplayField.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DisplayField {


    // The mapper prefixes this name: "Jitter" with ORIGIN_AND_LATEST becomes "Initial Jitter" and
    // "Latest Jitter".
    String name();

    Show show();

    /**
     * Determines whether the creation (Origin) or end (Latest) value of a field should be shown, or both.
     */
    enum Show {
        ORIGIN,
        LATEST,
        ORIGIN_AND_LATEST
    }
}
