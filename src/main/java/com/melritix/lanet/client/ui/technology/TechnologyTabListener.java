/*
 * Single-method callback that receives the old and new technology type when the technology tab
 * selection changes.
 */
package com.melritix.lanet.client.ui.technology;

import com.melritix.lanet.commons.ui.technology.TechnologyType;

public interface TechnologyTabListener {
    void technologyTabSelectionChanged(TechnologyType oldTechnologyType, TechnologyType newTechnologyType);
}
