/*
 * Wraps a list of info elements in a metadata-carrying response. The response owns its own
 * ArrayList and copies elements into it, so later changes to a list passed in do not reach it.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

public class InfoElementsResponse extends MetadataWrappedResponse {

    /**
     * Never null after construction, because both constructors create it.
     */
    private List<InfoElementResponse> infoElements;

    public InfoElementsResponse() {
        this.infoElements = new ArrayList<>();
    }

    public InfoElementsResponse(List<InfoElementResponse> infoElementResponseCollection) {
        this();
        // addAll throws NullPointerException if the given collection is null.
        this.infoElements.addAll(infoElementResponseCollection);
    }

    public List<InfoElementResponse> getInfoElements() {
        // Returns the internal list itself, so a caller that changes it changes this response.
        return infoElements;
    }

    public void setInfoElements(List<InfoElementResponse> infoElements) {
        // Replaces the contents in place, so the same list instance is kept and references
        // obtained earlier see the new elements.
        this.infoElements.clear();
        this.infoElements.addAll(infoElements);
    }

}
