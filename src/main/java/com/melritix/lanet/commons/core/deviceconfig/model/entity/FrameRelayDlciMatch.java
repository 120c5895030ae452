/*
 * A match on a Frame Relay DLCI number, held with the inherited match flag and the fixed
 * FRAME_RELAY_DLCI type; the constructor range-checks the number.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * "Frame Relay" DLCI number match statement.
 */
@Immutable
public final class FrameRelayDlciMatch extends MatchStatement {

    private final int dlciNumber;

    public FrameRelayDlciMatch(boolean match, int dlciNumber) {
        super(MatchStatement.Type.FRAME_RELAY_DLCI, match);

        // The range is inclusive: 16 and 1007 pass, while 15 and 1008 throw. The superclass
        // constructor has already run by this point.
        if (dlciNumber < 16 || dlciNumber > 1007) {
            throw new IllegalArgumentException(
                    "dlciNumber is not in range, must be between 16-1007");
        }

        this.dlciNumber = dlciNumber;
    }

    /**
     * @return the DLCI number
     */
    public int getDlciNumber() {
        return this.dlciNumber;
    }

    @Override
    public String toString() {
        return "FrameRelayDlciMatch[Type=" + getType() + ",match="
                + isMatch() + ",dlciNumber=" + this.dlciNumber + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FrameRelayDlciMatch)) {
            return false;
        }

        FrameRelayDlciMatch i = (FrameRelayDlciMatch) o;
        // Type is not compared because every instance of this final class has the same one.
        return this.dlciNumber == i.dlciNumber && isMatch() == i.isMatch();
    }

    @Override
    public int hashCode() {
        // For example, match true with DLCI 100 gives hash(type) ^ 1 ^ 100.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ this.dlciNumber;
    }
}
