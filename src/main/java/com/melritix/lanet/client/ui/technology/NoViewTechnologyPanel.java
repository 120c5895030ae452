/*
 * A technology panel whose only content is a "No view exists for" label naming the given entity;
 * it holds nothing that close needs to release.
 */
package com.melritix.lanet.client.ui.technology;

import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

public class NoViewTechnologyPanel extends TechnologyPanel {

    public NoViewTechnologyPanel(TechnologyType technologyType, String name) {
        super(technologyType);

        setLayout(new GridBagLayout());
        // Full weights with NORTHWEST anchor and no fill keep the label in the top-left corner
        // with an 8-pixel margin, instead of centred.
        GridBagConstraints labelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 8, 8, 8), 0, 0);
        add(new JLabel("No view exists for " + name), labelConstraints);
    }

    @Override
    public void close() {
        // Nothing to close
    }
}
