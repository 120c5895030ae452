package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a compression feature.
 */
public final class CompressionHeaderIp implements Serializable {

    /**
     * Never null. Equality and the hash depend on the type alone.
     */
    private final Type type;

    /**
     * Constructor with all the data members values
     *
     * @param type
     *          The type.  Type cannot be null.
     */
    public CompressionHeaderIp(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
    }

    /**
     * Gets the type.
     *
     * @return The type. Will not be {@code null}.
     */
    public Type getType(){
       return type;
    }

    @Override
    public String toString() {
        return "CompressionHeaderIp";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompressionHeaderIp)) {
            return false;
        }
        CompressionHeaderIp chi = (CompressionHeaderIp)o;
        return Objects.equals(type , chi.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    /**
     * Represents compression-header Type
     *
     */

    public static enum Type implements Labeled {

        RTP("RTP","rtp"),
        TCP("TCP","tcp"),
        RTP_AND_TCP("RTP and TCP", ""); // no specific command string

        private String displayName;
        private String cliCommand;

        /**
         * No validation is done here, unlike the constructors of the other Labeled enums.
         */
        Type(String displayName, String cliCommand){
            this.displayName = displayName;
            this.cliCommand = cliCommand;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * RTP_AND_TCP has no command text, so callers building a command line must handle that
         * constant on their own.
         */
        public String getCliCommand() {
            return cliCommand;
        }
    }
}
