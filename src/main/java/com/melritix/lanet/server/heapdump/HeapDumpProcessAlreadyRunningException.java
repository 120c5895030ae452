/*
 * Signals a refused start; extends Throwable, so catch (Exception) blocks do not catch it.
 */
package com.melritix.lanet.server.heapdump;

public class HeapDumpProcessAlreadyRunningException extends Throwable {
}
