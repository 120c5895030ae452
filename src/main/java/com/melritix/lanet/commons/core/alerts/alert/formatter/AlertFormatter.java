/*
 * Converts one alert value of type T into display text.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

public interface AlertFormatter<T> {
  String formatToString(T value);
}
