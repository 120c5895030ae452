/*
 * Remote transport exception that skips stack-trace capture but keeps its message and cause.
 */
package com.melritix.drawbridge.endpoint

import scala.util.control.NoStackTrace

@SerialVersionUID(1L)
class RemoteTransportExceptionNoStackTrace(message: String, cause: Throwable) extends RemoteTransportException(message, cause) with NoStackTrace
