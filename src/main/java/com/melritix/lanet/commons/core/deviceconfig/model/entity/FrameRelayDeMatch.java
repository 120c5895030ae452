package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import net.jcip.annotations.Immutable;

/**
 * "Frame Relay" DE (Discard Eligible) match statement.
 */
@Immutable
public final class FrameRelayDeMatch extends MatchStatement {

    /**
     * Holds only the match flag; the type is always FRAME_RELAY_DE.
     */
    public FrameRelayDeMatch(boolean match) {
        super(MatchStatement.Type.FRAME_RELAY_DE, match);
    }
}
