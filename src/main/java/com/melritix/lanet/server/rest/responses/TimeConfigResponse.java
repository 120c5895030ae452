/*
 * Declares a response type that has no fields and no methods.
 */
package com.melritix.lanet.server.rest.responses;

public class TimeConfigResponse {

}
