/*
 * Text-field cell editor for destination cells that reports the field's raw text as a String,
 * whatever class the editor was built for.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.TextFieldCellEditor;
import com.melritix.lanet.client.core.service.ClientServices;

public class DestinationCellEditor extends TextFieldCellEditor {
  private final ClientServices services;

  public DestinationCellEditor(Class<?> clazz, ClientServices services) {
    super(clazz);
    this.services = services;
  }

  @Override
  public Object getCellEditorValue() {
    return getTextField().getText();
  }

  @Override
  public boolean stopCellEditing() {
    return super.stopCellEditing();
  }
}
