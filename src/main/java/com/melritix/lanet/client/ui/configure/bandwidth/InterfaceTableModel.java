/*
 * Backs a Swing table that lists each interface whose service policy references the tracked
 * policy, with the interface's speed, the bandwidth available to the policy and how much of it is
 * reserved. If the main policy's class-default class nests exactly one child policy, the child
 * becomes the tracked policy and its shaping caps what is available.
 * updateAllocatedPolicyBandwidth sums the tracked policy's Kbps and percent rates into two shared
 * totals, which every Record reads in update. The totals must therefore be recomputed before rows
 * are rebuilt or refreshed. ConfigListener reacts to editor changes by recomputing totals,
 * rebuilding rows, or only refreshing them, depending on the kind of change.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

public class InterfaceTableModel extends AbstractTableModel {
	/**
	 * Default-locale number with grouping and up to three fraction digits, so 1234.5 shows as
	 * "1,234.5" in an English locale.
	 */
	private static final NumberFormat KBPS_FORMAT = NumberFormat.getNumberInstance();
	/**
	 * Percent format multiplies by 100 and keeps exactly two decimals, so a ratio of 0.5 shows as
	 * "50.00%" in an English locale.
	 */
	private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();
	static {
		KBPS_FORMAT.setGroupingUsed(true);
		KBPS_FORMAT.setMinimumFractionDigits(0);
		KBPS_FORMAT.setMaximumFractionDigits(3);
		PERCENT_FORMAT.setGroupingUsed(true);
		PERCENT_FORMAT.setMinimumFractionDigits(2);
		PERCENT_FORMAT.setMaximumFractionDigits(2);
	}

	/**
	 * Source of the ConfigModel, which every method fetches again on each use instead of holding a
	 * copy.
	 */
	private final ConfigEditor editor;
	/**
	 * May be null or name a policy not in the model; in either case the table has no rows and both
	 * totals are zero. A RenamePolicyOp updates it.
	 */
	private String mainPolicyName;

	/** Set if tracking a nested queueing policy, otherwise null. */
	private String nestedPolicyName;

	/** Shaping setting for nestedPolicyName, if non-null. */
	private Shaping nestedShaping;

	/** Interfaces affected by the mainPolicyName. */
	private List<Record> records = new ArrayList<>();

	/** True if column 2 and 3 show percentages instead of kilobits per second. */
	private boolean showPercent = true;

	/** Currently allocated percent bandwidth across affected interfaces. */
	private long allocatedPercent;

	/** Currently allocated Kbps bandwidth across affected interfaces. */
	private long allocatedKbps;

	/**
	 * Without a policy name the model starts with no rows and zero totals.
	 */
	public InterfaceTableModel(ConfigEditor editor) {
		this(editor, null);
	}

	public InterfaceTableModel(ConfigEditor editor, String policyName) {
		if (editor == null)
			throw new IllegalArgumentException("editor is null");
		this.editor = editor;
		this.mainPolicyName = policyName;
		ConfigModel model = editor.getConfigModel();
		if (policyName != null && model.hasPolicy(policyName)) {
			Mapping mapping = new Mapping(policyName, "class-default");
			List<Nesting> nestings = model.getNestingsForMapping(mapping);
			// Only exactly one nesting switches to nested tracking; zero or several nestings leave
			// nestedPolicyName null.
			if (nestings.size() == 1) {
				Nesting nesting = nestings.get(0);
				nestedPolicyName = nesting.getChildPolicyName();
				nestedShaping = model.getShaping(mapping);
			}
		}
		// Totals are computed before rows are built because each new Record reads allocatedKbps
		// and allocatedPercent in update; records is still empty here, so no row event fires.
		updateAllocatedPolicyBandwidth();
		reloadTable(false);
		// Keeps the model subscribed to the editor so later edits update the rows.
		editor.addConfigChangeListener(new ConfigListener());
	}

	/**
	 * Fires row updates only when the value actually changes and there are rows to repaint.
	 */
	public void setShowPercent(boolean showPercent) {
		if (this.showPercent != showPercent) {
			this.showPercent = showPercent;
			if (!records.isEmpty())
				fireTableRowsUpdated(0, getRowCount() - 1);
		}
	}

	public InterfaceServicePort getServicePort(int row) {
		return records.get(row).getServicePort();
	}

	@Override
	public int getRowCount() {
		return records.size();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public String getColumnName(int col) {
		switch (col) {
		case 0:
			return "Interface";
		case 1:
			return "Bandwidth (Kbps)";
		case 2:
			// Nested tracking shows the shaped rate in Kbps, whatever the percent setting.
			return nestedPolicyName != null ? "Shaped (Kbps)" : showPercent ? "Max Reserved (Percent)" : "Max Reserved (Kbps)";
		case 3:
			return showPercent ? "Reserved (Percent)" : "Reserved (Kbps)";
		default:
			return null;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0: {
			InterfaceServicePort isp = records.get(row).getServicePort();
			// Shown as the interface name, " / ", and the direction's display name.
			return isp.getName() + " / " + isp.getInterfaceDirection().getDisplayName();
		}
		case 1:
			return KBPS_FORMAT.format(records.get(row).getBandwidth());
		case 2: {
			double reserved = records.get(row).getAllocatable();
			// Percent applies only without nesting; with nesting the shaped value is always shown
			// in Kbps. For example, 5,000 of 10,000 shows as "50.00%", and a speed of zero shows
			// "?" instead of a division by zero.
			if (showPercent && nestedPolicyName == null) {
				long bandwidth = records.get(row).getBandwidth();
				return bandwidth == 0 ? "?" : PERCENT_FORMAT.format(reserved / bandwidth);
			} else
				return KBPS_FORMAT.format(reserved);
		}
		case 3: {
			double allocated = records.get(row).getAllocated();
			if (showPercent) {
				// Percent is taken against the speed when not nested and against the shaped rate
				// when nested. For example, 2,500 allocated of 5,000 shaped shows "50.00%"; a zero
				// base shows "?".
				double total = (nestedPolicyName == null ? records.get(row).getBandwidth() : records.get(row).getAllocatable());
				return total == 0.0 ? "?" : PERCENT_FORMAT.format(allocated / total);
			} else
				return KBPS_FORMAT.format(allocated);
		}
		default:
			return null;
		}
	}

	/**
	 * Reads rates from the nested child's mappings when one is tracked, otherwise from the main
	 * policy. The row event fires before Records are recomputed, so each caller follows with
	 * reloadTable or refreshTable.
	 */
	private void updateAllocatedPolicyBandwidth() {
		ConfigModel model = editor.getConfigModel();
		if (mainPolicyName != null && model.hasPolicy(mainPolicyName)) {
			String policyName = nestedPolicyName != null ? nestedPolicyName : mainPolicyName;
			List<Mapping> mappings = model.getMappingsForPolicy(policyName);
			allocatedKbps = QueueingUtils.getKbpsRates(model, mappings);
			allocatedPercent = QueueingUtils.getPercentRates(model, mappings);
		} else {
			allocatedKbps = 0;
			allocatedPercent = 0;
		}
		if (!records.isEmpty())
			fireTableRowsUpdated(0, getRowCount() - 1);
	}

	/**
	 * Builds one Record per interface service policy of the main policy. A structure event is
	 * needed when column names may have changed (nested tracking decides column 2's header),
	 * because it makes a JTable that creates its columns from the model rebuild them.
	 */
	private void reloadTable(boolean structureChanged) {
		records.clear();
		ConfigModel model = editor.getConfigModel();
		if (mainPolicyName != null && model.hasPolicy(mainPolicyName)) {
			for (ServicePolicy<InterfaceServicePort> servicePolicy : model.getInterfaceServicePoliciesForPolicy(mainPolicyName)) {
				records.add(new Record(servicePolicy.getServicePort()));
			}
		}
		if (structureChanged)
			fireTableStructureChanged();
		else
			fireTableDataChanged();
	}

	/**
	 * Keeps the current rows and only recomputes each Record from the current totals and shaping.
	 */
	private void refreshTable() {
		if (!records.isEmpty()) {
			for (Record record : records)
				record.update();
			fireTableRowsUpdated(0, getRowCount() - 1);
		}
	}

	/**
	 * Holds the values for one row, computed in update from the model, the shaping and the outer
	 * totals.
	 */
	private class Record {
		/** Interface this record has data for. */
		private final InterfaceServicePort servicePort;

		/** Speed of the interface. */
		private long bandwidth;

		/** Shaped bandwidth for the interface if nested, otherwise its speed. */
		private double allocatable;

		/** Bandwidth currently allocated on the interface by the tracked policy. */
		private double allocated;

		public Record(InterfaceServicePort servicePort) {
			if (servicePort == null)
				throw new IllegalArgumentException("servicePort is null");
			this.servicePort = servicePort;
			update();
		}

		/**
		 * Called again by refreshTable, so it must read everything fresh rather than keep earlier
		 * values.
		 */
		public void update() {
			ConfigModel model = editor.getConfigModel();
			String interfaceName = servicePort.getName();
			bandwidth = model.getInterface(interfaceName).getSpeed();
			if (nestedPolicyName != null && nestedShaping != null) {
				switch (nestedShaping.getRateUnit()) {
				case BPS:
					// A rate in bits per second becomes Kbps, e.g. 2,000,000 bps gives 2,000.
					allocatable = nestedShaping.getRate() / 1000.0;
					break;
				case PERCENT:
					// A percent rate is applied to the interface speed, e.g. 50 percent of 10,000
					// gives 5,000.
					allocatable = bandwidth * (nestedShaping.getRate() / 100.0);
					break;
				default:
					// Any other rate unit stops the update with a RuntimeException.
					throw new RuntimeException("unhandled shaping rate unit: " + nestedShaping.getRateUnit());
				}
			} else
				allocatable = bandwidth;
			double total = nestedPolicyName == null ? bandwidth : allocatable;

			// Fixed Kbps rates are added to the percent rates applied to the base. For example,
			// 500 Kbps plus 20 percent of 10,000 gives 500 + 2,000 = 2,500.
			allocated = allocatedKbps + (allocatedPercent * total / 100);
		}

		public InterfaceServicePort getServicePort() {
			return servicePort;
		}

		public long getBandwidth() {
			return bandwidth;
		}

		public double getAllocatable() {
			return allocatable;
		}

		public double getAllocated() {
			return allocated;
		}

	}

	/**
	 * Dispatches on the type of the ChangeOp to decide whether to rebuild rows, refresh them, or
	 * only track a renamed policy.
	 */
	private class ConfigListener implements ConfigChangeListener {
		@Override
		public void configChanged(ConfigChangeEvent e) {
			ChangeOp change = e.getChange();
			if (change instanceof ReplaceInterfaceOp) {
				ConfigModel newModel = e.getNewModel();
				/*
				 * Interface bandwidth here only tracks the mainPolicyName, not any nested policy (or otherwise).
				 * Don't refresh the table unless it's for a mainPolicyName interface.
				 */
				if (mainPolicyName != null && newModel.hasPolicy(mainPolicyName)) {
					// Matches by interface name; the first match refreshes every row and stops the
					// scan.
					ReplaceInterfaceOp op = (ReplaceInterfaceOp) change;
					String interfaceName = op.getInterface().getName();
					for (ServicePolicy<InterfaceServicePort> servicePolicy : newModel.getInterfaceServicePoliciesForPolicy(mainPolicyName)) {
						if (servicePolicy.getServicePort().getName().equals(interfaceName)) {
							refreshTable();
							break;
						}
					}
				}
			} else if (change instanceof AddPolicyOp) {
				AddPolicyOp op = (AddPolicyOp) change;
				String policyName = op.getPolicy().getName();
				// Covers a model created before its policy existed: once the policy is added,
				// totals and rows are loaded.
				if (Objects.equals(mainPolicyName, policyName)) {
					updateAllocatedPolicyBandwidth();
					reloadTable(true);
				}
			}

			if (change instanceof RemovePolicyOp) {
				RemovePolicyOp op = (RemovePolicyOp) change;
				String policyName = op.getPolicyName();
				// Recomputes totals and rebuilds rows; both depend on whether the model still has
				// the policy.
				if (Objects.equals(mainPolicyName, policyName)) {
					updateAllocatedPolicyBandwidth();
					reloadTable(true);
				}
			} else if (change instanceof RenamePolicyOp) {
				RenamePolicyOp op = (RenamePolicyOp) change;
				String oldPolicyName = op.getOldName();
				// Only the stored name is updated; rows and totals are left as they are.
				if (Objects.equals(mainPolicyName, oldPolicyName))
					mainPolicyName = op.getNewName();
				else if (Objects.equals(nestedPolicyName, oldPolicyName))
					nestedPolicyName = op.getNewName();
			} else if (change instanceof AddServicePolicyOp) {
				AddServicePolicyOp op = (AddServicePolicyOp) change;
				// Rebuilds only when the new service policy attaches the main policy to an
				// interface.
				if (Objects.equals(mainPolicyName, op.getServicePolicy().getPolicyName()))
					reloadTable(false);
			} else if (change instanceof RemoveServicePolicyOp) {
				// Rebuilds for every removed service policy, whichever policy it referenced.
				reloadTable(false);
			}

			else if (change instanceof AddNestingOp) {
				AddNestingOp op = (AddNestingOp) change;
				ConfigModel model = editor.getConfigModel();
				// Nested state is derived again from the current model by the same
				// exactly-one-nesting rule as the constructor. The structure event follows because
				// column 2's header depends on it.
				if (Objects.equals(mainPolicyName, op.getNesting().getParentPolicyName())) {
					Mapping mapping = new Mapping(mainPolicyName, "class-default");
					List<Nesting> nestings = model.getNestingsForMapping(mapping);
					if (nestings.size() == 1) {
						Nesting nesting = nestings.get(0);
						nestedPolicyName = nesting.getChildPolicyName();
						nestedShaping = model.getShaping(mapping);
					} else {
						nestedPolicyName = null;
						nestedShaping = null;
					}
					updateAllocatedPolicyBandwidth();
					reloadTable(true);
				}
			} else if (change instanceof RemoveNestingOp) {
				RemoveNestingOp op = (RemoveNestingOp) change;
				ConfigModel model = editor.getConfigModel();
				if (Objects.equals(mainPolicyName, op.getNesting().getParentPolicyName())) {
					Mapping mapping = new Mapping(mainPolicyName, "class-default");
					List<Nesting> nestings = model.getNestingsForMapping(mapping);
					if (nestings.size() == 1) {
						Nesting nesting = nestings.get(0);
						nestedPolicyName = nesting.getChildPolicyName();
						nestedShaping = model.getShaping(mapping);
					} else {
						nestedPolicyName = null;
						nestedShaping = null;
					}
					updateAllocatedPolicyBandwidth();
					reloadTable(true);
				}
			} else if (change instanceof AddQueueingOp || change instanceof RemoveQueueingOp) {
				Mapping mapping = change instanceof AddQueueingOp ? ((AddQueueingOp) change).getMapping() : ((RemoveQueueingOp) change).getMapping();
				// Only queueing changes on the tracked policy matter, i.e. on the nested child
				// when one is set.
				String policyName = nestedPolicyName != null ? nestedPolicyName : mainPolicyName;
				if (Objects.equals(policyName, mapping.getPolicyName())) {
					updateAllocatedPolicyBandwidth();
					refreshTable();
				}
			} else if (change instanceof ChangeShapingOp) {
				if (nestedPolicyName != null) {
					ChangeShapingOp op = (ChangeShapingOp) change;
					Mapping mapping = op.getMapping();
					// Only the main policy's class-default shaping limits the nested child. Totals
					// are not recomputed because they do not depend on shaping; rebuilding the
					// rows recomputes each allocatable value.
					if (mapping.getPolicyName().equals(mainPolicyName) && mapping.getClassName().equals("class-default")) {
						nestedShaping = op.getShaping();
						reloadTable(true);
					}
				}
			}
		}
	}

}
