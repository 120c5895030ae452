/*
 * Abstract base panel tied to one non-null technology type, whose display name is also the panel's
 * name. Although abstract, it declares no abstract methods. propertyChange, activateListeners and
 * close all do nothing until a subclass overrides them.
 */
package com.melritix.lanet.client.ui.technology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public abstract class TechnologyPanel extends JPanel implements PropertyChangeListener {

    private final TechnologyType technologyType;

    public TechnologyPanel(TechnologyType technologyType) {
        ValidationUtils.checkNull(technologyType);
        this.technologyType = technologyType;
    }

    public TechnologyType getTechnologyType() {
        return technologyType;
    }

    /**
     * The name always follows the technology type, so setName has no effect on what this returns.
     * technologyType can be null only while the superclass constructor runs, before the field is
     * assigned.
     */
    @Override
    public String getName() {
        if (technologyType == null) {
            return "";
        } else {
            return technologyType.getDisplayName();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Do nothing
    }

    /**
     * TechnologyDocumentComponent calls this each time the panel is placed in its centre.
     */
    public void activateListeners() {
        // Do nothing
    }

    public void close() {
        // Do nothing
    }

}
