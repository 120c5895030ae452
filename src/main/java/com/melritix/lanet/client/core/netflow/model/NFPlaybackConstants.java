/*
 * Holds one playback rate constant; the private constructor blocks instantiation.
 */
package com.melritix.lanet.client.core.netflow.model;

public final class NFPlaybackConstants {

    private NFPlaybackConstants() {

    }

    public static final double FASTEST_RATE = 10000.0d;

}
