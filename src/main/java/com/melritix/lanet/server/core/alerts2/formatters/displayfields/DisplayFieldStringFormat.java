package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * By annotating an event payload getter with DisplayFieldStringFormat("some String format") you add a custom String formatter.
 * This method of formatting is preferred to the default method of formatting, and will be overridden by the CustomDisplayField,
 * if running simultaneously.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DisplayFieldStringFormat {
    // The pattern gets one argument, the raw getter value, or the converter's string when one is
    // registered for the return type. An invalid pattern drops the field.
    String value();
}
