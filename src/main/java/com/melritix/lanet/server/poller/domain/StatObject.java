/*
 * Pairs one polled value with the uptime reading it was taken at; both are fixed at construction,
 * and the constructor throws IllegalArgumentException on a null value, so getValue never returns
 * null.
 */
package com.melritix.lanet.server.poller.domain;

import net.jcip.annotations.Immutable;

@Immutable
public final class StatObject<E> {

    private final E value;

    private final long uptime;


    public StatObject(E stat, long uptime) {
        if (stat == null) {
            throw new IllegalArgumentException("value is null");
        }
        this.value = stat;
        this.uptime = uptime;
    }

    public long getUptime() {
        return uptime;
    }

    public E getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Stat: " + getValue() + " Uptime: " + getUptime();
    }
}
