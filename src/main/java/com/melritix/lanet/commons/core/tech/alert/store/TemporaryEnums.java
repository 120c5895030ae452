/*
 * Holds two small enums that map between numeric codes and display names for traffic direction and
 * for routing protocol. Each lookup throws IllegalArgumentException when no constant matches.
 */
package com.melritix.lanet.commons.core.tech.alert.store;

/**
 * This class holds various enum types.
 */
public class TemporaryEnums {

    public enum Direction {
        SD("Src->Dst", 0),
        DS("Dst->Src", 1);

        public String displayName;
        public int uniqueId;


        //@formatter:off
        private Direction(String displayName, int uniqueId) {
            this.displayName = displayName;
            this.uniqueId = uniqueId;
        }
        //@formatter:on

        public String getDisplayName() {
            return displayName;
        }


        public int getUniqueId() {
            return uniqueId;
        }


        /**
         * Scans the constants linearly by unique id, and the ids equal the ordinals. For example,
         * 1 yields DS, and any id other than 0 or 1 throws.
         */
        public static Direction enumFromUniqueId(int id) {
            for (Direction dir : values()) {
                if (dir.getUniqueId() == id) {
                    return dir;
                }
            }
            throw new IllegalArgumentException("Ordinal does not match any id for enum");
        }
    }

    public enum RoutingProtocolType {
        //@formatter:off
        EIGRP(1, "EIGRP"),
        OSPF(2, "OSPF"),
        ISIS(3, "ISIS");
        //@formatter:on

        public String displayName;
        private int id;


        /**
         * Ids start at 1, so each constant's id is its ordinal plus one. getFromOrdinal and
         * getFromId therefore differ by one: getFromOrdinal(0) and getFromId(1) both return EIGRP.
         */
        RoutingProtocolType(int uniqueId, String displayName) {
            this.displayName = displayName;
            this.id = uniqueId;
        }


        public String getDisplayName() {
            return displayName;
        }


        public int getId() {
            return id;
        }


        /**
         * Depends on declaration order, so reordering the constants changes what this returns,
         * while getFromId keeps returning the same constants.
         */
        public static RoutingProtocolType getFromOrdinal(int ordinal) {
            for (RoutingProtocolType dir : values()) {
                if (dir.ordinal() == ordinal) {
                    return dir;
                }
            }

            throw new IllegalArgumentException("Ordinal does not match any ordinals for enum");
        }


        public static RoutingProtocolType getFromId(int id) {
            for (RoutingProtocolType dir : values()) {
                if (dir.id == id) {
                    return dir;
                }
            }

            throw new IllegalArgumentException("Id does not match any id for enum");
        }
    }


}
