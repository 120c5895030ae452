/*
 * Turns a JAX-RS parameter string into a Boolean. Only case-insensitive "true" gives true;
 * anything else, including null, gives false.
 */
package com.melritix.lanet.server.rest.parameters;

import javax.ws.rs.WebApplicationException;

public class BooleanParam extends AbstractParam<Boolean> {

  @SuppressWarnings("unused") //JAX-RS only
  public BooleanParam(String param) throws WebApplicationException {
    super(param);
  }

  @Override
  protected Boolean parse(String param) throws Throwable {
    return Boolean.parseBoolean(param);
  }
}
