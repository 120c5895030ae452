/*
 * Gives the generic last-valid-rate base a packets-per-second calculator for packet-counter
 * samples such as discards. A new PacketsPerSecondCalculator is always created, with an optional
 * logger config, and the class is final.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.lanet.commons.util.data.LastValidRateCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;
import com.melritix.lanet.commons.util.data.PacketsPerSecondCalculator;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class LastValidPacketRateCalculator extends LastValidRateCalculator<PacketsMillisecondsStat>
{
    public LastValidPacketRateCalculator()
    {
        super(new PacketsPerSecondCalculator());
    }

    public LastValidPacketRateCalculator(LoggerConfig loggerConfig)
    {
        super(new PacketsPerSecondCalculator(), loggerConfig);
    }

    @Override
    public float getLastValidRateOrZero()
    {
        // Delegates unchanged to the base implementation.
        return super.getLastValidRateOrZero();
    }
}
