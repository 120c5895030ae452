/*
 * Turns byte-counter samples into kilobits-per-second rates by passing them to the generic
 * last-valid-rate base class, with a kbps calculator inside. The constructors either create a new
 * KilobitsPerSecondCalculator or take one that is supplied, with an optional logger config. The
 * override simply delegates to the base.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.KilobitsPerSecondCalculator;
import com.melritix.lanet.commons.util.data.LastValidRateCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class LastValidKilobitsPerSecondCalculator extends LastValidRateCalculator<BytesMillisecondsStat>
{
    public LastValidKilobitsPerSecondCalculator()
    {
        super(new KilobitsPerSecondCalculator());
    }

    public LastValidKilobitsPerSecondCalculator(LoggerConfig loggerConfig)
    {
        super(new KilobitsPerSecondCalculator(), loggerConfig);
    }

    public LastValidKilobitsPerSecondCalculator(KilobitsPerSecondCalculator kilobitsPerSecondCalculator)
    {
        super(kilobitsPerSecondCalculator);
    }

    public LastValidKilobitsPerSecondCalculator(KilobitsPerSecondCalculator kilobitsPerSecondCalculator, LoggerConfig loggerConfig)
    {
        super(kilobitsPerSecondCalculator, loggerConfig);
    }

    @Override
    public float getLastValidRateOrZero()
    {
        // Delegates unchanged, so the base class alone decides when zero is returned.
        return super.getLastValidRateOrZero();
    }
}
