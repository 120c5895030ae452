/*
 * Lets the user order service providers: a check box turns path preference on or off, and five
 * combo boxes, one primary and four fallbacks, each show the same item list. Box k starts on item
 * k, and picking a value already held by another box swaps the two so no value appears twice.
 * Updates made from code detach the panel's listeners around each change, so the swap logic and
 * change events run only for user actions. Subscribers receive a PathPreferenceChangeEvent when
 * the check box is toggled or a user selection is handled; getOrderedPathPreferences reads back
 * the chosen order.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.Subscriber;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathPreferencePanel extends JPanel implements ItemListener, ActionListener
{
	/**
	 * Event published to subscribers, carrying the component that triggered the change.
	 */
	public class PathPreferenceChangeEvent implements ModelEvent
	{
		private final Object source;

		public PathPreferenceChangeEvent(final Object source)
		{
			this.source = source;
		}

		public Object getSource()
		{
			return source;
		}

	}

	private final BasicPublisher publisher = new BasicPublisher();

	private static final String INVALID_ENTRY = "N/A";

	private List<JComboBox<String>> allComboBoxes = new ArrayList<>();
	private Vector<String> items = new Vector<>();
	/**
	 * Set on each DESELECTED event and given by the next SELECTED event to the box that held the
	 * newly selected value.
	 */
	private Object lastDeselectedItem;
	private JCheckBox chckbxPathPreference;

	public PathPreferencePanel()
	{
		setLayout(new MigLayout("", "[][grow][grow][grow][grow]", "[][][]"));

		chckbxPathPreference = new JCheckBox("Path Preference");
		chckbxPathPreference.addActionListener(this);
		add(chckbxPathPreference, "cell 0 0 5 1");

		JLabel lblNewLabel = new JLabel("Primary:");
		add(lblNewLabel, "cell 0 1,alignx trailing");

		// Items "0" to "9" fill the boxes until setAllServiceProviders replaces them.
		for (int i = 0; i < 10; ++i) {
			String val = new Integer(i).toString();
			items.add(val);
		}

		// Incremented after each box is created, so the five boxes start on indexes 0 to 4.
		int selectedIndex = 0;

		JComboBox<String> cbPrimaryPreference = createComboBox(selectedIndex++);

		add(cbPrimaryPreference, "cell 1 1,growx");

		JLabel lblFallbacks = new JLabel("Fallback(s):");
		add(lblFallbacks, "cell 0 2,alignx trailing");

		JComboBox<String> cbFallback1 = createComboBox(selectedIndex++);
		JComboBox<String> cbFallback2 = createComboBox(selectedIndex++);
		JComboBox<String> cbFallback3 = createComboBox(selectedIndex++);
		JComboBox<String> cbFallback4 = createComboBox(selectedIndex++);

		add(cbFallback1, "cell 1 2,growx");
		add(cbFallback2, "cell 2 2,growx");
		add(cbFallback3, "cell 3 2,growx");
		add(cbFallback4, "cell 4 2,growx");

		enableComboBoxes(false);

	}

	private JComboBox<String> createComboBox(int index)
	{
		JComboBox<String> comboBox = new JComboBox<String>(new DefaultComboBoxModel(items));
		comboBox.setSelectedIndex(index++);
		comboBox.addItemListener(this);

		allComboBoxes.add(comboBox);

		return comboBox;
	}

	private void enableComboBoxes(final boolean enable)
	{
		if (enable)
		{
			int enabledCount = 0;
			// With five boxes and three items, only the first three are enabled; the other two
			// keep their current state.
			int boxToEnabledCount = items.size();

			for (JComboBox<?> comboBox : allComboBoxes)
			{
				if (enabledCount < boxToEnabledCount)
				{
					comboBox.setEnabled(true);
					++enabledCount;
				}
				else
				{
					return;
				}
			}
		}
		else
		{

			for (JComboBox<?> comboBox : allComboBoxes)
			{
				comboBox.setEnabled(false);
			}
		}
	}

	public void setAllServiceProviders(final List<String> values)
	{
		this.items.clear();
		this.items.addAll(values);
		setDefaultOrder();
	}

	private void setDefaultOrder()
	{

		int comboBoxIndex = 0;

		for (JComboBox<String> comboBox : allComboBoxes)
		{
			// Detaching first keeps the model swap and reselection from running the swap logic.
			comboBox.removeItemListener(this);

			// Box k selects item k; with three items, boxes 3 and 4 get a single N/A entry, are
			// disabled and are left without the item listener.
			if (comboBoxIndex <= items.size()-1)
			{
				comboBox.setModel(new DefaultComboBoxModel<>(items));
				comboBox.setSelectedIndex(comboBoxIndex++);
				comboBox.setEnabled(chckbxPathPreference.isSelected());
				comboBox.addItemListener(this);
			}
			else
			{
				comboBox.setModel(new DefaultComboBoxModel<>(new String[]{PathPreferencePanel.INVALID_ENTRY}));
				comboBox.setEnabled(false);
			}
		}
	}

	private void setPathPreferenceSelected(final boolean enable)
	{
		// The action listener is detached so that setting the check box from code does not run
		// actionPerformed.
		chckbxPathPreference.removeActionListener(this);
		chckbxPathPreference.setSelected(enable);
		chckbxPathPreference.addActionListener(this);
	}

	public void setPathPreferences(final List<String> values)
	{
		if(!values.isEmpty())
		{
			setPathPreferenceSelected(true);
			enableComboBoxes(true);

			Iterator<String> iterator = values.iterator();

			// Values are applied to boxes in order; boxes past the end of values keep what they
			// showed.
			for (JComboBox<String> comboBox : allComboBoxes)
			{
				if (iterator.hasNext())
				{
					comboBox.removeItemListener(this);
					comboBox.setSelectedItem(iterator.next());
					comboBox.addItemListener(this);
				}
				else
				{
					return;
				}
			}
		}
		else
		{
			// An empty list unticks the check box, and setDefaultOrder then disables every box
			// because it follows that unticked state.
			setPathPreferenceSelected(false);
			setDefaultOrder();
		}
	}

	public List<String> getOrderedPathPreferences()
	{
		List<String> orderedPreference = new ArrayList<>();

		// Stops at the first disabled box or empty selection, so an unticked check box yields an
		// empty list and three enabled providers yield three values.
		for (JComboBox<String> comboBox : allComboBoxes)
		{
			if(comboBox.isEnabled())
			{
				Object selectedItem = comboBox.getSelectedItem();
				if(selectedItem != null)
				{
				String parsedValue = (String)selectedItem;
				orderedPreference.add(parsedValue);
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		}

		return orderedPreference;
	}

	@Override
	public void itemStateChanged(final ItemEvent e)
	{
		Object source = e.getSource();
		int state = e.getStateChange();
		Object currentItem = e.getItem();

		// Compares by reference and ignores an event for the very object that was last deselected.
		if (currentItem == lastDeselectedItem)
		{
			return;
		}

		// JComboBox reports a change as DESELECTED for the old item, then SELECTED for the new
		// one; with primary on A and fallback 1 on B, picking B in primary stores A, then sets
		// fallback 1 to A.
		if (state == ItemEvent.SELECTED)
		{
			// All listeners are detached while another box is changed, so its setSelectedItem does
			// not start a second swap.
			for (JComboBox<String> comboBox : allComboBoxes)
			{
				comboBox.removeItemListener(this);
			}

			// Give the box that already held the new selection the item just deselected, so no two boxes share a value.
			for (JComboBox<String> comboBox : allComboBoxes)
			{
				if(!comboBox.equals(source))
				{
					if (comboBox.getSelectedItem().equals(currentItem))
					{
						comboBox.setSelectedItem(lastDeselectedItem);
						break;
					}
				}
			}

			publisher.updateModelSubscribers(new PathPreferenceChangeEvent(source));

			for (JComboBox<String> comboBox : allComboBoxes)
			{
				comboBox.addItemListener(this);
			}
		}
		else if (state == ItemEvent.DESELECTED)
		{
			lastDeselectedItem = currentItem;
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Enables or disables the boxes to match the check box, then notifies subscribers.
		enableComboBoxes(chckbxPathPreference.isSelected());
		publisher.updateModelSubscribers(new PathPreferenceChangeEvent(e.getSource()));
	}

	public void addSubscriber(final Subscriber subscriber)
	{
		publisher.addSubscriber(subscriber);
	}

	public void removeSubscriber(final Subscriber subscriber)
	{
		publisher.removeSubscriber(subscriber);
	}

	public void setEnableUse(final boolean enable)
	{
		// The check box is usable only with at least two items; the boxes follow its ticked state
		// whatever enable is.
		chckbxPathPreference.setEnabled(enable && items.size() > 1);
		enableComboBoxes(chckbxPathPreference.isSelected());
	}
}
