/*
 * Adds no behaviour to HoursParameter; only its distinct type sets it apart.
 */
package com.melritix.lanet.server.rest.parameters;

public class AboveHoursParameter extends HoursParameter {

  public AboveHoursParameter(Integer inputParameter, Integer defaultParameter) {
    super(inputParameter, defaultParameter);
  }
}
