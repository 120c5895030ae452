/*
 * Presents one interface as an expandable row under a device row in the flow configuration tree
 * table, reading every cell from a FlowInterfaceDto. The row normally shows the DTO it was built
 * with, but applyPreview swaps in another DTO and makes the row read-only until removePreview
 * restores the original. Cell edits in configure mode go to the DTO's capability-gated setters.
 * TNF and FNF are kept mutually exclusive, and on unified perfmon interfaces AVC and Medianet are
 * toggled together. Tooltips combine the DTO with the parent device row's configuration model, and
 * rows sort by interface name, then by IP address.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate.TemplateType;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FlowInterfaceRow extends DefaultExpandableRow implements Comparable<FlowInterfaceRow> {

	/**
	 * The DTO on display, either originalDto or a preview DTO; every getter and edit goes through
	 * this field.
	 */
	private FlowInterfaceDto dto;

	/**
	 * Defaults to false, so every checkbox column stays read-only until this is set to true.
	 */
	private boolean isConfigureMode;
	private boolean isPreviewMode = false;

	/**
	 * Kept so removePreview can restore the row's own DTO after a preview has replaced it.
	 */
	private final FlowInterfaceDto originalDto;

	public FlowInterfaceRow(FlowInterfaceDto interfaceDto) {
		originalDto = interfaceDto;
		dto = originalDto;
	}

	// public interface
	public FlowInterfaceDto getDto() {
		return dto;
	}

	public void removePreview() {
		isPreviewMode = false;
		dto = originalDto;
	}

	/**
	 * While previewing, isCellEditable returns false and setValueAt ignores input, so the preview
	 * DTO is never edited through this row.
	 */
	public void applyPreview(FlowInterfaceDto previewDto) {
		isPreviewMode = true;
		dto = previewDto;
	}

	public String getName() {
		return dto.getInterfaceName();
	}

	public String getDescription() {
		return dto.getDescription();
	}

	public Ipv4Address getIpAddress() {
		return dto.getIpAddress();
	}

	public void setIsConfigureMode(boolean isConfigureMode) {
		this.isConfigureMode = isConfigureMode;
	}

	/**
	 * These delegate to whichever DTO is on display, so during a preview they act on the preview
	 * DTO rather than the original.
	 */
	public boolean hasChanges() {
		return dto.hasChanges();
	}

	public void revertChanges() {
		dto.revertChanges();
	}

	public void commitChanges() {
		dto.commitChanges();
	}

	@Override
	public Object getValueAt(int columnIndex) {
		FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
		switch (aColumn) {
		case DEVICEINTERFACE_COLUMN:
			return dto.getInterfaceName();
		case TNF_COLUMN:
			// Unsupported features return the string "-" instead of a Boolean.
			return dto.isTnfCapable() ? dto.isTnfConfigured() : "-";
		case FNF_COLUMN:
			return dto.isFnfCapable() ? dto.isFnfConfigured() : "-";
		case CUSTOMFNF_COLUMN:
			return dto.isFnfCapable() ? dto.isCustomFnfConfigured() : "-";
		case AVC_COLUMN:
			return dto.isAvcCapable() || dto.isUnifiedPerfmonCapable() ? dto.isAvcConfigured() : "-";
		case MEDIANET_COLUMN:
			return dto.isMedianetCapable() ? dto.isMedianetConfigured() : "-";
		case TAGS_COLUMN:
        	// Joins tag display names in the set's iteration order with ", "; tags A and B give
        	// "A, B", and an empty set gives "-".
        	String tagsCsv = "";
        	List<EntityTag> tags = new ArrayList<>(dto.getTags());
        	for (int i = 0; i < tags.size(); i++) {
            	tagsCsv += tags.get(i).getDisplayName();
            	if (i+1 != tags.size()) { tagsCsv += ", "; }
            }
            return !tagsCsv.isEmpty() ? tagsCsv : "-";
		case DEVICETYPE_COLUMN:
			return "-";
		case IPADDRESS_COLUMN:
			return dto.getIpAddress();
		case DESCRIPTION_COLUMN:
			return dto.getDescription();
		default:
			return "-";
		}
	}

	@Override
	public boolean isCellEditable(int columnIndex) {
		// Preview rows are never editable; otherwise a checkbox column is editable only in
		// configure mode and only when the DTO supports that feature.
		if (isPreviewMode) {
			return false;
		}
		FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
		switch (aColumn) {
		case TNF_COLUMN:
			return isConfigureMode && dto.isTnfCapable();
		case FNF_COLUMN:
			return isConfigureMode && dto.isFnfCapable();
		case AVC_COLUMN:
			return isConfigureMode && (dto.isAvcCapable() || dto.isUnifiedPerfmonCapable());
		case MEDIANET_COLUMN:
			return isConfigureMode && dto.isMedianetCapable();
		default:
			return false;
		}
	}

	@Override
	public void setValueAt(Object value, int columnIndex) {
		// In preview mode the edit is dropped and cellUpdated is skipped as well.
		if (isPreviewMode) {
			return;
		}
		FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
		switch (aColumn) {
		case TNF_COLUMN:
			// Non-Boolean values are ignored, but cellUpdated below still fires for this column.
			if (value instanceof Boolean) {
			    dto.setTnfConfigured((Boolean)value);
			    // TNF and FNF cannot both be on: turning TNF on clears FNF, so TNF false with FNF
			    // true becomes TNF true with FNF false; re-reading the flag after the setter
			    // leaves FNF alone when TNF is unsupported and stayed false.
			    if (dto.isTnfConfigured() && dto.isFnfConfigured()) {
			        dto.setFnfConfigured(false);
			    }
			}
			break;
		case FNF_COLUMN:
			if (value instanceof Boolean) {
			    dto.setFnfConfigured((Boolean)value);
			    if (dto.isFnfConfigured() && dto.isTnfConfigured()) {
			        dto.setTnfConfigured(false);
			    }
			}
			break;
		case AVC_COLUMN:
			if (value instanceof Boolean) {
			    dto.setAvcConfigured((Boolean)value);
			    // On unified perfmon interfaces AVC and Medianet act as one setting, so the
			    // Medianet flag follows, subject to its own capability gate.
			    if (dto.isUnifiedPerfmonCapable()) {
			    	dto.setMedianetConfigured((Boolean)value);
			    }
			}
			break;
		case MEDIANET_COLUMN:
			if (value instanceof Boolean) {
			    dto.setMedianetConfigured((Boolean)value);
			    if (dto.isUnifiedPerfmonCapable()) {
			    	dto.setAvcConfigured((Boolean)value);
			    }
			}
			break;
		case CUSTOMFNF_COLUMN:
			// do nothing
			break;
		default:
		    super.setValueAt(value, columnIndex);
			break;
		}
		// Notifies the table after every call outside preview, including calls whose value was
		// ignored.
		cellUpdated(columnIndex);
	}

	public boolean isColumnFeatureAvailable(FlowTreeColumn aColumn) {
		// A row with no parent returns false even when the DTO supports the feature; a parent that
		// is present is cast to FlowDeviceRow.
		FlowDeviceRow deviceRow = (FlowDeviceRow) getParent();
		if (deviceRow == null) {
			return false;
		} else {
			switch (aColumn) {
			case TNF_COLUMN:
				return dto.isTnfCapable();
			case FNF_COLUMN:
				return dto.isFnfCapable();
			case AVC_COLUMN:
				return dto.isAvcCapable() || dto.isUnifiedPerfmonCapable();
			case MEDIANET_COLUMN:
				return dto.isMedianetCapable();
			case CUSTOMFNF_COLUMN:
				return dto.isFnfCapable();
			default:
				return false;
			}
		}
	}

	public String getTooltip(FlowTreeColumn aColumn) {
		StringBuilder tooltip = new StringBuilder();
		tooltip.append("<html>");
		tooltip.append("<b>").append(dto.getInterfaceName()).append("<br>").append("</b>");
		switch (aColumn) {
		case DEVICEINTERFACE_COLUMN:
			if (dto.getIpAddress() != null) {
				tooltip.append("IP Address: " + dto.getIpAddress().format());
			}
			break;
		case TNF_COLUMN:
		case FNF_COLUMN:
		case AVC_COLUMN:
		case MEDIANET_COLUMN:
		case CUSTOMFNF_COLUMN:
			tooltip.append(getBooleanTooltip(aColumn));
			break;
		case DEVICETYPE_COLUMN:
			tooltip.append(dto.getFnfConfigType().getDisplayName());
			break;
		case TAGS_COLUMN:
        	String tagsCsv = "";
        	List<EntityTag> tags = new ArrayList<>(dto.getTags());
        	for (int i = 0; i < tags.size(); i++) {
            	tagsCsv += tags.get(i).getDisplayName();
            	if (i+1 != tags.size()) { tagsCsv += ", "; }
            }
			if (!tagsCsv.isEmpty()) {
				tooltip.append(tagsCsv);
			}
			break;
		case IPADDRESS_COLUMN:
			if (dto.getIpAddress() != null) {
				tooltip.append(dto.getIpAddress().format());
			}
			break;
		case DESCRIPTION_COLUMN:
			tooltip.append(dto.getDescription() != null ? dto.getDescription() : "");
			break;
		default:
			tooltip.append("");
			break;
		}
		tooltip.append("</html>");
		return tooltip.toString();
	}

	/**
	 * Lists the configuration lines behind a checkbox value, read from the parent device row's
	 * model, and appends "Staged changes" when the DTO's flag differs from its baseline; returns
	 * an empty string when there is no parent or no model.
	 */
	private String getBooleanTooltip(FlowTreeColumn aColumn) {
		StringBuilder tooltip = new StringBuilder();
		String staged = "Staged changes";
		ConfigModel model = null;
		if (getParent() != null) {
			model = ((FlowDeviceRow)getParent()).getConfigModel();
		}
		if (model != null) {
			String interfaceName = getDto().getInterfaceName();
			switch (aColumn) {
			case TNF_COLUMN:
				if (model.getNetFlowIngressEnabledInterfaces().contains(interfaceName)) {
					tooltip.append("ip flow ingress").append("<br>");
				}
				if (model.getNetFlowEgressEnabledInterfaces().contains(interfaceName)) {
					tooltip.append("ip flow egress").append("<br>");
				}
				if (getDto().hasTnfChanges()) {
					tooltip.append(staged);
				}
				break;
			case FNF_COLUMN:
				for (FlowMonitor fm : model.getFlowMonitors()) {
					if (FnfTemplate.isValidTemplateForType(TemplateType.NORMAL, fm)) {
						if (fm.getIngressMonitoredInterfaces().contains(interfaceName)) {
							tooltip.append("ip flow monitor ").append(fm.getName()).append(" input").append("<br>");
						}
						if (fm.getEgressMonitoredInterfaces().contains(interfaceName)) {
							tooltip.append("ip flow monitor ").append(fm.getName()).append(" output").append("<br>");
						}
					}
				}
				if (getDto().hasFnfChanges()) {
					tooltip.append(staged);
				}
				break;
			case AVC_COLUMN:
				Interface anInterface = model.getInterface(interfaceName);
				// When the interface has MACE enabled, every policy in the model that is valid as
				// an AVC template is listed.
				if (anInterface.isMaceEnabled()) {
					List<Policy> policies = model.getPolicies();
					for (Policy policy : policies) {
						if (FnfTemplate.isValidTemplateForType(TemplateType.AVC, policy)) {
							tooltip.append(policy.getName()).append("<br>");
						}
					}
				}
				if (getDto().hasAvcChanges()) {
					tooltip.append(staged);
				}
				break;
			case MEDIANET_COLUMN:
				List<Policy> policies = model.getPolicies();
				for (Policy policy : policies) {
					if (FnfTemplate.isValidTemplateForType(TemplateType.PERFMON, policy)) {
						// A perfmon policy is listed only if it is applied as a service policy on
						// this interface.
						if (model.getServicePolicyInterfaceNamesForPolicy(policy.getName()).contains(interfaceName)) {
							tooltip.append(policy.getName()).append("<br>");
						}
					}
				}
				if (getDto().hasMedianetChanges()) {
					tooltip.append(staged);
				}
				break;
			case CUSTOMFNF_COLUMN:
				for (FlowMonitor fm : model.getFlowMonitors()) {
					// Custom monitors are those the template matcher does not recognise, attached
					// in either direction; no staged line follows because this column cannot be
					// edited.
					if (!FnfTemplate.isValidTemplateObject(fm)) {
						if (fm.getIngressMonitoredInterfaces().contains(interfaceName) || fm.getEgressMonitoredInterfaces().contains(interfaceName)) {
							tooltip.append(fm.getName()).append("<br>");
						}
					}
				}
				break;
			default:
				break;
			}
		}
		return tooltip.toString();
	}

	@Override
	public int compareTo(FlowInterfaceRow o) {
		String o1Name = dto.getInterfaceName();
		String o2Name = o.dto.getInterfaceName();
		// Orders by interface name, then by IP address with null addresses first, so two rows
		// compare as equal only when both match.
		int result = o1Name.compareTo(o2Name);
		if (result == 0) {
			result = Comparator.nullsFirst(Comparator.<Ipv4Address>naturalOrder()).compare(dto.getIpAddress(), o.dto.getIpAddress());
		}
		return result;
	}
}
