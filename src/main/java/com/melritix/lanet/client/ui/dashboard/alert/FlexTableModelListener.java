/*
 * Callback that receives an entry's key and its new checked state.
 */
package com.melritix.lanet.client.ui.dashboard.alert;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

public interface FlexTableModelListener {

  public void entryChecked(FlexDataEntry entry, boolean checked);

}
