/*
 * Hands out suppliers of generated names for reply queues and session-expired topics. Each name is
 * a fixed prefix, a dot, and a 16-character random suffix drawn from uppercase letters and digits.
 * Each factory call returns a new supplier with its own generator, and each supplier locks that
 * generator on every call, so one supplier instance may be shared across threads.
 */
package com.melritix.lanet.client.core.camel;

import com.melritix.commons.text.StringUtils;

import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ClientSecurityUtils {
    private static final String REPLY_QUEUE_PREFIX = "ReplyQueue";
    private static final String SESSION_EXPIRED_TOPIC_PREFIX = "SessionExpired";

    private ClientSecurityUtils() {
    }

    /**
     * Each call builds a fresh supplier with its own random generator, rather than returning a
     * shared one.
     */
    public static Supplier<String> getReplyQueueNameFactory() {
        return new ReplyQueueNameFactory();
    }

    public static Supplier<String> getSessionExpiredTopicNameFactory() {
        return new SessionExpiredTopicNameFactory();
    }

    @ThreadSafe
    private static class ReplyQueueNameFactory implements Supplier<String> {
        @GuardedBy("self")
        private final Supplier<String> suffixFactory = StringUtils.createRandomGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16);

        @Override
        public String get() {
            String suffix;
            // Locks on the generator itself, matching the @GuardedBy("self") note, so the
            // generator does not need to be thread-safe.
            synchronized (suffixFactory) {
                suffix = suffixFactory.get();
            }

            // Produces "ReplyQueue." followed by the 16-character suffix.
            return REPLY_QUEUE_PREFIX + "." + suffix;
        }
    }

    @ThreadSafe
    private static class SessionExpiredTopicNameFactory implements Supplier<String> {
        @GuardedBy("self")
        private final Supplier<String> suffixFactory = StringUtils.createRandomGenerator("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16);

        @Override
        public String get() {
            String suffix;
            synchronized (suffixFactory) {
                suffix = suffixFactory.get();
            }

            // Same form as the reply-queue names, but with the "SessionExpired" prefix.
            return SESSION_EXPIRED_TOPIC_PREFIX + "." + suffix;
        }
    }
}
