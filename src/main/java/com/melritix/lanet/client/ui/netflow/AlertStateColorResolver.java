/*
 * Turns an alert state source into a single color. Each getColor call asks the resolver for its
 * current state and maps that state through the shared mapping. The mapping returns its default
 * color for unmapped states.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;

/**
 * @see ColorResolver
 */
public class AlertStateColorResolver implements ColorResolver {
  private final AlertStateResolver alertStateResolver;
  private final AlertStateColorMapping alertStateColorMapping;

  public AlertStateColorResolver(final AlertStateResolver alertStateResolver, final AlertStateColorMapping alertStateColorMapping) {
    ValidationUtils.checkNull(alertStateResolver);
    ValidationUtils.checkNull(alertStateColorMapping);

    this.alertStateResolver = alertStateResolver;
    this.alertStateColorMapping = alertStateColorMapping;
  }

  @Override
  public Color getColor() {
    final AlertState alertState = this.alertStateResolver.getAlertState();
    return this.alertStateColorMapping.getColor(alertState);
  }
}
