package com.melritix.drawbridge.endpoint

import akka.AkkaException

/**
 * Exception raised by the remote transport.
 */
@SerialVersionUID(1L)
class RemoteTransportException(message: String, cause: Throwable) extends AkkaException(message, cause)
