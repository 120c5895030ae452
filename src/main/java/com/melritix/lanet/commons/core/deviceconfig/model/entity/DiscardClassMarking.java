/*
 * Marking of type DISCARD_CLASS that holds one final int. Its setter returns a new instance only
 * when the value actually changes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

public class DiscardClassMarking extends Marking {
    private final int discardClass;

    public DiscardClassMarking(int discardClass) {
        super(Type.DISCARD_CLASS);
        this.discardClass = discardClass;
    }

    public int getDiscardClass() {
        return discardClass;
    }

    public DiscardClassMarking setDiscardClass(int discardClass) {
        if (this.discardClass == discardClass) {
            return this;
        }

        return new DiscardClassMarking(discardClass);
    }

    @Override
    public String toString() {
        return "DiscardMarking[discardClass=" + discardClass + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Only the int is compared, and hashCode returns that int, so two markings with the same
        // value are equal and hash alike.
        return o instanceof DiscardClassMarking && this.discardClass == ((DiscardClassMarking)o).discardClass;
    }

    @Override
    public int hashCode() {
        return discardClass;
    }
}
