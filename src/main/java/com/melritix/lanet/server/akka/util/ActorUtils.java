package com.melritix.lanet.server.akka.util;

import akka.actor.ActorContext;
import akka.actor.OneForOneStrategy;
import akka.actor.SupervisorStrategy;
import akka.japi.pf.DeciderBuilder;

import java.io.Serializable;
import java.util.UUID;

import scala.concurrent.duration.Duration;

/**
 * ActorUtils provides utility methods for working with Akka actors.
 */
public final class ActorUtils {

    // Supervisor strategy that never restarts failing actors. This means
    // that you won't be able to recover your actor after it is stopped,
    // but that stopping an actor can be used for cleanup, e.g. stopping
    // child actors.
    public static final SupervisorStrategy ONE_FOR_ONE_NEVER_RESTART_SUPERVISOR_STRATEGY = new OneForOneStrategy(
            0,
            Duration.Zero(),
            DeciderBuilder
                    .matchAny(throwable -> SupervisorStrategy.stop())
                    .build());

    private ActorUtils() {
    }

    /**
     * Creates a serializable token for notifying interested listeners
     * of events. This method provides a convenient way to create
     * cancellable Apis.
     *
     * @return a unique serializable token.
     */
    public static Serializable createToken() {
        // A random UUID is Serializable and unique in practice, so listeners can compare tokens
        // with equals.
        return UUID.randomUUID();
    }

    /**
     * Gets a unique child name for a given context. If the name is already
     * used, then a new index number is appended to the name.
     *
     * @param context the context of interest.
     * @param name    the proposed name.
     * @return a unique name in the context.
     */
    public static String getUniqueChildName(final ActorContext context, final String name) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // A free name is returned unchanged.
        if (!context.child(name).isDefined()) {
            return name;
        }

        // Numbering starts at 2 and uses no separator. If "worker" is taken, the result is
        // "worker2", then "worker3".
        int index = 2;
        // The loop ends because a context has finitely many children; the first index whose name
        // is free is returned.
        while (true) {
            String indexedName = name + index;
            if (!context.child(indexedName).isDefined()) {
                return indexedName;
            }
            index++;
        }
    }
}
