/*
 * A Consumer that accepts AlertDto values of any payload type.
 */
package com.melritix.lanet.server.core.alerts2;

import java.util.function.Consumer;

public interface AlertDtoConsumer extends Consumer<AlertDto<?>>
{
}
