/*
 * Courier configuration response that carries no fields at all.
 */
package com.melritix.lanet.server.rest.responses.alerting;

public class EmptyCourierConfigResponse implements AlertCourierConfigResponse {

}
