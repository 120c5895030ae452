/*
 * Wraps a legend as an expandable JIDE grid row whose selection state is stored on leaves and
 * derived for parents from their children. getSelectionState aggregates recursively,
 * setSelectionState pushes one state down to every leaf, and toggleSelectionState reads the
 * aggregate and then writes through. getValueAt exposes the row itself, the current value, the max
 * and the name as table columns.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.commons.util.ValidationUtils;

// Selection states: 0 = not selected, 1 = selected, 2 = mixed
public class QosBaseLegendRow<K extends QosBaseLegend> extends DefaultExpandableRow implements Comparable<QosBaseLegendRow<K>> {
	protected K legend;
	/**
	 * Read only while the row has no children; a parent ignores this field and works from its
	 * children instead.
	 */
	private int selectionState = 1;

	public QosBaseLegendRow(K legend) {
		ValidationUtils.checkNull(legend);

		this.legend = legend;
	}

	public K getLegend() {
		return legend;
	}

	public int getSelectionState() {
		if (getChildrenCount() == 0) {
			return selectionState;
		}

		int selected = 0;
		int notSelected = 0;
		for (Object o : getChildren()) {
			if (o instanceof QosBaseLegendRow<?>) {
				@SuppressWarnings("unchecked")
				QosBaseLegendRow<K> child = (QosBaseLegendRow<K>) o;
				// A mixed child makes the parent mixed at once; for example, children in states 1
				// then 0 also return 2 as soon as both counts are positive.
				if (child.getSelectionState() == 2) {
					return 2;
				}
				if (child.getSelectionState() == 1) {
					selected++;
				}
				if (child.getSelectionState() == 0) {
					notSelected++;
				}
				if (selected > 0 && notSelected > 0) {
					return 2;
				}
			}
		}

		// If no child is a QosBaseLegendRow, both counts stay 0 and the parent reports 0.
		if (selected == 0) {
			return 0;
		}

		if (notSelected == 0) {
			return 1;
		}

		return 2;
	}

	/**
	 * Mixed or unselected becomes selected, and selected becomes unselected.
	 */
	public void toggleSelectionState() {
		int state = getSelectionState();
		if (state == 2 || state == 0) {
			setSelectionState(1);
		} else if (state == 1) {
			setSelectionState(0);
		}
	}

	public void setSelectionState(int selectionState) {
		if (getChildrenCount() == 0) {
			this.selectionState = selectionState;
		} else {
			for (Object o : getChildren()) {
				if (o instanceof QosBaseLegendRow<?>) {
					@SuppressWarnings("unchecked")
					QosBaseLegendRow<K> child = (QosBaseLegendRow<K>) o;
					child.setSelectionState(selectionState);
				}
			}
		}
	}

	@Override
	public Object getValueAt(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return this;
		case 1:
			return legend.getCurrent();
		case 2:
			return legend.getMax();
		default:
			return legend.getName();
		}
	}

	@Override
	public int compareTo(QosBaseLegendRow<K> o) {
		return getLegend().getName().compareTo(o.getLegend().getName());
	}
}
