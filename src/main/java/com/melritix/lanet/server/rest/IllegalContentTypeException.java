package com.melritix.lanet.server.rest;

/**
 * Class used to indicate an illegal content type (mime type) request.
 *
 * This is particularly useful in the case of HTTP / REST endpoints in order to enforce content type communication.
 */
public class IllegalContentTypeException extends Exception {

  /**
   * Example message: "... Expected: application/json\tContent Type Received: text/html", with a
   * tab between the two parts.
   */
  public IllegalContentTypeException(String expectedContentType, String receivedContentType) {
    super("An illegal content type was detected. "
        + "Expected: " + expectedContentType
        + "\tContent Type Received: " + receivedContentType);
  }
}
