/*
 * Four load states as plain constants with no attached behaviour.
 */
package com.melritix.lanet.commons.core.device;

public enum LoadedState {

  NOT_LOADED,
  LOADING,
  LOADED,
  FAILED;

}
