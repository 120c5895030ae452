package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * By annotating an event payload getter with CustomDisplayField(SomeToDisplayString.class)
 * the value is converted for display by a new instance of the given ToDisplayString class.
 * This takes precedence over the DisplayFieldStringFormat.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomDisplayField {
    /**
     * The class needs an accessible no-argument constructor. A new instance is built for every
     * value formatted.
     */
    Class<? extends ToDisplayString> value();
}
