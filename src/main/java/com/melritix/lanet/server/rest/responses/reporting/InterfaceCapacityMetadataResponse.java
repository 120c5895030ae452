/*
 * Holds input and output capacity values with a units label; the capacities are boxed Longs, so
 * either may be null, and nothing checks the units string.
 */
package com.melritix.lanet.server.rest.responses.reporting;

public class InterfaceCapacityMetadataResponse {

    private Long outputCapacity;
    private Long inputCapacity;
    private String units;

    public InterfaceCapacityMetadataResponse() {
    }

    /**
     * Input capacity comes first here, the reverse of the field declaration order, so callers must
     * not swap the two arguments.
     */
    public InterfaceCapacityMetadataResponse(Long inputCapacity, Long outputCapacity, String units) {
        this.inputCapacity = inputCapacity;
        this.outputCapacity = outputCapacity;
        this.units = units;
    }

    public Long getInputCapacity() {
        return inputCapacity;
    }

    public Long getOutputCapacity() {
        return outputCapacity;
    }

    public void setInputCapacity(Long capacity) {
        this.inputCapacity = capacity;
    }

    public void setOutputCapacity(Long capacity) {
        this.outputCapacity = capacity;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
