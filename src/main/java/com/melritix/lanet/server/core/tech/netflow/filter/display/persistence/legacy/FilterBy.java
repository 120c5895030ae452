/*
 * Lists the kinds of legacy netflow display filter. Each constant has a readable label from
 * toString, a lookup from the stored constant name back to the value, and a fixed colour per kind.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

import java.awt.Color;

/**
 * toString gives display labels, so persisted text must use name(), which is what getEnumForName
 * matches against.
 */
@Deprecated
public enum FilterBy {

    DSCP {
        @Override
        public String toString() {
            return "DSCP";
        }
    }, PORT {
        @Override
        public String toString() {
            return "Port";
        }
    }, IPADDRESS {
        @Override
        public String toString() {
            return "IP Address";
        }
    }, L4PROTOCOL {
        @Override
        public String toString() {
            return "Layer 4 Protocol";
        }
    }, INTERFACE {
        @Override
        public String toString() {
            return "Interface";
        }
    }, BYTERANGE {
        @Override
        public String toString() {
            return "Byte Range";
        }
    }, BITRATERANGE {
        @Override
        public String toString() {
            return "Bit Rate Range";
        }
    }, ALL {
        @Override
        public String toString() {
            return "All";
        }
    };

    /**
     * Matches the exact, case-sensitive constant name, not the toString label: "PORT" gives PORT,
     * but "Port" or "port" falls through to ALL, as do null and unknown text, rather than
     * throwing.
     */
    public static FilterBy getEnumForName(String text) {
        for (FilterBy fb : FilterBy.values()) {
            if (fb.name().equals(text)) {
                return fb;
            }
        }
        return ALL;
    }

    /**
     * Returns the colour used for the given filter type.
     *
     * @return A java.awt.Color
     */
    public static Color getColor(FilterBy filterBy) {

        // A null filterBy throws NullPointerException here, because a switch on an enum
        // dereferences its value.
        switch (filterBy) {

            case DSCP:
                return Color.red;
            case PORT:
                return Color.orange;
            case IPADDRESS:
                return Color.green;
            case L4PROTOCOL:
                return Color.blue;
            case BYTERANGE:
                return Color.magenta;
            case BITRATERANGE:
                return Color.yellow;
            case INTERFACE:
                return Color.pink;
            // ALL is the only constant without its own case, so it gets black.
            default:
                return Color.black;
        }
    }
}
