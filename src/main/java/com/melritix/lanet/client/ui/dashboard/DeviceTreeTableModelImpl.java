/*
 * Builds the device tree under a home row: each router becomes a device row placed among its
 * siblings in name order, and rows for its selected VLANs are then added beneath it. The
 * constructor has to call makeOriginalRows before fetching the home row, because addDevice inserts
 * every device directly under that row. When a row is created, its tags and its site's IP ranges
 * are read from the user-defined entity properties. A router whose serial already has a row is
 * logged and skipped.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceTreeTableModelImpl extends DeviceTreeTableModel {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parent row for every device row added here; it is set once in the constructor, after the
	 * original rows exist.
	 */
	private BaseExpandableRow home;

	public DeviceTreeTableModelImpl(ClientServices services) {
		super(services);
		makeOriginalRows();
		this.home = getHomeRow();
	}

	@SuppressWarnings("null")
	@Override
	public void addDevice(RouterMonitorModel device) {
		UserDefinedEntityProperties userDefinedEntityProperties = services.getUserDefinedEntityProperties();
		DeviceExpandableRow newRow = new DeviceExpandableRow(device, services);

		DeviceEntityId deviceEntityId = new DeviceEntityId(device.getSerial());
		// Tags are applied only when the lookup returns a set; a null result leaves the row's tags
		// unchanged.
		Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, true);
		if (tags != null) {
			newRow.setTags(tags);
		}

		Set<EntityTag> siteTag = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);
		// When a device carries several site tags, only the first one the iterator returns is used
		// to look up IP ranges.
		if (!siteTag.isEmpty()) {
			Set<IpAddressRange> siteIpMapping = userDefinedEntityProperties.getIpRangesForSite(siteTag.iterator().next());
			newRow.setSiteIpMapping(siteIpMapping);
		}

		List<BaseExpandableRow> children = home.getChildren();
		// Appending at the end is the default when no existing device name collates after the new
		// one.
		int insertionIndex = children.size();
		// Scanning backwards and overwriting insertionIndex at each device row whose name collates
		// after the new name leaves the lowest such index. With children A, C, E and new name D,
		// the index becomes 2, so D goes before E. Non-device children are ignored, and a matching
		// serial anywhere in the list ends the method with nothing inserted.
		for (int i = children.size() - 1; i >= 0; i--) {
			Object child = children.get(i);
			if (child instanceof DeviceExpandableRow) {
				DeviceExpandableRow existingRow = (DeviceExpandableRow) child;
				if (newRow.getSerial().equals(existingRow.getSerial())) {
					LOGGER.info("Device already added: " + device.getDeviceInfo().getSystemNameAndAddress());
					return;
				}
				int compare = PRIMARY_COLLATOR.compare(newRow.getName(), existingRow.getName());
				if (compare < 0) {
					insertionIndex = i;
				}
			}
		}
		// The device row is inserted before the VLAN loop, so a row for this serial exists when
		// addVlan is called with it.
		home.addChild(insertionIndex, newRow);

		DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(device.getSerial());
		HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();

		Set<Integer> vlanSet = deviceSettings.getSelectedVlanIndexes();
		List<Integer> sortedVlanIndexes = new ArrayList<>(vlanSet);
		// VLAN rows are added in ascending index order; for example, selected indexes {30, 2, 10}
		// are added as 2, 10, 30 whatever the set's own order.
		Collections.sort(sortedVlanIndexes);
		for (int vlanIndex : sortedVlanIndexes) {
			VlanMonitorModel vlan = monitorModel.getVlan(device.getSerial(), vlanIndex);
			// A selected VLAN that the monitor model does not return is skipped and only logged at
			// debug level.
			if (vlan != null) {
				addVlan(device.getSerial(), vlan);
			} else {
				LOGGER.debug(() -> "VLAN with index " + vlanIndex + " on " + device.getSerialString() + " is null");
			}
		}
	}

	@Override
	public void addDevices(Collection<RouterMonitorModel> routers) {
		// Every router goes through addDevice, so duplicates are skipped and each insertion keeps
		// the name order.
		for (RouterMonitorModel router : routers) {
			addDevice(router);
		}
	}
}
