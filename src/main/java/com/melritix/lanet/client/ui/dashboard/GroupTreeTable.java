/*
 * Tree table for groups that keeps its row selection in step with the row stored in its
 * GroupTreeTableModelImpl. Selecting a row copies it into the model, and clearSelection is skipped
 * while the view already matches the model. After a table change that leaves nothing selected, the
 * model's row is selected again on a later event-dispatch turn. update ignores every view event.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

public class GroupTreeTable extends DeviceTreeTable implements ViewSubscriber {
	
	private final GroupTreeTableModelImpl model;
	
	/**
	 * Set by tableChanged and cleared by the task's own first run after it posts itself to
	 * invokeLater. The posted run then finds the field null and restores the model's selection.
	 */
	private Runnable queuedSelectionTask = null;
	
	public GroupTreeTable(GroupTreeTableModelImpl model,
			ClientServices services, DashboardDockableFrame dashboard, QuickTableFilterField filterField) {
		super(model, services, dashboard, filterField);
		
		ValidationUtils.checkNull(model);
		
		this.model = model;
				
	}

	@Override
	public void update(ViewEvent event) {}
	
	@Override
	public void setSelectedRow(Row row) {
		super.setSelectedRow(row);
		if (row instanceof BaseExpandableRow) {
			model.setSelectedRow((BaseExpandableRow) row);
		}
	}
	
	/**
	 * Only clears the selection when the selected row differs from the row selected in the model.
	 */
	@Override 
	public void clearSelection() {
		// model is still null during any call made from the superclass constructor, because it is
		// assigned only after super returns.
		if (model != null && !Objects.equals(getRowAt(getSelectedRow()), model.getSelectedRow())) {
			super.clearSelection();
		}
	}
	
	@Override
    public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		
		if (getSelectedRow() == -1) {
			Runnable selectionTask = new Runnable() {
				
				@Override
				public void run() {
					if (queuedSelectionTask != null) {
						SwingUtilities.invokeLater(queuedSelectionTask);
						
						queuedSelectionTask = null;
					} else {
						setSelectedRow(model.getSelectedRow());
					}
				}
			};
			
			queuedSelectionTask = selectionTask;
			
			selectionTask.run();
		}
    }

}
