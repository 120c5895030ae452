/*
 * Holds three access flags that form a chain: view, then configure, then storeCredentials, and
 * each flag may be true only when the one before it is true. The constructor, which Jackson also
 * uses to build the object from JSON, rejects any other combination, and the fields are final, so
 * the rule holds for the object's whole life.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DefaultAccessSettingsResponse implements Serializable {

  private final boolean view;
  private final boolean configure;
  private final boolean storeCredentials;

  @JsonCreator
  public DefaultAccessSettingsResponse(@JsonProperty("view") boolean view,
                                       @JsonProperty("configure") boolean configure,
                                       @JsonProperty("storeCredentials") boolean storeCredentials) {
    // For example, view=false with configure=true throws an IllegalArgumentException. view=true,
    // configure=true, storeCredentials=false passes both checks.
    if (configure && !view) {
      throw new IllegalArgumentException("configure cannot be true if view is false");
    }
    if (storeCredentials && !configure) {
      throw new IllegalArgumentException("storeCredentials cannot be true if configure is false");
    }
    this.view = view;
    this.configure = configure;
    this.storeCredentials = storeCredentials;
  }

  public boolean isView() {
    return view;
  }

  public boolean isConfigure() {
    return configure;
  }

  public boolean isStoreCredentials() {
    return storeCredentials;
  }
}
