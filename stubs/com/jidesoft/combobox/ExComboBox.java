// Stand-in for JIDE's com.jidesoft.combobox.ExComboBox (commercial JIDE Grids, not served by Maven
// Central): the AbstractComboBox that the list, date and tree combo boxes (and the project's own
// popup combos) extend.
package com.jidesoft.combobox;

public abstract class ExComboBox extends AbstractComboBox {

    protected ExComboBox() {
        super();
    }
}
