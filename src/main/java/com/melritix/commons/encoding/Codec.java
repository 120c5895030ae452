package com.melritix.commons.encoding;

import net.jcip.annotations.ThreadSafe;

/**
 * Associates data {@link Encoder encoding} with data {@link Decoder decoding}.
 */
@ThreadSafe
public interface Codec extends Encoder, Decoder
{
}
