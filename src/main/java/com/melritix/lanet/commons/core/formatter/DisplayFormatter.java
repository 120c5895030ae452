/*
 * Contract for turning any field value, with a locale, into display text.
 */
package com.melritix.lanet.commons.core.formatter;

import java.io.Serializable;
import java.util.Locale;

public interface DisplayFormatter extends Serializable {

    String getDisplayString(Object value, Locale locale);
}
