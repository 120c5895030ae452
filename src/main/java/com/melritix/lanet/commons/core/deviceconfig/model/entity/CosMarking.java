package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

/**
 * Represents CoS marking.
 */
public class CosMarking extends Marking{

    /**
     * Never null, because both the constructor and setCos screen it with checkNull. That is why
     * equals and hashCode dereference it directly.
     */
    private final Cos cos;

    /**
     * Constructor with all the mandatory attributes.
     *
     * @param cos
     *             type cos and cos value
     */
    public CosMarking(Cos cos) {
        super(Marking.Type.COS);
        ValidationUtils.checkNull(cos);
        this.cos = cos;
    }

    /**
     * Gets the cos fields value.
     *
     * @return The cos value.
     */
    public Cos getCos() {
        return cos;
    }


    /**
     * Sets the cos value.
     *
     * @param cos
     *            The cos value
     * @return The updated action.
     */
    public CosMarking setCos(Cos cos) {
        ValidationUtils.checkNull(cos);
        if (this.cos.equals(cos)) {
            return this;
        }
        // Returns this for an equal value. Otherwise it returns a fresh instance of type COS.
        return new CosMarking(cos);
    }

    @Override
    public String toString() {
        return "CosMarking[cos="+cos +"]";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CosMarking) && cos.equals(((CosMarking)o).cos) ;
    }

    @Override
    public int hashCode() {
        return cos.hashCode();
    }
}
