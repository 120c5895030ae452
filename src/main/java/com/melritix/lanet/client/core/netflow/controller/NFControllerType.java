/*
 * Kinds of net flow controller; the mediator keys controllers by kind and device serial.
 */
package com.melritix.lanet.client.core.netflow.controller;

public enum NFControllerType {
    DEVICE,
    INTERFACE,
    HISTORICAL_PLAYBACK,
    HISTORICAL_REPORT,
    HISTORICAL_TIME_SERIES
}
