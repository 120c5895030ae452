/*
 * A ListExComboBox whose drop-down list commits a choice as soon as the mouse is pressed.
 * createListChooserPanel builds a CustomListChooserPanel holding a reference back to the combo and
 * gives it the combo's renderer. The panel's list mouse listener, on press, reads the JList's
 * selected value. If that value is not null, the listener dispatches a FOCUS_LOST event to the
 * list, using the panel as the event source, and then sets the value as the combo's selected item.
 * The constructors only pass their arguments to the matching superclass constructors.
 */
package com.melritix.lanet.client.ui;

import com.jidesoft.combobox.ListChooserPanel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;

import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomListComboBox extends ListExComboBox {

	private final static Logger LOGGER = LogManager.getLogger();

	public CustomListComboBox() {
		super();
	}

	public CustomListComboBox(final Object[] objects) {
		super(objects);
	}

	public CustomListComboBox(final Vector<?> objects) {
		super(objects);
	}

	public CustomListComboBox(final ComboBoxModel model) {
		super(model);
	}

	public CustomListComboBox(final Object[] objects, final Class<?> clazz) {
		super(objects, clazz);
	}

	public CustomListComboBox(final Vector<?> objects, final Class<?> clazz) {
		super(objects, clazz);
	}

	public CustomListComboBox(final ComboBoxModel model, final Class<?> clazz) {
		super(model, clazz);
	}

	@Override
	protected ListChooserPanel createListChooserPanel(final ComboBoxModel dataModel, final Class<?> clazz, final ObjectConverter converter, final ConverterContext converterContext) {
		final ListChooserPanel listChooserPanel = new CustomListChooserPanel(this, dataModel, clazz, converter, converterContext);
		// The panel reuses the combo's renderer, so items in the drop-down are drawn the same way
		// as in the combo.
		listChooserPanel.setRenderer(this.getRenderer());
		return listChooserPanel;
	}

	public static class CustomListChooserPanel extends ListChooserPanel {

		private final ListExComboBox combo;

		public CustomListChooserPanel(final ListExComboBox combo, final ComboBoxModel model, final Class<?> clazz, final ObjectConverter converter, final ConverterContext elementConverterContext) {
			super(model, clazz, converter, elementConverterContext);
			// The combo is required because the mouse listener writes the chosen value into it on
			// every press that has a selection.
			if (combo == null) {
				throw new IllegalArgumentException("combo cannot be null");
			}
			this.combo = combo;
		}

		@Override
		protected MouseListener createListMouseListener() {
			return new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					// Presses that come from a component other than a JList are ignored.
					if (e.getComponent() != null && e.getComponent() instanceof JList) {
						final Object selectedValue = ((JList) e.getComponent()).getSelectedValue();
						// If nothing is selected in the list, a press does nothing: no focus event
						// is sent and the combo is left unchanged.
						if (selectedValue != null) {
							LOGGER.debug("Selected Item: {}", selectedValue);
							// The focus-lost event is sent before the combo's selected item is
							// changed.
							e.getComponent().dispatchEvent(new FocusEvent(CustomListChooserPanel.this, FocusEvent.FOCUS_LOST));
							CustomListChooserPanel.this.combo.setSelectedItem(selectedValue);
						}
					}
				}
			};
		}
	}
}
