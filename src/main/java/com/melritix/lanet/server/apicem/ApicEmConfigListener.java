/*
 * Callback for configuration changes: listeners receive an immutable event whose type says whether
 * the configuration was changed or cleared.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

public interface ApicEmConfigListener {
  void configEvent(ApicEmConfigListener.ApicEmConfigEvent event);

  @Immutable
  class ApicEmConfigEvent {
    private final ApicEmConfigEventType type;

    /**
     * A null type is rejected, so getType never returns null.
     */
    public ApicEmConfigEvent(ApicEmConfigEventType type) {
      ValidationUtils.checkNull(type);
      this.type = type;
    }

    public ApicEmConfigEventType getType() {
      return type;
    }

    public enum ApicEmConfigEventType {
      CONFIG_CHANGED,
      CONFIG_CLEARED
    }
  }
}
