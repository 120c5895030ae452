/*
 * Carries the number of pending property edits to subscribers. Any count above zero means edits
 * are present, and the event reports no source.
 */
package com.melritix.lanet.server.management.controller;

import com.melritix.lanet.commons.util.pubsub.ModelEvent;

/** The model event to indicate any server properties being edited **/
public class EditServerPropertiesModelEvent implements ModelEvent {

    private final int numberOfPropertiesEdited;

    public EditServerPropertiesModelEvent(int numberOfPropertiesEdited) {
        this.numberOfPropertiesEdited = numberOfPropertiesEdited;
    }

    public boolean hasEdits() {
        return numberOfPropertiesEdited > 0;
    }

    public Object getSource() {
        return null;
    }

}
