/*
 * Kinds of device CLI; CISCO, the only one, is what CiscoEchoDeviceCli reports.
 */
package com.melritix.lanet.commons.core.cli.devicecli;

public enum DeviceCliType {
   CISCO
}
