/*
 * Lets a request be stored and answered later, as ActorServicesActor does by keeping lookup
 * envelopes until the registry replies.
 */
package com.melritix.lanet.server.akka;

import akka.actor.ActorRef;

/**
 * Envelope pairs a message with the actor that sent it.
 */
public final class Envelope<M> {

    private ActorRef sender;
    private final M msg;

    /**
     * Both arguments are required; a null one throws IllegalArgumentException, so neither getter
     * returns null.
     */
    public Envelope(final ActorRef sender, final M msg) {
        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }
        if (msg == null) {
            throw new IllegalArgumentException("msg is null");
        }
        this.sender = sender;
        this.msg = msg;

    }

    public ActorRef getSender() {
        return sender;
    }

    public M getMsg() {
        return msg;
    }
}
