/*
 * Empty class whose instances the device-and-interface header accepts and stores without reading.
 */
package com.melritix.lanet.client.ui.qos.reporting;

public class QosReportHeaderConfig {
}
