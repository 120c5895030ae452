package com.melritix.lanet.server.influx;

import com.melritix.commons.influx.manager.RetentionPolicy;

import java.time.Duration;

/**
 * Influx settings shared by the server's Influx users.
 */
public final class ServerInfluxUtils {

    public static final String DATABASE_NAME = "livenx";

    /**
     * Keeps its data for ever: a zero retention duration means no expiry in InfluxDB. Shards cover
     * seven days, with no replication, and it is not the database's default policy.
     */
    public static final RetentionPolicy ETERNAL_RETENTION_POLICY =
            new RetentionPolicy(DATABASE_NAME, "eternal", Duration.ZERO, Duration.ofDays(7), 1, false);

    private ServerInfluxUtils() {
    }
}
