package com.melritix.commons.service.registry;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * Used for delivering registry events.  Primarily delivered to {@link RegistryListener}.
 *
 * @see RegistryListener
 * @see BundleEvent
 */
@Immutable
public final class RegistryEvent extends EventObject {

    /**
     * Same object as getSource(), kept typed as Bundle so callers need no cast.
     */
    private final Bundle bundle;

    private final Type type;

    private final Throwable throwable;

    /**
     * A bundle is required for every type, including STARTED and STARTLEVEL_CHANGED. Only the
     * throwable may be null.
     */
    public RegistryEvent(Bundle bundle, Type type, Throwable throwable) {
        // The call to super must come first. EventObject itself throws IllegalArgumentException
        // for a null source, before the checks below run.
        super(bundle);

        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        this.bundle = bundle;
        this.type = type;
        this.throwable = throwable;
    }

    /**
     * Get the {@link Bundle} relevant to this {@link RegistryEvent}.
     *
     * @return the {@link Bundle} relevant to this {@link RegistryEvent}
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Get the {@link Type} of this {@link RegistryEvent}.
     *
     * @return the {@link Type} of this {@link RegistryEvent}
     */
    public Type getType() {
        return type;
    }

    /**
     * Get the {@link Throwable} relevant to this {@link RegistryEvent}; may be {@code null}.
     *
     * @return the {@link Throwable} relevant to this {@link RegistryEvent}; may be {@code null}
     */
    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * The type of a {@link RegistryEvent}.
     */
    public static enum Type {

        /**
         * Informational event.
         *
         * @see #WARNING
         * @see #ERROR
         */
        INFO,

        /**
         * Warning event.
         *
         * @see #INFO
         * @see #ERROR
         */
        WARNING,

        /**
         * Error event.
         *
         * @see #WARNING
         */
        ERROR,

        /**
         * The registry has started.
         */
        STARTED,

        /**
         * A start level has changed.
         */
        STARTLEVEL_CHANGED;

    }

}
