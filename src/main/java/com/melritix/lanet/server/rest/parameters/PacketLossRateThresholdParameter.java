/*
 * Pass-through query parameter for a packet-loss-rate threshold, whose validity check accepts
 * every integer and also null.
 */
package com.melritix.lanet.server.rest.parameters;

public class PacketLossRateThresholdParameter extends PassThroughParameter<Integer> {

    public PacketLossRateThresholdParameter(final Integer inputParameter, final Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(final Integer value) {
        return true;
    }
}
