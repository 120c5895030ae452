/*
 * Single-method hook that takes an alert and returns the alert to use in its place.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.server.core.alerts2.AlertDto;

@FunctionalInterface
public interface AlertDtoPostProcessor {
   AlertDto<?> postProcess(AlertDto<?> alertDto);
}
